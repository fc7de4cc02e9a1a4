/*
 * Lists the kinds of file and stream failure the ingest code can report, each constant overriding
 * getMessage from IngestExceptionType with its own fixed text. The messages hold no path or cause,
 * so such detail has to be carried elsewhere.
 */
package com.obvedor.insync.ingest.io;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

/**
 * File IO error types.
 */
public enum IOExceptionType implements IngestExceptionType {

    IO_ERROR {
        @Override
        public String getMessage() {
            return "IO error occurred.";
        }
    },
    CREATE_ERROR {
        @Override
        public String getMessage() {
            return "File creation error.";
        }
    },
    MOVE_ERROR {
        @Override
        public String getMessage() {
            return "File moving error.";
        }
    },
    /**
     * Plain read failure, kept apart from the two narrower read kinds below, which name a string
     * or input stream as the target.
     */
    READ_ERROR {
        @Override
        public String getMessage() {
            return "Read error.";
        }
    },
    DELETE_ERROR {
        @Override
        public String getMessage() {
            return "Delete error.";
        }
    },
    COPY_ERROR {
        @Override
        public String getMessage() {
            return "Copy error.";
        }
    },
    /**
     * Separate from CREATE_ERROR, so an existing target can be told apart from a creation that
     * failed.
     */
    ALREADY_EXISTS_ERROR {
        @Override
        public String getMessage() {
            return "File already exists.";
        }
    },
    WRITE_ERROR {
        @Override
        public String getMessage() {
            return "Error writing to file.";
        }
    },
    CREATE_DIR_ERROR {
        @Override
        public String getMessage() {
            return "Error creating directory.";
        }
    },
    FILE_SIZE_ERROR {
        @Override
        public String getMessage() {
            return "Error getting filesize.";
        }
    },
    READ_STRING_ERROR {
        @Override
        public String getMessage() {
            return "Error reading file to string.";
        }
    },
    /**
     * Unlike READ_STRING_ERROR, its message names an input stream rather than a file as the
     * source.
     */
    READ_INPUTSTREAM_ERROR {
        @Override
        public String getMessage() {
            return "Error reading input stream to string.";
        }
    }
}
