/*
 * Assisted factory whose three overloads mirror the XMLAlert constructors, one for each mix of
 * exception and message.
 */
package com.obvedor.insync.ingest.xml;

import org.xml.sax.SAXParseException;

public interface XMLAlertFactory {

	XMLAlert create(XMLAlertType type, SAXParseException exception);

	XMLAlert create(XMLAlertType type, String message);

	XMLAlert create(XMLAlertType type, SAXParseException exception,
			String message);

}
