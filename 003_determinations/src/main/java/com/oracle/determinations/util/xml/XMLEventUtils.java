/*
 * Wraps an XMLEventReader with helpers that skip insignificant events and test tags by local name,
 * so callers can write simple pull loops. Readers come from XMLStreamUtils and share its factory
 * settings. getNextSignificantEvent is the core step: it peeks, discards the events isSignificant
 * rejects, then either consumes or leaves the event it stops on. requireEndElement and callers
 * that check isStartEventForTag or isEndEventForTag build on it.
 */
package com.oracle.determinations.util.xml;

import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Static helpers for reading documents with a StAX event reader. Tags are compared by their
 * local names.
 */
public final class XMLEventUtils {

    private XMLEventUtils() {
    }

    public static XMLEventReader createReader(InputStream stream) throws XMLStreamException {
        return XMLStreamUtils.createFactory().createXMLEventReader(stream);
    }

    /**
     * Reads the next significant event: a start or end tag, text that is not only whitespace, or
     * the end of the document. Whitespace, comments, processing instructions and the document
     * start before it are consumed.
     */
    public static XMLEvent getNextSignificantEvent(XMLEventReader reader) throws XMLStreamException {
        return getNextSignificantEvent(reader, false);
    }

    /**
     * As {@link #getNextSignificantEvent(XMLEventReader)}; if peek is true the significant event
     * itself is left unread, so the next read returns it again.
     */
    public static XMLEvent getNextSignificantEvent(XMLEventReader reader, boolean peek) throws XMLStreamException {
        // Each event is peeked before it is discarded, so the loop never consumes the event it
        // stops on; this is what lets peek mode leave that event unread.
        XMLEvent event = reader.peek();
        while (event != null && !isSignificant(event)) {
            reader.nextEvent();
            event = reader.peek();
        }
        // peek returns null only after the document end has already been consumed, because
        // END_DOCUMENT itself counts as significant.
        if (event == null) {
            throw new XMLStreamException("Unexpected end of XML document");
        }
        return peek ? event : reader.nextEvent();
    }

    public static boolean isStartEventForTag(XMLEvent event, String tag) {
        // Namespace URIs and prefixes are ignored, so a:item and b:item both match "item".
        return event != null && event.isStartElement()
            && event.asStartElement().getName().getLocalPart().equals(tag);
    }

    public static boolean isEndEventForTag(XMLEvent event, String tag) {
        return event != null && event.isEndElement()
            && event.asEndElement().getName().getLocalPart().equals(tag);
    }

    /**
     * @return the attribute's value, or defaultValue if the element does not have it
     */
    public static String getAttributeValue(StartElement element, QName name, String defaultValue) {
        Attribute attr = element.getAttributeByName(name);
        return attr == null ? defaultValue : attr.getValue();
    }

    /**
     * Reads the text that follows, up to the next start or end tag, which is left unread.
     * Comments inside the text are dropped. No text gives an empty string.
     */
    public static String getAllCharacters(XMLEventReader reader) throws XMLStreamException {
        StringBuilder sb = new StringBuilder();
        XMLEvent event = reader.peek();
        // Comments and processing instructions are consumed and dropped, so text split around a
        // comment is joined. Any other event, including a tag or the document end, stops the loop
        // and is left unread.
        while (event != null && (event.isCharacters() || event.getEventType() == XMLEvent.COMMENT
            || event.isProcessingInstruction())) {
            reader.nextEvent();
            if (event.isCharacters()) {
                sb.append(event.asCharacters().getData());
            }
            event = reader.peek();
        }
        return sb.toString();
    }

    /**
     * Reads the next significant event, which must be an end tag.
     */
    public static void requireEndElement(XMLEventReader reader) throws XMLStreamException {
        XMLEvent event = getNextSignificantEvent(reader);
        if (!event.isEndElement()) {
            // Any end tag passes; its name is not checked against the element the caller opened.
            throw new XMLStreamException("Expected an end tag but found " + event, event.getLocation());
        }
    }

    private static boolean isSignificant(XMLEvent event) {
        switch (event.getEventType()) {
            case XMLEvent.START_ELEMENT:
            case XMLEvent.END_ELEMENT:
            case XMLEvent.END_DOCUMENT:
                return true;
            case XMLEvent.CHARACTERS:
            case XMLEvent.CDATA:
                // CDATA holding only whitespace is skipped like plain whitespace.
                return !event.asCharacters().isWhiteSpace();
            default:
                return false;
        }
    }
}
