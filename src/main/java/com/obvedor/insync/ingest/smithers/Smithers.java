package com.obvedor.insync.ingest.smithers;

import com.obvedor.insync.ingest.exception.IngestException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

/**
 * Smithers is a wrapper for communication with the smithers fsxml document
 * store.
 *
 */
public interface Smithers {

	/**
	 * Gets the document with the associated path.
	 *
	 * @param path
	 *            the path where the document is located
	 * @param cache
	 *            If true, caching will be allowed. If false, a no-cache header
	 *            will be added.
	 * @return the FSXML {@link Document}. Will be null when the object does not
	 *         exist in smithers.
	 * @throws URISyntaxException
	 *             indicates an error creating the URI
	 * @throws IngestException
	 *             indicates an error occurred executing the command
	 * @throws IOException
	 *             indicates an error executing an I/O operation
	 */
	public Document get(String path, boolean cache) throws URISyntaxException, IngestException, IOException;

	/**
	 * Gets the document with the associated path.
	 *
	 * @param path
	 *            the path where the document is located.
	 * @return the FSXML {@link Document}. Will be null when the object does not
	 *         exist in smithers.
	 * @throws URISyntaxException
	 *             indicates an error creating the URI
	 * @throws IngestException
	 *             indicates an error occurred executing the command
	 * @throws IOException
	 *             indicates an error executing an I/O operation
	 */
	public Document get(String path) throws IOException, IngestException, URISyntaxException;

	/**
	 * Insert the data into smithers.
	 *
	 * @param path
	 *            the URI of the location at which the data is to be inserted
	 * @param insertDoc
	 *            the data to be inserted as an FSXML document
	 * @throws URISyntaxException
	 *             indicates the path could not be parsed as a URI
	 * @throws IngestException
	 *             throws a Smithers exception
	 * @throws TransformerException
	 *             indicates an error transforming the xml
	 * @throws XPathExpressionException
	 *             indicates an error creating an xpath
	 * @throws ParserConfigurationException
	 *             indicates a parser configuration error
	 */
	public void insert(String path, Document insertDoc) throws URISyntaxException, IngestException,
			TransformerException, XPathExpressionException, ParserConfigurationException;

	/**
	 * Deletes an object stored in smithers at the given path.
	 *
	 * @param path
	 *            the uri path to be deleted
	 * @throws IngestException
	 *             indicates an error deleting the file in smithers.
	 */
	public void delete(String path) throws IngestException;

	/**
	 * Sends a command to smithers. Note that the URI you provide should only be
	 * the path which smithers is listening on.
	 *
	 * @param uri
	 *            the uri to send the command to relative to the smithers
	 *            location setting
	 * @param command
	 *            the command to send
	 * @throws IngestException
	 *             an exception type for smithers
	 * @throws TransformerException
	 *             indicates an error transforming the xml
	 */
	public void sendCommand(URI uri, Document command) throws IngestException, TransformerException;
}
