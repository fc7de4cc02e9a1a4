/*
 * Parses an XML stream only to learn whether it is well formed. Parse problems are collected in a
 * result object from the provider, which also acts as the parser's error handler. Loading of
 * external entities and external DTDs is turned off before each parse, and one
 * DocumentBuilderFactory is shared by all calls on a checker. The result is returned whether or
 * not parsing failed.
 */
package com.obvedor.insync.ingest.xml;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XMLWellFormedChecker {
	
	private DocumentBuilderFactory dbf;
	private Provider<XMLWellFormedResult> resultProvider;
	
	@Inject
	public XMLWellFormedChecker(XMLAlertFactory xaf, Provider<XMLWellFormedResult> resultProvider) {
		dbf = DocumentBuilderFactory.newInstance();
		this.resultProvider = resultProvider;
	}
	
	public XMLWellFormedResult check(InputStream is) {
		
		XMLWellFormedResult result = resultProvider.get();
		DocumentBuilder builder;
		try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new UncheckedIngestException(e);
		}
		// The result receives the warnings, errors and fatal errors the parser reports.
		builder.setErrorHandler(result);
		
		try {
			builder.parse(is);
		} catch (SAXException e) {
			// parse errors are reported to the result, which is the error handler
		} catch (IOException e) {
			// Read failures are not parse errors, so they escape as UncheckedIngestException
			// instead of being recorded in the result.
			throw new UncheckedIngestException(e);
		}
		
		return result;
	}

}
