package com.obvedor.insync.ingest.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.task.Task;

import java.nio.file.Path;
import java.util.Map;

public final class IngestState {

	private final Path path;
	private final IngestStateStatus status;
	private final ImmutableMap<String, Object> values;
	private final ImmutableList<Task> completedTasks;

	public static class Builder {
		protected Path path;
		protected IngestStateStatus status;
		protected ImmutableMap<String, Object> values;
		protected ImmutableList<Task> completedTasks;
		
		private ImmutableMap.Builder<String, Object> valuesBuilder;

		public Builder(Path path) {
			this.path = path;
			this.status = IngestStateStatus.EMPTY;
			this.valuesBuilder = ImmutableMap.builder();
			this.values = ImmutableMap.<String, Object>builder().build();
			this.completedTasks = ImmutableList.<Task>builder().build();
		}
		
		public IngestState build() {
			values = valuesBuilder.build();
			completedTasks = completedTasks.asList();
			return new IngestState(this);
		}
		
		public IngestState.Builder copyOf(IngestState state) {
			path = state.getPath();
			status = state.getStatus();
			valuesBuilder.putAll(state.getValues());
			completedTasks = state.getCompletedTasks();
			return this;
		}
		
		public IngestState.Builder put(String key, Object val) {
			valuesBuilder.put(key, val);
			return this;
		}
		
		public IngestState.Builder putAll(Map<String, Object> values) {
			valuesBuilder.putAll(values);
			return this;
		}
		
		public IngestState.Builder setPath(Path path) throws IngestException {
			if (!path.isAbsolute()) throw new
				IngestException(IngestStateExceptionType.PATH_NOT_ABSOLUTE_ERROR)
					.set("path", path);
			this.path = path;
			return this;
		}
		
		public IngestState.Builder setStatus(IngestStateStatus status) {
			this.status = status;
			return this;
		}
		
		public IngestState.Builder addCompletedTask(Task task) {
			completedTasks = ImmutableList.<Task>builder().add(task).addAll(completedTasks).build();
			return this;
		}
		
	}
	
	public static IngestState.Builder builder(Path path) {
		return new IngestState.Builder(path);
	}
	
	public static IngestState.Builder of(IngestState state) {
		return new IngestState.Builder(state.getPath())
			.copyOf(state);
	}
	
	protected IngestState(IngestState.Builder builder) {
		status = builder.status;
		values = builder.values;
		path = builder.path;
		completedTasks = builder.completedTasks;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IngestState other = (IngestState) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (status != other.status)
			return false;
		if (values == null) {
			if (other.values != null)
				return false;
		} else if (!values.equals(other.values))
			return false;
		return true;
	}
	
	public Object get(String key) {
		return values.get(key);
	}

	public Path getPath() {
		return path;
	}
	
	public IngestStateStatus getStatus() {
		return status;
	}

	public ImmutableMap<String, Object> getValues() {
		return values;
	}

	public ImmutableList<Task> getCompletedTasks() {
		return completedTasks;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((values == null) ? 0 : values.hashCode());
		return result;
	}
}
