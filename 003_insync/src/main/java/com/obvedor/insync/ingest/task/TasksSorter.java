/*
 * Orders tasks so each comes after the task named in its depends value: tasks become graph nodes
 * keyed by name, each dependency becomes an edge, and TopologicalSort yields the order.
 */
package com.obvedor.insync.ingest.task;

import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.task.graph.DirectedGraph;
import com.obvedor.insync.ingest.task.graph.TopologicalSort;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TasksSorter {

	public List<TaskExecutor> sort(Iterable<? extends TaskExecutor> iterable) {

		DirectedGraph<TaskExecutor> graph = new DirectedGraph<TaskExecutor>();

		Map<String, TaskExecutor> idMappedTasks = new HashMap<String, TaskExecutor>();

		int i = 0;
		for (TaskExecutor task : iterable) {

			graph.addNode(task);

			// Unnamed tasks are keyed by position, with named tasks counted too, so an unnamed
			// third task gets id "2". A repeated name keeps only the last task in the map.
			String id = "" + i;
			i++;

			if (task.getName() != null) id = task.getName();

			idMappedTasks.put(id, task);

		}

		for (Map.Entry<String, TaskExecutor> entry : idMappedTasks.entrySet()) {

			String id = entry.getKey();
			TaskExecutor task = entry.getValue();

			if (task.getDepends() != null) {

				TaskExecutor dependency = idMappedTasks.get(task.getDepends());

				if (dependency == null) {

					throw new UncheckedIngestException(TaskExceptionType.MISSING_DEPENDENCY_ERROR).set("to", task.getDepends()).set(
						"from",
						task.getName()
					);

				} else if (dependency.getDepends() != null && dependency.getDepends().equals(id)) {

					// Only a direct pair is caught here, such as A depending on B while B depends
					// on A.
					throw new UncheckedIngestException(TaskExceptionType.CYCLIC_DEPENDENCY_ERROR).set("at", task.getName());

				}

				graph.addEdge(dependency, task);

			}

		}

		return TopologicalSort.sort(graph);

	}

}
