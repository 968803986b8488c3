package com.oracle.determinations.util.metrics;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A ThreadboundMetricsContext captures and retains information about a certain invocation context on the current thread.
 *
 */
public class ThreadboundMetricsContext implements AutoCloseable {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LogManager.getLogger(ThreadboundMetricsContext.class);
	
	/** The Constant THREAD_LOCAL_CONTEXT. */
	private static final ThreadLocal<ThreadboundMetricsContext> THREAD_LOCAL_CONTEXT = new ThreadLocal<ThreadboundMetricsContext>();

	/**
	 * Open context.
	 *
	 * @return the thread-bound metrics context for the current thread
	 */
	public static synchronized ThreadboundMetricsContext openContext() {
		// Contexts are reference counted per thread. Nested openContext calls on the same thread
		// share one instance, and each call must be paired with closeContext or close. Otherwise
		// the context stays on the thread, and later work on a pooled thread would see its tag
		// provider and fields.
		ThreadboundMetricsContext result = THREAD_LOCAL_CONTEXT.get();
		if (result == null) {
			LOGGER.debug("Starting new thread-bound metrics context");
			result = new ThreadboundMetricsContext();
			THREAD_LOCAL_CONTEXT.set(result);
		}
		result.referenceCount++;
		return result;
	}

	/**
	 * Close context.
	 */
	public static synchronized void closeContext() {
		ThreadboundMetricsContext context = THREAD_LOCAL_CONTEXT.get();
		// Closing when no context is open is a no-op, so surplus closes do nothing.
		if (context == null) {
			return;
		}
		context.referenceCount--;
		// The context is removed only when the last reference closes, so values set by inner users
		// remain visible to outer users until then.
		if (context.referenceCount < 1) {
			LOGGER.debug("Closing unreferenced thread-bound metrics context");
			THREAD_LOCAL_CONTEXT.remove();
		}
	}

	/**
	 * Gets the current context.
	 *
	 * @return the current context for the current thread
	 */
	public static synchronized ThreadboundMetricsContext getCurrentContext() {
		// Returns null when no context is open on the current thread.
		return THREAD_LOCAL_CONTEXT.get();
	}

	private int referenceCount = 0;
	
	private MetricsTagProvider tagProvider = null;
	
	/**
	 * This field is static, so one container is shared by every thread and every context, and
	 * setting it through any instance replaces it for all of them.
	 */
	private static InstrumentationDispatchContainer instrumentationContainer = null;
	
	private String functionType = null;
	private String serviceVersion = null;
	private String deploymentName = null;
	private String deploymentIdentifier = null;
	
	
	/**
	 * Instantiates a new threadbound metrics context.
	 */
	private ThreadboundMetricsContext() {

	}

	/**
	 * Sets the tag provider.
	 *
	 * @param tagProvider the new tag provider
	 */
	public void setTagProvider(MetricsTagProvider tagProvider) {
		this.tagProvider = tagProvider;
	}

	/**
	 * Gets the tag provider.
	 *
	 * @return the tag provider
	 */
	public MetricsTagProvider getTagProvider() {
		return tagProvider;
	}

	/**
	 * Close.
	 */
	@Override
	public void close() {
		closeContext();
	}
	
	public void setInstrumentationContainer(InstrumentationDispatchContainer container) {
		instrumentationContainer = container;
	}

	public static InstrumentationDispatchContainer getInstrumentationContainer() {
		return instrumentationContainer;
	}

	public String getServiceVersion() {
		return serviceVersion;
	}

	public void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public String getFunctionType() {
		return functionType;
	}

	public void setFunctionType(String functionType) {
		this.functionType = functionType;
	}

	public String getDeploymentName() {
		return deploymentName;
	}

	public void setDeploymentName(String deploymentName) {
		this.deploymentName = deploymentName;
	}

	public String getDeploymentIdentifier() {
		return deploymentIdentifier;
	}

	public void setDeploymentIdentifier(String deploymentIdentifier) {
		this.deploymentIdentifier = deploymentIdentifier;
	}
}
