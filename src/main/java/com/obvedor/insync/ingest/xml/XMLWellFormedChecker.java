package com.obvedor.insync.ingest.xml;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Check whether an XML document is well formed.
 * 
 *
 */
public class XMLWellFormedChecker {
	private DocumentBuilderFactory dbf;
	private Provider<XMLWellFormedResult> resultProvider;

	@Inject
	public XMLWellFormedChecker(Provider<XMLWellFormedResult> resultProvider) {
		this.dbf = DocumentBuilderFactory.newInstance();
		this.resultProvider = resultProvider;
	}

	
	/**
	 * Checks whether an XML input is well formed, comes with {@link XMLWellFormedResult} which
	 * contains a list of {@link XMLAlert} and has a isWellFormed() method to signal whether XML
	 * is well formed.
	 * @param is
	 * @return XMLWellFormedResult
	 * @throws ParserConfigurationException
	 */
	public XMLWellFormedResult check(InputStream is) throws ParserConfigurationException {
		XMLWellFormedResult result;
		DocumentBuilder builder;

		// The result also serves as the parser's error handler, so a fresh one holds only the
		// alerts from this call.
		result = resultProvider.get();
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Features must be set before newDocumentBuilder, because a builder keeps the settings it
		// was created with. An unsupported feature throws ParserConfigurationException.
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder = dbf.newDocumentBuilder();
		
		builder.setErrorHandler(result);
		
		try {
			builder.parse(is);
		} catch (SAXException | IOException e) {
			// parse errors are collected by the result's error handler
		}

		return result;
	}
}
