/*
 * Builds StAX stream readers, either from a byte stream with a named encoding or from a character
 * reader. Each reader comes from a fresh factory configured by createFactory, which XMLEventUtils
 * and XMLWalker also use.
 */
package com.oracle.determinations.util.xml;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Creates namespace-aware StAX stream readers that do not resolve external entities.
 */
public final class XMLStreamUtils {

    private XMLStreamUtils() {
    }

    public static XMLStreamReader createReader(InputStream stream, String encoding) throws XMLStreamException {
        return createFactory().createXMLStreamReader(stream, encoding);
    }

    public static XMLStreamReader createReader(Reader reader) throws XMLStreamException {
        return createFactory().createXMLStreamReader(reader);
    }

    /**
     * A new factory for every reader: factories are not guaranteed to be thread safe, and the
     * default one is created without a service lookup.
     */
    static XMLInputFactory createFactory() {
        XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
        // With this property false, the parser does not resolve external entities, so their
        // content is never read while parsing.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }
}
