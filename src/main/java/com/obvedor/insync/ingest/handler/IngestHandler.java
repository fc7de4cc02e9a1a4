/*
 * Runs a list of task executors over one ingest in order, each taking the previous state and
 * returning the next, which is stored back on the ingest. If any task throws, every task listed as
 * completed in the latest state has its rollback called, and the failure is rethrown wrapped in an
 * IngestException. Whether or not a task failed, completed tasks that are not yet closed are
 * closed afterwards.
 */
package com.obvedor.insync.ingest.handler;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.task.Task;
import com.obvedor.insync.ingest.task.TaskExecutor;

import java.text.MessageFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IngestHandler {
    private static Logger logger = LogManager.getLogger(IngestHandler.class);
    private List<TaskExecutor> tasks;

    @Inject
    public IngestHandler(@Assisted List<TaskExecutor> tasks) {
        this.tasks = tasks;
    }

    /**
     * Runs all tasks on the ingest; on failure the completed tasks are rolled back.
     */
    public Ingest handle(Ingest ingest) throws IngestException {
        logger.info(MessageFormat.format("Handling ingest: \"{0}\".", ingest.getPath()));

        // Holds the state returned by the last task that finished, so on failure it names exactly
        // the tasks to roll back.
        IngestState currentState = ingest.getState();

        try {
            for (TaskExecutor task : this.tasks) {
                logger.info(MessageFormat.format("Executing task \"{0}\".", task.getName()));
                IngestState newState = task.execute(currentState);
                currentState = newState;
                ingest.setState(newState);
                logger.info(MessageFormat.format("Finished executing task \"{0}\".", task.getName()));
            }
        } catch (Exception e) {
            logger.error("Encountered error", e);
            logger.error(e.getStackTrace());
            logger.info("Rolling back all completed ingest tasks.");

            List<Task> completedTasks = currentState.getCompletedTasks();
            for (Task task : completedTasks) {
                try {
                    task.rollback();
                } catch (Exception rollBackError) {
                    logger.error(rollBackError);
                }
            }
            throw new IngestException(IngestHandlerExceptionType.ERROR, e);
        } finally {
            // The finally block also runs after a rollback and the rethrow, so rolled-back tasks
            // get closed too; the closed() check skips tasks already closed.
            List<Task> completedTasks = currentState.getCompletedTasks();
            for (Task task : completedTasks) {
                try {
                    if (!task.closed()) {
                        task.close();
                    }
                } catch (Exception e) {
                    logger.error("Closing error", e);
                }
            }
        }

        logger.info("Finished handling ingest.");

        return ingest;
    }
}
