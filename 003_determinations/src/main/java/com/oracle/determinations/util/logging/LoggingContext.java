/*
 * Puts the deployment id, connection name and application log context into Log4j's per-thread
 * context map under fixed keys, so that log layouts on that thread can show them. The plain
 * setters leave their values on the thread until a clear method removes them. The
 * CloseableThreadContext variants return a handle whose close restores the earlier values, which
 * suits try-with-resources.
 */
package com.oracle.determinations.util.logging;

import org.apache.logging.log4j.CloseableThreadContext;
import org.apache.logging.log4j.ThreadContext;

/**
 * Provides constants and utility methods for populating the Log4j Thread Context Map (MDC) with Server contexts.
 */
public class LoggingContext {


	public static final String CONNECTION_NAME = "connectionName";

	public static final String DEPLOYMENT_ID = "deploymentId";
	
	public static final String APP_LOG_CONTEXT = "logContext";

	/**
	 * The value stays on the current thread until it is cleared, so a reused thread keeps it for
	 * later tasks unless clearRulebaseIdentifier or clearAll runs.
	 */
	public static final void setRulebaseIdentifier(String deploymentId) {
		ThreadContext.put(DEPLOYMENT_ID, deploymentId);
	}

	public static final void setConnectionNameDatasourceName(String connectionNameDatasourceName) {
		ThreadContext.put(CONNECTION_NAME, connectionNameDatasourceName);
	}
	
	/**
	 * Close the returned instance, for example in try-with-resources, to restore the deploymentId
	 * entry that was there before.
	 */
	public static final CloseableThreadContext.Instance setRulebaseIdentifierToCloseableThreadContext(String deploymentId) {
		return CloseableThreadContext.put(DEPLOYMENT_ID, deploymentId);
	}

	public static final CloseableThreadContext.Instance setConnectionNameToCloseableThreadContext(String connectionNameDatasourceName) {
		return CloseableThreadContext.put(CONNECTION_NAME, connectionNameDatasourceName);
	}
	
	public static CloseableThreadContext.Instance setAppContextToCloseableThreadContext(String context) {
		return CloseableThreadContext.put(APP_LOG_CONTEXT, context);
	}
	
	/**
	 * Empties the whole thread context map and stack, including entries that other code put there.
	 */
	public static final void clearAll() {
		ThreadContext.clearAll();
	}
	public static final void clearRulebaseIdentifier() {
		ThreadContext.remove(DEPLOYMENT_ID);
	}

	public static final void clearConnectionName() {
		ThreadContext.remove(CONNECTION_NAME);
	}
}
