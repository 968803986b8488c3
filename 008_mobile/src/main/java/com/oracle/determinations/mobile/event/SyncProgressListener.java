package com.oracle.determinations.mobile.event;

/**
 * Listen for refresh progress as the underlying data model is refreshed.
 */
public interface SyncProgressListener
{
	/**
	 * The scale of the progress value is set by the caller, not by this interface.
	 */
	void progress(int progress);
	
	void status(String status);
	
	void started();
	
	void finished();
	
	void error(String message);
}
