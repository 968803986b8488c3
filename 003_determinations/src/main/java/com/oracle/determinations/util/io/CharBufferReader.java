/*
 * Adapts a CharBuffer to the Reader API so that text already in memory can be passed to code that
 * expects a stream. The constructor takes a duplicate, which shares the characters but has its own
 * position and limit, and every read or skip moves only that copy. Reading never blocks and holds
 * nothing to release.
 */
package com.oracle.determinations.util.io;

import java.io.Reader;
import java.nio.CharBuffer;

/**
 * Reads the remaining characters of a CharBuffer; the caller's buffer keeps its position.
 */
public class CharBufferReader extends Reader {

    private final CharBuffer buffer;

    public CharBufferReader(CharBuffer buffer) {
        this.buffer = buffer.duplicate();
    }

    @Override
    public int read() {
        return this.buffer.hasRemaining() ? this.buffer.get() : -1;
    }

    @Override
    public int read(char[] cbuf, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (!this.buffer.hasRemaining()) {
            return -1;
        }
        int count = Math.min(len, this.buffer.remaining());
        this.buffer.get(cbuf, off, count);
        return count;
    }

    @Override
    public long skip(long n) {
        // A negative n is clamped to zero, so skip never moves backwards, and a count past the end
        // stops at the remaining characters.
        int count = (int) Math.max(0, Math.min(n, this.buffer.remaining()));
        this.buffer.position(this.buffer.position() + count);
        return count;
    }

    @Override
    public boolean ready() {
        return true;
    }

    @Override
    public void close() {
        // Nothing to release.
    }
}
