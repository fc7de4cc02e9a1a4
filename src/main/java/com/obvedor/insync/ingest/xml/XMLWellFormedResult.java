package com.obvedor.insync.ingest.xml;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the {@link XMLAlert}s a parser reports while it checks whether an XML document is well
 * formed; any error or fatal error means it is not.
 */
public class XMLWellFormedResult implements ErrorHandler {
	private XMLAlertFactory alertFactory;
	private List<XMLAlert> alerts = new ArrayList<>();
	/**
	 * Starts true, so a parse that reports nothing, or only warnings, counts as well formed.
	 */
	private boolean wellFormed = true;

	@Inject
	public XMLWellFormedResult(XMLAlertFactory alertFactory) {
		this.alertFactory = alertFactory;
	}

	@Override
	public void warning(SAXParseException exception) {
		alerts.add(alertFactory.create(XMLAlertType.WARNING, exception));
	}

	@Override
	public void error(SAXParseException exception) {
		wellFormed = false;
		alerts.add(alertFactory.create(XMLAlertType.ERROR, exception));
	}

	@Override
	public void fatalError(SAXParseException exception) {
		wellFormed = false;
		alerts.add(alertFactory.create(XMLAlertType.FATAL_ERROR, exception));
	}

	public boolean isWellFormed() {
		return wellFormed;
	}

	/**
	 * Returns the live list, not a copy, with the alerts in the order the parser reported them.
	 */
	public List<XMLAlert> getAlerts() {
		return alerts;
	}
}
