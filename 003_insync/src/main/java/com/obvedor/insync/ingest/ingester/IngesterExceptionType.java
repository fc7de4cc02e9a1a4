package com.obvedor.insync.ingest.ingester;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

/**
 * Ingester exception types.
 */
public enum IngesterExceptionType implements IngestExceptionType {

    /**
     * Missing handler configuration definitions exception type.
     */
    MISSING_HANDLER_CONFIG_DEFINITIONS {
        @Override
        public String getMessage() {
            return "Missing handler configuration definitions.";
        }
    },

    /**
     * Folder structure could not be created exception type.
     */
    FOLDER_STRUCTURE_CREATION_ERROR {
        @Override
        public String getMessage() {
            return "Could not create folder structure.";
        }
    },

    /**
     * An error occured while scanning a folder exception type.
     */
    FOLDER_SCANNING_ERROR {
        @Override
        public String getMessage() {
            return "Error scanning contents of folder.";
        }
    },

    /**
     * Missing configuration definitions exception type.
     */
    MISSING_CONFIG_DEFINITIONS {
        @Override
        public String getMessage() {
            return "Missing configuration definitions.";
        }
    },

    /**
     * An error occured while incubating ingested files exception type.
     */
    INCUBATION_ERROR {
        @Override
        public String getMessage() {
            return "Error incubating ingested files.";
        }
    },

    /**
     * Handler configuration definition incorrect exception type.
     */
    HANDLER_CONFIG_DEFINITION_INCORRECT {
        @Override
        public String getMessage() {
            return "Handler configuration incorrect.";
        }
    };

}
