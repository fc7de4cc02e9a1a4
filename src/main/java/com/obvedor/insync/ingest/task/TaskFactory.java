/*
 * Creates the Task that TaskExecutor runs on each execute.
 */
package com.obvedor.insync.ingest.task;

public interface TaskFactory {

	Task create();

}
