/*
 * Runs an ordered list of task executors over one ingest, passing the IngestState along the chain:
 * each executor gets the state returned by the one before it, and the ingest is updated after
 * every step. Each step is logged both to the per-ingest logger and to a global logger. If any
 * exception occurs, the tasks recorded as completed in the latest state are rolled back, and the
 * failure is rethrown as a CheckedIngestException. Whether the ingest succeeds or fails, completed
 * tasks that are not yet closed are then closed.
 */
package com.obvedor.insync.ingest.handler;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.obvedor.insync.ingest.exception.CheckedIngestException;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.logging.LoggerService;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.task.Task;
import com.obvedor.insync.ingest.task.TaskExecutor;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Handles a single ingest.
 */
public class IngestHandler {

    /**
     * The list order is the execution order, and the caller supplies it through assisted
     * injection.
     */
    private List<TaskExecutor> tasks;
    private Logger logger;
    /**
     * This logger comes from the shared LoggerService, while logger comes from the per-ingest
     * IngestLoggerService.
     */
    private Logger globalLogger;

    /**
     * Constructs an {@link IngestHandler}.
     * 
     * @param tasks          List of executable ingest tasks
     * @param globalLoggerService Global logger service
     * @param loggerService  Logger service
     */
    @Inject
    public IngestHandler(@Assisted List<TaskExecutor> tasks, LoggerService globalLoggerService, IngestLoggerService loggerService) {
        this.tasks = tasks;
        this.logger = loggerService.get(getClass());
        this.globalLogger = globalLoggerService.get(getClass());
    }

    /**
     * Handles an ingest.
     * 
     * @param ingest Ingest
     * 
     * @throws CheckedIngestException when ingest handling fails
     */
    public Ingest handle(Ingest ingest) throws CheckedIngestException {
        globalLogger.info(MessageFormat.format("Handling ingest: \"{0}\".", ingest.getPath()));
        logger.info(MessageFormat.format("Handling ingest: \"{0}\".", ingest.getPath()));

        IngestState currentState = ingest.getState();

        try {
            for (TaskExecutor task : tasks) {
                logger.info(MessageFormat.format("Executing task \"{0}\".", task.getName()));
                globalLogger.info(MessageFormat.format("Executing task \"{0}\".", task.getName()));
                // If execute throws, currentState and the ingest keep the last successful state,
                // so rollback only sees tasks completed before the failure.
                IngestState newState = task.execute(currentState);
                currentState = newState;
                ingest.setState(newState);
                logger.info(MessageFormat.format("Finished executing task \"{0}\".", task.getName()));
                globalLogger.info(MessageFormat.format("Finished executing task \"{0}\".", task.getName()));
            }
        } catch (Exception e) {

            globalLogger.error("Encountered error", e);

            logger.error("Encountered error", e);
            logger.error(e.getStackTrace());

            logger.info("Rolling back all completed ingest tasks.");

            List<Task> completedTasks = currentState.getCompletedTasks();

            for (Task task : completedTasks) {
                // Each rollback failure is logged and the loop continues, so one failing task does
                // not stop the others from rolling back.
                try {
                    task.rollback();
                } catch (Exception rollBackError) {
                    logger.error(rollBackError);
                }
            }

            // The original exception is wrapped under the handler's ERROR type, so callers must
            // catch CheckedIngestException.
            throw new CheckedIngestException(IngestHandlerExceptionType.ERROR, e);
        } finally {

            // This runs after success and also after the rethrow, and the closed() check keeps
            // tasks that are already closed from being closed again.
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
        
        // This is reached only on success, because the catch block always rethrows.
        globalLogger.info("Finished handling ingest.");
        logger.info("Finished handling ingest.");
        return ingest;
    }

}
