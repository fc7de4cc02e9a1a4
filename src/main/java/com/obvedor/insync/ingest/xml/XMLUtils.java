/*
 * Gathers XML helpers around injected parts. Well-formedness checks go to XMLWellFormedChecker,
 * and schema validation returns an XMLValidationResult from its factory. Files are read through IO
 * before parsing or building a stylesheet transformer. Documents are parsed from paths, strings or
 * streams, cloned, and written to strings through two transformers made once at construction, one
 * compact and one indented. Node output and stylesheets get a new transformer from the shared
 * TransformerFactory on each call, and XPath evaluation goes straight to the injected XPath.
 */
package com.obvedor.insync.ingest.xml;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.io.IO;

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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLUtils {
	
	private static final Logger logger = LogManager.getLogger(XMLUtils.class);
	
	TransformerFactory tf;
	Transformer uglyTransformer;
	Transformer prettyTransformer;
	DocumentBuilderFactory dbf;
	IO io;
	private XPath xpath; 
	XMLValidationResultFactory validationResultFactory;
	XMLWellFormedChecker checker;
	
	@Inject
	public XMLUtils(IO io, XMLWellFormedChecker checker, XMLValidationResultFactory validationResultFactory, TransformerFactory tf,
			XPath xpath) {
		this.io = io;
		this.tf = tf;
		this.validationResultFactory = validationResultFactory;
		this.checker = checker;
		this.xpath = xpath;
		
		try {
			// Both transformers are built without a stylesheet, so they copy the tree as is; only
			// the pretty one indents.
			this.uglyTransformer = tf.newTransformer();
			this.prettyTransformer = tf.newTransformer();
			this.prettyTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
		} catch (TransformerConfigurationException e) {
			// If the factory cannot build a transformer, both fields are left null and
			// construction still completes.
			this.uglyTransformer = null;
			this.prettyTransformer = null;
		}
		
		this.dbf = DocumentBuilderFactory.newInstance();
	}
	
	public XMLWellFormedResult checkWellformed(InputStream stream) throws ParserConfigurationException {
		return checker.check(stream);
	}

	/**
	 * Opens the file through IO and hands the stream on; the checker reports problems in its
	 * result and does not throw for them.
	 */
	public XMLWellFormedResult checkWellformed(Path path) throws IOException, ParserConfigurationException {
		InputStream contents = io.readFile(path);
		
		return checkWellformed(contents);
	}
	
	/**
	 * Transform DOM {@link Document} to a string, optionally indented.
	 * 
	 * @throws TransformerException 
	 */
	public String toString(Document doc, boolean pretty) throws TransformerException {
		// Uses the compact transformer unless pretty is set, and writes into an in-memory
		// StringWriter whose text is returned.
		Transformer transformer = uglyTransformer;
		
		if (pretty) {
			transformer = prettyTransformer;
		}
		
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new StringWriter());

		transformer.transform(source, result);

		return result.getWriter().toString();
	}
	
	public String toString(Document doc) throws TransformerException {
		return toString(doc, false);
	}

	public String toString(Node node) throws TransformerException {

		StringWriter sw = new StringWriter();
		// A node gets a fresh transformer on each call, which omits the XML declaration and
		// indents.
		Transformer t = tf.newTransformer();

		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(node), new StreamResult(sw));

		return sw.toString();
		
	}

	
	/**
	 * Read the file at the given path into a {@link Document}.
	 * 
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public Document toDocument(Path path) throws IOException, ParserConfigurationException, SAXException {
		InputStream stream = io.readFile(path);

		return toDocument(stream);
	}
	
	public Document toDocument(String str) throws ParserConfigurationException, SAXException, IOException {
		InputStream stream = IOUtils.toInputStream(str);
		
		return toDocument(stream);
	}
	
	public Document toDocument(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
		// A new factory is made per call instead of using the dbf field, so these feature settings
		// apply only to this parse.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		// The stream is read fully into a string and re-wrapped so the text can be logged before
		// parsing; the whole document is held in memory.
		String xml = io.readInputStreamToString(stream);
		
		InputStream s = IOUtils.toInputStream(xml);
		logger.info(MessageFormat.format("toDocument(), XML = \"{0}\".", xml));
		
		return builder.parse(s); 
	}

	
	/**
	 * Clone a {@link Document}.
	 * 
	 * @throws ParserConfigurationException 
	 */
	public Document cloneDocument(Document doc) throws ParserConfigurationException {
		// Only the root element is deeply copied into a new empty document; top-level nodes
		// outside it, such as comments or processing instructions, are not carried over.
		Document newDoc = getEmptyDocument();

		Node root = doc.getDocumentElement();
		Node copiedRoot = newDoc.importNode(root, true);
		newDoc.appendChild(copiedRoot);

		return newDoc;
	}
	
	/**
	 * Checks whether xml @param xmlPath is valid to schema  @param xsdPath
	 * 
	 * 
	 * @param xmlPath
	 * @param xsdPath
	 * @return XMLValidationResult
	 * @throws IOException
	 * @throws SAXException
	 */
	public XMLValidationResult checkValidToSchema(Path xmlPath, Path xsdPath) throws IOException, SAXException {

		// Schema and instance are both read straight from files, not through IO.
		StreamSource validationSource = new StreamSource(xsdPath.toFile());
        StreamSource xmlSource        = new StreamSource(xmlPath.toFile());

        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema       schema   = schemaFactory.newSchema(validationSource);
        
        
        Validator validator = schema.newValidator();

        // Only a SAXParseException becomes an invalid result; any other SAXException or
        // IOException from validate reaches the caller.
        try {
			validator.validate(xmlSource);
		} catch (SAXParseException se) {
			return validationResultFactory.create(se);
		}
        
        return validationResultFactory.create(true);
    }
	
	public Transformer getTransformer(StreamSource src) throws TransformerConfigurationException {
		return tf.newTransformer(src);
	}
	
	public Transformer getTransformer(InputStream stream) throws TransformerConfigurationException {
		StreamSource src = new StreamSource(stream);

		return getTransformer(src);
	}
	
	/**
	 * Reads the stylesheet through IO; every overload ends in tf.newTransformer(src).
	 */
	public Transformer getTransformer(Path p) throws IOException, TransformerConfigurationException {
		InputStream stream = io.readFile(p);
		StreamSource src = new StreamSource(stream);
		
		return getTransformer(src);
	}

	public Document getEmptyDocument() throws ParserConfigurationException {
		// Uses a new default factory on each call instead of the dbf field.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		return builder.newDocument();
	}
	
	/**
	 * The type is one of the XPathConstants names and decides the class of the returned object;
	 * for example, NODESET gives a NodeList.
	 */
	public Object xpath(String expression, Object src, QName type) throws XPathExpressionException {
		return xpath.evaluate(expression, src, type);
	}
}
