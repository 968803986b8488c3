/*
 * Lets code that writes to a java.io.Writer emit text into an XML document being built with StAX.
 * Each write becomes a writeCharacters call on the shared XMLStreamWriter. A checked
 * XMLStreamException is rethrown as an IOException that keeps it as the cause, so callers deal
 * with a single exception type.
 */
package com.oracle.determinations.util.io;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A Writer that passes its characters to an XMLStreamWriter as character data, so they are
 * escaped as element content. Closing it flushes but leaves the XMLStreamWriter open, so the
 * caller can go on writing the document.
 */
public class XMLStreamWriterWriter extends Writer {

    private final XMLStreamWriter writer;

    public XMLStreamWriterWriter(XMLStreamWriter writer) {
        this.writer = writer;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        try {
            this.writer.writeCharacters(cbuf, off, len);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            this.writer.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
