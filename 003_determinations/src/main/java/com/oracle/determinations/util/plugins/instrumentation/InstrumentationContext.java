package com.oracle.determinations.util.plugins.instrumentation;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread-local context for instrumentation dispatch containers. Containers must be registered
 * with the context in order to receive the events logged through it.
 * 
 */
public class InstrumentationContext {

	/** Logger for this class */
	private static final Logger LOGGER = LogManager.getLogger(InstrumentationContext.class);

	/** Predefined blank array used as a template for creating arrays from the container register */
	private static final InstrumentationDispatchContainer [] EMPTY_CONTAINER_ARRAY = new InstrumentationDispatchContainer [0]; 

	/**
	 * Thread local store of context objects. Registered containers are stored as thread-local within the context object
	 */
	private static final ThreadLocal<InstrumentationContext> THREAD_LOCAL_CONTEXT = new ThreadLocal<>();
	
	/**
	 * Retrieves the thread-local context object, optionally creating and initializing a new object if one does not exist.
	 * @param canCreateNew Whether or not to create and initialize a new object
	 * @return {@link InstrumentationContext} object
	 */
	private static synchronized InstrumentationContext getThreadLocalContext(boolean canCreateNew) {
		// Returns null when no context exists and canCreateNew is false.
		InstrumentationContext context = THREAD_LOCAL_CONTEXT.get();
		if (context == null && canCreateNew) {
			LOGGER.debug("Creating instrumentation context for current thread");
			context = new InstrumentationContext();
			THREAD_LOCAL_CONTEXT.set(context);
		}
		return context;
	}
	
	/**
	 * Cleans the thread-local context if it exists. This is performed if the deployment name has been removed and the container register
	 * has been emptied. If either of these conditions fail, no action is taken.
	 */
	private static synchronized void cleanThreadLocalContext() {
		InstrumentationContext context = THREAD_LOCAL_CONTEXT.get();
		if (context != null) {
			// The context is kept while a deployment name is set or any container is still
			// registered. Only when both are gone is the thread-local entry removed.
			if (context.deploymentName == null && context.containerRegister.isEmpty()) {
				THREAD_LOCAL_CONTEXT.remove();
				LOGGER.debug("Empty instrumentation context destroyed");
			}
		}
	}
	
	/** Deployment name */
	private String deploymentName = null;

	/**
	 * Sets the deployment name for the thread-local context
	 * @param deploymentName deployment name
	 */
	public synchronized static void setDeploymentName (String deploymentName) {
		// Creates the context if needed. A null name throws NullPointerException.
		InstrumentationContext context = getThreadLocalContext (Boolean.TRUE);
		context.deploymentName = Objects.requireNonNull(deploymentName);
	}
	
	/**
	 * Retrieves the deployment name from the thread-local context
	 * @return deployment name or {@code null} if it has not been set
	 */
	public synchronized static String getDeploymentName () {
		InstrumentationContext context = getThreadLocalContext (Boolean.FALSE);
		return (context != null ? context.deploymentName : null);
	}
	
	/**
	 * Removes the deployment name from the thread-local context
	 */
	public synchronized static void removeDeploymentName () {
		InstrumentationContext context = getThreadLocalContext (Boolean.FALSE);
		if (context != null) {
			context.deploymentName = null;
			// May drop the whole context if no containers remain registered.
			cleanThreadLocalContext();
		}
	}

	/**
	 * Register that maps container objects to registration count, used for calculating the
	 * number of times a particular container has already been registered. Only containers
	 * with a count greater than zero are guaranteed to be present in the register - in no other
	 * case would the container appear in this map. This map is only used for the lifespan of
	 * a single thread
	 */
	private final Map<InstrumentationDispatchContainer, Integer> containerRegister = new HashMap<>();
	
	/**
	 * Registers an instrumentation dispatch container with this context
	 * @param container container to register
	 */
	public synchronized static void registerDispatchContainer (InstrumentationDispatchContainer container) {
		final InstrumentationContext context = getThreadLocalContext(Boolean.TRUE);
		// Registering the same container twice gives a count of 2, and it then needs two
		// deregistrations before it stops receiving events.
		if (! context.containerRegister.containsKey(container)) {
			context.containerRegister.put(container, 1);
			LOGGER.debug("Added first-time registration for container: " + container);
		} else {
			context.containerRegister.put(container, context.containerRegister.get(container) + 1);
			LOGGER.debug("Incremented registration count for container: " + container + ", " + context.containerRegister.get(container));
		}
	}

	/**
	 * Deregisters an instrumentation dispatch container from this context. A number of times equivalent to the number of calls
	 * to the register method will be required in order to fully deregister the container.
	 * @param container container to deregister
	 */
	public synchronized static void deregisterDispatchContainer (InstrumentationDispatchContainer container) {
		// Never creates a context. An unknown container or a thread with no context is ignored.
		final InstrumentationContext context = getThreadLocalContext(Boolean.FALSE);
		if (context != null && context.containerRegister.containsKey(container)) {
			final Integer currentRegCount = context.containerRegister.get(container);
			// Removing at a count of 1 keeps the rule that only counts above zero appear in the
			// register.
			if (currentRegCount <= 1) {
				context.containerRegister.remove(container);
				LOGGER.debug("Removed last registration for container: " + container);
			} else {
				context.containerRegister.put(container, currentRegCount - 1);
				LOGGER.debug("Decremented registration count for container: " + container + ", " + context.containerRegister.get(container));
			}
			// The context survives if a deployment name is still set.
			cleanThreadLocalContext();
		}
	}

	/** Private constructor */
	private InstrumentationContext () {}
	
	/**
	 * Provides a shortcut for logging a basic instrumentation event to all registered containers.
	 * @param event event to log
	 */
	public static void log (InstrumentationEvent event) {
		// Reads the thread-local directly, so logging never creates a context and does nothing on
		// a thread with none.
		final InstrumentationContext context = THREAD_LOCAL_CONTEXT.get();
		if (context != null) {
			// Dispatch runs over a snapshot, so a container may deregister during dispatch without
			// disturbing the map. Each container receives the event once, whatever its
			// registration count.
			InstrumentationDispatchContainer [] containers = context.containerRegister.keySet().toArray(EMPTY_CONTAINER_ARRAY);
			LOGGER.debug("Logging instrumentation event with no sender. containers=" + containers.length);
			for (InstrumentationDispatchContainer container : containers) {
				InstrumentationUtils.log(container, event);
			}
		}
	}
	
	/**
	 * Convenience method for logging an instrumentation event with a sender to all registered containers. 
	 * @param sender sender of the event
	 * @param event event to log
	 */
	public static void log (Object sender, InstrumentationEvent event) {
		final InstrumentationContext context = THREAD_LOCAL_CONTEXT.get();
		if (context != null) {
			InstrumentationDispatchContainer [] containers = context.containerRegister.keySet().toArray(EMPTY_CONTAINER_ARRAY);
			LOGGER.debug("Logging instrumentation event with sender. containers=" + containers.length);
			for (InstrumentationDispatchContainer container : containers) {
				InstrumentationUtils.log(container, sender, event);
			}
		}
	}
}
