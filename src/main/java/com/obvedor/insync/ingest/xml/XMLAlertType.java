/*
 * Severity kinds for XML alerts; XMLAlert starts its built message with the label.
 */
package com.obvedor.insync.ingest.xml;

public enum XMLAlertType {
	WARNING("Warning"),
	ERROR("Error"),
	FATAL_ERROR("Fatal error "),
	INVALID("Validation error ");

	private String readable;
	
	XMLAlertType(String readable) {
		this.readable = readable;
	}
	
	public String getReadable() {
		return readable;
	}
}
