/*
 * Offers two encoded forms, string and bytes, plus compare, which checks a plain text against an
 * encoded value without decoding it.
 */
package com.oracle.determinations.hub.encoding;

/**
 * Encodes strings. Whether an encoded value can be turned back into the plain text depends on the
 * implementation; {@link #compare(String, String)} works for every encoder.
 */
public interface Encoder {

	String encodeToString(String plaintext) throws HubEncodingException;

	byte[] encodeToBytes(String plaintext) throws HubEncodingException;

	/**
	 * @return true if the encoded value was made from the plain text
	 */
	boolean compare(String encoded, String plaintext) throws HubEncodingException, HubIncorrectKeyEncodingException;
}
