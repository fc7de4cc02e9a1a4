/*
 * Orders task executors so that each runs after the one it depends on. It builds a graph with an
 * edge from each dependency to its dependent and hands the graph to TopologicalSort.
 */
package com.obvedor.insync.ingest.task;

import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.task.graph.DirectedGraph;
import com.obvedor.insync.ingest.task.graph.TopologicalSort;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TasksSorter {

	public List<TaskExecutor> sort(Iterable<? extends TaskExecutor> iterable)
			throws IngestException {
		DirectedGraph<TaskExecutor> graph = new DirectedGraph<>();
		Map<String, TaskExecutor> idMappedTasks = new HashMap<>();
		int i = 0;
		for (TaskExecutor task : iterable) {
			// add it as a node to graph
			graph.addNode(task);
			// An unnamed task is keyed by its position, counting every task, so the third task, if
			// unnamed, gets "2". With a duplicate name, only the later task remains a dependency
			// target.
			String id = "" + i++;
			if (task.getName() != null) {
				id = task.getName();
			}
			idMappedTasks.put(id, task);
		}

		for (Map.Entry<String, TaskExecutor> entry : idMappedTasks.entrySet()) {
			String id = entry.getKey();
			TaskExecutor task = entry.getValue();
			if (task.getDepends() != null) {
				TaskExecutor dependency = idMappedTasks.get(task
						.getDepends());
				if (dependency == null) {
					throw new IngestException(
							TaskExceptionType.MISSING_DEPENDENCY_ERROR)
							.set("to", task.getDepends())
							.set("from", task.getName());
				} else if (dependency.getDepends() != null &&
						// check for cycles without following loops
						dependency.getDepends().equals(id)) {
					throw new IngestException(
							TaskExceptionType.CYCLIC_DEPENDENCY_ERROR).set(
							"at", task.getName());
				} else {
					graph.addEdge(dependency, task);
				}
			}
		}
		return TopologicalSort.sort(graph);
	}
}
