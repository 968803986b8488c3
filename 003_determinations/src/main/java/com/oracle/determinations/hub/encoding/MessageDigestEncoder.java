/*
 * Checks the algorithm name once at construction so a bad name fails early, then hashes on demand.
 * encodeToString hex-formats the bytes from encodeToBytes, and compare hashes the plain text again
 * and compares the hex case-insensitively.
 */
package com.oracle.determinations.hub.encoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoder that hashes the UTF-8 bytes of a string with a message digest algorithm. The
 * string form is the digest in lower-case hex, so "MD5" gives 32 characters.
 */
final class MessageDigestEncoder implements Encoder {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private final String algorithm;

	MessageDigestEncoder(final String algorithm) throws HubEncodingException {
		try {
			MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new HubEncodingException("Unknown message digest algorithm: " + algorithm);
		}
		this.algorithm = algorithm;
	}

	@Override
	public byte[] encodeToBytes(final String plaintext) throws HubEncodingException {
		try {
			// A new digest per call keeps the encoder safe to share between threads.
			return MessageDigest.getInstance(this.algorithm).digest(plaintext.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new HubEncodingException("Unknown message digest algorithm: " + this.algorithm);
		}
	}

	@Override
	public String encodeToString(final String plaintext) throws HubEncodingException {
		byte[] digest = encodeToBytes(plaintext);
		char[] hex = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			// The high nibble comes first: byte 0xA5, which is -91 as a Java byte, shifts to
			// 0xFFFFFFFA and masks to 10, giving 'a'; the low nibble 5 then gives '5', so the
			// output is "a5".
			hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0xf];
			hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0xf];
		}
		return new String(hex);
	}

	@Override
	public boolean compare(final String encoded, final String plaintext) throws HubEncodingException {
		// A null encoded value gives false.
		return encodeToString(plaintext).equalsIgnoreCase(encoded);
	}
}
