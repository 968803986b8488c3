/*
 * Tests ClamAVScanner against live ClamAV in both of its modes: a "host:port" location talks to
 * clamd, and a path runs the local binary. It also covers the local client's command line, a clamd
 * port with nothing listening, and a scanner with no location. Each test that builds a scanner
 * stores it in the shared field, so the after-each hook can shut it down. A test that needs ClamAV
 * first checks that it is there through requireClamAV, which decides whether its absence skips the
 * test or fails it.
 */
package com.oracle.determinations.antivirus.clamav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.oracle.determinations.antivirus.ScanResponse;
import com.oracle.determinations.antivirus.ScanResponse.ResponseCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Scans against a real ClamAV: clamd on 127.0.0.1:$CLAMD_PORT (default 3310, started by
 * .ci/clamd.sh) and clamscan through .ci/clamscan.sh, both with the signature database
 * src/test/resources/clamav/test.hdb, which signs clamav/signed-sample.txt.
 * Without ClamAV the tests are skipped, except under CI=true, where they fail.
 */
class ClamAVScannerTest {
    /**
     * The name the test signature database reports when it matches the signed sample; the Found
     * assertions compare against it.
     */
    private static final String SIGNATURE = "Determinations.Test.SignedSample.UNOFFICIAL";
    /**
     * Paths are made absolute from the working directory, so the tests must run from the project
     * root.
     */
    private static final Path SIGNED = Paths.get("src/test/resources/clamav/signed-sample.txt").toAbsolutePath();
    private static final Path CLAMSCAN = Paths.get(".ci/clamscan.sh").toAbsolutePath();

    private ClamAVScanner scanner;

    @AfterEach
    void shutdown() {
        // The field stays null in the command-line test, which never builds a scanner.
        if (scanner != null) {
            scanner.shutdown();
        }
    }

    private static void requireClamAV(final boolean available, final String what) {
        if ("true".equals(System.getenv("CI"))) {
            // Under CI the assertion runs first, so missing ClamAV fails the test before the
            // assumption could skip it.
            assertTrue(available, what + " is not available");
        }
        assumeTrue(available, what + " is not available");
    }

    private static ScanResponse get(final Future<ScanResponse> future) throws Exception {
        // A 30-second limit makes a hung scan fail the test instead of blocking the build.
        return future.get(30, TimeUnit.SECONDS);
    }

    private static ByteBuffer clean() {
        return ByteBuffer.wrap("Nothing to see here.\n".getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void clamdGivesOkForACleanBufferAndFoundForTheSignedFile() throws Exception {
        final String port = System.getenv().getOrDefault("CLAMD_PORT", "3310");
        scanner = new ClamAVScanner("127.0.0.1:" + port);
        requireClamAV(scanner.isServerAvailable(), "clamd on 127.0.0.1:" + port);

        final ScanResponse ok = get(scanner.scanBufferAsync(clean()));
        assertEquals(ResponseCode.Ok, ok.getCode());
        // clamd's raw reply for a clean stream is checked exactly, not only the parsed code.
        assertEquals("stream: OK", ok.getRawResponse());

        try (InputStream in = Files.newInputStream(SIGNED)) {
            final ScanResponse found = get(scanner.scanStreamAsync(in));
            assertEquals(ResponseCode.Found, found.getCode());
            assertEquals(SIGNATURE, found.getMessage());
        }
    }

    @Test
    void localBinaryGivesOkForACleanStreamAndFoundForTheSignedBuffer() throws Exception {
        scanner = new ClamAVScanner(CLAMSCAN.toString());
        requireClamAV(scanner.isServerAvailable(), "clamscan");

        final ScanResponse ok = get(scanner.scanStreamAsync(new ByteArrayInputStream(clean().array())));
        assertEquals(ResponseCode.Ok, ok.getCode());
        // The local binary reports a clean scan with an empty message.
        assertEquals("", ok.getMessage());

        final ByteBuffer signed = ByteBuffer.wrap(Files.readAllBytes(SIGNED));
        // The position is moved off zero before the scan so the later assertion can detect whether
        // scanning moved it.
        signed.position(10);
        final ScanResponse found = get(scanner.scanBufferAsync(signed));
        assertEquals(ResponseCode.Found, found.getCode());
        assertEquals(SIGNATURE, found.getMessage());
        assertEquals(10, signed.position(), "the caller's buffer keeps its position");
    }

    @Test
    void commandLinePrintsFoundForTheSignedFile() throws Exception {
        requireClamAV(new ClamAVLocalClient(CLAMSCAN.toString()).ping(), "clamscan");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        // Output is captured in UTF-8 and System.out is restored in finally, so later tests print
        // normally even if main throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            ClamAVLocalClient.main(CLAMSCAN.toString(), SIGNED.toString());
        } finally {
            System.setOut(stdout);
        }
        // Trimming removes the trailing newline that println adds.
        assertEquals("Found: " + SIGNATURE, out.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    void clamdNotListeningGivesAServiceException() throws Exception {
        final int port;
        // Opening a socket on port 0 gets a free loopback port, and closing it at once leaves
        // nothing listening there.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        scanner = new ClamAVScanner("127.0.0.1:" + port);
        assertFalse(scanner.isServerAvailable());
        // An unreachable server still yields a future, and the connection failure surfaces only as
        // the cause of the ExecutionException.
        final Future<ScanResponse> future = scanner.scanBufferAsync(clean());
        final ExecutionException e = assertThrows(ExecutionException.class, () -> get(future));
        assertInstanceOf(ClamAVServiceException.class, e.getCause());
        assertTrue(e.getCause().getMessage().startsWith("Connection error"), e.getCause().getMessage());
    }

    @Test
    void noLocationGivesNoScan() {
        // With no location the scanner is disabled, and a scan returns null instead of a future.
        scanner = new ClamAVScanner();
        assertFalse(scanner.isEnabled());
        assertNull(scanner.scanBufferAsync(clean()));
    }
}
