/*
 * Keeps process-wide static state: an optional provider and the two keys read from the store,
 * loaded lazily once and guarded by the class lock. load opens the provider's stream, or the
 * class-path resource when there is no provider, and caches whatever keys it finds.
 * setApplicationKeyProvider clears that cache so the next read starts over. Writing builds a new
 * store in memory and streams it as one archive entry.
 */
package com.oracle.determinations.hub.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;

/**
 * Writes the application keys as a PKCS12 key store into a deployment archive and reads them back.
 * The store goes to {@code WEB-INF/classes}, so the deployed application finds it on its class
 * path; an {@link ApplicationKeyProvider} can supply it from elsewhere instead. With no store the
 * read methods return null and callers fall back to the built-in keys.
 */
final class KeyStoreSerializer {
	static final String KEY_STORE_NAME = "application-key.p12";
	private static final String KEY_STORE_ENTRY = "WEB-INF/classes/" + KEY_STORE_NAME;
	private static final String KEY_ALIAS = "application";
	private static final String JWE_KEY_ALIAS = "application-jwe";
	private static final char[] KEY_STORE_PASSPHRASE = "application-key-store".toCharArray();

	private static ApplicationKeyProvider provider;
	/**
	 * Set only after a read succeeds, including when no store exists, so a failed read leaves it
	 * false and the next call tries again.
	 */
	private static boolean loaded;
	private static SecretKey applicationKey;
	private static SecretKey applicationJWEKey;

	private KeyStoreSerializer() {
		// static methods only
	}

	/**
	 * Synchronised on the class lock like load, so a reset cannot interleave with a read in
	 * progress.
	 */
	static synchronized void setApplicationKeyProvider(final ApplicationKeyProvider keyProvider) {
		provider = keyProvider;
		// Read again from the new source on next use.
		loaded = false;
		applicationKey = null;
		applicationJWEKey = null;
	}

	/**
	 * Returns null when no store was found or the store lacks this alias.
	 */
	static SecretKey readApplicationKey() throws HubEncodingException {
		load();
		return applicationKey;
	}

	static SecretKey readApplicationJWEKey() throws HubEncodingException {
		load();
		return applicationJWEKey;
	}

	private static synchronized void load() throws HubEncodingException {
		if (loaded) {
			return;
		}
		try (InputStream in = provider != null ? provider.openApplicationKeyStore()
				: KeyStoreSerializer.class.getClassLoader().getResourceAsStream(KEY_STORE_NAME)) {
			if (in != null) {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(in, KEY_STORE_PASSPHRASE);
				// Both aliases are read with the same passphrase that protects the store itself.
				applicationKey = toSecretKey(keyStore.getKey(KEY_ALIAS, KEY_STORE_PASSPHRASE));
				applicationJWEKey = toSecretKey(keyStore.getKey(JWE_KEY_ALIAS, KEY_STORE_PASSPHRASE));
			}
			loaded = true;
		} catch (IOException | GeneralSecurityException e) {
			throw new HubEncodingException("Cannot read application key: " + e.getMessage());
		}
	}

	private static SecretKey toSecretKey(final Key key) throws HubEncodingException {
		// Null passes through as an absent key; only a key that is not a secret key, such as a
		// private key, is rejected.
		if (key != null && !(key instanceof SecretKey)) {
			throw new HubEncodingException("Application key store holds no secret key");
		}
		return (SecretKey) key;
	}

	static void writeApplicationKeyZip(final ZipOutputStream out, final SecretKey key, final SecretKey jweKey)
			throws HubEncodingException {
		writeKeyStoreEntry(out, KEY_STORE_ENTRY, key, jweKey);
	}

	static void writeApplicationKeyZip(final String webappName, final ZipOutputStream out, final SecretKey key,
			final SecretKey jweKey) throws HubEncodingException {
		// Example: the webapp name "site" puts the store at
		// "site/WEB-INF/classes/application-key.p12".
		writeKeyStoreEntry(out, webappName + '/' + KEY_STORE_ENTRY, key, jweKey);
	}

	private static void writeKeyStoreEntry(final ZipOutputStream out, final String entryName, final SecretKey key,
			final SecretKey jweKey) throws HubEncodingException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// Loading with null creates an empty store instead of reading one.
			keyStore.load(null, null);
			KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(KEY_STORE_PASSPHRASE);
			keyStore.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(key), protection);
			// The JWE entry is optional, which is why readApplicationJWEKey can return null.
			if (jweKey != null) {
				keyStore.setEntry(JWE_KEY_ALIAS, new KeyStore.SecretKeyEntry(jweKey), protection);
			}
			// The entry is opened before storing so the store's bytes become that entry's content;
			// closeEntry leaves the archive stream open for more entries.
			out.putNextEntry(new ZipEntry(entryName));
			keyStore.store(out, KEY_STORE_PASSPHRASE);
			out.closeEntry();
		} catch (IOException | GeneralSecurityException e) {
			throw new HubEncodingException("Cannot write application key: " + e.getMessage());
		}
	}
}
