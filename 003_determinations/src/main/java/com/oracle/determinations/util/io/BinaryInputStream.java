/*
 * DataInputStream whose source is wrapped in a BufferedInputStream, so the many small DataInput
 * reads are served from memory.
 */
package com.oracle.determinations.util.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Buffered DataInput over a stream, reading what BinaryOutputStream writes. Closing it closes the
 * underlying stream.
 */
public class BinaryInputStream extends DataInputStream {

    public BinaryInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }
}
