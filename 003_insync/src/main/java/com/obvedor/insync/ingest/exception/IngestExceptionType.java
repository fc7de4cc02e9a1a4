package com.obvedor.insync.ingest.exception;

/**
 * Interface which identifies all Ingest exceptions.
 */
public interface IngestExceptionType {

    /**
     * The default Ingest exceptions.
     */
    public enum Defaults implements IngestExceptionType {

        /** Exception type for when the occured error is unknown. */
        UNKNOWN {
            @Override
            public String getMessage() {
                return "Unknown error occured.";
            }
        };

    }

    /**
     * Gets the human-readable message associated with this exception type.
     * 
     * @return The human-readable error message.
     */
    String getMessage();

}
