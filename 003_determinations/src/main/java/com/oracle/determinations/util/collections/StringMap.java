/*
 * HashMap from String to String that only adds a fixed serialVersionUID for Java serialisation;
 * all behaviour is HashMap's.
 */
package com.oracle.determinations.util.collections;

import java.util.HashMap;

/**
 * A map of strings to strings. Older releases saved connector state in checkpoints as a
 * serialised StringMap, which is why this type exists and is Serializable.
 */
public class StringMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
