/*
 * Error type raised when a file listed for moving is absent from the source directory.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum MoveFilesTaskExceptionType implements IngestExceptionType {
    SRC_FILE_NOT_EXISTS {
        @Override
        public String getMessage() {
            return "Source file does not exist.";
        }
    }
}
