/*
 * Log4j appender plugin whose builder moves relative log file names and rollover patterns into the
 * WebLogic server's log directory, then builds a standard rolling file appender. Paths go through
 * WeblogicLoggingUtil, which leaves absolute paths unchanged and keeps the given path when neither
 * servers/<weblogic.Name>/logs nor ../servers/<weblogic.Name>/logs exists.
 */
package com.oracle.determinations.util.logging;

import java.io.Serializable;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;

/**
 * RollingFileAppender that places files in the directory expected
 * by Weblogic Server, if running in weblogic mode <p>
 *
 */
@Plugin(name = "WeblogicLogDirRollingFile", category = "Core", elementType = "appender", printObject = true)
public class WeblogicLogDirRollingFileAppender extends AbstractOutputStreamAppender<RollingFileManager> {
	private WeblogicLogDirRollingFileAppender(final String name,
			final Layout<? extends Serializable> layout, final Filter filter,
			final boolean ignoreExceptions, final boolean immediateFlush,
			final RollingFileManager manager) {
		super(name, layout, filter, ignoreExceptions, immediateFlush, manager);
	}
	
	public static class Builder<B extends Builder<B>> extends RollingFileAppender.Builder<B> {
		
		/**
		 * The name and the pattern are both rewritten before super.build(), so relative active and
		 * rolled files resolve to the same directory.
		 */
		public RollingFileAppender build() {
			String fileName = super.getFileName();
			String wlFile = WeblogicLoggingUtil.getWeblogicLoggingFile(fileName);
			super.withFileName(wlFile);
			
			String filePattern = super.getFilePattern();
			String wlFilePattern = WeblogicLoggingUtil.getWeblogicLoggingFile(filePattern);
		    super.withFilePattern(wlFilePattern);
		    
			return super.build();
		}
	}
	
	/**
	 * Log4j gets its builder from this factory, so configured appenders go through the overriding
	 * build().
	 */
	@PluginBuilderFactory
	public static Builder newBuilder() {
		return (Builder) new Builder().asBuilder();
	}
}
