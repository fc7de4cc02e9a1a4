/*
 * Names the statuses an ingest state can take; every new builder starts at EMPTY.
 */
package com.obvedor.insync.ingest.state;

public enum IngestStateStatus {
  EMPTY, COMPLETED, FAILED, INCUBATED, STARTED
}
