/*
 * Builds a TaskExecutor from task-scoped settings: name, depends, type and contributes are read as
 * strings, and the type picks the TaskFactory from the injected mappings. It is meant to be built
 * inside a seeded task scope, as TaskExecutorFactory does.
 */
package com.obvedor.insync.ingest.task;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.di.Scope;
import com.obvedor.insync.ingest.di.TaskConfig;
import com.obvedor.insync.ingest.di.TaskScope;

import java.util.Map;

public class ConfiguredTaskExecutor extends TaskExecutor {

	@Inject
	public ConfiguredTaskExecutor(
		Map<String, TaskFactory> mappings,
		@TaskConfig TemplatedIngestConfig config,
		@Named("TASK_NAME") ConfigSetting taskNameSetting,
		@Named("TASK_DEPENDS") ConfigSetting taskDependsSetting,
		@Named("TASK_TYPE") ConfigSetting taskTypeSetting,
		@Named("TASK_CONTRIBUTES") ConfigSetting taskContributesSetting,
		@TaskScope Scope scope
	) {

		// The type string serves both as the mapping key and as the task type, so the two always
		// agree.
		super(
			mappings.get(taskTypeSetting.asString()),
			config,
			taskNameSetting.asString(),
			taskDependsSetting.asString(),
			taskTypeSetting.asString(),
			taskContributesSetting.asString(),
			scope
		);

	}

}
