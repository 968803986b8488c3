package com.oracle.determinations.util.logging;

import com.oracle.determinations.util.json.JSONObject;

import java.util.List;

/**
 * This is the <code>NullActionLogger</code> that is used when no action logging implementation is configured.
 *
 */
public class NullActionLogger implements ActionLogger{

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.logging.ActionLogger#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		// Always disabled, so callers that check isEnabled skip logging entirely.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.logging.ActionLogger#isClientLoggingScriptRequired()
	 */
	@Override
	public boolean isClientLoggingScriptRequired() {
		// No client script is ever requested from this logger.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.logging.ActionLogger#logAction(com.oracle.determinations.util.logging.LogRecord)
	 */
	@Override
	public void logAction(LogRecord logRecord) {
	}

	/**
	 * Log a list of log records by a single action.
	 * 
	 * @param logRecords The List of log records to process
	 */
	public void logActions(List<LogRecord> logRecords) {
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.logging.ActionLogger#generateClientLoggingScript(java.lang.String, java.lang.String)
	 */
	@Override
	public String generateClientLoggingScript(String sessionId, String productName) {
		// Returns null rather than an empty script, so callers must handle null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.logging.ActionLogger#shutdown()
	 */
	@Override
	public void shutdown() {
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.logging.ActionLogger#generateClientLoggingObject(java.lang.String, java.lang.String)
	 */
	@Override
	public JSONObject generateClientLoggingObject(String sessionId, String productName) {
		// Returns null; no client logging object is produced.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.logging.ActionLogger#generateACSEngagementURL()
	 */
	@Override
	public String generateACSEngagementURL() {
		// Both URL methods return null because there is no configured ACS endpoint.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.logging.ActionLogger#generateACSLoggingURL()
	 */
	@Override
	public String generateACSLoggingURL() {
		return null;
	}

}
