package com.obvedor.insync.ingest.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Unchecked Ingest Exception with optional logging context data.
 */
public class UncheckedIngestException extends RuntimeException implements IngestException {

    private static final long serialVersionUID = 1L;

    /**
     * Null only for exceptions built from a plain message; getMessage depends on that.
     */
    private IngestExceptionType type;

    private Map<String, Object> data = new HashMap<String, Object>();

    /**
     * Constructs an {@link UncheckedIngestException}.
     * 
     * @param message exception message
     */
    public UncheckedIngestException(String message) {
        super(message);
    }

    /**
     * Constructs an {@link UncheckedIngestException}.
     * 
     * @param cause Causing exception.
     */
    public UncheckedIngestException(Exception cause) {
        super(cause);
        // Given UNKNOWN so getMessage reports a type message instead of the cause's text.
        this.type = IngestExceptionType.Defaults.UNKNOWN;
    }

    /**
     * Constructs an {@link UncheckedIngestException}.
     * 
     * @param type exception type for type safety and instanceof checks
     */
    public UncheckedIngestException(IngestExceptionType type) {
        // Passes a null cause, so getCause() returns null.
        this(type, null);
    }

    /**
     * Constructs an {@link UncheckedIngestException}.
     * 
     * @param type     Exception type for type safety and instanceof checks
     * @param cause    Original exception
     */
    public UncheckedIngestException(IngestExceptionType type, Exception cause) {
        super(cause);
        this.type = type;
        data = new HashMap<String, Object>();
    }

    /**
     * Wraps a checked exception in an unchecked exception for easier exception
     * handling.
     * 
     * @param checked original exception
     */
    public UncheckedIngestException(CheckedIngestException checked) {
        super(checked);
        type = checked.getType();
        // Takes over the wrapped exception's type and data so getMessage reports the same details.
        data = checked.getData();
    }

    @Override
    public IngestExceptionType getType() {
        return type;
    }

    @Override
    public String getMessage() {
        // Exceptions built from a plain message have no type.
        if (type == null) {
            return super.getMessage();
        }
        // For example, a type message "Copy failed" with data {path=/in/a} gives "Copy failed\n
        // {path=/in/a}".
        return type.getMessage() + "\n " + data;
    }

    /**
     * Sets a data key-value pair on this exception.
     * 
     * @param key  Key
     * @param data Data
     * 
     * @return fluent access
     */
    public UncheckedIngestException set(String key, Object data) {
        // An existing key is overwritten. Returning this lets calls chain, as in set("a",
        // 1).set("b", 2).
        this.data.put(key, data);
        return this;
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

}
