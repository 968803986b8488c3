/*
 * InputStream over a private duplicate of the buffer. Reads, skip and mark move only the stream's
 * own position and mark, while the bytes themselves stay shared with the caller's buffer.
 */
package com.oracle.determinations.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a ByteBuffer. The stream works on a duplicate, so the caller's
 * buffer keeps its position. Mark and reset are supported.
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer.duplicate();
    }

    @Override
    public int read() {
        // & 0xFF maps a negative byte into 0-255, so a byte of -1 comes back as 255 and is not
        // mistaken for end of stream.
        return this.buffer.hasRemaining() ? this.buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (!this.buffer.hasRemaining()) {
            return -1;
        }
        int count = Math.min(len, this.buffer.remaining());
        this.buffer.get(b, off, count);
        return count;
    }

    @Override
    public long skip(long n) {
        // Clamps to 0..remaining, so a negative n skips nothing and a large n stops at the end.
        // The cast cannot lose bits, because the value is at most remaining, which is an int.
        int count = (int) Math.max(0, Math.min(n, this.buffer.remaining()));
        this.buffer.position(this.buffer.position() + count);
        return count;
    }

    @Override
    public int available() {
        return this.buffer.remaining();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        this.buffer.mark();
    }

    @Override
    public synchronized void reset() {
        this.buffer.reset();
    }

    @Override
    public void close() {
        // Nothing to release.
    }
}
