/*
 * Holds one ingest's path, status, key-value store and list of completed tasks as an immutable
 * snapshot. Every change goes through the nested Builder, which gathers values in a mutable
 * insertion-ordered map and freezes them into an ImmutableMap on build(). of(state) seeds a
 * builder from an existing snapshot, so callers derive a new state instead of altering the old
 * one, and equals and hashCode compare the same four fields.
 */
package com.obvedor.insync.ingest.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.task.Task;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable object that represents the state of an ingest.
 */
public final class IngestState {

	private final Path path;
	private final IngestStateStatus status;
	private final ImmutableMap<String, Object> values;
	private final ImmutableList<Task> completedTasks;

	/**
	 * Starts with EMPTY status, no values and no tasks; build() may be called more than once, and
	 * each built state keeps its own copy of the values gathered so far.
	 */
	public static class Builder {

		protected Path path;
		protected IngestStateStatus status;
		protected ImmutableMap<String, Object> values;
		protected ImmutableList<Task> completedTasks;

		private Map<String, Object> valuesBuilder;

		public Builder(Path path) {

			this.path = path;
			this.status = IngestStateStatus.EMPTY;
			this.valuesBuilder = new LinkedHashMap<>();
			this.values = ImmutableMap.<String, Object>builder().build();
			this.completedTasks = ImmutableList.<Task>builder().build();

		}

		public IngestState build() {

			// a later value under a key replaces the earlier one
			this.values = ImmutableMap.copyOf(this.valuesBuilder);
			this.completedTasks = this.completedTasks.asList();

			return new IngestState(this);

		}

		/**
		 * Replaces path, status and task list, but merges the state's values into those already
		 * put, so earlier puts under other keys survive and equal keys take the copied value.
		 */
		public Builder copyOf(IngestState state) {

			this.path = state.getPath();
			this.status = state.getStatus();
			this.valuesBuilder.putAll(state.getValues());
			this.completedTasks = state.getCompletedTasks();

			return this;

		}

		/**
		 * A null key or value is accepted here but makes build() fail, since ImmutableMap.copyOf
		 * rejects nulls.
		 */
		public Builder put(String key, Object val) {

			this.valuesBuilder.put(key, val);

			return this;

		}

		public Builder putAll(Map<String, Object> values) {

			this.valuesBuilder.putAll(values);

			return this;

		}

		public Builder setPath(Path path) {

			// Only this setter rejects relative paths; a path given to the constructor or copied
			// from a state is not checked.
			if (!path.isAbsolute()) throw new UncheckedIngestException(IngestStateExceptionType.PATH_NOT_ABSOLUTE_ERROR).set("path", path);

			this.path = path;

			return this;

		}

		public Builder setStatus(IngestStateStatus status) {

			this.status = status;

			return this;

		}

		public Builder addCompletedTask(Task task) {

			// Prepends, so the list runs newest first: adding A then B yields [B, A].
			this.completedTasks = ImmutableList.<Task>builder().add(task).addAll(completedTasks).build();

			return this;

		}

	}

	public static Builder builder(Path path) {

		return new Builder(path);

	}

	public static Builder of(IngestState state) {

		return new Builder(state.getPath()).copyOf(state);

	}

	protected IngestState(Builder builder) {

		this.status = builder.status;
		this.values = builder.values;
		this.path = builder.path;
		this.completedTasks = builder.completedTasks;

	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		IngestState other = (IngestState) obj;
		if (this.path == null) {

			if (other.path != null) return false;

		} else if (!this.path.equals(other.path)) {

			return false;

		}
		// Status is compared by identity; values compare as maps regardless of insertion order,
		// while completed tasks must match in order.
		if (this.status != other.status) return false;

		if (this.values == null) {

			if (other.values != null) return false;

		} else if (!this.values.equals(other.values)) {

			return false;

		}
		if (this.completedTasks == null) {

			if (other.completedTasks != null) return false;

		} else if (!this.completedTasks.equals(other.completedTasks)) {

			return false;

		}

		return true;

	}

	public Object get(String key) {

		return this.values.get(key);

	}

	public Path getPath() {

		return this.path;

	}

	public IngestStateStatus getStatus() {

		return this.status;

	}

	public ImmutableMap<String, Object> getValues() {

		return this.values;

	}

	public ImmutableList<Task> getCompletedTasks() {

		return this.completedTasks;

	}

	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + (this.path == null ? 0 : this.path.hashCode());
		result = prime * result + (this.status == null ? 0 : this.status.hashCode());
		result = prime * result + (this.values == null ? 0 : this.values.hashCode());
		result = prime * result + (this.completedTasks == null ? 0 : this.completedTasks.hashCode());

		return result;

	}

}
