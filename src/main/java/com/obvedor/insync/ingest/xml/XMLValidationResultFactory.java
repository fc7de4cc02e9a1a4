/*
 * Assisted factory mirroring the two XMLValidationResult constructors, by flag or by parse
 * exception.
 */
package com.obvedor.insync.ingest.xml;

import org.xml.sax.SAXParseException;

public interface XMLValidationResultFactory {

	XMLValidationResult create(boolean valid);

	XMLValidationResult create(SAXParseException spe);

}
