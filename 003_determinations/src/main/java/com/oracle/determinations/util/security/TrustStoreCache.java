/*
 * Holds one trust-store KeyStore per tenant, reached through TenantSingletons. Each cache starts
 * with an empty JCEKS store until setTrustStore replaces it.
 */
package com.oracle.determinations.util.security;

import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrustStoreCache {

	private static final Logger log = LogManager.getLogger(TrustStoreCache.class);
	
    public static TrustStoreCache getCache() {
        return TenantSingletons.getTenantSingleton(TrustStoreCache.class);
    }
	
	/**
	 * If creating the empty store fails, this starts as null and getTrustStore returns null until
	 * a store is set.
	 */
	private KeyStore keyStore = emptyTrustStore();
	
	public void setTrustStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
	
	public KeyStore getTrustStore() {
		if (log.isDebugEnabled()) {
			log.debug("Getting TrustStore for connection");
		}
		return keyStore;
	}
	
	public static KeyStore emptyTrustStore() {
		try {
			KeyStore keyStore;
			keyStore = KeyStore.getInstance("JCEKS");
			// Loading with a null stream and password initializes an empty store; an unloaded
			// KeyStore rejects most operations.
			keyStore.load(null, null);
			return keyStore;
		} catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
			log.error("KeyStore cannot be created", e);
			// Failure is logged, not thrown, so callers must handle a null result.
			return null;
		}	
		
	}
}
