/*
 * Wraps the basic encoder and decoder of java.util.Base64. The encode methods turn byte arrays and
 * ByteBuffer contents into text. decode first strips spaces, tabs and line breaks, which the basic
 * decoder rejects, and turns that decoder's IllegalArgumentException into
 * InvalidBase64DataException.
 */
package com.oracle.determinations.util;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks). Decoding ignores white space
 * such as line breaks and accepts text without its padding.
 */
public final class Base64 {

    /** A multiple of 3, so each chunk encodes without padding except the last. */
    private static final int CHUNK_SIZE = 3 * 1024;

    private Base64() {
    }

    public static char[] encode(byte[] data) {
        return encodeToString(data).toCharArray();
    }

    /**
     * Writes the Base64 text of the buffer's remaining bytes; the buffer keeps its position.
     */
    public static void encode(ByteBuffer data, Writer writer) throws IOException {
        // The duplicate has its own position over the same bytes, so the caller's buffer is not
        // moved.
        ByteBuffer source = data.duplicate();
        while (source.hasRemaining()) {
            // Each chunk is at most 3072 bytes: with 5000 bytes remaining, chunks of 3072 and 1928
            // bytes are written. Since 3072 is a multiple of 3, only the last chunk carries
            // padding, so the output matches a single encoding of all the bytes.
            ByteBuffer chunk = source.slice();
            chunk.limit(Math.min(CHUNK_SIZE, chunk.remaining()));
            source.position(source.position() + chunk.remaining());
            writer.write(encodeToString(chunk));
        }
    }

    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Encodes the buffer's remaining bytes; the buffer keeps its position.
     */
    public static String encodeToString(ByteBuffer data) {
        // The encoder consumes the duplicate's remaining bytes, so the position of data is
        // unchanged.
        ByteBuffer encoded = java.util.Base64.getEncoder().encode(data.duplicate());
        return StandardCharsets.US_ASCII.decode(encoded).toString();
    }

    public static byte[] decode(String text) throws InvalidBase64DataException {
        try {
            return java.util.Base64.getDecoder().decode(stripWhitespace(text));
        } catch (IllegalArgumentException e) {
            throw new InvalidBase64DataException("Invalid Base64 data", e);
        }
    }

    public static ByteBuffer decodeToBuffer(CharSequence text) throws InvalidBase64DataException {
        return ByteBuffer.wrap(decode(text.toString()));
    }

    private static String stripWhitespace(String text) {
        // The builder is created only at the first white space, copying the text before it: "ab c"
        // gives "abc", while text without white space is returned unchanged.
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                if (sb == null) {
                    sb = new StringBuilder(text.length()).append(text, 0, i);
                }
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? text : sb.toString();
    }
}
