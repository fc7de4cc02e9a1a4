/*
 * Turns an ingest configuration XML file into an IngestConfig by reading its bytes through the
 * injected IO, parsing them with the injected DocumentBuilder, filling in elements that carry a
 * refer attribute, writing the DOM back out as XML text, and loading that text into a commons
 * XMLConfiguration. Every failure along the way is rethrown as an UncheckedIngestException tagged
 * with a ConfigExceptionType. The other two create overloads skip parsing and only wrap an
 * existing configuration or return an IngestConfig as it is.
 */
package com.obvedor.insync.ingest.config;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.io.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IngestConfigFactory implements ConfigFactory<IngestConfig> {

	private IO io;
	private DocumentBuilder docBuilder;

	@Inject
	public IngestConfigFactory(IO io, DocumentBuilder docBuilder) {
		this.io = io;
		this.docBuilder = docBuilder;
	}

	/**
	 * The whole file is buffered in memory first, so the stream is closed before parsing starts.
	 */
	public IngestConfig create(Path configFilePath) {
		// Read the ingest configuration file and create XML document out of it
		byte[] configBytes = null;
		try (InputStream configFile = io.readFile(configFilePath)) {
			configBytes = IOUtils.toByteArray(configFile);
		} catch (IOException | NullPointerException e) { // NOSONAR
			throw new UncheckedIngestException(ConfigExceptionType.IO_ERROR, e);
		}
		InputStream configStream = new ByteArrayInputStream(configBytes);
		Document ingestDoc;
		try {
			ingestDoc = this.docBuilder.parse(configStream);
		} catch (SAXException e) {
			throw new UncheckedIngestException(ConfigExceptionType.XML_ERROR, e);
		} catch (IOException e) {
			throw new UncheckedIngestException(ConfigExceptionType.IO_ERROR, e);
		}

		// Resolve refers within the configuration
		ingestDoc = this.resolveRefers(ingestDoc);

		// Write the referenced doc into a InputStream
		DOMSource source = new DOMSource(ingestDoc);
		// The resolved DOM is serialized with an identity Transformer because XMLConfiguration
		// loads from a stream, not from a Document.
		final StringWriter xmlAsWriter = new StringWriter();
		StreamResult result = new StreamResult(xmlAsWriter);
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new UncheckedIngestException(ConfigExceptionType.XML_ERROR, e);
		}
		// The text is encoded as UTF-8 before loading.
		InputStream xmlStream = new ByteArrayInputStream(result
				.getWriter()
				.toString()
				.getBytes(StandardCharsets.UTF_8));

		// Convert the referenced doc into a XMLConfiguration
		XMLConfiguration xmlConfig = new XMLConfiguration();
		try {
			// XMLConfiguration splits values on ',' by default, and '\0' turns this off so that a
			// value such as "a,b" stays a single string.
			xmlConfig.setListDelimiter('\0'); // Ignore list separator
			xmlConfig.load(xmlStream);
		} catch (ConfigurationException e) {
			throw new UncheckedIngestException(ConfigExceptionType.CONFIG_ERROR, e);
		}

		// Construct and return an ingest config
		return new IngestConfig(xmlConfig, this);
	}

	/**
	 * For each element with a refer attribute, the attribute value is evaluated as an XPath
	 * against the whole document, and deep copies of the first matching node's children and
	 * attributes are added to the referring element. For example, <b refer="//a"/> with <a
	 * x="1"><c/></a> becomes <b refer="//a" x="1"><c/></b>, while a matching attribute already on
	 * b is overwritten.
	 */
	private Document resolveRefers(Document doc) {
		XPathFactory xpf = XPathFactory.newInstance();
		XPath referXPath = xpf.newXPath();
		String referingNodeExpression = "//*[@refer]";
		NodeList referingNodes;
		try {
			referingNodes =
					(NodeList) referXPath.evaluate(
							referingNodeExpression,
							doc,
							XPathConstants.NODESET);
		} catch ( XPathExpressionException e) {
			// If the search for referring elements fails, the document is returned unresolved
			// instead of failing.
			return doc;
		}
		for (int i = 0; i < referingNodes.getLength(); i++) {
			Node node = referingNodes.item(i);
			Element el = (Element) node;
			String referedNodeExpression = el.getAttribute("refer");
			XPath referedXPath = xpf.newXPath();
			Node refered;
			try {
				refered = (Node) referedXPath.evaluate(
						referedNodeExpression,
						doc,
						XPathConstants.NODE);
			} catch ( XPathExpressionException e) {
				// The failing expression is attached under the key "refer" to help find the faulty
				// element.
				throw new UncheckedIngestException(ConfigExceptionType.XML_ERROR, e).set("refer", referedNodeExpression);
			}
			// A refer that matches nothing leaves the element unchanged without raising an error.
			if (refered == null) {
				continue;
			}
			Node clonedNode = refered.cloneNode(true);
			NodeList clonedChildren = clonedNode.getChildNodes();
			for (int c = 0; c < clonedChildren.getLength(); c ++) {
				Node child = clonedChildren.item(c);
				Node clonedChild = child.cloneNode(true);
				node.appendChild(clonedChild);
			}
			NamedNodeMap attrs = clonedNode.getAttributes();
			for (int c = 0; c < attrs.getLength(); c++) {
				Attr attr = (Attr) attrs.item(c);
				// Copied attributes take the referring element's namespace URI, not the referenced
				// node's.
				el.setAttributeNS(node.getNamespaceURI(), attr.getName(), attr.getValue());
			}
		}
		return doc;
	}

	@Override
	public IngestConfig create(HierarchicalConfiguration config) {
		// Throw error if given config is null
		if (config == null) {
			// A null configuration fails at once with CONFIG_NULL.
			throw new UncheckedIngestException(ConfigExceptionType.CONFIG_NULL);
		}

		// Return an ingest config constructed with the given config
		return new IngestConfig(config, this);
	}

	@Override
	public IngestConfig create(IngestConfig of) { // NOSONAR
		// The given instance is returned as is, and null passes through.
		return of;
	}
}
