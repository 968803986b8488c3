/*
 * Turns a password into a salted PBKDF2-HMAC-SHA256 digest and checks a password against one.
 * encodeToBytes draws a fresh 16-byte salt, hash derives 256 bits from the password and that salt,
 * and the two are joined salt first; encodeToString only Base64-wraps that array. compare reverses
 * the layout: it decodes, takes the first 16 bytes as the salt, rehashes the candidate with them
 * and compares the rest. The class holds no fields, so one instance can serve any number of
 * passwords.
 */
package com.oracle.determinations.hub.encoding;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One-way password encoder: a random salt followed by the PBKDF2 hash of the password with that
 * salt. The string form is the Base64 of salt and hash together, so the same password encodes
 * differently every time and {@link #compare(String, String)} is the way to check one.
 */
final class PasswordEncoder implements Encoder {
	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int SALT_LENGTH = 16;
	private static final int HASH_BITS = 256;
	private static final int ITERATIONS = 600000;

	PasswordEncoder() {
	}

	/**
	 * Encoding and comparing both go through this method, so they use the same algorithm,
	 * iteration count and output length; changing any of these constants makes passwords encoded
	 * earlier compare unequal.
	 */
	private static byte[] hash(final String plaintext, final byte[] salt) throws HubEncodingException {
		char[] chars = plaintext.toCharArray();
		PBEKeySpec spec = new PBEKeySpec(chars, salt, ITERATIONS, HASH_BITS);
		try {
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException e) {
			throw new HubEncodingException("Error setting Algorithm, NoSuchAlgorithmException");
		} catch (InvalidKeySpecException e) {
			throw new HubEncodingException("Error hashing password, InvalidKeySpecException");
		} finally {
			// The finally block wipes the spec's copy of the password and the char array on
			// success and on either exception, so the plaintext characters don't outlive the call.
			spec.clearPassword();
			Arrays.fill(chars, '\0');
		}
	}

	@Override
	public byte[] encodeToBytes(final String plaintext) throws HubEncodingException {
		byte[] salt = new byte[SALT_LENGTH];
		new SecureRandom().nextBytes(salt);
		byte[] hashed = hash(plaintext, salt);
		// Builds the 48-byte result: copyOf keeps the 16 salt bytes and zero-pads to 16 + 32, then
		// arraycopy writes the 32 hash bytes into positions 16 to 47.
		byte[] result = Arrays.copyOf(salt, SALT_LENGTH + hashed.length);
		System.arraycopy(hashed, 0, result, SALT_LENGTH, hashed.length);
		return result;
	}

	@Override
	public String encodeToString(final String plaintext) throws HubEncodingException {
		return Base64.encodeToString(encodeToBytes(plaintext));
	}

	@Override
	public boolean compare(final String encoded, final String plaintext) throws HubEncodingException {
		byte[] stored;
		try {
			stored = Base64.decode(encoded);
		} catch (InvalidBase64DataException e) {
			throw new HubEncodingException("Encoded password has not been Base64 encoded");
		}
		// A value of 16 bytes or fewer has no room for a hash; a longer value of the wrong length
		// still reaches the check below and compares unequal.
		if (stored.length <= SALT_LENGTH) {
			throw new HubEncodingException("String to be compared is not an encoded password.");
		}
		byte[] hashed = hash(plaintext, Arrays.copyOf(stored, SALT_LENGTH));
		// MessageDigest.isEqual does not stop at the first differing byte, so the time taken does
		// not show how much of the hash matched.
		return MessageDigest.isEqual(hashed, Arrays.copyOfRange(stored, SALT_LENGTH, stored.length));
	}
}
