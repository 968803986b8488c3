/*
 * Gives XMLWriter a StringBuffer to write into; all formatting and escaping happen in the
 * superclass, and this class only appends. The buffer may be shared with the caller, who reads the
 * result through getContents or from the buffer itself.
 */
package com.oracle.determinations.util.xml;

/**
 * An {@link XMLWriter} that appends to a StringBuffer. Each call appends complete markup, so
 * callers may append their own text to the same buffer between calls, for example the body of an
 * element they have opened.
 */
public class XMLStringBufferWriter extends XMLWriter {

    /**
     * The buffer is not owned: this writer only appends to it and never clears it.
     */
    private final StringBuffer buffer;

    /**
     * Writes indented XML to a new buffer.
     */
    public XMLStringBufferWriter() {
        this(new StringBuffer());
    }

    /**
     * Writes indented XML to the end of the given buffer.
     */
    public XMLStringBufferWriter(StringBuffer buffer) {
        this(buffer, true);
    }

    /**
     * @param indent false to write the markup without line breaks and indentation
     */
    public XMLStringBufferWriter(StringBuffer buffer, boolean indent) {
        super(indent);
        this.buffer = buffer;
    }

    /**
     * @return everything in the buffer, including what it held before this writer was made
     */
    public String getContents() {
        return this.buffer.toString();
    }

    @Override
    protected void write(String text) {
        this.buffer.append(text);
    }
}
