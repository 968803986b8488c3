/*
 * Hands out Apache HttpClient instances that share pooled connection managers. There is one pool
 * for each combination of a custom-trust-store flag and a client private-key name, both taken from
 * a RuntimeDataService. getConnection asks getOrCreateConnectionManager for a matching pool,
 * building one with a tailored SSL context if needed, and wraps it in a client marked as sharing
 * that manager, so closing the client leaves the pool open. Listeners registered with the
 * configuration provider call onConfigUpdated when certificates, key stores or pool size change;
 * outdated pools are closed at once or parked in oldConnectionPools until their leased connections
 * drain, which the next getOrCreateConnectionManager call checks. Every method that touches the
 * pool lists is synchronized, and close shuts every pool and unregisters the listeners.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.security.PrivateKeyStoreCache;
import com.oracle.determinations.util.security.TrustStoreCache;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.ConnPoolControl;
import org.apache.http.pool.PoolStats;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataConnectionManager {
    private final static Logger logger = LogManager.getLogger(DataConnectionManager.class);

    /**
     * Equals 86,400,000 ms; a current pool that does not match the request being served, and has
     * no leased or pending connections, is closed once this long has passed since its last use.
     */
    private final static long MaxIdleTime = 1000 * 60 * 60 * 24; // 1 day, max idle time to control cleanup of active connections in pool

    private final RuntimeConfigurationProvider configProvider;

    /**
     * Pools that new requests may draw from; a pool is added only when no existing one matched, so
     * each trust-store/key-name combination normally appears once.
     */
    List<DataServicePool> currentConnectionPools = new ArrayList<>();

    /**
     * Pools retired by a configuration change while connections were still leased;
     * getOrCreateConnectionManager closes each one once it has drained.
     */
    List<DataServicePool>  oldConnectionPools = new ArrayList<>();

    private final Runnable certUpdateListener, privateKeyListener, configUpdateListener;

    private final int readTimeoutSec;
    private final int connectTimeoutSec;

    private final String userAgent;

    private final TrustStoreCache trustCache;
    private final PrivateKeyStoreCache privateKeyCache;

    /**
     * Pool size last read from the configuration; it is applied as both the per-route and the
     * total limit of every pool, and configUpdateListener compares against it to detect changes.
     */
    private int currentPoolMaxConnections;

    public DataConnectionManager(RuntimeConfigurationProvider configProvider, final int readTimeoutMin, final int connectTimeoutMin, final String userAgent, TrustStoreCache trustStoreCache, PrivateKeyStoreCache privateKeyStoreCache) {
        this.configProvider = configProvider;
        // Both timeout fields hold milliseconds despite their names: the minutes argument is
        // multiplied by 60,000, so 2 minutes gives 120000.
        this.readTimeoutSec =  readTimeoutMin * 60 * 1000;
        this.connectTimeoutSec = connectTimeoutMin * 60 * 1000;
        this.userAgent = userAgent;
        trustCache = trustStoreCache;
        privateKeyCache = privateKeyStoreCache;
        // Each listener reports only the aspect that changed, so onConfigUpdated retires just the
        // pools that depend on it.
        certUpdateListener = new Runnable() {
            @Override
            public void run() {
                logger.debug("custom root certificates updated...");
                onConfigUpdated(true, false, false);
            }
        };

        privateKeyListener = new Runnable() {
            @Override
            public void run() {
                logger.debug("Private keys updated...");
                onConfigUpdated(false, true, false);
            }
        };

        currentPoolMaxConnections = configProvider.getRuntimeConfiguration().getInterviewFetchConnectionPoolSize();
        configUpdateListener = new Runnable() {
            @Override
            public void run() {
                // The configprops event can fire for any property, so the pool size is compared
                // first and pools are resized only when it differs, e.g. from 20 to 30.
                if( currentPoolMaxConnections != configProvider.getRuntimeConfiguration().getInterviewFetchConnectionPoolSize()) {
                    logger.debug("pool size updated...");
                    currentPoolMaxConnections = configProvider.getRuntimeConfiguration().getInterviewFetchConnectionPoolSize();
                    onConfigUpdated(false, false, true);
                }
            }
        };

        // These keys and Runnable instances must match the ones passed to removeListener in close.
        configProvider.addListener("certificates", certUpdateListener);
        configProvider.addListener("keystores", privateKeyListener);
        configProvider.addListener("configprops", configUpdateListener);


    }

    /**
     * Builds a new client on every call around the shared pool for ds; because the manager is
     * marked shared, closing the client does not close the pool. The same millisecond value bounds
     * both socket reads and the wait to lease a connection from the pool.
     */
    public CloseableHttpClient getConnection(RuntimeDataService ds ) {

        PoolingHttpClientConnectionManager mgr = getOrCreateConnectionManager(ds);
        // read timeout set as default on connection
        RequestConfig.Builder configBuilder = RequestConfig.custom().setSocketTimeout(readTimeoutSec)
                .setConnectionRequestTimeout(readTimeoutSec)
                .setConnectTimeout(connectTimeoutSec);

        // useSystemProperties lets JVM-wide settings such as proxy properties apply, and the
        // client's auth cache is disabled.
        HttpClientBuilder builder = HttpClients.custom()
                .setConnectionManager(mgr)
                .setConnectionManagerShared(true)
                .useSystemProperties()
                .setDefaultRequestConfig(configBuilder.build())
                .disableAuthCaching()
                .setUserAgent(userAgent);

        return builder.build();
    }

    /**
     * Synchronized because it prunes and extends the same lists that onConfigUpdated edits. It
     * first closes retired pools that have drained, then looks for a current pool whose
     * trust-store flag and key name both match ds, closing unmatched pools idle longer than
     * MaxIdleTime, and builds a new pool if none matched.
     */
    synchronized PoolingHttpClientConnectionManager getOrCreateConnectionManager(RuntimeDataService ds) {
        DataServicePool pool = null;

        // clean up old PoolingHttpClientConnectionManager
        logger.debug("Cleaning old pool queue");
        Iterator<DataServicePool> itr = oldConnectionPools.iterator();
        while (itr.hasNext()) {
            DataServicePool p = itr.next();
            // A retired pool that still has leased or pending connections stays queued, because
            // closing it would cut off requests in flight.
            if (!p.hasActiveConnections()) {
                itr.remove();
                p.getConnectionPool().close();
            }
        }

        logger.debug("Old pools still in queue: " + oldConnectionPools.size());

        // get current PoolingHttpClientConnectionManager & clean up unused ones that have been idle too long
        logger.debug("Searching for cached active pool");
        itr = currentConnectionPools.iterator();
        while (itr.hasNext()) {
            DataServicePool p = itr.next();
            // Key names match when both are null or when they are equal, so a pool without a key
            // never serves a request that names one, and the reverse.
            if (ds.isUseTrustStore() == p.isUseTrustStore()
                    && ((p.getPrivateKey() == null && ds.getSSLPrivateKeyName() == null)
                    || (p.getPrivateKey() != null && p.getPrivateKey().equals(ds.getSSLPrivateKeyName())))) {
                logger.debug("Found usable cached pool");
                pool = p;
            } else {
                // Only non-matching pools are aged out, so the pool chosen for this request is
                // never closed in the same pass.
                if (!p.hasActiveConnections() && System.currentTimeMillis() - p.getLastUsed() > MaxIdleTime) {
                    logger.debug("Destroying active pool that has been inactive for too long");
                    itr.remove();
                    p.getConnectionPool().close();
                }
            }
        }

        // need to create new pool of correct type
        if (pool == null) {
            logger.debug("Cannot find suitable existing pool, creating a new one");
            try {
                PoolingHttpClientConnectionManager connMgr = null;
                // Neither custom trust nor a client key is needed, so the manager's default socket
                // factories are used.
                if (!ds.isUseTrustStore() && ds.getSSLPrivateKeyName() == null) {
                    logger.debug("Creating pool with default ssl");
                    connMgr = new PoolingHttpClientConnectionManager();
                } else {
                    SSLContextBuilder sslBuilder = SSLContextBuilder.create();
                    if (ds.isUseTrustStore()) {
                        logger.debug("Configuring pool with custom trust store");
                        // Passing no trust strategy leaves normal certificate-chain validation in
                        // place, now against the cached trust store.
                        sslBuilder.loadTrustMaterial(trustCache.getTrustStore(), null);
                    }
                    if (ds.getSSLPrivateKeyName() != null) {
                        logger.debug("Configuring pool with custom private key");
                        KeyStore.Builder ksb = privateKeyCache.getPrivateKeyBuilder(ds.getSSLPrivateKeyName());
                        if (ksb != null) { // no key store is known under that name otherwise
                            KeyStore ks = ksb.getKeyStore();
                            // Only password-based protection is handled; any other kind throws,
                            // and the catch below turns that into an IllegalStateException with no
                            // pool created.
                            java.security.KeyStore.ProtectionParameter protection = ksb.getProtectionParameter("");
                            if (protection instanceof java.security.KeyStore.PasswordProtection) {
                                java.security.KeyStore.PasswordProtection passwordProtection = (java.security.KeyStore.PasswordProtection) protection;
                                char[] password = passwordProtection.getPassword();
                                sslBuilder.loadKeyMaterial(ks, password);
                            } else throw new KeyStoreException("Cannot retrieve protection password");
                        } else {
                            // The pool is still built without client key material, and it is
                            // stored under the requested key name, so later requests with that
                            // name reuse it.
                            logger.debug("no private key for specified ssl private key name. Ignoring...");
                        }
                    }
                    SSLContext ssLcontext = sslBuilder.build();
                    // These are the enabled protocol versions; passing null for cipher suites
                    // leaves the default suites in place.
                    String[] tlsSuites = {"TLSv1", "TLSv1.1", "TLSv1.2"};
                    SSLConnectionSocketFactory sslSF = new SSLConnectionSocketFactory(ssLcontext, tlsSuites,
                            null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
                    // Plain http is registered as well, so the same pool can also serve non-TLS
                    // URLs.
                    Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("https", sslSF)
                            .register("http", new PlainConnectionSocketFactory())
                            .build();
                    connMgr = new PoolingHttpClientConnectionManager(registry);
                }

                // The same value is used for the per-route and total limits, so a single host can
                // take the whole pool.
                connMgr.setDefaultMaxPerRoute(currentPoolMaxConnections);
                connMgr.setMaxTotal(currentPoolMaxConnections);
                pool = new DataServicePool(ds.isUseTrustStore(), ds.getSSLPrivateKeyName(), connMgr);
                currentConnectionPools.add(pool);
            } catch (Exception ex) {
                logger.error("Error creating connection pool: " + ex.getMessage(), ex);
                throw new IllegalStateException("Error creating connection pool: " + ex.getMessage(), ex);
            }
        }


        logger.debug("Total active pools: " + currentConnectionPools.size());

        // Refreshing the timestamp keeps this pool from being aged out while it is in demand.
        pool.setLastUsed(System.currentTimeMillis());
        return pool.getConnectionPool();
    }

    /**
     * Runs from the provider listeners. Pools that depend on changed trust or key material leave
     * the current list, so later requests build fresh ones; busy pools are parked in
     * oldConnectionPools and idle ones are closed. Pools that are unaffected only receive the new
     * size limits, and only when the size changed.
     */
    private synchronized void onConfigUpdated(boolean trustStoreUpdated, boolean clientCertsUpdated, boolean poolSizeChanged) {
        // config changed, just remove things from existing services or close connection pool
        logger.debug("Updating configuration pools, trust store updated: " + trustStoreUpdated +
                ", private keys updated: " + clientCertsUpdated +
                ", pool size changed: " + poolSizeChanged);
        Iterator<DataServicePool> itr = currentConnectionPools.iterator();
        while (itr.hasNext()) {
            DataServicePool pool = itr.next();
            if ((trustStoreUpdated && pool.isUseTrustStore()) || (clientCertsUpdated && pool.getPrivateKey() != null)) {
                itr.remove();
                if (pool.hasActiveConnections()) {
                    logger.debug("outdated pool still has active connections, adding to old pool queue");
                    oldConnectionPools.add(pool);
                } else {
                    logger.debug("outdated pool not in use, destroying");
                    pool.getConnectionPool().close();
                }
            } else if (poolSizeChanged) {
                logger.debug("updating pool size");
                pool.getConnectionPool().setDefaultMaxPerRoute(currentPoolMaxConnections);
                pool.getConnectionPool().setMaxTotal(currentPoolMaxConnections);
            }
        }
    }

    /**
     * Closes every pool, current and retired, even those with leased connections, then drops both
     * lists and unregisters the listeners so this instance gets no further configuration events.
     */
    public synchronized void close() {
        logger.debug("destroying all connection pools");
        for (DataServicePool p : currentConnectionPools)
            p.getConnectionPool().close();
        for (DataServicePool p : oldConnectionPools)
            p.getConnectionPool().close();
        currentConnectionPools = null;
        oldConnectionPools = null;
        configProvider.removeListener("certificates", certUpdateListener);
        configProvider.removeListener("keystores", privateKeyListener);
        configProvider.removeListener("configprops", configUpdateListener);
    }

    /**
     * Pairs a connection manager with the trust-store flag and key name it was built for, which
     * act as its lookup key, plus a last-used time used for idle expiry.
     */
    static class DataServicePool {
        private final boolean useTrustStore;    //custom certificates
        private final String privateKey;   //keycert alias - if specified -> private keys
        private final PoolingHttpClientConnectionManager connectionPool;
        private long lastUsed;


        public DataServicePool(boolean useTrustStore, String privateKey, PoolingHttpClientConnectionManager connectionPool) {
            this.useTrustStore = useTrustStore;
            this.privateKey = privateKey;
            this.connectionPool = connectionPool;
        }

        public boolean isUseTrustStore() {
            return useTrustStore;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public long getLastUsed() {
            return lastUsed;
        }

        /**
         * Counts leased connections and callers waiting for one; idle kept-alive connections do
         * not count, so a pool holding only those is treated as unused.
         */
        public boolean hasActiveConnections() {
            PoolStats stats = ((ConnPoolControl) getConnectionPool()).getTotalStats();
            return stats.getLeased() > 0 || stats.getPending() > 0;
        }

        public PoolingHttpClientConnectionManager getConnectionPool() {
            return connectionPool;
        }

        public void setLastUsed(long lastUsed) {
            this.lastUsed = lastUsed;
        }
    }
}
