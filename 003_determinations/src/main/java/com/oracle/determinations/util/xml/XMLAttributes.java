/*
 * Keeps attribute names and values in two parallel lists, where index i of each list forms one
 * pair. add fills them, and XMLWriter reads them back in insertion order through the
 * package-private accessors.
 */
package com.oracle.determinations.util.xml;

import java.util.ArrayList;

/**
 * An ordered list of attribute names and values for {@link XMLWriter#openElement(String, XMLAttributes)}.
 */
public class XMLAttributes {

    private final ArrayList<String> names;
    private final ArrayList<String> values;

    public XMLAttributes() {
        this(4);
    }

    public XMLAttributes(int capacity) {
        this.names = new ArrayList<>(capacity);
        this.values = new ArrayList<>(capacity);
    }

    /**
     * Both lists grow together so their indexes stay aligned. Duplicate names are kept, and a null
     * value makes XMLWriter leave that attribute out.
     */
    public void add(String name, String value) {
        this.names.add(name);
        this.values.add(value);
    }

    /**
     * Adds the value as "true" or "false".
     */
    public void add(String name, boolean value) {
        add(name, Boolean.toString(value));
    }

    int size() {
        return this.names.size();
    }

    String getName(int index) {
        return this.names.get(index);
    }

    String getValue(int index) {
        return this.values.get(index);
    }
}
