/*
 * Subclasses supply only write. Every public method builds one complete piece of markup in a
 * StringBuilder and passes it to write in a single call. depth, hasChildren and empty carry the
 * indentation state across calls: startTag marks the parent as having children and starts a new
 * line, and openElement and closeElement move depth. closeElement uses the parent's bit to decide
 * whether the end tag gets its own line. Calls must nest correctly, because depth is a plain
 * counter.
 */
package com.oracle.determinations.util.xml;

import java.util.BitSet;

/**
 * Writes XML markup piece by piece to the output a subclass provides. Text and attribute values
 * are escaped, and characters XML 1.0 can not hold are left out. Element names get the current
 * prefix, if one is set; attribute names are written as given, so namespace declarations are
 * passed as ordinary attributes ("xmlns:s"). Closing an element uses the prefix current at that
 * time, and the writer does not check that the elements it closes are the ones open.
 * <p>
 * When indenting, each start tag goes on a new line, indented two spaces per open element, and an
 * end tag goes on a new line only if its element has child elements; text is never changed.
 */
public abstract class XMLWriter {

    private final boolean indent;

    /**
     * Null or empty means element names are written without a prefix.
     */
    private String currentPrefix;

    /**
     * Number of elements open.
     */
    private int depth;

    /**
     * Bit n is set when the element open at depth n has had a child element written.
     */
    private final BitSet hasChildren = new BitSet();

    /**
     * Stays true until the first tag is written, so the output never starts with a line break.
     */
    private boolean empty = true;

    protected XMLWriter(boolean indent) {
        this.indent = indent;
    }

    /**
     * Appends the text to the output as it is.
     */
    protected abstract void write(String text);

    public void setCurrentPrefix(String prefix) {
        this.currentPrefix = prefix;
    }

    public String getCurrentPrefix() {
        return this.currentPrefix;
    }

    public void openElement(String name) {
        openElement(name, null, null);
    }

    public void openElement(String name, String[] attrNames, String[] attrValues) {
        StringBuilder sb = startTag(name);
        appendAttributes(sb, attrNames, attrValues);
        sb.append('>');
        write(sb.toString());
        // An earlier sibling may have left the bit for this depth set, so it is cleared before the
        // new element's children are counted.
        this.hasChildren.clear(this.depth);
        this.depth++;
    }

    public void openElement(String name, XMLAttributes attrs) {
        int count = attrs.size();
        String[] attrNames = new String[count];
        String[] attrValues = new String[count];
        for (int i = 0; i < count; i++) {
            attrNames[i] = attrs.getName(i);
            attrValues[i] = attrs.getValue(i);
        }
        openElement(name, attrNames, attrValues);
    }

    public void closeElement(String name) {
        StringBuilder sb = new StringBuilder();
        // At depth 0 the end tag is still written, but depth is never taken below zero.
        if (this.depth > 0) {
            this.depth--;
            // For example, openElement("a"), writeElement("b", "x"), closeElement("a") writes
            // "<a>", then "\n  <b>x</b>", then "\n</a>". Without the child, the output is
            // "<a></a>" on one line.
            if (this.indent && this.hasChildren.get(this.depth)) {
                newLine(sb);
            }
        }
        sb.append("</");
        appendName(sb, name);
        sb.append('>');
        write(sb.toString());
    }

    /**
     * Writes an empty element.
     */
    public void writeElement(String name) {
        writeElement(name, null, null, null);
    }

    /**
     * Writes an element holding the text; a null text gives an empty element.
     */
    public void writeElement(String name, String text) {
        writeElement(name, null, null, text);
    }

    public void writeElement(String name, String[] attrNames, String[] attrValues) {
        writeElement(name, attrNames, attrValues, null);
    }

    /**
     * Writes an element with the attributes, holding the text; a null text gives an empty
     * element.
     */
    public void writeElement(String name, String[] attrNames, String[] attrValues, String text) {
        // This counts as a child of the open element, but depth stays unchanged because the
        // element is closed in the same write.
        StringBuilder sb = startTag(name);
        appendAttributes(sb, attrNames, attrValues);
        if (text == null) {
            sb.append("/>");
        } else {
            sb.append('>');
            appendEscaped(sb, text, false);
            sb.append("</");
            appendName(sb, name);
            sb.append('>');
        }
        write(sb.toString());
    }

    /**
     * Writes escaped text into the element that is open.
     */
    public void writeString(String text) {
        // No line break is added, so mixed content keeps its text exactly as given.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        appendEscaped(sb, text, false);
        write(sb.toString());
    }

    private StringBuilder startTag(String name) {
        StringBuilder sb = new StringBuilder();
        if (this.depth > 0) {
            // Marks the parent, at depth - 1, as having a child, so its end tag later goes on its
            // own line.
            this.hasChildren.set(this.depth - 1);
        }
        if (this.indent && !this.empty) {
            newLine(sb);
        }
        this.empty = false;
        sb.append('<');
        appendName(sb, name);
        return sb;
    }

    private void newLine(StringBuilder sb) {
        sb.append('\n');
        // Indents two spaces for each element open at the time of the call.
        for (int i = 0; i < this.depth; i++) {
            sb.append("  ");
        }
    }

    private void appendName(StringBuilder sb, String name) {
        if (this.currentPrefix != null && this.currentPrefix.length() > 0) {
            sb.append(this.currentPrefix).append(':');
        }
        sb.append(name);
    }

    /**
     * Attributes with a null value are left out.
     */
    private static void appendAttributes(StringBuilder sb, String[] attrNames, String[] attrValues) {
        if (attrNames == null) {
            return;
        }
        // attrValues must be at least as long as attrNames. Attribute names are written unescaped.
        for (int i = 0; i < attrNames.length; i++) {
            if (attrValues[i] != null) {
                sb.append(' ').append(attrNames[i]).append("=\"");
                appendEscaped(sb, attrValues[i], true);
                sb.append('"');
            }
        }
    }

    /**
     * Escapes the markup characters; in attribute values also quotes and the whitespace
     * characters an XML parser would otherwise normalise to spaces.
     */
    private static void appendEscaped(StringBuilder sb, String text, boolean attribute) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                    sb.append(attribute ? "&#10;" : "\n");
                    break;
                case '\r':
                    // A carriage return is escaped in text as well as in attributes, because a
                    // parser turns a literal one into a line feed.
                    sb.append("&#13;");
                    break;
                case '\t':
                    sb.append(attribute ? "&#9;" : "\t");
                    break;
                default:
                    // Other control characters below 0x20, and the non-characters 0xFFFE and
                    // 0xFFFF, are dropped. Surrogate halves pass through, so supplementary
                    // characters keep both halves.
                    if ((c >= 0x20 && c != 0xFFFE && c != 0xFFFF)) {
                        sb.append(c);
                    }
            }
        }
    }
}
