/*
 * Supplies the readable message for one category of ingest exception.
 */
package com.obvedor.insync.ingest.exception;

public interface IngestExceptionType {
    public String getMessage();
}
