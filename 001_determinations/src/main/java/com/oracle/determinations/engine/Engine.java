/*
 * Holds engine-wide state in a single enum constant; session ids come from an atomic counter, so
 * concurrent callers never receive the same id.
 */
package com.oracle.determinations.engine;

import java.util.concurrent.atomic.AtomicLong;

/**
 * State shared by every rulebase and session in this engine.
 */
enum Engine {

    INSTANCE;

    /**
     * The last session id handed out.
     */
    private final AtomicLong m_LastSessionId = new AtomicLong();

    /**
     * Returns a new session id, unique among the sessions created by this engine.
     * @return the session id
     */
    String nextSessionId() {
        // incrementAndGet makes the first id "1"; the counter lives only in memory.
        return Long.toString(this.m_LastSessionId.incrementAndGet());
    }
}
