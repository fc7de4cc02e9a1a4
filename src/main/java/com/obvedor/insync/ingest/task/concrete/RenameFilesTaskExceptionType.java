package com.obvedor.insync.ingest.task.concrete;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

/**
 * Types of exception that can be thrown from this class.
 */
public enum RenameFilesTaskExceptionType implements IngestExceptionType {

    /**
     * Thrown when a rename entry's old path does not exist, with that path attached.
     */
    FILE_NOT_FOUND {
        @Override
        public String getMessage() {
            return "File not found.";
        }
    };

}
