/*
 * Map backed by parallel key and value arrays kept dense in slots 0 to size-1, so a key's slot
 * follows insertion order. Every lookup, put and remove scans linearly through indexOf with
 * Objects.equals. Structural changes bump modCount, which EntryIterator checks to fail fast.
 * AbstractMap builds equals, hashCode, toString and the key and value views on top of entrySet.
 */
package com.oracle.determinations.util.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A compact Map for few entries: keys and values sit in two arrays, lookups scan them, and
 * iteration follows insertion order. Null keys and values are allowed.
 */
public class ArrayMap<K, V> extends AbstractMap<K, V> {

    /**
     * keys[i] pairs with values[i]; slots at or past size always hold null.
     */
    private Object[] keys;
    private Object[] values;
    private int size;
    /**
     * Counts insertions, removals and clears but not value replacement, so overwriting a key's
     * value during iteration does not fail the iterator.
     */
    private int modCount;

    public ArrayMap() {
        this.keys = new Object[4];
        this.values = new Object[4];
    }

    /**
     * Returns the first matching slot or -1; a null key matches a stored null key.
     */
    private int indexOf(Object key) {
        for (int i = 0; i < this.size; i++) {
            if (Objects.equals(this.keys[i], key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int i = indexOf(key);
        return i >= 0 ? (V) this.values[i] : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        // An existing key keeps its slot and order; only the value changes, and modCount is not
        // touched.
        int i = indexOf(key);
        if (i >= 0) {
            V old = (V) this.values[i];
            this.values[i] = value;
            return old;
        }
        if (this.size == this.keys.length) {
            // The floor of 4 matters after trimToSize on an empty map leaves zero-length arrays,
            // where doubling 0 would stay 0. Example: size 4 grows to 8, and size 0 grows to 4.
            int capacity = Math.max(4, this.size * 2);
            this.keys = Arrays.copyOf(this.keys, capacity);
            this.values = Arrays.copyOf(this.values, capacity);
        }
        this.keys[this.size] = key;
        this.values[this.size] = value;
        this.size++;
        this.modCount++;
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        int i = indexOf(key);
        if (i < 0) {
            return null;
        }
        V old = (V) this.values[i];
        removeAt(i);
        return old;
    }

    /**
     * Shifts the later entries one slot left to keep the arrays dense, then nulls the vacated last
     * slot so the removed objects are no longer referenced. Example: removing slot 1 of 4 moves
     * slots 2 and 3 down.
     */
    private void removeAt(int i) {
        int moved = this.size - i - 1;
        System.arraycopy(this.keys, i + 1, this.keys, i, moved);
        System.arraycopy(this.values, i + 1, this.values, i, moved);
        this.size--;
        this.keys[this.size] = null;
        this.values[this.size] = null;
        this.modCount++;
    }

    @Override
    public void clear() {
        Arrays.fill(this.keys, 0, this.size, null);
        Arrays.fill(this.values, 0, this.size, null);
        this.size = 0;
        this.modCount++;
    }

    /**
     * Shrinks the arrays to the number of entries, for maps that are filled once and then kept.
     */
    public void trimToSize() {
        // Afterwards length equals size, so the next new key grows the arrays again.
        this.keys = Arrays.copyOf(this.keys, this.size);
        this.values = Arrays.copyOf(this.values, this.size);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new EntryIterator();
            }

            @Override
            public int size() {
                return ArrayMap.this.size;
            }
        };
    }

    /**
     * next is the slot to hand out next; last is the slot of the latest returned entry, or -1 when
     * remove is not allowed.
     */
    private final class EntryIterator implements Iterator<Map.Entry<K, V>> {
        private int next;
        private int last = -1;
        private int expectedModCount = ArrayMap.this.modCount;

        @Override
        public boolean hasNext() {
            return this.next < ArrayMap.this.size;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (ArrayMap.this.modCount != this.expectedModCount) {
                throw new ConcurrentModificationException();
            }
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            this.last = this.next++;
            return new Entry(this.last);
        }

        @Override
        public void remove() {
            if (this.last < 0) {
                throw new IllegalStateException();
            }
            if (ArrayMap.this.modCount != this.expectedModCount) {
                throw new ConcurrentModificationException();
            }
            // removeAt shifted the following entry into slot last, so next steps back to it.
            // Adopting the new modCount keeps this iterator's own removal from tripping the check.
            removeAt(this.last);
            this.next = this.last;
            this.last = -1;
            this.expectedModCount = ArrayMap.this.modCount;
        }
    }

    /**
     * An entry at a slot of the map; setValue writes through.
     */
    private final class Entry implements Map.Entry<K, V> {
        /**
         * Only the slot index is held, so the getters read the slot's current contents at each
         * call rather than a snapshot.
         */
        private final int index;

        Entry(int index) {
            this.index = index;
        }

        @Override
        @SuppressWarnings("unchecked")
        public K getKey() {
            return (K) ArrayMap.this.keys[this.index];
        }

        @Override
        @SuppressWarnings("unchecked")
        public V getValue() {
            return (V) ArrayMap.this.values[this.index];
        }

        @Override
        public V setValue(V value) {
            V old = getValue();
            // Writes straight into the map's array without changing modCount.
            ArrayMap.this.values[this.index] = value;
            return old;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            return Objects.equals(getKey(), e.getKey()) && Objects.equals(getValue(), e.getValue());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
        }

        @Override
        public String toString() {
            return getKey() + "=" + getValue();
        }
    }
}
