/*
 * Fixed-size flag set stored in a long array, where index i lives in word i/64 at bit i%64. Every
 * access passes check first, so the constructor's size bounds all indices.
 */
package com.oracle.determinations.util.collections;

/**
 * A fixed-size set of flags indexed from 0, packed 64 to a long. An index outside the size
 * throws IndexOutOfBoundsException.
 */
public class OPABitSet {

    private final long[] words;
    private final int size;

    /**
     * All flags start unset.
     */
    public OPABitSet(int size) {
        this.size = size;
        // Rounds up: size 64 needs one word, 65 needs two.
        this.words = new long[(size + 63) >>> 6];
    }

    private void check(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("Index " + index + " out of bounds for bit set of size " + this.size);
        }
    }

    public boolean get(int index) {
        check(index);
        // A long shift uses only the low six bits of its count, so 1L << index picks bit index %
        // 64; index 70 is word 1, bit 6.
        return (this.words[index >>> 6] & (1L << index)) != 0;
    }

    public void set(int index) {
        check(index);
        this.words[index >>> 6] |= 1L << index;
    }

    public void unset(int index) {
        check(index);
        this.words[index >>> 6] &= ~(1L << index);
    }

    public void setValue(int index, boolean value) {
        if (value) {
            set(index);
        } else {
            unset(index);
        }
    }
}
