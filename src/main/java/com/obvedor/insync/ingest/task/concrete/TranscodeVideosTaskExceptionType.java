package com.obvedor.insync.ingest.task.concrete;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

/**
 * Types of exception that can be thrown from this class.
 */
public enum TranscodeVideosTaskExceptionType implements IngestExceptionType {

    /**
     * The sole type here. Its message is fixed text without placeholders.
     */
    RAWVID_ALREADY_EXISTS {
        @Override
        public String getMessage() {
            return "Raw video already exists.";
        }
    };
   
}
