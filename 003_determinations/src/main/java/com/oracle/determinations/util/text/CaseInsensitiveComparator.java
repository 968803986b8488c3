/*
 * Compares strings through compareToIgnoreCase, and is Serializable so a sorted collection built
 * with it can be serialized too.
 */
package com.oracle.determinations.util.text;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders strings ignoring case, as {@link String#compareToIgnoreCase(String)} does: "Logo.PNG"
 * and "logo.png" compare equal.
 */
public class CaseInsensitiveComparator implements Comparator<String>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(String a, String b) {
        // A null on either side throws NullPointerException.
        return a.compareToIgnoreCase(b);
    }
}
