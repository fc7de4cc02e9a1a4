/*
 * Holds a schema validation outcome, valid or not, plus the SAX parse exception with its position
 * when validation failed.
 */
package com.obvedor.insync.ingest.xml;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import org.xml.sax.SAXParseException;

public class XMLValidationResult {
	private boolean valid;
	private SAXParseException exception;

	@AssistedInject
	public XMLValidationResult(@Assisted boolean valid) {
		this.valid = valid;
	}

	@AssistedInject
	public XMLValidationResult(@Assisted SAXParseException spe) {
		// The exception constructor always marks the result invalid before storing the cause.
		this(false);

		this.exception = spe;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * An exception wins over the flag; an invalid result without an exception gives the generic
	 * unknown message.
	 */
	public String getMessage() {
		if (exception != null) {
			return "Error when validating config against xml schema \n" + 
							" line: " + exception.getLineNumber() + "\n" +
							"column: " + exception.getColumnNumber() + "\n" +  
							"message: " + exception.getMessage();
		} else if (valid) {
			return "No validation errors found!";
		}

		return "Unknown validation error!";
	}
}
