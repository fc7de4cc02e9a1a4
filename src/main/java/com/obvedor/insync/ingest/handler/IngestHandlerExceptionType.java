/*
 * Single error category for ingest handling, used when any task in a run fails.
 */
package com.obvedor.insync.ingest.handler;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum IngestHandlerExceptionType implements IngestExceptionType {
    ERROR {
        public String getMessage() {
            return "Error handling ingest.";
        }
    }
}
