/*
 * Adapts XMLWriter's text output to a caller-supplied Writer: XMLWriter produces each piece of XML
 * text, and this class passes it straight on through write.
 */
package com.oracle.determinations.util.xml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * An {@link XMLWriter} that writes indented XML to a java.io.Writer. Write failures are thrown as
 * {@link UncheckedIOException}. The Writer is neither flushed nor closed.
 */
public class XMLWriterWriter extends XMLWriter {

    private final Writer writer;

    public XMLWriterWriter(Writer writer) {
        super(true);
        this.writer = writer;
    }

    @Override
    protected void write(String text) {
        try {
            this.writer.write(text);
        } catch (IOException e) {
            // Wrapping keeps write free of checked exceptions while the original IOException stays
            // available as the cause.
            throw new UncheckedIOException(e);
        }
    }
}
