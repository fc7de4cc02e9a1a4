/*
 * Error type raised when a required file is absent; FilesExistTask reuses it as well.
 */
package com.obvedor.insync.ingest.task.concrete;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum DeleteFilesTaskExceptionType implements IngestExceptionType {
    FILE_NO_EXISTS {
        @Override
        public String getMessage() {
            return "File does not exist!";
        }
    }
}
