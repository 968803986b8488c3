/*
 * Caches authentication results by string key in an access-ordered LinkedHashMap capped at
 * MAX_CACHE_ENTRIES. Every method is synchronized on the cache instance, which matters because an
 * access-ordered map reorders itself even on get. Expired results are not swept in the background:
 * get removes one only when it is looked up, and capacity eviction happens inside put.
 */
package com.oracle.determinations.util.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Internal API. Class to cache authentication results.
 * It backs onto a LinkedHashMap for LRU functionality, but also imposes
 * a hard limit on the maximum number of entries.
 * The application should not need to interact with this class directly.
 */
public class AuthenticationCache {
    
    private static final int MAX_CACHE_ENTRIES = 2000;
    
    /**
     * The true third argument orders entries by access, and removeEldestEntry runs after each put;
     * with 2000 entries held, putting a new key evicts the one least recently put or read, so the
     * size stays at 2000.
     */
    private Map<String,AuthenticationInfo> cache = new LinkedHashMap<String, AuthenticationInfo>(16,0.75f, true) 
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, AuthenticationInfo> eldest) {
            return size() > MAX_CACHE_ENTRIES;
        }
    };
    
    public synchronized void put (String key, AuthenticationInfo authInfo) {
        cache.put(key, authInfo);
        
    }
    
    public synchronized void remove(String key) {
        cache.remove(key);
    }
    
    public synchronized AuthenticationInfo get(String key) {
        AuthenticationInfo result = cache.get(key);
        // An entry that reports itself expired is removed and treated as a miss, so callers see
        // null just as for an unknown key.
        if (result != null && result.isExpired()) {
            // Expired
            cache.remove(key);
            result = null;
        }
        return result;
    }
    
    public synchronized void clear(){
    	cache.clear();
    }
}
