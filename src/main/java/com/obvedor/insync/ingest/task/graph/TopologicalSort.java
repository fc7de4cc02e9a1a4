package com.obvedor.insync.ingest.task.graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Orders the nodes of a {@link DirectedGraph} so that every node comes after the nodes it has an
 * edge from; nodes without such an order between them keep the order they were added in.
 */
public class TopologicalSort {

	public static <T> List<T> sort(DirectedGraph<T> graph) {
		Map<T, Integer> incoming = new HashMap<>();
		for (T node : graph.getNodes()) {
			incoming.putIfAbsent(node, 0);
			for (T to : graph.edgesFrom(node)) {
				incoming.merge(to, 1, Integer::sum);
			}
		}
		// the node added first goes first among those whose edges are all met
		List<T> added = new ArrayList<>(graph.getNodes());
		// indexOf is a linear scan, so each comparison costs time proportional to the node count.
		// For example, nodes A, B, C added in that order with an edge C to A sort to B, C, A.
		Queue<T> ready = new PriorityQueue<>(Comparator.comparingInt(added::indexOf));
		for (T node : graph.getNodes()) {
			if (incoming.get(node) == 0) {
				ready.add(node);
			}
		}
		List<T> sorted = new ArrayList<>();
		while (!ready.isEmpty()) {
			visit(graph, ready.poll(), incoming, sorted, ready);
		}
		// Nodes on a cycle never reach zero incoming edges, so they are never added to sorted.
		if (sorted.size() != graph.getNodes().size()) {
			throw new IllegalArgumentException("The graph has a cycle.");
		}
		return sorted;
	}

	private static <T> void visit(DirectedGraph<T> graph, T node, Map<T, Integer> incoming, List<T> sorted,
			Queue<T> ready) {
		sorted.add(node);
		for (T to : graph.edgesFrom(node)) {
			// A node becomes ready only after its last incoming edge is consumed.
			if (incoming.merge(to, -1, Integer::sum) == 0) {
				ready.add(to);
			}
		}
	}
}
