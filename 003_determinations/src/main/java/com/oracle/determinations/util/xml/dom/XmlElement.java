/*
 * Wraps a DOM Element together with its owning XmlDocument and turns DOM navigation and changes
 * into calls that return XmlElement wrappers. Navigation walks the DOM's sibling chain and skips
 * text, comment and other non-element nodes. Changing methods pass the wrapped nodes straight to
 * the DOM, so the DOM's own rules on moving and ownership apply. XPath selection delegates to
 * XmlNode's static helpers with this element as the context node.
 */
package com.oracle.determinations.util.xml.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element of an {@link XmlDocument}. Each call that returns elements gives new wrapper objects,
 * but they all change the same underlying document. Lists of children are copies, so the
 * children may be moved or replaced while a list is iterated.
 */
public class XmlElement extends XmlNode {

    /**
     * Package-private, so wrappers come only from this package's factory and navigation methods,
     * which pair each element with its owning XmlDocument.
     */
    XmlElement(XmlDocument document, Element element) {
        super(document, element);
    }

    private Element element() {
        // The cast holds because the only constructor takes an Element.
        return (Element) this.node;
    }

    /**
     * @return the element's name as written, with any prefix
     */
    public String getName() {
        return this.node.getNodeName();
    }

    /**
     * @return the element's name without its prefix
     */
    public String getLocalName() {
        String name = this.node.getNodeName();
        // indexOf returns -1 when there is no colon, so the whole name is kept: "ns:item" gives
        // substring(3) = "item", and "item" gives substring(0) = "item".
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * @return the attribute value, or an empty string if the element does not have it
     */
    public String getAttribute(String name) {
        // Use getAttributeWithDefault or hasAttribute when an attribute set to "" must be told
        // apart from a missing one.
        return element().getAttribute(name);
    }

    /**
     * @return the attribute value, or defaultValue if the element does not have it
     */
    public String getAttributeWithDefault(String name, String defaultValue) {
        // Presence is checked first, so an attribute that is present but empty returns "" rather
        // than defaultValue.
        return element().hasAttribute(name) ? element().getAttribute(name) : defaultValue;
    }

    public void setAttribute(String name, String value) {
        element().setAttribute(name, value);
    }

    public boolean hasAttribute(String name) {
        return element().hasAttribute(name);
    }

    public void removeAttribute(String name) {
        element().removeAttribute(name);
    }

    /**
     * Replaces all the element's content with the text.
     */
    public void setInnerText(String text) {
        // Per DOM rules this removes every child, elements included, and leaves at most one text
        // node; an empty string leaves no children at all.
        this.node.setTextContent(text);
    }

    public XmlDocument getOwnerDocument() {
        return this.document;
    }

    /**
     * @return the parent element, or null for the root element or an element not in the tree
     */
    public XmlElement getParentElement() {
        Node parent = this.node.getParentNode();
        // The root element's parent is the document node, which fails the Element test; that is
        // why the root gets null.
        return parent instanceof Element ? new XmlElement(this.document, (Element) parent) : null;
    }

    /**
     * @return the first child element, or null if there is none
     */
    public XmlElement getFirstChildElement() {
        // Walks siblings one by one, skipping the whitespace text nodes between elements that load
        // keeps, so a leading newline does not hide the first element.
        for (Node child = this.node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return new XmlElement(this.document, (Element) child);
            }
        }
        return null;
    }

    public List<XmlElement> getChildElements() {
        // Only direct children are collected; getElementsByTagName reaches deeper elements.
        List<XmlElement> children = new ArrayList<>();
        for (Node child = this.node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add(new XmlElement(this.document, (Element) child));
            }
        }
        return children;
    }

    /**
     * @return the descendant elements with the given name, in document order
     */
    public List<XmlElement> getElementsByTagName(String name) {
        // The DOM list is live, so it is copied before the caller can change the tree. The name is
        // compared with the name as written, prefix included, and "*" matches every element.
        NodeList nodes = element().getElementsByTagName(name);
        List<XmlElement> result = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(new XmlElement(this.document, (Element) nodes.item(i)));
        }
        return result;
    }

    public boolean hasChildNodes() {
        // Any child node counts, so whitespace text alone makes this true even when
        // getFirstChildElement returns null.
        return this.node.hasChildNodes();
    }

    /**
     * Creates an element with the given name and appends it as the last child.
     */
    public XmlElement createChildElement(String name) {
        // The element is created through the owner document, so it belongs to the same DOM tree as
        // this element before it is appended.
        return appendChildElement(this.document.createElement(name));
    }

    /**
     * Appends the element as the last child, moving it if it is elsewhere in the tree.
     *
     * @return the appended element
     */
    public XmlElement appendChildElement(XmlElement child) {
        // Nothing here imports nodes, so a child from another XmlDocument is rejected by the DOM
        // with a wrong-document error.
        this.node.appendChild(child.node);
        return child;
    }

    /**
     * Inserts the element before refChild, or at the end if refChild is null.
     *
     * @return the inserted element
     */
    public XmlElement insertBefore(XmlElement newChild, XmlElement refChild) {
        // refChild must be a direct child of this element, or the DOM throws a not-found error.
        this.node.insertBefore(newChild.node, refChild == null ? null : refChild.node);
        return newChild;
    }

    public void replaceChild(XmlElement newChild, XmlElement oldChild) {
        // The DOM takes the new node first, the same order as this method; oldChild must be a
        // direct child of this element.
        this.node.replaceChild(newChild.node, oldChild.node);
    }

    public void removeChild(XmlElement child) {
        this.node.removeChild(child.node);
    }

    /**
     * Removes all child nodes, text included.
     */
    public void removeAllChildren() {
        // Each pass removes whatever is first now, so the loop never indexes into a child list
        // that shifts as nodes go.
        while (this.node.getFirstChild() != null) {
            this.node.removeChild(this.node.getFirstChild());
        }
    }

    /**
     * Selects with an XPath expression evaluated from this element; see
     * {@link XmlDocument#selectNodes(String)}.
     */
    public List<XmlNode> selectNodes(String xpath) {
        // The context node is this element, so a relative path such as item selects this element's
        // children, while a path starting with a slash still searches from the document root.
        return selectNodes(this.document, this.node, xpath);
    }

    public XmlElement[] selectElements(String xpath) {
        return selectElements(this.document, this.node, xpath);
    }

    public XmlElement selectSingleElement(String xpath) {
        return selectSingleElement(this.document, this.node, xpath);
    }
}
