/*
 * Lists the errors of the task layer with their messages. Dependency problems come from
 * TasksSorter, executor and contribution failures from TaskExecutor, and lifecycle violations from
 * AbstractTask's execute and rollback.
 */
package com.obvedor.insync.ingest.task;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum TaskExceptionType implements IngestExceptionType {

	MISSING_DEPENDENCY_ERROR {
		@Override
		public String getMessage() {
			return "Missing task dependency.";
		}
	},

	/**
	 * TasksSorter raises this only for a direct pair of tasks, including a task that names itself.
	 */
	CYCLIC_DEPENDENCY_ERROR {
		@Override
		public String getMessage() {
			return "Cyclic dependency error.";
		}
	},

	EXECUTOR_ERROR {
		@Override
		public String getMessage() {
			return "Error occured during executing task executor.";
		}
	},

	EXECUTION_ERROR {
		@Override
		public String getMessage() {
			return "Error occured during task execution.";
		}
	},

	NO_CONTRIB_DEF_ERROR {
		@Override
		public String getMessage() {
			return "Trying to contribute, but no contribution defined.";
		}
	},
	
	/**
	 * Execute checks closed before completed, so a task that is both gets EXECUTE_CLOSED; rollback
	 * checks in the same order.
	 */
	EXECUTE_CLOSED {
		@Override
		public String getMessage() {
			return "Trying to execute a closed task.";
		}
	},
	
	EXECUTE_COMPLETED {
		@Override
		public String getMessage() {
			return "Trying to execute an already completed task.";
		}
	},
	
	ROLLBACK_CLOSED {
		@Override
		public String getMessage() {
			return "Trying to rollback a closed task.";
		}
	},
	
	ROLLBACK_INCOMPLETE {
		@Override
		public String getMessage() {
			return "Trying to rollback an incomplete task.";
		}
	}

}
