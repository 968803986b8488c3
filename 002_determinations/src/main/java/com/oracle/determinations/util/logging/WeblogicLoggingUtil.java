package com.oracle.determinations.util.logging;

import java.io.File;

public final class WeblogicLoggingUtil {
	/**
	 * Absolute paths are returned unchanged; only relative paths are redirected.
	 */
	static String getWeblogicLoggingFile(String file) {
		File f = new File(file);
		if(f.isAbsolute()) {
			return file;
		}
		// If weblogic.Name is unset, the path becomes "servers/null/logs".
		String serverName = System.getProperty("weblogic.Name");
		// This is resolved against the working directory, and the parent directory is tried next.
		File logDir = new File("servers/" + serverName + "/logs");
		if(!logDir.exists()) {
			logDir = new File("../servers/" + serverName + "/logs");
			if(!logDir.exists()) { 
				//Something went wrong - being in weblogic mode didn't mean that the server dir existed as expected
				//Just return the original relative path 
				return file; 
			}
		}
		// For example, server "s1" and file "app.log" give "<cwd>/servers/s1/logs/app.log".
		return logDir.getAbsolutePath() + "/" + file;
	}
}
