package com.obvedor.insync.ingest.task.concrete;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

/**
 * Error type raised when a file listed for incubation is absent from the source directory.
 */
public enum IncubateFilesTaskExceptionType implements IngestExceptionType {
    FILE_NOT_FOUND {
        @Override
        public String getMessage() {
            return "Could not find file.";
        }
    }
}
