/*
 * Keeps a resource's bytes together with metadata computed once at construction: a MIME type from
 * MimeTypeMapper based on the name, and a 64-bit content hash. Every constructor chains down to
 * the three-argument one, so all paths fill the same fields. The ByteBuffer form copies the
 * remaining bytes first, and the two-argument forms stamp the current time. getContent wraps the
 * stored array without copying it.
 */
package com.oracle.determinations.util.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A named resource held in memory: its bytes, the MIME type taken from the name's extension, the
 * time it was last modified and a hash of the content (used to make cache-busting URLs).
 */
public class BufferedResource {

    private final byte[] content;
    private final String name;
    private final String mimeType;
    private final long lastModified;
    private final long contentHash;

    /**
     * The resource counts as modified now.
     */
    public BufferedResource(byte[] content, String name) {
        this(content, name, System.currentTimeMillis());
    }

    public BufferedResource(byte[] content, String name, long lastModified) {
        this.content = content;
        this.name = name;
        this.mimeType = MimeTypeMapper.getMIMETypeFromFile(name);
        this.lastModified = lastModified;
        this.contentHash = hash(content);
    }

    /**
     * Takes the buffer's remaining bytes; the buffer itself is not changed.
     */
    public BufferedResource(ByteBuffer content, String name) {
        this(toArray(content), name);
    }

    private static byte[] toArray(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        // duplicate() has its own position, so reading into data leaves the caller's buffer
        // position as it was.
        buffer.duplicate().get(data);
        return data;
    }

    /**
     * The first eight bytes of the content's SHA-256 digest: equal content gives an equal hash.
     */
    private static long hash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            // getLong reads the first eight digest bytes in ByteBuffer's default big-endian order.
            return ByteBuffer.wrap(digest).getLong();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new stream over the content on every call.
     */
    public InputStream getContent() {
        return new ByteArrayInputStream(this.content);
    }

    public long getContentHash() {
        return this.contentHash;
    }

    public String getMimeType() {
        return this.mimeType;
    }
}
