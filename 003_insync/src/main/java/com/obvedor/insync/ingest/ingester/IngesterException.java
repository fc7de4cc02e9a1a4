package com.obvedor.insync.ingest.ingester;

import com.obvedor.insync.ingest.exception.UncheckedIngestException;

/**
 * Ingester exception.
 */
public class IngesterException extends UncheckedIngestException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs an {@link IngesterException}.
     * 
     * @param type exception type
     */
    public IngesterException(IngesterExceptionType type) {
        this(type, null);
    }

    /**
     * Constructs an {@link IngesterException}.
     * 
     * @param type     exception type
     * @param cause    original exception
     */
    public IngesterException(IngesterExceptionType type, Exception cause) {
        super(type, cause);
    }

}
