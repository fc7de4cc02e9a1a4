package com.obvedor.insync.ingest.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Checked Ingest Exception with optional logging context data.
 */
public class CheckedIngestException extends Exception implements IngestException {

    private static final long serialVersionUID = 1L;

    private IngestExceptionType type;

    private Map<String, Object> data;

    /**
     * Constructs an {@link CheckedIngestException}.
     * 
     * @param type Exception type.
     */
    public CheckedIngestException(IngestExceptionType type) {
        this(type, null);
    }

    /**
     * Constructs an {@link CheckedIngestException}.
     * 
     * @param type     Exception type.
     * @param cause    Original exception.
     */
    public CheckedIngestException(IngestExceptionType type, Exception cause) {
        super(cause);
        this.type = type;
        data = new HashMap<String, Object>();
    }

    @Override
    public IngestExceptionType getType() {
        return type;
    }

    @Override
    public String getMessage() {
        return type.getMessage() + "\n " + data;
    }

    /**
     * Sets a data key-value pair on this exception.
     * 
     * @param key Key.
     * @param data Data.
     * 
     * @return The current instance for fluent access.
     */
    public CheckedIngestException set(String key, Object data) {
        this.data.put(key, data);
        return this;
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

}
