/*
 * Error kinds raised by file actions, each returning a fixed text through getMessage from
 * IngestExceptionType. AbstractFileAction throws ALREADY_INITIALIZED, INIT_ERROR, NOT_INITIALIZED
 * and IS_CLOSED from its lifecycle checks.
 */
package com.obvedor.insync.files;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum FileActionExceptionType implements IngestExceptionType {

	ALREADY_INITIALIZED {
		@Override
		public String getMessage() {
			return "Transaction action is already initialized.";
		}
	},

	INIT_ERROR {
		@Override
		public String getMessage() {
			return "Error initializing the the transaction action.";
		}
	},

	NOT_INITIALIZED {
		@Override
		public String getMessage() {
			return "Transaction action is not initialized yet.";
		}
	},

	EXECUTION_ERROR {
		@Override
		public String getMessage() {
			return "Error executing the transaction action.";
		}
	},

    IS_CLOSED {
        @Override
        public String getMessage() {
            return "Transaction action is closed.";
        }
    },
	
	FILE_ALREADY_EXISTS {
	    @Override
	    public String getMessage() {
	        return "This file already exists at that location.";
	    }
	}
    /**
     * This semicolon ends the constant list and must stay if members are added below it.
     */
    ;
	
}
