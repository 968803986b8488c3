/*
 * Pairs a StAX stream reader with a stack of Element records so callers can walk a document by
 * name without tracking events themselves. Each public step first uses peek to pass over non-tag
 * events. enter pushes the element whose start tag the reader stands on and moves past it; leave
 * pops that element and moves past its end tag. skip counts depth to reach the current end tag.
 * Reader position and path must move together, so every read goes through these private methods.
 */
package com.oracle.determinations.util.xml;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Walks an XML document element by element over a StAX stream reader.
 * <p>
 * The walker keeps the path of elements entered and not yet left; the last of them is the
 * current element. {@code enterElement} steps into the next child of the current element, skipping
 * text, comments and processing instructions, and {@code leaveElement} skips whatever is left of
 * the current element and steps past its end tag. Element and attribute names are matched by
 * their local names, so {@code soap:Envelope} is entered as "Envelope".
 * <p>
 * Every failure, including a document that is not well formed, is an unchecked
 * {@link XMLWalkerException}. Closing the walker closes the stream reader but not the stream
 * it reads.
 */
public class XMLWalker implements AutoCloseable {

    /**
     * This is the shared cursor: between calls it stands on the event after the last tag passed,
     * or on the next tag once peek has run.
     */
    private final XMLStreamReader reader;

    /**
     * The elements entered and not yet left, outermost first.
     */
    private final ArrayList<Element> path = new ArrayList<>();

    public XMLWalker(InputStream stream) {
        try {
            // Without an encoding argument, the parser determines the encoding from the stream
            // itself.
            this.reader = XMLStreamUtils.createFactory().createXMLStreamReader(stream);
        } catch (XMLStreamException e) {
            throw new XMLWalkerException("Can not read XML: " + e.getMessage(), e);
        }
    }

    public XMLWalker(Reader reader) {
        try {
            this.reader = XMLStreamUtils.createReader(reader);
        } catch (XMLStreamException e) {
            throw new XMLWalkerException("Can not read XML: " + e.getMessage(), e);
        }
    }

    /**
     * Walks from the reader's current position, which should be the start of the document or
     * the start tag of the first element to enter.
     */
    public XMLWalker(XMLStreamReader reader) {
        this.reader = reader;
    }

    /**
     * Enters the next child element of the current element.
     *
     * @return the local name of the element entered, or null if the current element has no
     *         further child elements (the walker then stays where it is)
     */
    public String enterElement() {
        // At document level, with nothing entered, peek moves from the document start to the
        // root's start tag, so the first call enters the root.
        if (peek() != XMLStreamConstants.START_ELEMENT) {
            return null;
        }
        return enter();
    }

    /**
     * Enters the next child element of the current element if it has the given local name.
     * Otherwise nothing is read and false is returned.
     */
    public boolean enterElement(String name) {
        // getLocalName is only read after peek has confirmed a start tag, the only place it is
        // defined.
        if (peek() != XMLStreamConstants.START_ELEMENT || !this.reader.getLocalName().equals(name)) {
            return false;
        }
        enter();
        return true;
    }

    /**
     * Like {@link #enterElement()}, but a missing child element is an error.
     */
    public String enterRequiredElement() {
        String name = enterElement();
        if (name == null) {
            throw new XMLWalkerException("Expected an element inside " + describeCurrent());
        }
        return name;
    }

    /**
     * Like {@link #enterElement(String)}, but a missing element is an error.
     */
    public void enterRequiredElement(String name) {
        if (!enterElement(name)) {
            // enterElement has already positioned the reader, so this peek reads nothing more; it
            // only reports what blocked the match.
            String found = peek() == XMLStreamConstants.START_ELEMENT
                ? "element '" + this.reader.getLocalName() + "'"
                : "the end of " + describeCurrent();
            throw new XMLWalkerException("Expected element '" + name + "' but found " + found);
        }
    }

    /**
     * @return true if the current element has a further child element
     */
    public boolean hasElement() {
        // This passes over any text before the next tag, so a later getString returns nothing from
        // that stretch.
        return peek() == XMLStreamConstants.START_ELEMENT;
    }

    /**
     * Skips what is left of the current element's content, child elements included, so that the
     * walker stands before its end tag.
     */
    public void skip() {
        try {
            // depth counts start tags passed inside the content, and the first end tag met at
            // depth 0 belongs to the current element. In <a><b/>x</a>, after entering a, the walk
            // passes <b> (depth 1) and </b> (depth 0), then stops on </a>.
            int depth = 0;
            int type = this.reader.getEventType();
            while (type != XMLStreamConstants.END_DOCUMENT) {
                if (type == XMLStreamConstants.START_ELEMENT) {
                    depth++;
                } else if (type == XMLStreamConstants.END_ELEMENT) {
                    if (depth == 0) {
                        // The walk returns while standing on the end tag, so leave can pop the
                        // path and step past it.
                        return;
                    }
                    depth--;
                }
                type = this.reader.next();
            }
        } catch (XMLStreamException e) {
            throw new XMLWalkerException("Can not read XML: " + e.getMessage(), e);
        }
    }

    /**
     * Leaves the current element, skipping any content of it that has not been read.
     */
    public void leaveElement() {
        // Fails before reading anything when no element has been entered, so the document level
        // itself is never skipped.
        requireCurrent();
        skip();
        leave();
    }

