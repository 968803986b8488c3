/*
 * Extends Semaphore so its configured total can be changed after construction: setPermits compares
 * the new total with the one last recorded and either releases the difference or removes it with
 * Semaphore's protected reducePermits.
 */
package com.oracle.determinations.util.concurrency;

import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An extension to the Semaphore class that can be configured to set different permit amounts
 * (based on the initial value) following instantiation.
 */
public class DynamicSemaphore extends Semaphore {
	
	private static final Logger LOGGER = LogManager.getLogger(DynamicSemaphore.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * The configured total, not the count currently available; only setPermits changes it after
	 * construction.
	 */
	private int permits;
	
	public DynamicSemaphore(int initialPermits) {
		super(initialPermits);
		permits = initialPermits;
	}

	public DynamicSemaphore(int initialPermits, boolean fair) {
		super(initialPermits, fair);
		permits = initialPermits;
	}
	
	/**
	 * Synchronized so two concurrent calls each compute their delta from the total left by the
	 * other.
	 */
	public synchronized void setPermits(int permits) {
		LOGGER.debug("Dynamically altering the number of permits: current="+this.permits+", new="+permits);
		
		// what is the difference between the current permits and new permits
		int delta = permits - this.permits;
		// update local state
		this.permits = permits;
		
		// Example: going from 5 to 3 gives delta -2 and reducePermits(2); if 4 permits are held,
		// available drops from 1 to -1 and new acquirers block until enough holders release. Going
		// from 3 to 5 releases 2; an unchanged total releases 0.
		if (delta < 0) {
			// need to reduce the permits
			reducePermits(-delta);
		}
		else {
			release(delta);
		}
	}

}
