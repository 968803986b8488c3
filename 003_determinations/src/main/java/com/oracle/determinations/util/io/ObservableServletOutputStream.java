/*
 * Wraps a ServletOutputStream so that observers see what is written through it. The write, flush
 * and close calls go through an ObservableOutputStream built over the same servlet stream. The
 * print and println overloads instead call the servlet stream directly. Each then hands a byte
 * form of the printed value to that wrapper's onByteWritten or onBytesWritten hook, and the form
 * differs by overload as noted on each method.
 */
package com.oracle.determinations.util.io;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.servlet.ServletOutputStream;

/**
 * An ObservableServletOutputStream implementation that proxies an existing ServletOutputStream
 * instances, forwarding all method calls to the proxied stream. However, each method will trigger
 * observer callbacks that are provided to the constructor.
 * <p>
 * This utility is useful for observing properties of the data travelling
 * through an ServletOutputStream without having to modify those producing/consuming
 * the data.
 */
public class ObservableServletOutputStream extends ServletOutputStream {
    private final ServletOutputStream servletOutputStream;
    private final ObservableOutputStream observableOutputStream;

    public ObservableServletOutputStream(ServletOutputStream servletOutputStream,
            ObservableOutputStream.Observer... observers) {
        this.servletOutputStream = servletOutputStream;
        this.observableOutputStream = new ObservableOutputStream(servletOutputStream, observers);
    }

    @Override
    public void write(byte[] b) throws IOException {
        observableOutputStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        observableOutputStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        observableOutputStream.flush();
    }

    @Override
    public void close() throws IOException {
        observableOutputStream.close();
    }

    @Override
    public void write(int b) throws IOException {
        observableOutputStream.write(b);
    }

    @Override
    public void print(String s) throws IOException {
        // Observers get the string's UTF-8 bytes; for example, "héllo" gives 6 bytes, because é
        // takes two.
        servletOutputStream.print(s);
        byte[] bytes = s.getBytes("UTF-8");
        observableOutputStream.onBytesWritten(bytes, 0, bytes.length);
    }

    @Override
    public void print(boolean b) throws IOException {
        servletOutputStream.print(b);
        // Observers get a single byte, 1 for true and 0 for false, rather than the printed text.
        observableOutputStream.onByteWritten(b ? 1 : 0);
    }

    @Override
    public void print(char c) throws IOException {
        servletOutputStream.print(c);
        // The char is passed as one int, so a char above 255 reaches the hook as its full code
        // unit value.
        observableOutputStream.onByteWritten((int)c);
    }

    @Override
    public void print(int i) throws IOException {
        servletOutputStream.print(i);
        // Observers get the decimal text in UTF-8; for example, -42 gives the three bytes '-', '4'
        // and '2'.
        byte[] bytes = String.valueOf(i).getBytes("UTF-8");
        observableOutputStream.onBytesWritten(bytes, 0, bytes.length);
    }

    @Override
    public void print(long l) throws IOException {
        servletOutputStream.print(l);
        byte[] bytes = String.valueOf(l).getBytes("UTF-8");
        observableOutputStream.onBytesWritten(bytes, 0, bytes.length);
    }

    @Override
    public void print(float f) throws IOException {
        servletOutputStream.print(f);
        // Observers get the float's 4-byte big-endian binary form from ByteBuffer rather than its
        // decimal text; for example, 1.0f gives 3F 80 00 00.
        byte[] bytes = ByteBuffer.allocate(Float.BYTES).putFloat(f).array();
        observableOutputStream.onBytesWritten(bytes, 0, bytes.length);
    }

    @Override
    public void print(double d) throws IOException {
        servletOutputStream.print(d);
        // As in print(float), but observers get the 8-byte big-endian form of the double.
        byte[] bytes = ByteBuffer.allocate(Double.BYTES).putDouble(d).array();
        observableOutputStream.onBytesWritten(bytes, 0, bytes.length);
    }

    @Override
    public void println() throws IOException {
        servletOutputStream.println();
        // 10 is the line feed byte reported for the line end.
        observableOutputStream.onByteWritten(10);
    }

    @Override
    public void println(String s) throws IOException {
        servletOutputStream.println(s);
        // The string and its trailing line feed reach the observers together in one onBytesWritten
        // call.
        byte[] bytes = (s + '\n').getBytes("UTF-8");
        observableOutputStream.onBytesWritten(bytes, 0, bytes.length);
    }

    @Override
    public void println(boolean b) throws IOException {
        servletOutputStream.println(b);
        // Two hook calls: first the 1 or 0 byte, then the line feed.
        observableOutputStream.onByteWritten(b ? 1 : 0);
        observableOutputStream.onByteWritten(10);
    }

    @Override
    public void println(char c) throws IOException {
        servletOutputStream.println(c);
        observableOutputStream.onByteWritten((int) c);
        observableOutputStream.onByteWritten(10);
    }

    @Override
    public void println(int i) throws IOException {
        servletOutputStream.println(i);
        byte[] bytes = String.valueOf(i).getBytes("UTF-8");
        // Unlike println(long), the digits and the line feed reach the observers in two separate
        // calls.
        observableOutputStream.onBytesWritten(bytes, 0, bytes.length);
        observableOutputStream.onByteWritten(10);
    }

    @Override
    public void println(long l) throws IOException {
        servletOutputStream.println(l);
        byte[] bytes = (String.valueOf(l) + '\n').getBytes("UTF-8");
        observableOutputStream.onBytesWritten(bytes, 0, bytes.length);
    }

    @Override
    public void println(float f) throws IOException {
        servletOutputStream.println(f);
        // Float.BYTES plus Character.BYTES gives 6 bytes: four for the float, then '\n' as a
        // two-byte big-endian char, 00 0A.
        byte[] bytes = ByteBuffer.allocate(Float.BYTES + Character.BYTES).putFloat(f).putChar('\n').array();
        observableOutputStream.onBytesWritten(bytes, 0, bytes.length);
    }

    public void println(double d) throws IOException {
        servletOutputStream.println(d);
        // As in println(float), observers get 10 bytes: eight for the double, then 00 0A.
        byte[] bytes = ByteBuffer.allocate(Double.BYTES + Character.BYTES).putDouble(d).putChar('\n').array();
        observableOutputStream.onBytesWritten(bytes, 0, bytes.length);
    }
}
