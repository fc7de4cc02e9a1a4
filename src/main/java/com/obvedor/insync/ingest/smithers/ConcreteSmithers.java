package com.obvedor.insync.ingest.smithers;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.util.URIUtils;
import com.obvedor.insync.ingest.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is the concrete implementation of Smithers.
 * 
 */
public class ConcreteSmithers implements Smithers {
	private static final Logger logger = LogManager.getLogger(ConcreteSmithers.class);

	/** The properties node. */
	public static final String PROPERTIES = "properties";

	/** When a 403 error is returned. */
	public static final String ERROR_403_XPATH = "/error[@id='403']";

	/** The location of smithers. */
	private ConfigSetting smithersLocationSetting;

	/** The HTTPclient. */
	CloseableHttpClient client;

	/** The XMLutils. */
	XMLUtils xmlUtils;

	/** The URIutils. */
	URIUtils uriUtils;

	/**
	 * Creates a new ConcreteSmithers object.
	 *
	 * @param xmlUtils
	 *            the xml utils
	 * @param uriUtils
	 *            the URI utils
	 * @param client
	 *            a HTTPclient
	 * @param smithersLocationSetting
	 *            the setting holding the location of smithers
	 */
	@Inject
	public ConcreteSmithers(XMLUtils xmlUtils, URIUtils uriUtils, CloseableHttpClient client,
			@Named("SMITHERS_LOCATION") ConfigSetting smithersLocationSetting) {
		this.xmlUtils = xmlUtils;
		this.client = client;
		this.uriUtils = uriUtils;
		this.smithersLocationSetting = smithersLocationSetting;
	}

	/**
	 * Get the smither location.
	 *
	 * @return the smithers location
	 * @throws URISyntaxException
	 *             indicates an error creating the URI
	 * @throws IngestException
	 *             when smithers location is not specified
	 */
	private URI getSmithersLocation() throws URISyntaxException, IngestException {
		// Every resolve, get, insert, delete and sendCommand goes through here, so an unset
		// location fails all of them with IngestException.
		return smithersLocationSetting.asURI()
				.orElseThrow(() -> new IngestException("No smither location specified."));
	}

	/**
	 * Resolve some path to the smithers location.
	 *
	 * @param path
	 *            the path to be resolved
	 * @return the resolved URI
	 * @throws URISyntaxException
	 *             indicates an error creating the URI
	 * @throws IngestException
	 *             when smithers location is not specified
	 */
	private URI resolve(String path) throws URISyntaxException, IngestException {
		logger.debug(MessageFormat.format("smithersLocation = \"{0}\", path = \"{1}\".", getSmithersLocation(), path));

		URIBuilder uriBuilder = new URIBuilder(getSmithersLocation());
		// We have to pre-concatenate the path of the base then resolve since
		// the resolve function removes the path which exists in the base.
		URI resolved = uriBuilder.setPath(uriBuilder.getPath() + "/" + path).build().normalize();
		logger.debug(MessageFormat.format("resolved URL = \"{0}\".", resolved));
		return resolved;
	}

