package com.obvedor.insync.ingest.task.graph;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph whose nodes keep the order they were added in.
 *
 * @param <T> type of the nodes
 */
public class DirectedGraph<T> {

	private final Map<T, Set<T>> edges = new LinkedHashMap<>();

	public void addNode(T node) {
		// putIfAbsent keeps a node's edges and its first-added position when it is added again.
		edges.putIfAbsent(node, new LinkedHashSet<>());
	}

	/**
	 * Adds an edge from one node to another: {@code from} comes before {@code to}.
	 */
	public void addEdge(T from, T to) {
		addNode(from);
		addNode(to);
		edges.get(from).add(to);
	}

	public Set<T> getNodes() {
		return edges.keySet();
	}

	public Set<T> edgesFrom(T node) {
		// Returns the live set, or null for a node never added.
		return edges.get(node);
	}
}
