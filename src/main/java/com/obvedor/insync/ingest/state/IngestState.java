/*
 * Holds one immutable snapshot of an ingest run: a path, a status, a key-value map that tasks
 * contribute to, and the list of tasks already completed. Snapshots are built through the nested
 * Builder, either fresh from a path with builder or seeded from an existing snapshot with of, so
 * every change yields a new object and leaves the old one as it was. TaskExecutor uses of to
 * record each finished task and its contribution. Equality and hashing cover all four fields.
 */
package com.obvedor.insync.ingest.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.task.Task;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class IngestState {

  private final Path path;
  private final IngestStateStatus status;
  private final ImmutableMap<String, Object> values;
  private final ImmutableList<Task> completedTasks;

  public static Builder builder(Path path) {
    return new Builder(path);
  }

  /**
   * Unlike builder, which starts with no values and status EMPTY, this copies status, values and
   * completed tasks, so callers change only what they set.
   */
  public static Builder of(IngestState state) {
    return new Builder(state.getPath()).copyOf(state);
  }

  protected IngestState(Builder builder) {
    status = builder.status;
    values = builder.values;
    path = builder.path;
    completedTasks = builder.completedTasks;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    IngestState other = (IngestState) obj;
    if (path == null) {
      if (other.path != null) {
        return false;
      }
    } else if (!path.equals(other.path)) {
      return false;
    }
    if (status != other.status) {
      return false;
    }
    if (values == null) {
      if (other.values != null) {
        return false;
      }
    } else if (!values.equals(other.values)) {
      return false;
    }
    if (completedTasks == null) {
      if (other.completedTasks != null) {
        return false;
      }
    } else if (!completedTasks.equals(other.completedTasks)) {
      return false;
    }
    return true;
  }

  /**
   * Returns null for an absent key, as ImmutableMap.get does.
   */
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
    result =
        prime * result + ((completedTasks == null) ? 0 : completedTasks.hashCode());
    return result;
  }

  static public class Builder {
    protected Path path;
    protected IngestStateStatus status;
    protected ImmutableMap<String, Object> values;
    protected ImmutableList<Task> completedTasks;

    /**
     * Collects puts in insertion order until build freezes them; until then the values field still
     * holds the empty map from the constructor.
     */
    private Map<String, Object> valuesBuilder;

    public Builder(Path path) {
      this.path = path;
      status = IngestStateStatus.EMPTY;
      valuesBuilder = new LinkedHashMap<>();
      values = new ImmutableMap.Builder<String, Object>().build();
      completedTasks = new ImmutableList.Builder<Task>().build();
    }

    /**
     * ImmutableMap.copyOf keeps insertion order but throws NullPointerException if any key or
     * value put earlier was null.
     */
    public IngestState build() {
      // a later value under a key replaces the earlier one
      values = ImmutableMap.copyOf(valuesBuilder);
      completedTasks = completedTasks.asList();
      return new IngestState(this);
    }

    /**
     * The given state's values are added to whatever was already put rather than replacing it,
     * while path, status and completed tasks are overwritten outright.
     */
    public Builder copyOf(IngestState state) {
      path = state.getPath();
      status = state.getStatus();
      valuesBuilder.putAll(state.getValues());
      completedTasks = state.getCompletedTasks();
      return this;
    }

    public Builder put(String key, Object val) {
      valuesBuilder.put(key, val);
      return this;
    }

    public Builder putAll(Map<String, Object> values) {
      valuesBuilder.putAll(values);
      return this;
    }

    /**
     * A relative path raises PATH_NOT_ABSOLUTE_ERROR with the path attached and leaves the
     * builder's path unchanged; a null path fails on isAbsolute with a NullPointerException.
     */
    public Builder setPath(Path path) throws IngestException {
      if (!path.isAbsolute()) {
        throw new IngestException(IngestStateExceptionType.PATH_NOT_ABSOLUTE_ERROR)
            .set("path", path);
      }
      this.path = path;
      return this;
    }

    public Builder setStatus(IngestStateStatus status) {
      this.status = status;
      return this;
    }

    /**
     * Prepends, so the list runs newest first: adding A and then B gives [B, A].
     */
    public Builder addCompletedTask(Task task) {
      completedTasks =
          new ImmutableList.Builder<Task>().add(task).addAll(completedTasks)
              .build();
      return this;
    }
  }
}
