package com.obvedor.insync.ingest.task;

import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.di.Scope;
import com.obvedor.insync.ingest.di.TaskConfig;
import com.obvedor.insync.ingest.di.TaskScope;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds TaskExecutors that all share the injected task scope. Task factories are keyed by
 * Task.Mapping names.
 */
public class TaskExecutorFactory {

	private static Logger logger = LogManager.getLogger(TaskExecutorFactory.class);
	
	private Map<String, TaskFactory> taskMappings;
	private Scope scope;
	private Provider<ConfiguredTaskExecutor> taskExecutorProvider;

	@Inject
	public TaskExecutorFactory(
			Map<String, TaskFactory> taskMappings,
			@TaskScope Scope scope,
			Provider<ConfiguredTaskExecutor> taskExecutorProvider) {
		this.taskMappings = taskMappings;
		this.scope = scope;
		this.taskExecutorProvider = taskExecutorProvider;
		logger.info(MessageFormat.format("TaskMappings are \"{0}\".", taskMappings));
	}

	/**
	 * Create a TaskExecutor.
	 *
	 * @param name    Name for the Task.
	 * @param mapping Mapping for the Task.
	 * @param depends Sequential dependency for the Task.
	 * @return A TaskExecutor.
	 */
	public TaskExecutor create(String name, Task.Mapping mapping, String depends) {
		logger.info(MessageFormat.format("Creating TaskExecutor for task \"{0}\".", name));
		// No contributes key is passed, so any non-null contribution from such a task makes
		// execute fail.
		return create(name, mapping, depends, null);
	}

	/**
	 * Create a TaskExecutor.
	 *
	 * @param name    Name for the Task.
	 * @param mapping Mapping for the Task.
	 * @param depends Sequential dependency for the Task.
	 * @param contributes configuration option to contribute
	 * @return A TaskExecutor.
	 */
	public TaskExecutor create(String name, Task.Mapping mapping, String depends, String contributes) {
		logger.info(MessageFormat.format("Creating TaskExecutor for task \"{0}\".", name));
		// Executors built this way start from an empty config. A mapping name missing from
		// taskMappings gives a null factory, and that only fails once the executor runs.
		InterpolatedIngestConfig config = InterpolatedIngestConfig.builder().build();
		scope.enter();
		scope.seed(Key.get(InterpolatedIngestConfig.class, TaskConfig.class), config);
		TaskFactory taskFactory = taskMappings.get(mapping.getName());
		TaskExecutor executor = new TaskExecutor(taskFactory, config, name, depends, mapping.getName(), contributes, scope);
		scope.exit();
		return executor;
	}

	/**
	 * Create a TaskExecutor.
	 *
	 * @param taskConfig Configuration for the TaskExecutor.
	 * @return A TaskExecutor.
	 */
	public TaskExecutor create(InterpolatedIngestConfig taskConfig) {
		logger.info("Creating TaskExecutor for task.");
		// The config is seeded so the provider-built executor gets it injected. finally leaves the
		// scope even if the provider throws.
		scope.enter();
		scope.seed(Key.get(InterpolatedIngestConfig.class, TaskConfig.class), taskConfig);
		try {
			return taskExecutorProvider.get();
		} finally {
			scope.exit();
		}
	}
}
