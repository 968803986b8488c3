package com.oracle.determinations.util.security;

import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;

/**
 * Cache for the tenant KeyStore entries; the contents will be the {@link KeyStore.Builder} instances
 * used to obtain the private key.
 */
public class PrivateKeyStoreCache {

    /**
     * One cache per tenant, obtained through TenantSingletons.
     */
    public static PrivateKeyStoreCache getCache() {
        return TenantSingletons.getTenantSingleton(PrivateKeyStoreCache.class);
    }

    /**
     * Volatile so a map replaced on one thread is seen by readers on others. Until setEntries is
     * called, every lookup returns null.
     */
    private volatile Map<String, KeyStore.Builder> keyStoreEntries = Collections.<String, KeyStore.Builder>emptyMap();

    /**
     * The map is kept by reference, not copied.
     */
    public void setEntries(Map<String, KeyStore.Builder> keyStoreEntries) {
        this.keyStoreEntries = keyStoreEntries;
    }

    public KeyStore.Builder getPrivateKeyBuilder(String name) {
        final KeyStore.Builder builder = keyStoreEntries.get(name);
        return builder;
    }
}
