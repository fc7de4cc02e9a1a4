/*
 * Builds an IngestHandler around the given list of task executors.
 */
package com.obvedor.insync.ingest.handler;

import com.obvedor.insync.ingest.task.TaskExecutor;

import java.util.List;

public interface IngestHandlerFactory {
    public IngestHandler create(List<TaskExecutor> tasks);
}
