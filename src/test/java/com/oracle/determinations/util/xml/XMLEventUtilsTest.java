/*
 * Reads a small document through XMLEventUtils. It checks that the XML declaration, a comment and
 * whitespace-only text are passed over as insignificant, that a peek leaves the event in place,
 * and that an attribute lookup falls back to the default given. requireEndElement demands that the
 * next significant event closes an element, so the reads have to run in order: start tag, text,
 * end tag.
 */
package com.oracle.determinations.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.junit.jupiter.api.Test;

class XMLEventUtilsTest {

    @Test
    void peeksAndReadsSignificantEvents() throws XMLStreamException {
        XMLEventReader xr = XMLEventUtils.createReader(new ByteArrayInputStream(
            "<?xml version=\"1.0\"?><!-- c --><folder xml:lang=\"en\">\n  <caption>A &amp; B</caption>\n  <items/></folder>"
                .getBytes(StandardCharsets.UTF_8)));
        // The first significant event is the folder start tag, reached after the declaration and
        // the comment are skipped.
        XMLEvent root = XMLEventUtils.getNextSignificantEvent(xr);
        assertTrue(XMLEventUtils.isStartEventForTag(root, "folder"));
        // xml:lang is matched by the reserved XML namespace URI and its local name, not by its
        // prefix.
        assertEquals("en", XMLEventUtils.getAttributeValue(root.asStartElement(),
            new QName("http://www.w3.org/XML/1998/namespace", "lang"), ""));
        assertEquals("none", XMLEventUtils.getAttributeValue(root.asStartElement(), new QName("type"), "none"));

        // a peek leaves the event to be read again
        assertTrue(XMLEventUtils.isStartEventForTag(XMLEventUtils.getNextSignificantEvent(xr, true), "caption"));
        assertTrue(XMLEventUtils.isStartEventForTag(XMLEventUtils.getNextSignificantEvent(xr), "caption"));
        // getAllCharacters joins the text the parser may split around the entity into A & B. It
        // stops before the caption end tag, which requireEndElement then consumes.
        assertEquals("A & B", XMLEventUtils.getAllCharacters(xr));
        XMLEventUtils.requireEndElement(xr);
        // the next significant event is <items>, not an end tag
        assertThrows(XMLStreamException.class, () -> XMLEventUtils.requireEndElement(xr));
    }
}
