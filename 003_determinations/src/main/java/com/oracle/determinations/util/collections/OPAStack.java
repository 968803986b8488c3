/*
 * Stack over an ArrayList whose last element is the top, so push, pop and peek never shift
 * elements. pop and peek test for emptiness themselves, so they throw EmptyStackException instead
 * of an index error.
 */
package com.oracle.determinations.util.collections;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * An unsynchronised last-in first-out stack. pop and peek on an empty stack throw
 * EmptyStackException.
 */
public class OPAStack<T> {

    private final ArrayList<T> items = new ArrayList<T>();

    public void push(T item) {
        this.items.add(item);
    }

    public T pop() {
        if (this.items.isEmpty()) {
            throw new EmptyStackException();
        }
        return this.items.remove(this.items.size() - 1);
    }

    public T peek() {
        if (this.items.isEmpty()) {
            throw new EmptyStackException();
        }
        return this.items.get(this.items.size() - 1);
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    public void clear() {
        this.items.clear();
    }
}
