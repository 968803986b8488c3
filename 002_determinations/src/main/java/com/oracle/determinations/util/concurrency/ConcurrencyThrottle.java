/*
 * Limits concurrent use of a resource with two fair DynamicSemaphores: one bounds how many callers
 * may be running or waiting, the other how many may be running. acquirePermit first takes a
 * request slot without blocking, then blocks for a granted slot, and releasePermit returns both.
 * Each true result from acquirePermit must therefore be paired with exactly one releasePermit.
 * Both limits can be changed while in use through the setters.
 */
package com.oracle.determinations.util.concurrency;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class that implements two policies for controlling concurrent
 * usage of a resource: one maximum for the number of 'requests' to use the
 * resource and a separate maximum for the number of 'permits' to use the 
 * resource.
 * This can be used to limit the number of threads that can concurrently
 * use a resource and also how many threads can wait for a slot to become
 * available.
 */
public class ConcurrencyThrottle {
	private static final Logger LOGGER = LogManager.getLogger(ConcurrencyThrottle.class);
	/**
	 * Counts callers that hold or wait for a permit, so it is taken before permitsGranted and
	 * released with it; with 2 grantable and 5 requestable permits, 2 callers run, 3 wait, and a
	 * sixth gets false at once.
	 */
	private final DynamicSemaphore permitsRequested;
	private final DynamicSemaphore permitsGranted;

	/**
	 * Create a new instance of the class
	 * 
	 * @param initialMaximumPermitsGranted
	 *            The number of permits that can be granted
	 * @param initialMaximumPermitsRequested
	 *            The number of permits that can be requested
	 */
	public ConcurrencyThrottle(int initialMaximumPermitsGranted, int initialMaximumPermitsRequested) {
		LOGGER.debug("New concurrency throttle: max requests = "+initialMaximumPermitsRequested+", max permits = "+initialMaximumPermitsGranted);
		permitsGranted = new DynamicSemaphore(initialMaximumPermitsGranted, true);
		permitsRequested = new DynamicSemaphore(initialMaximumPermitsRequested, true);
	}

	/**
	 * Set the maximum number of permits that can be granted
	 * @param maximumPermitsGranted The number of permits that can be granted
	 */
	public void setMaximumPermitsGranted(int maximumPermitsGranted) {
		LOGGER.debug("Setting the maximum number of permits granted: "+maximumPermitsGranted);
		permitsGranted.setPermits(maximumPermitsGranted);
	}
	
	/**
	 * Set the maximum number of permits that can be requested
	 * @param maximumPermitsRequested The number of permits that can be requested
	 */
	public void setMaximumPermitsRequested(int maximumPermitsRequested) {
		LOGGER.debug("Setting the maximum number of permits requested: "+maximumPermitsRequested);
		permitsRequested.setPermits(maximumPermitsRequested);
	}
	
	
	/**
	 * Request a permit and wait until it is granted.
	 * @return false if the maximum number of requests has already been reached, true once the permit is granted
	 */
	public boolean acquirePermit() throws InterruptedException {
		LOGGER.debug("Requesting concurrency permit: "+toString());
		// tryAcquire does not block, so a full queue is reported as false immediately instead of
		// adding another waiter.
		if (permitsRequested.tryAcquire() == false) {
			// The number of permits that can be requested have been exceeded
			LOGGER.debug("Request denied. The maximum number of concurrency permits have already been requested");
			return false;
		}
		LOGGER.debug("Request registered. Waiting for permit: "+toString());
		// If the wait is interrupted, the request slot taken above is handed back before the
		// exception propagates, so an interrupted caller does not permanently shrink the queue.
		try {
			permitsGranted.acquire();
		} catch (InterruptedException e) {
			permitsRequested.release();
			throw e;
		}
		LOGGER.debug("Concurrency permit granted: "+toString());
		return true;
	}

	/**
	 * Release a previously acquired permit.
	 */
	public void releasePermit() {
		LOGGER.debug("Releasing concurrency permit");
		// Both semaphores are released to match the two acquires of a successful acquirePermit;
		// call this only after acquirePermit returned true, or more permits would become available
		// than configured.
		permitsGranted.release();
		permitsRequested.release();
		LOGGER.debug("Concurrency permit released: "+toString());
	}

	/**
	 * Determine the number of permits available to process data
	 * @return The number of permits available to process data
	 */
	public int availableProcessPermits() {
		// Can be negative after the maximum is lowered below the number of permits currently held,
		// because DynamicSemaphore removes permits without waiting for holders.
		return permitsGranted.availablePermits();
	}
	
	
	/**
	 * Determine the number of permits available to request data
	 * @return The number of permits available to request data
	 */
	public int availableQueuePermits() {
		// Counts running and waiting callers together, so it reaches zero once their sum equals
		// the request limit.
		return permitsRequested.availablePermits();
	}	
	
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[");
		b.append("requests available: ").append(permitsRequested.availablePermits());
		b.append(", permits available: ").append(permitsGranted.availablePermits());
		b.append("]");
		return b.toString();
	}

}
