/*
 * Holds one XML problem report: a severity type plus a SAX parse exception, a preset message, or
 * both, each combination built through the assisted factory.
 */
package com.obvedor.insync.ingest.xml;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import org.xml.sax.SAXParseException;

public class XMLAlert {
	
	private XMLAlertType type;
	private SAXParseException exception = null;

	private String message;
	
	@AssistedInject
	public XMLAlert(@Assisted XMLAlertType type, @Assisted SAXParseException exception) {
		this.type = type;
		this.exception = exception;
	}

	@AssistedInject
	public XMLAlert(@Assisted XMLAlertType type, @Assisted String message) {
		this.type = type;
		this.message = message;
	}

	@AssistedInject
	public XMLAlert(@Assisted XMLAlertType type, @Assisted SAXParseException exception, @Assisted String message) {
		this.type = type;
		this.message = message;
		this.exception = exception;
	}

	public XMLAlertType type() {
		return type;
	}
	
	public SAXParseException getException() {
		return exception;
	}
	
	/**
	 * A preset message wins over the exception; otherwise the text is built from the type's
	 * readable label and the exception's line, column and message, and with neither it returns
	 * null.
	 */
	public String getMessage() {
		if (message != null)
			return message;
		
		if (exception != null)
			return 	type.getReadable() + " in XML: \n" + 
					" line: " + exception.getLineNumber() + "\n" +
					"column: " + exception.getColumnNumber() + "\n" +
					"message: " + exception.getMessage();
		
		return null;
	}
}
