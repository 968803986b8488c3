/*
 * Holds one DOM Document and wraps its nodes in XmlElement and XmlNode objects that each keep a
 * back-reference to this XmlDocument. Loading swaps in a freshly parsed Document, so wrappers
 * taken before a load still point at the old tree. Every XPath call here delegates to XmlNode's
 * static helpers with the Document as context node, and XmlElement does the same with its own
 * node, so both share one evaluation path.
 */
package com.oracle.determinations.util.xml.dom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML document held in memory, read from and saved to UTF-8 bytes, with XPath selection.
 * <p>
 * Documents are parsed without namespace processing, so names are matched as written, prefix
 * included, and XPath expressions select elements of documents with a default namespace by
 * their plain names. Whitespace between elements is kept, so a saved document differs from
 * the loaded one only where it was changed.
 */
public class XmlDocument {

    /**
     * Replaced as a whole by load; it is never null, since the constructor always creates an empty
     * document first.
     */
    private Document document;

    /**
     * Creates an empty document.
     */
    public XmlDocument() {
        // newDocument gives a document with no root, so getDocumentElement returns null until
        // appendChild or load supplies one.
        this.document = newBuilder().newDocument();
    }

    /**
     * Replaces the content with the document parsed from the bytes.
     *
     * @throws IllegalArgumentException if the bytes are not a well-formed XML document
     */
    public void load(byte[] data) {
        try {
            // The field is assigned only after parse succeeds, so a failed load leaves the
            // previous content in place.
            this.document = newBuilder().parse(new ByteArrayInputStream(data));
        } catch (SAXException | IOException e) {
            throw new IllegalArgumentException("Can not parse XML document: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the document as UTF-8 with an XML declaration. The stream is not closed.
     */
    public void save(OutputStream output) {
        try {
            // A new transformer is made per call with no indent property set, so the tree's own
            // whitespace text nodes are what lay out the output.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // This sets the flag on the held document itself, so it stays set after save returns.
            this.document.setXmlStandalone(true);
            transformer.transform(new DOMSource(this.document), new StreamResult(output));
        } catch (TransformerException e) {
            throw new IllegalStateException("Can not save XML document: " + e.getMessage(), e);
        }
    }

    /**
     * @return the root element, or null if the document is empty
     */
    public XmlElement getDocumentElement() {
        Element root = this.document.getDocumentElement();
        // A fresh wrapper on every call, so two calls give distinct objects for the same DOM
        // element.
        return root == null ? null : new XmlElement(this, root);
    }

    /**
     * Creates an element of this document that is not yet in the tree.
     */
    public XmlElement createElement(String name) {
        // The element belongs to this document but has no parent until appendChild or an
        // XmlElement insert method attaches it, so XPath from the document does not find it before
        // then.
        return new XmlElement(this, this.document.createElement(name));
    }

    /**
     * Appends the element to the document itself, which makes it the root of an empty document.
     *
     * @return the appended element
     */
    public XmlElement appendChild(XmlElement element) {
        // The DOM allows only one document element, so calling this when a root already exists
        // makes the DOM throw.
        this.document.appendChild(element.node);
        return element;
    }

    /**
     * Evaluates the XPath expression from the document and returns the nodes it selects, in
     * document order. Selected elements are {@link XmlElement}s.
     */
    public List<XmlNode> selectNodes(String xpath) {
        return XmlNode.selectNodes(this, this.document, xpath);
    }

    /**
     * As {@link #selectNodes(String)}, keeping only the elements.
     */
    public XmlElement[] selectElements(String xpath) {
        return XmlNode.selectElements(this, this.document, xpath);
    }

    /**
     * @return the first element the XPath expression selects, or null if it selects none
     */
    public XmlElement selectSingleElement(String xpath) {
        return XmlNode.selectSingleElement(this, this.document, xpath);
    }

    /**
     * Each call builds a new factory and builder, so no parser state is shared between documents;
     * the factory's defaults leave namespace processing off.
     */
    private static DocumentBuilder newBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse errors are thrown, not also printed
            builder.setErrorHandler(new DefaultHandler());
            return builder;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
