/*
 * Creates TaskExecutors inside the shared task scope, either from a built-in Task.Mapping with a
 * fresh empty config or from a task config through the injected ConfiguredTaskExecutor provider.
 * Each create enters the scope, seeds the config under the TaskConfig key, builds the executor and
 * exits, so a seeded config is visible only while one executor is built.
 */
package com.obvedor.insync.ingest.task;

import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.di.Scope;
import com.obvedor.insync.ingest.di.TaskConfig;
import com.obvedor.insync.ingest.di.TaskScope;
import com.obvedor.insync.ingest.logging.IngestLoggerService;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.log4j.Logger;

public class TaskExecutorFactory {

	private Map<String, TaskFactory> taskMappings;
	private Scope scope;
	private Provider<ConfiguredTaskExecutor> taskExecutorProvider;

	private Logger logger;

	@Inject
	public TaskExecutorFactory(
		Map<String, TaskFactory> taskMappings,
		@TaskScope Scope scope,
		Provider<ConfiguredTaskExecutor> taskExecutorProvider,
		IngestLoggerService loggerService
	) {

		this.taskMappings = taskMappings;
		this.scope = scope;
		this.taskExecutorProvider = taskExecutorProvider;

		this.logger = loggerService.get(this.getClass());

		this.logger.info(MessageFormat.format("TaskMappings are \"{0}\".", taskMappings));

	}

	public TaskExecutor create(String name, Task.Mapping mapping, String depends) {

		// Built-in tasks pass null for contributes.
		return this.create(name, mapping, depends, null);

	}

	public TaskExecutor create(String name, Task.Mapping mapping, String depends, String contributes) {

		this.logger.info(MessageFormat.format("Creating TaskExecutor for task \"{0}\".", name));

		TemplatedIngestConfig config = TemplatedIngestConfig.builder().build();

		this.scope.enter();

		this.scope.seed(
			Key.get(TemplatedIngestConfig.class, TaskConfig.class),
			config
		);

		// The mapping's name serves both as the factory lookup key and as the task type.
		TaskFactory taskFactory = this.taskMappings.get(mapping.getName());

		TaskExecutor executor = new TaskExecutor(
			taskFactory,
			config,
			name,
			depends,
			mapping.getName(),
			contributes,
			this.scope
		);

		this.scope.exit();

		return executor;

	}

	public TaskExecutor create(TemplatedIngestConfig taskConfig) {

		this.scope.enter();

		this.scope.seed(
			Key.get(TemplatedIngestConfig.class, TaskConfig.class),
			taskConfig
		);

		// The provider builds the executor while the scope is still open, so its @TaskConfig
		// parameter receives the taskConfig seeded just above.
		TaskExecutor executor = this.taskExecutorProvider.get();

		this.scope.exit();

		return executor;

	}

}
