/*
 * Collects small helpers that move bytes between streams, arrays, buffers and files. copyStream is
 * the shared copy loop: readAll and readZipEntry feed it into a ByteArrayOutputStream, the UTF-8
 * and buffer helpers build on readAll, and the rest wrap the results. Methods that open a file
 * close it with try-with-resources, while streams passed in are left open for the caller.
 */
package com.oracle.determinations.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers for reading, copying and converting streams. Reads that callers use outside an
 * I/O context throw {@link UncheckedIOException}; none of them close the stream they are given.
 */
public final class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Reads the stream to its end; a null stream (such as the error stream of a response with no
     * body) gives an empty array.
     */
    public static byte[] readAll(InputStream stream) {
        if (stream == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        try {
            // Only IOException is wrapped; runtime exceptions thrown by the stream pass through
            // unchanged.
            copyStream(stream, bos);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }

    /**
     * Reads the whole file at the given path.
     */
    public static byte[] readAll(String path) {
        // The file is closed whether reading succeeds or fails, and a missing file surfaces as an
        // UncheckedIOException wrapping FileNotFoundException.
        try (FileInputStream fis = new FileInputStream(path)) {
            return readAll(fis);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Copies the input to the output until the input ends; returns the number of bytes copied.
     * Neither stream is closed.
     */
    public static int copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int total = 0;
        int count;
        // A read may fill only part of the buffer, so only count bytes are written on each pass,
        // and the loop ends only when read returns -1.
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
            total += count;
        }
        return total;
    }

    public static String toUTF8String(InputStream stream) {
        return fromUTF8(readAll(stream));
    }

    public static String fromUTF8(byte[] data) {
        // This String constructor replaces malformed UTF-8 sequences instead of rejecting them.
        return new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] toUTF8(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static ByteArrayInputStream fromUTF8String(String str) {
        return new ByteArrayInputStream(toUTF8(str));
    }

    /**
     * Returns a heap buffer (so {@code array()} works) holding the whole file, positioned at 0.
     */
    public static ByteBuffer readFileToBuffer(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return readStreamToBuffer(fis);
        }
    }

    /**
     * Returns a heap buffer whose backing array is exactly the stream's content.
     */
    public static ByteBuffer readStreamToBuffer(InputStream stream) {
        return ByteBuffer.wrap(readAll(stream));
    }

    /**
     * Writes the buffer's remaining bytes; the buffer's position is left unchanged.
     */
    public static void writeBufferToStream(ByteBuffer buffer, OutputStream output) throws IOException {
        // The duplicate shares the bytes but has its own position and limit, so reading from it
        // leaves the caller's buffer where it was.
        ByteBuffer source = buffer.duplicate();
        if (source.hasArray()) {
            // An array-backed buffer is written in one call straight from its backing array;
            // adding arrayOffset to position finds the first remaining byte when the buffer is a
            // slice of a larger array.
            output.write(source.array(), source.arrayOffset() + source.position(), source.remaining());
        } else {
            // Direct and read-only buffers are copied out in chunks of at most 8192 bytes, so a
            // 20000-byte buffer takes three writes of 8192, 8192 and 3616 bytes.
            byte[] chunk = new byte[Math.min(BUFFER_SIZE, source.remaining())];
            while (source.hasRemaining()) {
                int count = Math.min(chunk.length, source.remaining());
                source.get(chunk, 0, count);
                output.write(chunk, 0, count);
            }
        }
    }

    /**
     * Reads the content of the zip entry the stream is positioned at, using the entry's size
     * when it is known.
     */
    public static byte[] readZipEntry(ZipInputStream zipStream, ZipEntry entry) throws IOException {
        long size = entry.getSize();
        // getSize returns -1 when the entry does not record its size, and a size of 0 or one too
        // large for an int also falls back to 8192. The size only presizes the output, so a wrong
        // value cannot cut the data short.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(size > 0 && size < Integer.MAX_VALUE ? (int) size : BUFFER_SIZE);
        // A ZipInputStream reports end of stream at the end of the current entry, so this copies
        // one entry, not the rest of the archive.
        copyStream(zipStream, bos);
        return bos.toByteArray();
    }

    /**
     * Writes the data to a new temporary file, which is deleted when the VM exits if nobody
     * deletes it before.
     */
    public static File createTempFile(byte[] data, String prefix, String suffix) throws IOException {
        File file = File.createTempFile(prefix, suffix);
        // Registering before writing means the file is still scheduled for deletion if the write
        // throws.
        file.deleteOnExit();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        }
        return file;
    }

    /**
     * Deletes the file if there is one; null is ignored.
     */
    public static boolean deleteFile(File file) {
        // Returns false both for null and when the file could not be deleted or did not exist.
        return file != null && file.delete();
    }

    /**
     * Closes quietly; null is ignored and a failure to close is swallowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing useful can be done here.
            }
        }
    }
}