    /**
     * Leaves the current element only if it has no further child elements.
     *
     * @return true if the element was left, false if a child element follows (nothing is read)
     */
    public boolean kindlyLeaveElement() {
        requireCurrent();
        // When no child follows, peek has left the reader on the element's end tag, passing over
        // any unread text; leave then steps past that tag.
        if (peek() == XMLStreamConstants.START_ELEMENT) {
            return false;
        }
        leave();
        return true;
    }

    /**
     * Reads the character data of the current element up to its next child element or its end
     * tag. An element without text gives an empty string; whitespace is kept as it is.
     */
    public String getString() {
        StringBuilder sb = new StringBuilder();
        try {
            // Starts from the current event rather than a peek, so text right after the start tag,
            // or right after a child just left, is collected. It stops on the next tag without
            // passing it, ready for enterElement or leaveElement.
            int type = this.reader.getEventType();
            while (type != XMLStreamConstants.START_ELEMENT && type != XMLStreamConstants.END_ELEMENT
                && type != XMLStreamConstants.END_DOCUMENT) {
                if (type == XMLStreamConstants.CHARACTERS || type == XMLStreamConstants.CDATA
                    || type == XMLStreamConstants.SPACE) {
                    sb.append(this.reader.getText());
                }
                type = this.reader.next();
            }
        } catch (XMLStreamException e) {
            throw new XMLWalkerException("Can not read XML: " + e.getMessage(), e);
        }
        return sb.toString();
    }

    /**
     * @return the value of the current element's attribute with this local name
     * @throws XMLWalkerException if the attribute is missing
     */
    public String getAttribute(String name) {
        // Attributes come from the copy made on entry, so they stay readable after child elements
        // have been walked.
        String value = requireCurrent().getAttribute(name);
        if (value == null) {
            throw new XMLWalkerException("Missing attribute '" + name + "' on " + describeCurrent());
        }
        return value;
    }

    /**
     * @return the value of the current element's attribute with this local name, or defaultValue
     *         if it is missing
     */
    public String getAttribute(String name, String defaultValue) {
        String value = requireCurrent().getAttribute(name);
        return value == null ? defaultValue : value;
    }

    /**
     * @return the local names of the current element's attributes, in document order
     */
    public String[] getAttributeNames() {
        // Returns a copy, so changes made by the caller do not reach the stored Element.
        return requireCurrent().names.clone();
    }

    /**
     * @return the local name of the current element, or null outside the root element
     */
    public String getCurrentElementName() {
        return this.path.isEmpty() ? null : this.path.get(this.path.size() - 1).name;
    }

    @Override
    public void close() {
        try {
            this.reader.close();
        } catch (XMLStreamException e) {
            throw new XMLWalkerException("Can not close XML reader: " + e.getMessage(), e);
        }
    }

    /**
     * Moves to the next start tag, end tag or document end without passing it, and returns its
     * event type.
     */
    private int peek() {
        try {
            // The reader only moves when it is not already on a tag, so repeated calls read
            // nothing more and return the same type.
            int type = this.reader.getEventType();
            while (type != XMLStreamConstants.START_ELEMENT && type != XMLStreamConstants.END_ELEMENT
                && type != XMLStreamConstants.END_DOCUMENT) {
                type = this.reader.next();
            }
            return type;
        } catch (XMLStreamException e) {
            throw new XMLWalkerException("Can not read XML: " + e.getMessage(), e);
        }
    }

    /**
     * Enters the element whose start tag the reader stands on.
     */
    private String enter() {
        // Attributes have to be copied now, because once the reader moves past the start tag it no
        // longer exposes them.
        int count = this.reader.getAttributeCount();
        String[] names = new String[count];
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = this.reader.getAttributeLocalName(i);
            values[i] = this.reader.getAttributeValue(i);
        }
        Element element = new Element(this.reader.getLocalName(), names, values);
        this.path.add(element);
        // Moving past the start tag leaves the reader on the first content event, which getString
        // relies on.
        next();
        return element.name;
    }

    /**
     * Steps past the end tag the reader stands on.
     */
    private void leave() {
        // This is only reached with the reader on the current element's end tag, either after skip
        // or after peek found no further child.
        this.path.remove(this.path.size() - 1);
        next();
    }

    private void next() {
        try {
            // The hasNext guard lets the walker step off the root's end tag, at the end of the
            // document, without an exception.
            if (this.reader.hasNext()) {
                this.reader.next();
            }
        } catch (XMLStreamException e) {
            throw new XMLWalkerException("Can not read XML: " + e.getMessage(), e);
        }
    }

    private Element requireCurrent() {
        if (this.path.isEmpty()) {
            throw new XMLWalkerException("No element has been entered");
        }
        return this.path.get(this.path.size() - 1);
    }

    private String describeCurrent() {
        String name = getCurrentElementName();
        // Used in error messages; outside the root it names the document instead of an element.
        return name == null ? "the document" : "element '" + name + "'";
    }

    /**
     * Snapshot of an entered element: its local name, plus its attributes as parallel arrays
     * indexed alike.
     */
    private static final class Element {
        final String name;
        final String[] names;
        final String[] values;

        Element(String name, String[] names, String[] values) {
            this.name = name;
            this.names = names;
            this.values = values;
        }

        String getAttribute(String attrName) {
            // A linear search that returns the first match, so when two attributes share a local
            // name in different namespaces the earlier one wins.
            for (int i = 0; i < this.names.length; i++) {
                if (this.names[i].equals(attrName)) {
                    return this.values[i];
                }
            }
            return null;
        }
    }
}
