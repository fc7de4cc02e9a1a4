package com.obvedor.insync.ingest.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Checked Ingest Exception with optional logging context data.
 */
public class IngestException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Null when built from a plain message; getMessage then falls back to that message.
     */
    private IngestExceptionType type;

    private Map<String, Object> data;

    /**
     * Constructs an {@link IngestException}.
     * 
     * @param message Exception message.
     */
    public IngestException(String message) {
        this(message, null);
    }

    /**
     * Constructs an {@link IngestException}.
     * 
     * @param message  Exception message.
     * @param cause    Original exception.
     */
    public IngestException(String message, Throwable cause) {
        super(message, cause);
        data = new HashMap<String, Object>();
    }

    /**
     * Constructs an {@link IngestException}.
     * 
     * @param type Exception type.
     */
    public IngestException(IngestExceptionType type) {
        this(type, null);
    }

    /**
     * Constructs an {@link IngestException}.
     * 
     * @param type     Exception type.
     * @param cause    Original exception.
     */
    public IngestException(IngestExceptionType type, Throwable cause) {
        // No message is passed here; the text comes from the type.
        super(cause);
        this.type = type;
        data = new HashMap<String, Object>();
    }

    public IngestExceptionType getType() {
        return type;
    }

    @Override
    public String getMessage() {
        // Example: message "x" with data {path=a} gives "x\n {path=a}"; with no data it ends in
        // "{}".
        return (type == null ? super.getMessage() : type.getMessage()) + "\n " + data;
    }

    /**
     * Sets a data key-value pair on this exception.
     * 
     * @param key Key.
     * @param data Data.
     * 
     * @return The current instance for fluent access.
     */
    public IngestException set(String key, Object data) {
        // An existing key is overwritten; returning this lets calls chain.
        this.data.put(key, data);
        return this;
    }

    public Map<String, Object> getData() {
        return data;
    }

}
