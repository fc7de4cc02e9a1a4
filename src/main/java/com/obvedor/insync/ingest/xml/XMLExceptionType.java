/*
 * Single error kind, malformed XML, with its fixed message under the IngestExceptionType contract.
 */
package com.obvedor.insync.ingest.xml;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum XMLExceptionType implements IngestExceptionType {
	
	MALFORMED {
		@Override
		public String getMessage() {
			return "XML is malformed.";
		}
	}

}
