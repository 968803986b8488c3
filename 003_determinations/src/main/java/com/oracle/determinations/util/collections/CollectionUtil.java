/*
 * Two static helpers with no state: toList copies any Iterable into a fresh ArrayList in iteration
 * order, and fill writes one value into every slot and returns the same array, so calls can be
 * chained.
 */
package com.oracle.determinations.util.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * A new list of the elements in iteration order.
     */
    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        List<T> list = new ArrayList<T>();
        for (T item : iterable) {
            list.add(item);
        }
        return list;
    }

    /**
     * Sets every element of the array to the value and returns the array.
     */
    public static <T> T[] fill(T[] array, T value) {
        Arrays.fill(array, value);
        return array;
    }
}
