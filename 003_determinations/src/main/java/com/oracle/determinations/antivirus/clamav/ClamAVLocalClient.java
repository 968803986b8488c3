/*
 * Runs a local ClamAV command-line binary as a child process for each request: with "-h" to ping,
 * "-V" for the version, and "-" to pipe content to be scanned through standard input. Each method
 * starts the process, reads its standard output as US-ASCII text into a string, and waits for the
 * process to exit. Buffer scans go through the stream path via an input stream over the buffer.
 * Start and I/O failures become ClamAVServiceException, while an interrupt during a scan yields
 * the INTERRUPTED response instead.
 */
package com.oracle.determinations.antivirus.clamav;

import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Implements the {@link ClamAVClient} interface, offering local pipe interaction with the ClamAV utilities.
 */
final class ClamAVLocalClient implements ClamAVClient {
    private final String systemPath;

    /**
     * Creates a new instance of the client based on a system path for the pipe ClamAV binary utility contact point.
     * 
     * @param systemPath
     *            the system path for the ClamAV utility.
     * @throws NullPointerException
     *             thrown if <code>systemPath</code> is null.
     */
    public ClamAVLocalClient(final String systemPath) {
        this.systemPath = Objects.requireNonNull(systemPath);
    }

    @Override
    public boolean ping() throws ClamAVServiceException {
        final ProcessBuilder builder = new ProcessBuilder(this.systemPath, "-h");
        try {
            final Process p = builder.start();
            final String result;
            try (final InputStream processInput = p.getInputStream()) {
                final StringBuilder sb = new StringBuilder();
                final byte[] buffer = new byte[1024];
                // Reads in 1024-byte chunks until read returns -1; a read of 0 bytes appends
                // nothing and loops again.
                for (int sz = processInput.read(buffer); sz >= 0; sz = processInput.read(buffer)) {
                    sb.append(new String(buffer, 0, sz, StandardCharsets.US_ASCII));
                }
                result = sb.toString();
            }
            final int exitValue = p.waitFor();
            // Both checks must pass: exit code 0 with help text lacking "ClamAV" gives false, as
            // does a non-zero exit whose output does contain it.
            return (exitValue == 0) && result.contains("ClamAV");
        } catch (InterruptedException e) {
            throw new ClamAVServiceException("Process interrupted", e);
        } catch (IOException e) {
            throw new ClamAVServiceException("Cannot start process", e);
        }
    }

    @Override
    public String version() throws ClamAVServiceException {
        final ProcessBuilder builder = new ProcessBuilder(this.systemPath, "-V");
        try {
            final Process p = builder.start();
            final String result;
            try (final InputStream processInput = p.getInputStream()) {
                final StringBuilder sb = new StringBuilder();
                final byte[] buffer = new byte[1024];
                for (int sz = processInput.read(buffer); sz >= 0; sz = processInput.read(buffer)) {
                    sb.append(new String(buffer, 0, sz, StandardCharsets.US_ASCII));
                }
                // Keeps only the first line, so "a\nb" gives "a"; the lf > 0 test leaves the whole
                // text when there is no newline (-1) or the output starts with one (0).
                final int lf = sb.indexOf("\n");
                if (lf > 0) {
                    sb.setLength(lf);
                }
                result = sb.toString();
            }
            // The exit code is waited for but not checked, so any output, even from a failing run,
            // is returned.
            p.waitFor();
            return result;
        } catch (InterruptedException e) {
            throw new ClamAVServiceException("Process interrupted", e);
        } catch (IOException e) {
            throw new ClamAVServiceException("Cannot start process", e);
        }
    }

    @Override
    public StreamResponse stream(final ByteBuffer buff) throws ClamAVServiceException {
        return stream(new ByteBufferInputStream(buff));
    }

    @Override
    public StreamResponse stream(final InputStream stream) throws ClamAVServiceException {
        final ProcessBuilder builder = new ProcessBuilder(this.systemPath, "-");
        try {
            final Process p = builder.start();
            // The process input is closed once the copy ends, which marks the end of data for the
            // "-" argument before the output is read.
            try (final OutputStream processOutput = p.getOutputStream()) {
                StreamUtils.copyStream(stream, processOutput);
            }
            final String result;
            try (final InputStream processInput = p.getInputStream()) {
                final Thread currentThread = Thread.currentThread();
                // The interrupt flag is tested before reading and after each chunk, returning
                // INTERRUPTED at once without waiting for the process to exit.
                if (currentThread.isInterrupted()) {
                    return StreamResponse.INTERRUPTED;
                }
                final StringBuilder sb = new StringBuilder();
                final byte[] buffer = new byte[1024];
                for (int sz = processInput.read(buffer); sz >= 0; sz = processInput.read(buffer)) {
                    sb.append(new String(buffer, 0, sz, StandardCharsets.US_ASCII));
                    if (currentThread.isInterrupted()) {
                        return StreamResponse.INTERRUPTED;
                    }
                }
                // As in version, only the first output line is kept and passed to StreamResponse.
                final int lf = sb.indexOf("\n");
                if (lf > 0) {
                    sb.setLength(lf);
                }
                result = sb.toString();
            }
            p.waitFor();
            return new StreamResponse(result);
        } catch (RuntimeException e) {
            // A RuntimeException raised while copying or reading is unwrapped when its cause is an
            // IOException, so that IOException becomes the cause; otherwise the runtime exception
            // itself is wrapped.
            final Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw new ClamAVServiceException("Cannot perform virus scan", cause);
            }
            throw new ClamAVServiceException("Cannot perform virus scan", e);
        } catch (InterruptedException e) {
            // An interrupted waitFor maps to INTERRUPTED rather than an exception, matching the
            // flag checks above.
            return StreamResponse.INTERRUPTED;
        } catch (IOException e) {
            throw new ClamAVServiceException("Cannot perform virus scan", e);
        }
    }

    /**
     * Command-line entry: argv[0] is the binary path; argv[1] is "-h" to print the ping result,
     * "-v" to print the version, or otherwise a file path whose contents are scanned and the
     * response printed.
     */
    public static void main(final String... argv) throws Exception {
        final ClamAVLocalClient client = new ClamAVLocalClient(argv[0]);
        switch (argv[1]) {
        case "-h":
            System.out.println(client.ping());
            break;
        case "-v":
            System.out.println(client.version());
            break;
        default:
            final StreamResponse response = client.stream(new FileInputStream(argv[1]));
            System.out.println(response);
            break;
        }
    }
}
