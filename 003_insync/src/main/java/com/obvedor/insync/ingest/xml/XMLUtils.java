/*
 * Gathers XML helpers for ingest: parsing paths, strings and streams into DOM documents, writing
 * documents or nodes back to text, cloning, XSD validation, building XSLT transformers and
 * evaluating XPath. The constructor builds two serializing transformers once, and the document
 * toString methods share them. Parsers, node transformers and builders are made fresh on each
 * call. Checked XML, IO and configuration errors are rethrown as UncheckedIngestException, except
 * a schema violation, which comes back as a validation result.
 */
package com.obvedor.insync.ingest.xml;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.logging.LoggerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.text.MessageFormat;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XMLUtils {
	TransformerFactory tf;
	Transformer uglyTransformer;
	Transformer prettyTransformer;
	DocumentBuilderFactory dbf;
	IO io;
	private XPath xpath;
	private Logger logger;
	XMLValidationResultFactory validationResultFactory;
	XMLWellFormedChecker checker;
	
	@Inject
	public XMLUtils(IO io, XMLWellFormedChecker checker, XMLValidationResultFactory validationResultFactory, TransformerFactory tf, XPath xpath, LoggerService loggerService) {
		this.io = io;
		this.tf = tf;
		this.validationResultFactory = validationResultFactory;
		this.checker = checker;
		this.xpath = xpath;

		// The two transformers differ only in that the pretty one indents. If the factory cannot
		// create them, both fields stay null and construction still succeeds.
		try {
			uglyTransformer = tf.newTransformer();
			prettyTransformer = tf.newTransformer();
			prettyTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
		} catch (TransformerConfigurationException e) {
			uglyTransformer = null;
			prettyTransformer = null;
		}
				
		dbf = DocumentBuilderFactory.newInstance();
		logger = loggerService.get(getClass());
	}
	
	public XMLWellFormedResult checkWellformed(InputStream stream) {
		return checker.check(stream);
	}
	
	public XMLWellFormedResult checkWellformed(Path path) {
		InputStream contents = io.readFile(path);
		return checkWellformed(contents);
	}

	/**
	 * Keeps the XML declaration the transformer emits by default. The pretty flag only adds
	 * indentation.
	 */
	public String toString(Document doc, boolean pretty) {
		
		Transformer transformer = uglyTransformer;
		if (pretty) {
			transformer = prettyTransformer;
		}
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new StringWriter());
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			throw new UncheckedIngestException(e);
		}
		
		return result.getWriter().toString();
	}
	
	public String toString(Document doc) {
		return toString(doc, false);
	}

	/**
	 * Builds a new transformer on each call, always indents and omits the XML declaration, so a
	 * single element prints without a prolog.
	 */
	public String toString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			throw new UncheckedIngestException(te);
		}
		return sw.toString();
	}

	public Document toDocument(Path path) {
		InputStream stream = io.readFile(path);
		return toDocument(stream);
	}
	
	public Document toDocument(String str) {
		InputStream stream = IOUtils.toInputStream(str);
		return toDocument(stream);
	}

	/**
	 * Uses a new factory on each call. The whole stream is read into a string first, so the raw
	 * XML can be logged at info level before it is parsed.
	 */
	public Document toDocument(InputStream stream) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			String xml = io.readInputStreamToString(stream);
			InputStream s = IOUtils.toInputStream(xml);
			
			logger.info(MessageFormat.format("toDocument(), XML = \"{0}\".", xml));
			
			return builder.parse(s);
		} catch (SAXException | ParserConfigurationException | IOException e) {
			throw new UncheckedIngestException(e);
		}
	}
	
	/**
	 * Deep-copies only the document element into a new empty document. Top-level comments or
	 * processing instructions outside the root are not carried over, and the source document is
	 * not changed.
	 */
	public Document cloneDocument(Document doc){
		Document newDoc = getEmptyDocument();
		Node root=doc.getDocumentElement();
		Node copiedRoot=newDoc.importNode(root, true);
	    newDoc.appendChild(copiedRoot);
		return newDoc;
		
	}

	public XMLValidationResult checkValidToSchema(Path xmlPath, Path xsdPath) {

		StreamSource validationSource = new StreamSource(xsdPath.toFile());
		// The XML is read from the file's URI through a SAX reader that skips external entities
		// and DTDs.
		SAXSource xmlSource = new SAXSource(newXmlReader(),
				new InputSource(xmlPath.toFile().toURI().toASCIIString()));

		
		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema;
		try {
			// A schema that fails to compile is thrown, not reported as a result.
			schema = schemaFactory.newSchema(validationSource);
		} catch (SAXException se) {
			throw new UncheckedIngestException(se);
		}
		
		Validator validator = schema.newValidator();
		try {
			validator.validate(xmlSource);
		} catch (SAXParseException se) {
			return validationResultFactory.create(se);
		} catch (IOException | SAXException e) {
			throw new UncheckedIngestException(e);
		}
		return validationResultFactory.create(true);
		
	}

	private XMLReader newXmlReader() {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness lets elements match the schema's target namespace during
			// validation.
			spf.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return spf.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException | SAXException e) {
			throw new UncheckedIngestException(e);
		}
	}

	public Transformer getTransformer(StreamSource src) {
		try {
			// Compiles the source as an XSLT stylesheet into a new Transformer on each call.
			return tf.newTransformer(src);
		} catch (TransformerConfigurationException e) {
			throw new UncheckedIngestException(e);
		}
	}
	
	public Transformer getTransformer(InputStream stream) {
		StreamSource src = new StreamSource(stream);
		return getTransformer(src);
	}
	
	public Transformer getTransformer(Path p) {
		InputStream stream = io.readFile(p);
		StreamSource src = new StreamSource(stream);
		return getTransformer(src);
	}

	public Document getEmptyDocument() {
		try {
			// Returns a document with no root; cloneDocument appends its own root afterward.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return builder.newDocument();
		} catch (ParserConfigurationException e) {
			throw new UncheckedIngestException(e);
		}
	}
		
	public Object xpath(String expression, Object src, QName type) {
		
		try {
			// The type picks the return kind, so XPathConstants.NODESET gives a NodeList. An
			// invalid expression or a failed evaluation is rethrown unchecked.
			return xpath.evaluate(expression, src, type);
		} catch (XPathExpressionException e) {
			throw new UncheckedIngestException(e);
		}
	}

}
