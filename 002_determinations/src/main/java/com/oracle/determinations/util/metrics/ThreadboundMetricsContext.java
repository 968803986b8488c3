package com.oracle.determinations.util.metrics;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides a context that is bound to a particular thread such that metrics recorded during the thread's execution
 * can be associated with the same {@link MetricsTagProvider} and assigned the same tag.
 */
public class ThreadboundMetricsContext implements AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger(ThreadboundMetricsContext.class);

    /**
     * Holds at most one context per thread, and nested opens on that thread share it.
     */
    private static final ThreadLocal<ThreadboundMetricsContext> THREAD_LOCAL_CONTEXT = new ThreadLocal<>();

    /**
     * Retrieves a new or already opened context for the current thread.
     * @return the context for the current thread.
     */
    public static synchronized ThreadboundMetricsContext openContext() {
        ThreadboundMetricsContext context = THREAD_LOCAL_CONTEXT.get();
        if (context == null) {
            LOGGER.debug("Starting new thread-bound metrics context");
            context = new ThreadboundMetricsContext();
            THREAD_LOCAL_CONTEXT.set(context);
        }
        // Every openContext must be matched by one closeContext or close(). For example, two opens
        // followed by one close leave the context bound.
        context.referenceCount++;
        return context;
    }

    /**
     * Releases one reference to the current thread's context, removing it once it is no longer referenced.
     */
    public static synchronized void closeContext() {
        ThreadboundMetricsContext context = THREAD_LOCAL_CONTEXT.get();
        if (context != null) {
            // Does nothing when no context is open. The context is unbound only once the count
            // drops below 1.
            if(--context.referenceCount < 1) {
                LOGGER.debug("Closing unreferenced thread-bound metrics context");
                THREAD_LOCAL_CONTEXT.remove();
            }
        }
    }

    /**
     * Retrieves the currently opened context or {@code null} if there is none.
     * @return the currently opened context or {@code null}.
     */
    public static synchronized ThreadboundMetricsContext getCurrentContext() {
        return THREAD_LOCAL_CONTEXT.get();
    }

    /**
     * The number of openContext calls on this thread not yet matched by a close.
     */
    private int referenceCount = 0;

    private MetricsTagProvider tagProvider = null;

    private ThreadboundMetricsContext() {}

    /**
     * Sets the tag provider to be associated with metrics recorded on the current thread.
     * @param tagProvider the tag provider.
     */
    public void setTagProvider(MetricsTagProvider tagProvider) {
        this.tagProvider = tagProvider;
    }

    /**
     * Gets the tag provider associated with metrics recorded on the current thread.
     * @return the tag provider.
     */
    public MetricsTagProvider getTagProvider() {
        return tagProvider;
    }

    @Override
    public void close() {
        // Releases a single reference, so a try-with-resources around openContext() keeps the
        // count balanced.
        closeContext();
    }

}
