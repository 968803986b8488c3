/*
 * Streams the UTF-8 encoding of a CharSequence without building the whole byte array first. fill()
 * refills a 1024-byte buffer from the wrapped characters whenever it runs dry, and both read
 * methods drain that buffer. done records that the encoder has taken every character and been
 * flushed; once it is set, an empty buffer means end of stream.
 */
package com.oracle.determinations.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Reads a CharSequence as UTF-8 bytes, encoding it as it is read. Unpaired surrogates become '?'.
 */
public class CharSequenceInputStream extends InputStream {

    private final CharBuffer chars;
    private final CharsetEncoder encoder;
    private final ByteBuffer bytes;
    private boolean done;

    public CharSequenceInputStream(CharSequence chars) {
        this.chars = CharBuffer.wrap(chars);
        this.encoder = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.bytes = ByteBuffer.allocate(1024);
        // Flipping the empty buffer leaves zero bytes remaining, so the first read calls fill()
        // instead of returning stale bytes.
        this.bytes.flip();
    }

    /**
     * Encodes more characters once the pending bytes are used up; returns false at the end.
     */
    private boolean fill() {
        while (!this.bytes.hasRemaining()) {
            if (this.done) {
                return false;
            }
            this.bytes.clear();
            // UTF-8 keeps no state, so flushing after the last characters never overflows.
            if (this.encoder.encode(this.chars, this.bytes, true).isUnderflow()) {
                this.encoder.flush(this.bytes);
                this.done = true;
            }
            this.bytes.flip();
        }
        return true;
    }

    @Override
    public int read() {
        return fill() ? this.bytes.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        int total = 0;
        while (total < len && fill()) {
            int count = Math.min(len - total, this.bytes.remaining());
            this.bytes.get(b, off + total, count);
            total += count;
        }
        // Returns -1 only when nothing was copied, so a partial last chunk is handed back before
        // end of stream is reported.
        return total == 0 ? -1 : total;
    }

    @Override
    public int available() {
        // Counts only bytes already encoded, so it is 0 before the first read even when characters
        // remain.
        return this.bytes.remaining();
    }
}
