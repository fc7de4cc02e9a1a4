/*
 * Lists the general kinds of configuration failure, each giving a fixed message through
 * IngestExceptionType. IngestConfigFactory raises IO_ERROR on read failures, XML_ERROR on parse,
 * transform or refer failures, CONFIG_ERROR on load failures and CONFIG_NULL for a null base
 * configuration.
 */
package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

/**
 * Implements general config errors.
 *
 */
public enum ConfigExceptionType implements IngestExceptionType {

    IO_ERROR {
        @Override
        public String getMessage() {
            return "IO error occurred.";
        }
    },

    XML_ERROR {
        @Override
        public String getMessage() {
            return "XML error occurred.";
        }
    },

    CONFIG_ERROR {
        @Override
        public String getMessage() {
            return "Config error occurred.";
        }
    },

    CONFIG_NULL {
        @Override
        public String getMessage() {
            return "Config is null.";
        }
    },

    TEMPLATING_ERROR {
        @Override
        public String getMessage() {
            return "Templating error occurred.";
        }
    }

}
