/*
 * Base wrapper that pairs a DOM node with its XmlDocument, and home of the static XPath helpers
 * that both XmlDocument and XmlElement call. Each helper runs evaluate to get a node set and then
 * wraps the results: selectNodes keeps every node, while selectElements and selectSingleElement
 * skip anything that is not an element.
 */
package com.oracle.determinations.util.xml.dom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node of an {@link XmlDocument}: an element (then an {@link XmlElement}), or another node an
 * XPath selection returned, such as an attribute or a text node.
 */
public class XmlNode {

    final XmlDocument document;
    /**
     * Package-private so that XmlDocument and XmlElement can pass the raw node to DOM calls
     * without an accessor.
     */
    final Node node;

    XmlNode(XmlDocument document, Node node) {
        this.document = document;
        this.node = node;
    }

    /**
     * @return the text of this node and all its descendants
     */
    public String getInnerText() {
        // For an element this joins all descendant text, including whitespace between elements;
        // for an attribute node it is the attribute value.
        return this.node.getTextContent();
    }

    static XmlNode wrap(XmlDocument document, Node node) {
        // Elements get the subclass so callers can cast and use element methods; other nodes, such
        // as attributes or text, get the base class.
        return node instanceof Element ? new XmlElement(document, (Element) node) : new XmlNode(document, node);
    }

    /**
     * Evaluates the XPath expression with the context node and returns the nodes it selects, in
     * document order.
     */
    static List<XmlNode> selectNodes(XmlDocument document, Node context, String xpath) {
        NodeList nodes = evaluate(context, xpath);
        List<XmlNode> result = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(wrap(document, nodes.item(i)));
        }
        return result;
    }

    /**
     * As selectNodes, keeping only the elements.
     */
    static XmlElement[] selectElements(XmlDocument document, Node context, String xpath) {
        NodeList nodes = evaluate(context, xpath);
        List<XmlElement> result = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            // A selection such as //@id or //text() has no elements, so the result is an empty
            // array, not an error.
            if (nodes.item(i) instanceof Element) {
                result.add(new XmlElement(document, (Element) nodes.item(i)));
            }
        }
        return result.toArray(new XmlElement[0]);
    }

    /**
     * @return the first element the XPath expression selects, or null
     */
    static XmlElement selectSingleElement(XmlDocument document, Node context, String xpath) {
        // The whole node set is evaluated even though only the first element is returned.
        NodeList nodes = evaluate(context, xpath);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                return new XmlElement(document, (Element) nodes.item(i));
            }
        }
        return null;
    }

    private static NodeList evaluate(Node context, String xpath) {
        try {
            // A new XPath object is made per call. An expression whose result is not a node set,
            // such as count(//a), fails the conversion and ends up as an IllegalArgumentException.
            return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath expression '" + xpath + "': " + e.getMessage(), e);
        }
    }
}
