package com.oracle.determinations.util.logging;

import com.oracle.determinations.util.json.JSONObject;

/**
 * This defines the interface for any classes performing action logging using different agents e.g. ACS
 *
 */
public interface ActionLogger {
	
	/**
	 * A signal placed in the HTML to indicate that we should place the log script in this location
	 */
	public static final String LOG_SCRIPT_SIGNAL = "<!-- Log Script -->";

	/**
	 * Return whether the logger is enabled
	 * 
	 * @return <code>true</code> if the logger is enabled. The logger may be enabled but we may choose not to log a message
	 */
	public boolean isEnabled();

	/**
	 * Return whether the client logging script is required
	 * 
	 * @return <code>true</code> if the client logging script is required
	 */
	public boolean isClientLoggingScriptRequired();

	/**
	 * Log a single action using this action logger
	 * 
	 * @param logRecord The <code>LogRecord</code> to log
	 */
	public void logAction(final LogRecord logRecord);

	/**
	 * Generate client logging object.
	 * 
	 * @param sessionId The session id
	 * @param productName The product name. May be optional depending upon the implementation
	 * 
	 * @return The client logging object
	 */
	public JSONObject generateClientLoggingObject(final String sessionId, final String productName);

    /**
     * Generate the ACS engagement URL for the current configuration.
     * 
     * @return The URL for linking to ACS.
     */
	public String generateACSEngagementURL();
	
    /**
     * Generate the required URL endpoint for calling ACS from a client for the current configuration.
     * 
     * @return The URL for loading the tag ACS endpoint (including the default request parameters).
     */
	public String generateACSLoggingURL();
	
	/**
	 * Generate client logging script. The script will be implementation specific
	 * 
	 * @param sessionId The session id
	 * @param productName The product name. May be optional depending upon the implementation
	 * 
	 * @return The client logging script
	 */
	public String generateClientLoggingScript(final String sessionId, final String productName);

	/**
	 * Perform a clean shutdown of the logger. This should be called upon web server shutdown.
	 */
	public void shutdown();

}
