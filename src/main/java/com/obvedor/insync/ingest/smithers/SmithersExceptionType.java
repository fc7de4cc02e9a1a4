package com.obvedor.insync.ingest.smithers;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

/**
 * This is the various exception types which can be encountered by the
 * smithers.
 * 
 *
 */
public enum SmithersExceptionType implements IngestExceptionType {
	// Invalid insert data. 
	INVALID_INSERT_DATA {
		// The enum body defines no getMessage, so every new constant must supply its own message.
		@Override
		public String getMessage() {
			return "Insert data is not valid.";
		}
	},
        
        // Parent does not exist.
        PARENT_NO_EXIST {
		@Override
		public String getMessage() {
			return "Parent does not exist.";
		}
	}
	
}
