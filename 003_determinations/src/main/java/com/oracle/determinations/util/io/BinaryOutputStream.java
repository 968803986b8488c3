/*
 * DataOutputStream over a BufferedOutputStream: writes collect in memory and reach the underlying
 * stream only on flush, close or a full buffer.
 */
package com.oracle.determinations.util.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Buffered DataOutput over a stream, in the big-endian layout that BinaryInputStream reads.
 * Closing it flushes and closes the underlying stream.
 */
public class BinaryOutputStream extends DataOutputStream {

    public BinaryOutputStream(OutputStream out) {
        super(new BufferedOutputStream(out));
    }
}
