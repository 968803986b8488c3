package com.oracle.determinations.hub.encoding;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies the application key store written by {@link EncoderFactory#writeApplicationKey}, for
 * hosts that keep it somewhere other than the class path.
 */
public interface ApplicationKeyProvider {

	/**
	 * @return a stream over the application key store, or null when there is none
	 */
	InputStream openApplicationKeyStore() throws IOException;
}
