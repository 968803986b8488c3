/*
 * A static utility that only puts a null check in front of the shared PBE decoding encoder.
 */
package com.oracle.determinations.hub.encoding;

/**
 * Decodes secrets stored in the encoded form made by the application-wide encoder, such as
 * service passwords, shared secrets and site keys held in the runtime configuration.
 */
public final class EncoderHelper {

	private EncoderHelper() {
		// static methods only
	}

	/**
	 * Decodes a value with {@link EncoderFactory#getDecodingEncoderPBE()}, which uses the
	 * application key when one is installed and the built-in key otherwise.
	 *
	 * @param encoded the Base64 encoded, encrypted value; null gives null
	 * @return the plain text
	 */
	public static String getDecoded(final String encoded) throws HubEncodingException, HubIncorrectKeyEncodingException {
		// Null returns before the factory is used, so a null value never needs a key.
		if (encoded == null) {
			return null;
		}
		// Decoder errors, including the incorrect-key exception, pass straight through to the
		// caller.
		return EncoderFactory.getDecodingEncoderPBE().decode(encoded);
	}
}
