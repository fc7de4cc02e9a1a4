/*
 * Builds a TaskExecutor from injected task settings. The type setting picks the TaskFactory from
 * the mappings and is also kept as the executor's type. The name comes from its setting, and
 * absent depends or contributes settings become null.
 */
package com.obvedor.insync.ingest.task;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.di.Scope;
import com.obvedor.insync.ingest.di.TaskConfig;
import com.obvedor.insync.ingest.di.TaskScope;

import java.util.Map;

public class ConfiguredTaskExecutor extends TaskExecutor {

	@Inject
	public ConfiguredTaskExecutor(Map<String, TaskFactory> mappings,
			@TaskConfig InterpolatedIngestConfig config,
			@Named("TASK_NAME") ConfigSetting taskNameSetting,
			@Named("TASK_DEPENDS") ConfigSetting taskDependsSetting,
			@Named("TASK_TYPE") ConfigSetting taskTypeSetting,
			@Named("TASK_CONTRIBUTES") ConfigSetting taskContributesSetting,
			@TaskScope Scope scope) {
		// An unregistered type yields a null factory here; the failure appears only when execute
		// calls create, and it is wrapped as EXECUTOR_ERROR.
		super(mappings.get(ConfigUtils.requiredString(taskTypeSetting)),
				config, ConfigUtils.requiredString(taskNameSetting),
				taskDependsSetting.asString().orElse(null),
				ConfigUtils.requiredString(taskTypeSetting),
				taskContributesSetting.asString().orElse(null),
				scope);
	}
}
