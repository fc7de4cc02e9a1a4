/*
 * Turns the TASK_CONFIGS setting into the list of tasks to run: one executor per configured task,
 * ordered by TasksSorter from their dependencies, with a built-in validation task placed ahead of
 * them all. The returned list is immutable.
 */
package com.obvedor.insync.ingest.task;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;

import java.util.LinkedList;
import java.util.List;

public class TasksService {

	private TasksSorter sorter;
	private ConfigSetting taskConfigs;
	private TaskExecutorFactory executorFactory;

	@Inject
	public TasksService(
		@Named("TASK_CONFIGS") ConfigSetting taskConfigs,
		TaskExecutorFactory executorFactory,
		TasksSorter sorter
	) {

		this.taskConfigs = taskConfigs;
		this.executorFactory = executorFactory;
		this.sorter = sorter;

	}

	public List<TaskExecutor> getTasks() {

		List<TaskExecutor> tasks = new LinkedList<TaskExecutor>();

		// An empty config list yields just the validate task.
		List<TemplatedIngestConfig> taskConfigsList = this.taskConfigs.asConfigList();

		for (TemplatedIngestConfig taskConfig : taskConfigsList) {

			TaskExecutor task = this.executorFactory.create(taskConfig);

			tasks.add(task);

		}

		// Only configured tasks are sorted, so a configured task that depends on "validate" fails
		// as a missing dependency.
		List<TaskExecutor> sortedTasks = this.sorter.sort(tasks);

		return ImmutableList.<TaskExecutor>builder()
			.add(this.executorFactory.create("validate", Task.Mapping.VALIDATE, null)) // Always make the first
																																	// task validation
			.addAll(sortedTasks)
			.build();

	}

}
