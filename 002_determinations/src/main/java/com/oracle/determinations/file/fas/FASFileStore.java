/*
 * Stores and fetches files by name through a FAS client, keeping the FileStore contract that a
 * disabled store adds nothing and returns false or null. The configuration is read once at
 * construction and never changes. Each enabled addFile or getFile call opens a new client through
 * getClient, uses it for one transfer, and closes it with try-with-resources. Each enabled call
 * also starts a metrics context, which records the outcome or a failure before any exception
 * leaves the method.
 */
package com.oracle.determinations.file.fas;

import com.oracle.determinations.file.FileStore;
import com.oracle.determinations.file.FileStoreException;
import com.oracle.determinations.hub.encoding.EncoderHelper;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.util.configuration.RuntimeFASConfiguration;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.metrics.FileStoreMetricsCollector;

import java.io.ByteArrayInputStream;

import oracle.rnw.fasclient.FASClientFactory;
import oracle.rnw.fasclient.IFASClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the {@link FileStore} interface for FAS.
 */
public class FASFileStore implements FileStore {

	private static final Logger LOGGER = LogManager.getLogger(FASFileStore.class);

	/**
	 * Copied from the configuration at construction; hostName, siteName and the decoded siteKey
	 * are passed to every client this store creates.
	 */
	private final boolean enabled;
	private final String hostName;
	private final String siteName;
	private final String siteKey;

	/**
	 * Creates a disabled file store with no configuration parameters. (The file store should not be used.)
	 */
	public FASFileStore() {
		// All connection fields stay null, so getClient must not run; addFile and getFile return
		// early because enabled is false.
		LOGGER.debug("Creating disabled file store with no configuration");
		this.enabled = false;
		this.hostName = null;
		this.siteName = null;
		this.siteKey = null;
	}

	/**
	 * Creates a file store from the given FAS configuration
	 * 
	 * @param fasConfig
	 */
	public FASFileStore(RuntimeFASConfiguration fasConfig) {
		LOGGER.debug("Creating file store from configuration: enabled=" + fasConfig.isFasEnabled() + ", host=" + fasConfig.getFasHostName());
		this.enabled = fasConfig.isFasEnabled();
		this.hostName = fasConfig.getFasHostName();
		this.siteName = fasConfig.getSiteName();
		this.siteKey = fasConfig.getSiteKey();
	}

	/**
	 * Obtains a FAS client.
	 * 
	 * @return
	 */
	private IFASClient getClient() {
		LOGGER.debug("Checking for access to FAS client library");
		// Loading the factory class by name turns a missing client library into
		// FASNotSupportedException instead of a class-loading error at the factory call below.
		try {
	        Class.forName("oracle.rnw.fasclient.FASClientFactory");
	    } catch(ClassNotFoundException ex) {
	    	throw new FASNotSupportedException();
	    }
		LOGGER.debug("Creating FAS client: hostName=" + hostName + ", siteName=" + siteName);
		try {
			// The site key is kept encoded and decoded on every call, so a bad key is not detected
			// at construction; it fails each file operation instead.
			return FASClientFactory.createFASClient(hostName, siteName, EncoderHelper.getDecoded(siteKey), "/");
		} catch (HubEncodingException | HubIncorrectKeyEncodingException ex) {
			throw new RuntimeException("Error decoding site key.", ex);
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean addFile(String fileName, byte[] data, boolean overwrite) {
		if (!enabled) {
			LOGGER.debug("Cannot add file as FAS file store is not enabled.");
			return false;
		}
		LOGGER.debug("Attempting to upload file to FAS: fileName=" + fileName);
		// Started before getClient, so a missing library or an undecodable key is also counted as
		// a failure.
		final FileStoreMetricsCollector.Context metricsContext = FileStoreMetricsCollector.getInstance().startContext()
				.setOperation("add");
		try {
			try (final IFASClient client = getClient()) {
				// The whole data array is sent with its full length; a null array fails here and
				// is reported through the Throwable handler.
				final boolean result = client.uploadFile(fileName, new ByteArrayInputStream(data), data.length, overwrite);
				LOGGER.debug("Upload attempt completed: result=" + result);
				metricsContext.observeResult(result);
				return result;
			}
		}
		catch (FileStoreException ex) {
			// FileStoreException subclasses, such as FASNotSupportedException from getClient, are
			// rethrown unchanged so callers can catch them by type.
			metricsContext.observeFailure();
			throw ex;
		}
		catch (Throwable ex) {
			// Any other throwable, including Error subclasses and the key-decoding
			// RuntimeException, is wrapped again with a message naming the upload.
			metricsContext.observeFailure();
			throw new RuntimeException("An error occurred attempting to send file to FAS", ex);
		}
	}

	@Override
	public byte[] getFile(String fileName) {
		if (!enabled) {
			LOGGER.debug("Cannot retrieve file as FAS file store is not enabled.");
			return null;
		}
		LOGGER.debug("Attempting to retrieve file from FAS: fileName=" + fileName);
		final FileStoreMetricsCollector.Context metricsContext = FileStoreMetricsCollector.getInstance().startContext()
				.setOperation("get");
		try {
			try (final IFASClient client = getClient()) {
				final byte[] data = StreamUtils.readAll(client.getFile(fileName));
				LOGGER.debug("Retrieval attempt completed.");
				metricsContext.observeSuccess();
				return data;
			}
		}
		catch (FileStoreException ex) {
			metricsContext.observeFailure();
			throw ex;
		}
		catch (Throwable ex) {
			metricsContext.observeFailure();
			throw new RuntimeException("An error occurred attempting to retrieve file from FAS", ex);
		}
	}

}
