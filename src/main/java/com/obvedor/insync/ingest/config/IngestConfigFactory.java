package com.obvedor.insync.ingest.config;

import com.google.inject.Inject;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.io.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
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

/**
 * Factory for {@link IngestConfig}.
 *
 * Used for creating various ingest configs. See
 * {@link ConfigFactory}.
 */
public class IngestConfigFactory implements ConfigFactory<IngestConfig> {

    private IO io;
    private DocumentBuilder docBuilder;

    @Inject
    public IngestConfigFactory(IO io, DocumentBuilder docBuilder) {
        this.io = io;
        this.docBuilder = docBuilder;
    }

    /**
     * Creates an IngestConfig from a Path.
     *
     * The factory creates an XMLConfiguration from the
     * given configFilePath, after resolving referring nodes.
     * It then encapsulates this configuration into an IngestConfig.
     *
     * @param configFilePath The path to the configuration file
     * @return An {@link IngestConfig} that has been parsed.
     */
    public IngestConfig create(Path configFilePath) throws IngestException {
        // The whole file is read into memory because it is parsed from a byte array below.
        byte[] configBytes = null;
        try (InputStream configFile = io.readFile(configFilePath)) {
            configBytes = IOUtils.toByteArray(configFile);
        } catch (IOException | NullPointerException e) {
            throw new IngestException(ConfigExceptionType.IO_ERROR, e);
        }

        // First here we check for any referenced nodes in the config.
        // We take the node being referenced, and append its children
        // and copy its attributes to the referencer.
        //
        // Example:
        //
        // <option refer="//modifier[@name='push']">
        //   <value>Value One</value>
        // </option>
        //
        // This will output as:
        //
        // <option refer="//modifier[@name='push']" name="push">
        //   <value>Value One</value>
        //   (children of the modifier node)
        // </option>
        InputStream configStream = new ByteArrayInputStream(configBytes);
        Document ingestDoc;
        try {
            ingestDoc = docBuilder.parse(configStream);
        } catch (SAXException e) {
            throw new IngestException(ConfigExceptionType.XML_ERROR, e);
        } catch (IOException e) {
            throw new IngestException(ConfigExceptionType.IO_ERROR, e);
        }
        // Refers are resolved before loading, so the configuration only sees the merged nodes.
        ingestDoc = resolveRefers(ingestDoc);

        // Serialize the resolved document so it can be loaded as configuration.
        DOMSource source = new DOMSource(ingestDoc);
        StringWriter xmlAsWriter = new StringWriter();
        StreamResult result = new StreamResult(xmlAsWriter);

        try {
            // The default transformer copies the DOM unchanged into the writer.
            TransformerFactory.newInstance().newTransformer().transform(source, result);
        } catch (TransformerException e) {
            throw new IngestException(ConfigExceptionType.XML_ERROR, e);
        }

        InputStream xmlStream = new ByteArrayInputStream(result.getWriter().toString().getBytes(StandardCharsets.UTF_8));

        XMLConfiguration xmlConfig = new XMLConfiguration();
        try {
            // The null char as list delimiter keeps values from being split on the default ','.
            xmlConfig.setListDelimiter('\0');
            // This has to come before load, because the delimiter applies while values are read.
            xmlConfig.load(xmlStream);
        } catch (ConfigurationException e) {
            throw new IngestException(ConfigExceptionType.CONFIG_ERROR, e);
        }

        return new IngestConfig(xmlConfig, this);
    }

    /**
     * For every element carrying a refer attribute, the first node matching the refer XPath is
     * found. Copies of its children are appended, and its attributes are copied onto the element,
     * overwriting same-named ones. The referring elements are collected once, so refer attributes
     * inside the copied children are not resolved in turn. A later refer does see children that an
     * earlier one added.
     */
    private Document resolveRefers(Document doc) throws IngestException {
        XPathFactory xpf = XPathFactory.newInstance();
        XPath referXPath = xpf.newXPath();
        String referingNodeExpression = "//*[@refer]";
        NodeList referingNodes;

        try {
            referingNodes = (NodeList) referXPath.evaluate(referingNodeExpression, doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            // If the query cannot be evaluated, the document is returned as it was.
            return doc;
        }

        for (int i = 0; i < referingNodes.getLength(); i++) {
            Node node = referingNodes.item(i);
            Element el = (Element) node;
            String referedNodeExpression = el.getAttribute("refer");
            XPath referedXPath = xpf.newXPath();
            Node refered;

            try {
                // XPathConstants.NODE yields only the first match in document order.
                refered = (Node) referedXPath.evaluate(referedNodeExpression, doc, XPathConstants.NODE);
            } catch (XPathExpressionException e) {
                throw new IngestException(ConfigExceptionType.XML_ERROR, e).set("refer", referedNodeExpression);
            }
            // A refer that matches nothing leaves the element unchanged, with no error.
            if (refered == null) {
                continue;
            }

            // Children are cloned from a clone, so the referenced node itself is never changed.
            Node clonedNode = refered.cloneNode(true);
            NodeList clonedChildren = clonedNode.getChildNodes();
            for (int c = 0; c < clonedChildren.getLength(); c++) {
                Node child = clonedChildren.item(c);
                Node clonedChild = child.cloneNode(true);
                node.appendChild(clonedChild);
            }

            NamedNodeMap attrs = clonedNode.getAttributes();
            for (int c = 0; c < attrs.getLength(); c++) {
                Attr attr = (Attr)attrs.item(c);
                // Same-named attributes are overwritten, including refer if the target carries
                // one.
                el.setAttributeNS(node.getNamespaceURI(), attr.getName(), attr.getValue());
            }
        }

        return doc;
    }

    @Override
    public IngestConfig create(HierarchicalConfiguration config) throws IngestException {
        // A null configuration is rejected with CONFIG_NULL instead of being wrapped.
        if (config == null) {
            throw new IngestException(ConfigExceptionType.CONFIG_NULL);
        }
        return new IngestConfig(config, this);
    }

    @Override
    public IngestConfig create(IngestConfig other) {
        // Returns the same instance, not a copy.
        return other;
    }
}
