/*
 * Runs one configured task against an ingest state and returns the next state. execute exposes the
 * current values to config templating under the key "state". It then seeds the rebuilt config and
 * the state into the task scope, so the task created there can receive them. Finally it runs the
 * task, records it as completed and stores its contribution. TasksSorter orders executors by their
 * name and depends.
 */
package com.obvedor.insync.ingest.task;

import com.google.inject.Key;
import com.obvedor.insync.ingest.config.ConfigTemplatingContext;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.di.Scope;
import com.obvedor.insync.ingest.di.TaskConfig;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.state.IngestState;

import javax.annotation.Nullable;

public class TaskExecutor {

	private TaskFactory taskFactory;
	private InterpolatedIngestConfig taskConfig;
	private String name;
	private String depends;
	private String type;
	private String contributes;
	private Scope scope;

	public TaskExecutor(TaskFactory taskFactory, InterpolatedIngestConfig taskConfig, String name,
			@Nullable String depends, String type, @Nullable String contributes, Scope scope) {
		this.taskFactory = taskFactory;
		this.taskConfig = taskConfig;
		this.name = name;
		this.depends = depends;
		this.type = type;
		this.contributes = contributes;
		this.scope = scope;
	}

	public String getName() {
		return name;
	}

	public String getDepends() {
		return depends;
	}

	public String getType() {
		return type;
	}

	public String getContributes() {
		return contributes;
	}

	protected ConfigTemplatingContext buildNewConfigContext(
			ConfigTemplatingContext context, IngestState state) {
		return ConfigTemplatingContext.of(context)
				.set("state", state.getValues()).build();
	}

	protected InterpolatedIngestConfig buildNewConfig(
			InterpolatedIngestConfig config, ConfigTemplatingContext context) {
		return InterpolatedIngestConfig.of(config).setContext(context).build();
	}

	public IngestState execute(IngestState state) throws IngestException {
		// fetch task params and add current state to context
		ConfigTemplatingContext context = taskConfig.getContext();
		ConfigTemplatingContext newContext = buildNewConfigContext(context,
				state);
		InterpolatedIngestConfig newConfig = buildNewConfig(taskConfig,
				newContext);
		// setup scope for task
		scope.enter();
		scope.seed(
				Key.get(InterpolatedIngestConfig.class, TaskConfig.class),
				newConfig);
		scope.seed(Key.get(IngestState.class), state);
		Task task;
		try {
			task = taskFactory.create();
			task.execute();
		} catch (Exception e) {
			throw new IngestException(TaskExceptionType.EXECUTOR_ERROR, e).set(
					"task", getName());
		} finally {
			// stop scope. simple.
			scope.exit();
		}
		// complete tasks need to be attached so they can be reverted on
		// failure.
		state = IngestState.of(state).addCompletedTask(task).build();
		// deal with data contributions of a task
		Object contribution = task.getContribution();
		// A task may contribute only when a contributes key is configured; with a key set, a null
		// contribution returns the state unchanged apart from the completed task.
		if (contribution != null && contributes == null) {
			throw new IngestException(TaskExceptionType.NO_CONTRIB_DEF_ERROR)
					.set("task", name);
		}
		if (contributes != null && contribution != null) {
			// Contributing to a key that is already present replaces its value, so a second task
			// contributing to "files" overwrites the first.
			return IngestState.of(state).put(contributes, contribution).build();
		} else {
			return state;
		}
	}
}
