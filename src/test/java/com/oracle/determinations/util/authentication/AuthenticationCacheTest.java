/*
 * Checks that AuthenticationCache drops expired entries and, once full, evicts the least recently
 * used entry first.
 */
package com.oracle.determinations.util.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AuthenticationCacheTest {

    private static AuthenticationInfo info(String user, long timeToLiveMillis) {
        return new AuthenticationInfo(new AuthenticationResult(AuthenticationStatus.OK, user), timeToLiveMillis);
    }

    @Test
    void expiredEntriesAreDroppedAndTheLeastRecentlyUsedGoesFirst() {
        AuthenticationCache cache = new AuthenticationCache();
        // A time to live of zero makes the entry expired as soon as it is stored.
        cache.put("expired", info("old", 0));
        cache.put("live", info("alice", 60_000));
        assertNull(cache.get("expired"));
        assertEquals("alice", cache.get("live").getResult().getUserName());

        // Reading live on every pass keeps it most recently used, so after 2000 inserts the test
        // expects only token-0 to be evicted, with live and token-1 still present.
        for (int i = 0; i < 2000; i++) {
            cache.put("token-" + i, info("u" + i, 60_000));
            cache.get("live");
        }
        assertEquals("alice", cache.get("live").getResult().getUserName());
        assertNull(cache.get("token-0"));
        assertEquals("u1", cache.get("token-1").getResult().getUserName());
    }
}
