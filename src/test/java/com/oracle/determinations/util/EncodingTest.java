/*
 * Checks the Base64 and Hex helpers: Base64 round trips through strings, arrays and buffers,
 * chunked streaming, lenient decoding and rejection of bad input, then the width and case of Hex
 * output.
 */
package com.oracle.determinations.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class EncodingTest {

    @Test
    void base64RoundTrips() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // i * 31 wraps into a byte, and 31 being odd, every value from 0 to 255 appears: for i
            // = 9, 279 becomes 23.
            data[i] = (byte) (i * 31);
        }
        String text = Base64.encodeToString(data);
        assertArrayEquals(data, Base64.decode(text));
        assertEquals(ByteBuffer.wrap(data), Base64.decodeToBuffer(text));

        // Streamed in chunks, the text is the same as in one piece, and the buffer keeps its position.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        StringWriter writer = new StringWriter();
        Base64.encode(buffer, writer);
        assertEquals(text, writer.toString());
        // Encoding reads the buffer without moving its position.
        assertEquals(0, buffer.position());

        // A CR LF inside the text is skipped and the last group lacks padding: 22 characters carry
        // 132 bits, enough for the 16 bytes expected.
        assertArrayEquals("any carnal pleas".getBytes(StandardCharsets.US_ASCII), Base64.decode("YW55IGNhcm5h\r\nbCBwbGVhcw"));
        // The asterisk is not in the Base64 alphabet.
        assertThrows(InvalidBase64DataException.class, () -> Base64.decode("not*base64"));
    }

    @Test
    void hexIsLowerCaseTwoDigitsPerByte() throws Exception {
        // Each byte gives two digits with any leading zero kept: 0x0f is 0f, 0xa0 is a0.
        assertEquals("000fa0ff", Hex.bytesToHex(new byte[] { 0, 0x0f, (byte) 0xa0, (byte) 0xff }));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8));
        // A 32-byte digest gives 64 characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hex.bytesToHex(digest));
    }
}