	/**
	 * Gets the FSXML document specified by the path from smithers.
	 *
	 * @param path
	 *            the path to the aggregated document ie "/domain/123/user/456"
	 * @param useCache
	 *            the cache
	 * @return the document or null if it does not exist
	 * @throws IngestException
	 *             a smithers exception
	 */
	@Override
	public Document get(String path, boolean useCache) throws IngestException {
		logger.debug(MessageFormat.format("get(), path = \"{0}\", cache = \"{1}\".", path, useCache));
		URI uri;
		try {
			uri = this.resolve(path);
		} catch (URISyntaxException e) {
			throw new IngestException("Error executing get.", e);
		}
		// Without this header the server or an intermediate cache may answer from a stored copy.
		HttpGet httpGet = new HttpGet(uri);
		if (!useCache) {
			// No caching means we must set this flag.
			httpGet.setHeader("Cache-Control", "no-cache");
		}

		// Send the get and close the connection.
		try (CloseableHttpResponse response = client.execute(httpGet)) {

			HttpEntity entity = response.getEntity();
			InputStream responseContents = entity.getContent();
			// The body is parsed before the entity is consumed, and consuming it releases the
			// connection for reuse.
			Document doc = xmlUtils.toDocument(responseContents);
			EntityUtils.consume(entity);

			// An empty result set or a 404 error both mean the sought
			// document does not exist.
			String emptyResultSetPath = "/fsxml/properties/totalResultsAvailable/text()" + " = '0'";
			String notFoundPath = "/error[@id = '404']";
			String fullExpression = emptyResultSetPath + " or " + notFoundPath;
			// Result is true only if the there is something present in smithers
			// (i.e. negate the response).
			boolean exists = !(Boolean) xmlUtils.xpath(fullExpression, doc, XPathConstants.BOOLEAN);

			// A 404 status also yields null, whatever the body holds.
			if (!exists || response.getStatusLine().getStatusCode() == 404) {
				return null;
			}

			return doc;
		} catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException e) {
			throw new IngestException("Error executing get.", e);
		}

	}

	/**
	 * Gets the FSXML document specified by the path from smithers, cache is on
	 * by default.
	 *
	 * @param path
	 *            the path to the aggregated document ie "/domain/123/user/456"
	 * @return the document or null if it does not exist
	 * @throws IngestException
	 *             a smithers exception
	 */
	@Override
	public Document get(String path) throws IOException, IngestException, URISyntaxException {
		// This overload always uses the cache.
		return this.get(path, true);
	}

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
	@Override
	public void insert(String path, Document insertDoc) throws URISyntaxException, IngestException,
			TransformerException, XPathExpressionException, ParserConfigurationException {
		logger.debug(MessageFormat.format("insert(), path = \"{0}\", doc = \"{1}\".", path,
				xmlUtils.toString(insertDoc)));

		URI uri = this.resolve(path);
		// This is the root of the fsxml document.
		String fsxmlRootExpression = "/fsxml";
		// This expression matches all children which have an @id element.
		String insertExpression = "/fsxml/*[@id]";
		// This expression matches all children which are the properties object.
		String updateExpression = "/fsxml/properties";
		// An insert document needs /fsxml children with @id (create) or /fsxml/properties
		// (update). When both match, only the @id children are sent.
		Boolean isCreateNode = (Boolean) this.xmlUtils.xpath(insertExpression, insertDoc, XPathConstants.BOOLEAN);
		Boolean isUpdateNode = (Boolean) this.xmlUtils.xpath(updateExpression, insertDoc, XPathConstants.BOOLEAN);

		if (isCreateNode || isUpdateNode) {

			// For path "/domain/1/user" the parent is "/domain/1", which is created when the
			// server reports a missing parent.
			Path parentPath = Paths.get(path).getParent();

			// This is the node which is being used to create.
			if (isCreateNode) {
				NodeList nodes = (NodeList) this.xmlUtils.xpath(insertExpression, insertDoc, XPathConstants.NODESET);
				// It matches more than one node -> handle all of them.
				for (int i = 0; i < nodes.getLength(); i++) {
					Node insertNode = nodes.item(i);
					// Create a new document which contains all the children of
					// the node.
					Document docToSend = createFSXMLDocument();
					// Get the @id value.
					String idExpression = "./@id";
					String id = (String) this.xmlUtils.xpath(idExpression, insertNode, XPathConstants.STRING);

					// Children are collected from every /fsxml child with this id, so children of
					// nodes with duplicate ids are merged into each sent document.
					String childrenExpression = "/fsxml/*[@id = '" + id + "']" + "/*";
					// This expression gets all the elements contained within
					// the node with the id.
					NodeList children = (NodeList) this.xmlUtils.xpath(childrenExpression, insertDoc,
							XPathConstants.NODESET);

					Node fsxmlNode = (Node) this.xmlUtils.xpath(fsxmlRootExpression, docToSend, XPathConstants.NODE);
					for (int c = 0; c < children.getLength(); c++) {

						Node child = children.item(c);
						// Note we have to clone the node since the
						// appendChild function "adopts" the node causing it to
						// be removed from the original document.
						Node clonedChild = child.cloneNode(true);
						// The clone still belongs to insertDoc. DOM rejects appending a node owned
						// by another document, so the clone is adopted into docToSend first.
						docToSend.adoptNode(clonedChild);

						fsxmlNode.appendChild(clonedChild);
					}

					// With uri path "/smithers2/domain/1/user" and id "2", the target is
					// "/smithers2/domain/1/user/2/properties". Resolving an absolute path keeps
					// scheme and host.
					Path targetPath = Paths.get(uri.getPath(), id, PROPERTIES);
					URI uriToSendTo = uri.resolve(targetPath.toString());

					try {
						doPut(uriToSendTo, docToSend);
					} catch (IngestException e) {
						// The empty parent document takes the properties branch, which climbs
						// further up on each 403, so missing ancestors are created topmost first.
						// The put is retried once, and a second 403 from doPut propagates
						// unwrapped.
						if (e.getType() == SmithersExceptionType.PARENT_NO_EXIST) {
							// Now make the parent directory, then retry the
							// insert.
							this.insert(parentPath.toString(), createFSXMLDocument());

							doPut(uriToSendTo, docToSend);
						} else {
							throw new IngestException("Error inserting node.", e);
						}
					}
				}
			} else {
				// Properties are written under path itself, for example "/domain/1/properties".
				Path targetPath = Paths.get(uri.getPath(), PROPERTIES);
				URI uriToSendTo = uri.resolve(targetPath.toString());
				// We are handling /fsxml/properties case.

				try {
					doPut(uriToSendTo, insertDoc);
				} catch (IngestException e) {
					if (e.getType() != SmithersExceptionType.PARENT_NO_EXIST) {
						throw new IngestException("Error inserting node.", e);
					}
					// Now make the parent directory. Note, you only have to :
					// create the structure until the first @id is
					// encountered then you can directly insert the rest (from
					// the XML).
					String grandParent = FilenameUtils.getFullPathNoEndSeparator(parentPath.toString());
					this.insert(grandParent, createFSXMLDocument());

					// The put is retried once, and a second failure propagates from doPut
					// unwrapped.
					doPut(uriToSendTo, insertDoc);
				}

			}
		} else {
			// Documents matching neither expression are rejected with their serialized form
			// attached.
			throw new IngestException(SmithersExceptionType.INVALID_INSERT_DATA).set("data",
					xmlUtils.toString(insertDoc));
		}
	}

	/**
	 * Creates the fsxml document.
	 *
	 * @return the fsxml document
	 * @throws ParserConfigurationException
	 *             indicates a parser configuration error
	 */
	private Document createFSXMLDocument() throws ParserConfigurationException {

		// The result, <fsxml><properties/></fsxml>, matches only the update expression, so
		// inserting it takes the properties branch.
		Document doc = xmlUtils.getEmptyDocument();
		// Root fsxml node.
		Element fsxmlNode = doc.createElement("fsxml");
		doc.appendChild(fsxmlNode);
		// Properties node.
		fsxmlNode.appendChild(doc.createElement(PROPERTIES));

		return doc;
	}

	/**
	 * Perform a HTTP put to smithers.
	 *
	 * @param uri
	 *            the uri to send the PUT to
	 * @param doc
	 *            the doc to send in the PUT body
	 * @throws IngestException
	 *             a smithers exception
	 * @throws TransformerException
	 *             indicates an error transforming the xml
	 */
	private void doPut(URI uri, Document doc) throws IngestException, TransformerException {
		String contents = xmlUtils.toString(doc);

		HttpPut put;
		StringEntity entity;
		try {
			put = new HttpPut(uri);
			// StringEntity(String) encodes the body as ISO-8859-1.
			entity = new StringEntity(contents);
		} catch (UnsupportedEncodingException e) {
			throw new IngestException("Error executing put", e);
		}
		logger.info(MessageFormat.format("Sending a put to \"{0}\".", uri));
		// The explicit header replaces the text/plain type the entity would otherwise supply.
		put.setHeader("Content-Type", "text/xml");
		put.setEntity(entity);

		try (CloseableHttpResponse response = client.execute(put)) {
			HttpEntity body = response.getEntity();
			// Only the XML body is inspected here, not the HTTP status code.
			Document xmlResponse = xmlUtils.toDocument(body.getContent());

			// Check for the 403 (forbidden) error which smithers returns when
			// it tries to create something in a directory which does not exist.
			Boolean is403 = (Boolean) this.xmlUtils.xpath(ERROR_403_XPATH, xmlResponse, XPathConstants.BOOLEAN);
			if (is403) {
				// This is the only source of PARENT_NO_EXIST, which insert relies on to create
				// missing parents and retry.
				throw new IngestException(SmithersExceptionType.PARENT_NO_EXIST).set("uri", uri);
			}
		} catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException e) {
			throw new IngestException("Error executing put", e);
		}
	}

	/**
	 * Deletes an object stored in smithers at the given path.
	 *
	 * @param path
	 *            the uri path to be deleted
	 * @throws IngestException
	 *             indicates an error deleting the file in smithers.
	 */
	@Override
	public void delete(String path) throws IngestException {
		logger.debug(MessageFormat.format("delete(), path = \"{0}\".", path));

		try {
			URI uri = this.resolve(path);
			HttpDelete delete = new HttpDelete(uri);
			// Consuming the body releases the connection.
			EntityUtils.consume(client.execute(delete).getEntity());
		} catch (IOException | URISyntaxException | IngestException e) {
			throw new IngestException("Error executing delete", e);
		}
	}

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
	@Override
	public void sendCommand(URI uri, Document command) throws IngestException, TransformerException {
		logger.debug(MessageFormat.format("sendCommand(), command = \"{0}\".", command));
		try {
			uri = this.getSmithersLocation().resolve(uri);
		} catch (URISyntaxException e) {
			throw new IngestException("Error sending command", e);
		}
		String contents = xmlUtils.toString(command);

		HttpPost post = new HttpPost(uri);
		StringEntity entity;
		try {
			// The same ISO-8859-1 encoding and Content-Type override apply as in doPut.
			entity = new StringEntity(contents);
		} catch (UnsupportedEncodingException e) {
			throw new IngestException("Error sending command", e);
		}
		post.setHeader("Content-Type", "text/xml");
		post.setEntity(entity);

		try {
			EntityUtils.consume(client.execute(post).getEntity());
		} catch (IOException e) {
			throw new IngestException("Error sending command", e);
		}
	}
}
