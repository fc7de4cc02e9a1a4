/*
 * Defines the error kinds raised while building an ingest state, each with its own message.
 */
package com.obvedor.insync.ingest.state;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum IngestStateExceptionType implements IngestExceptionType {

  PATH_NOT_ABSOLUTE_ERROR {
    @Override
    public String getMessage() {
      return "Ingest path should always be absolute.";
    }
  },
}
