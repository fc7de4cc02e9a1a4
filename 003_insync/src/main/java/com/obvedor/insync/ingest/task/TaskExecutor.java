/*
 * Runs one configured task against an ingest state and returns a new state. It rebuilds the task's
 * templated config with the current state values, seeds that config and the state into a scope,
 * creates and executes the task inside it, then records the task as completed and stores any
 * contribution under the contributes key.
 */
package com.obvedor.insync.ingest.task;

import com.google.inject.Key;
import com.obvedor.insync.ingest.config.ConfigTemplatingContext;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.di.Scope;
import com.obvedor.insync.ingest.di.TaskConfig;
import com.obvedor.insync.ingest.exception.CheckedIngestException;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.state.IngestState;

import javax.annotation.Nullable;

public class TaskExecutor {

	private String name;
	private String depends;
	private String type;
	private String contributes;
	private Scope scope;

	private TaskFactory taskFactory;
	private TemplatedIngestConfig taskConfig;

	public TaskExecutor(
		TaskFactory taskFactory,
		TemplatedIngestConfig taskConfig,
		String name,
		@Nullable String depends,
		String type,
		@Nullable String contributes,
		Scope scope
	) {

		this.taskFactory = taskFactory;

		this.taskConfig = taskConfig;

		this.name = name;
		this.depends = depends;
		this.type = type;
		this.contributes = contributes;
		this.scope = scope;

	}

	public String getName() {

		return this.name;

	}

	public String getDepends() {

		return this.depends;

	}

	public String getType() {

		return this.type;

	}

	public String getContributes() {

		return this.contributes;

	}

	protected ConfigTemplatingContext buildNewConfigContext(ConfigTemplatingContext context, IngestState state) {

		// Adds the state's values under the key "state", so config templates can refer to them.
		return ConfigTemplatingContext.of(context).set("state", state.getValues()).build();

	}

	protected TemplatedIngestConfig buildNewConfig(
		TemplatedIngestConfig config,
		ConfigTemplatingContext context
	) {

		return TemplatedIngestConfig.of(config).setContext(context).build();

	}

	public IngestState execute(IngestState state) throws CheckedIngestException {

		// Rebuild the task config so its templating context includes the current state values

		ConfigTemplatingContext context = this.taskConfig.getContext();
		ConfigTemplatingContext newContext = this.buildNewConfigContext(context, state);
		TemplatedIngestConfig newConfig = this.buildNewConfig(this.taskConfig, newContext);

		// Seeds are placed after enter() and before create() so they are present while the task is
		// built and run; the finally block exits the scope whether or not either step throws.
		this.scope.enter();

		this.scope.seed(
			Key.get(TemplatedIngestConfig.class, TaskConfig.class),
			newConfig
		);

		this.scope.seed(Key.get(IngestState.class), state);

		Task task;

		try {

			task = this.taskFactory.create();

			task.execute();

		} catch (Exception e) {

			// Any failure from creating or executing the task is wrapped with the task name, and
			// nothing below runs.
			throw new CheckedIngestException(TaskExceptionType.EXECUTOR_ERROR, e).set("task", this.getName());

		} finally {

			this.scope.exit();

		}

		state = IngestState.of(state).addCompletedTask(task).build();

		Object contribution = task.getContribution();

		// A contribution with no key to store it under is an error thrown after the completed
		// state was built, so that state is dropped; a key with a null contribution just returns
		// the state unchanged.
		if (contribution != null && this.contributes == null) {

			throw new UncheckedIngestException(TaskExceptionType.NO_CONTRIB_DEF_ERROR).set("task", this.name);

		} else if (this.contributes != null && contribution != null) {

			// An existing value under the same key is replaced.
			return IngestState.of(state).put(this.contributes, contribution).build();

		}

		return state;

	}

}
