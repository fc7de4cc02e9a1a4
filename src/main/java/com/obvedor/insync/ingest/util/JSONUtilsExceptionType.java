/*
 * Lists the error kinds for JSON handling, each giving a fixed message through the
 * IngestExceptionType getMessage contract.
 */
package com.obvedor.insync.ingest.util;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum JSONUtilsExceptionType implements IngestExceptionType {
	/**
	 * Each constant overrides getMessage in its own body and holds no constructor field, so a new
	 * kind needs its own body with a message.
	 */
	PRETTY_PRINT_JSON_ERROR {
		@Override
		public String getMessage() {
			return "Error occured pretty printing JSON.";
		}
	},
	VALIDATION_ERROR {
		@Override
		public String getMessage() {
			return "Error occured validating JSON.";
		}
	},
	UNKNOWN_ERROR {
		@Override
		public String getMessage() {
			return "Unknown error occured validating JSON.";
		}
	},
	INVALID_JSON_PATH_ERROR {
		@Override
		public String getMessage() {
			return "Invalid JSON Path given.";
		}
	},
	INVALID_JSON_LOCATION_ERROR {
		@Override
		public String getMessage() {
			return "Invalid location given.";
		}
	},
	MALFORMED_JSON_ERROR {
		@Override
		public String getMessage() {
			return "JSON is malformed.";
		}
	},
	MALFORMED_JSON_OBJECT_ERROR {
		@Override
		public String getMessage() {
			return "JSON is malformed to create an object.";
		}
	},
	MALFORMED_JSON_ARRAY_ERROR {
		@Override
		public String getMessage() {
			return "JSON is malformed to create an array.";
		}
	}

}
