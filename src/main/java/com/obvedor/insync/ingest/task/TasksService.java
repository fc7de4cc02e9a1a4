/*
 * Turns the configured task list into executors and returns them in dependency order. Each config
 * becomes one executor through TaskExecutorFactory, TasksSorter orders them, and the result is an
 * immutable list.
 */
package com.obvedor.insync.ingest.task;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.exception.IngestException;

import java.util.LinkedList;
import java.util.List;

public class TasksService {

	private TasksSorter sorter;
	private List<InterpolatedIngestConfig> taskConfigs;
	private TaskExecutorFactory executorFactory;

	@Inject
	public TasksService(@Named("TASK_CONFIGS") ConfigSetting taskConfigs,
			TaskExecutorFactory executorFactory, TasksSorter sorter) {
		this.taskConfigs = ConfigUtils.requiredConfigs(taskConfigs);
		this.executorFactory = executorFactory;
		this.sorter = sorter;
	}

	/**
	 * Each call builds a new set of executors; a missing or cyclic dependency surfaces here as the
	 * sorter's IngestException.
	 */
	public List<TaskExecutor> getTasks() throws IngestException {
		List<TaskExecutor> tasks = new LinkedList<>();
		for (InterpolatedIngestConfig taskConfig : taskConfigs) {
			TaskExecutor task = executorFactory.create(taskConfig);
			tasks.add(task);
		}
		List<TaskExecutor> sortedTasks = sorter.sort(tasks);
		return new ImmutableList.Builder<TaskExecutor>().addAll(
				sortedTasks).build();
	}
}
