/*
 * Error categories for file IO, each returning a fixed message for an ingest exception. They cover
 * creating, moving, reading, deleting, copying and writing files, creating directories, size
 * lookups and string reads, plus setting group and permissions. For both group and permissions
 * there is a plain category and separate security and interrupted variants, so a caller can tell
 * failures apart by their cause.
 */
package com.obvedor.insync.ingest.io;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum IOExceptionType implements IngestExceptionType {
    /**
     * Generic category whose message names no specific operation.
     */
    IO_ERROR {
        public String getMessage() {
            return "IO error occurred.";
        }
    },
    CREATE_ERROR {
        public String getMessage() {
            return "File creation error.";
        }
    },
    MOVE_ERROR {
        public String getMessage() {
            return "File moving error.";
        }
    },
    READ_ERROR {
        public String getMessage() {
            return "Read error.";
        }
    },
    DELETE_ERROR {
        public String getMessage() {
            return "Delete error.";
        }
    },
    COPY_ERROR {
        public String getMessage() {
            return "Copy error.";
        }
    },
    /**
     * Separate from CREATE_ERROR, for a target that is already present.
     */
    ALREADY_EXISTS_ERROR {
        public String getMessage() {
            return "File already exists.";
        }
    },
    WRITE_ERROR {
        public String getMessage() {
            return "Error writing to file.";
        }
    },
    /**
     * Covers directory creation, apart from CREATE_ERROR for files.
     */
    CREATE_DIR_ERROR {
        public String getMessage() {
            return "Error creating directory.";
        }
    },
    FILE_SIZE_ERROR {
        public String getMessage() {
            return "Error getting filesize.";
        }
    },
    /**
     * For reading a file into a string, while READ_INPUTSTREAM_ERROR covers reading an already
     * opened stream.
     */
    READ_STRING_ERROR {
        public String getMessage() {
            return "Error reading file to string.";
        }
    },
    READ_INPUTSTREAM_ERROR {
        public String getMessage() {
            return "Error reading input stream to string.";
        }
    },
    SET_PERMISSIONS_ERROR {
        public String getMessage() {
            return "Error setting permissions.";
        }
    },
    /**
     * Security variant of SET_PERMISSIONS_ERROR, kept separate so that cause shows in the message.
     */
    SET_PERMISSIONS_SECURITY_ERROR {
        public String getMessage() {
            return "Error setting permissions, security error.";
        }
    },
    /**
     * Interrupted variant of SET_PERMISSIONS_ERROR.
     */
    SET_PERMISSIONS_INTERRUPTED_ERROR {
        public String getMessage() {
            return "Error setting permissions, interrupted error.";
        }
    },
    SET_GROUP_ERROR {
        public String getMessage() {
            return "Error setting group.";
        }
    },
    /**
     * Group counterpart of SET_PERMISSIONS_SECURITY_ERROR.
     */
    SET_GROUP_SECURITY_ERROR {
        public String getMessage() {
            return "Error setting group, security error.";
        }
    },
    /**
     * Group counterpart of SET_PERMISSIONS_INTERRUPTED_ERROR.
     */
    SET_GROUP_INTERRUPTED_ERROR {
        public String getMessage() {
            return "Error setting group, interrupted error.";
        }
    },
    GET_NDA_IO_ERROR {
        public String getMessage() {
            return "Error getting NDA data.";
        }
    },
}
