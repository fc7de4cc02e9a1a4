/*
 * Single error kind whose fixed message reports an invalid URI string, under the
 * IngestExceptionType contract.
 */
package com.obvedor.insync.ingest.util;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum URIUtilsExceptionType implements IngestExceptionType {
	INVALID_LOCATION_ERROR {
		@Override
		public String getMessage() {
			return "Invalid URI string given.";
		}
	}

}
