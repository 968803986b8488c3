/*
 * Growable byte array in which count marks the written length. Both write methods go through
 * ensureCapacity first. toByteBuffer wraps the live array without copying, while toByteArray
 * returns a copy trimmed to count.
 */
package com.oracle.determinations.util.io;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An in-memory OutputStream whose content can be taken as a ByteBuffer without a copy.
 */
public class ByteBufferOutputStream extends OutputStream {

    private byte[] data;
    private int count;

    public ByteBufferOutputStream() {
        this.data = new byte[1024];
    }

    private void ensureCapacity(int required) {
        if (required > this.data.length) {
            // Grows to double the current size, or to the exact need if that is larger. Example:
            // 1024 bytes held plus a 3000-byte write gives 4024.
            this.data = Arrays.copyOf(this.data, Math.max(required, this.data.length * 2));
        }
    }

    @Override
    public void write(int b) {
        ensureCapacity(this.count + 1);
        this.data[this.count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // The range is checked before any copy, so a bad range leaves the stream unchanged.
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(this.count + len);
        System.arraycopy(b, off, this.data, this.count, len);
        this.count += len;
    }

    /**
     * A buffer over the bytes written so far, positioned at 0 with the written size as limit. It
     * shares storage with this stream until the next write grows it.
     */
    public ByteBuffer toByteBuffer() {
        return ByteBuffer.wrap(this.data, 0, this.count).slice();
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(this.data, this.count);
    }

    @Override
    public void close() {
        // Nothing to release; the content stays readable.
    }
}
