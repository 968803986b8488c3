/*
 * Writes JSON into a StringBuilder that it shares with the JSONWriter superclass, so toString
 * returns all text written so far.
 */
package com.oracle.determinations.util.json;

/**
 * A JSONWriter that collects the text in memory.
 */
public class JSONStringer extends JSONWriter {
    private final StringBuilder text;

    public JSONStringer() {
        this(new StringBuilder());
    }

    private JSONStringer(StringBuilder text) {
        super(text);
        this.text = text;
    }

    /**
     * @return The text written so far
     */
    @Override
    public String toString() {
        return this.text.toString();
    }
}
