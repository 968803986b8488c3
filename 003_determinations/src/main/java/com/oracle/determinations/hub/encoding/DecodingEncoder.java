/*
 * Adds reversible operations: each encode method has a decode counterpart that returns the
 * original bytes, chars or string.
 */
package com.oracle.determinations.hub.encoding;

/**
 * An {@link Encoder} whose encoded values can be decoded again with the same key.
 */
public interface DecodingEncoder extends Encoder {

	byte[] encodeBytes(byte[] toEncrypt) throws HubEncodingException;

	/**
	 * The incorrect-key exception separates a key mismatch from other decoding failures.
	 */
	byte[] decodeBytes(byte[] toDecrypt) throws HubEncodingException, HubIncorrectKeyEncodingException;

	byte[] encodeCharsToBytes(char[] toEncrypt) throws HubEncodingException;

	char[] decodeCharsFromBytes(byte[] encrypted) throws HubEncodingException, HubIncorrectKeyEncodingException;

	String decode(String encoded) throws HubEncodingException, HubIncorrectKeyEncodingException;
}
