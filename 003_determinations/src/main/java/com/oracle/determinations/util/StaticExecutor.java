package com.oracle.determinations.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class StaticExecutor {
	private static ScheduledExecutorService INSTANCE;
	private static ExecutorService JOBINSTANCE;
	static final int SCHEDULED_EXECUTOR_THREAD_POOL_SIZE = 2;
	
	/**
	 * Both getters create their pool lazily under the class lock, so concurrent first calls share
	 * one instance.
	 */
	public static synchronized ScheduledExecutorService getScheduledExecutor() {
		if (INSTANCE == null) {
			// The scheduled thread-pool is initialized with two threads.
			INSTANCE = Executors.newScheduledThreadPool(SCHEDULED_EXECUTOR_THREAD_POOL_SIZE, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "IA-Executor");
				}
			});
		}
		return INSTANCE;
	}
	
	/**
	 * Everytime a job is submitted a new Thread will be created or a free thread will be reused.
	 * For more detail refer to the Java API reference Executors.newCachedThreadPool()  
	 * @return the shared job executor
	 */
	public static synchronized ExecutorService getJobExecutor() {
		if (JOBINSTANCE == null) {
			JOBINSTANCE = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "IA-Job");
				}
			});
		}
		return JOBINSTANCE;
	}
	
	/**
	 * Nulling the field lets a later getter build a fresh pool. References already handed out
	 * still point at the shut-down pool, which rejects new tasks.
	 */
	public static synchronized void shutdownExecutor() {
		if (INSTANCE != null) {
			INSTANCE.shutdown();
			INSTANCE = null;
		}
		if (JOBINSTANCE != null) {
			JOBINSTANCE.shutdown();
			JOBINSTANCE = null;
		}
	}
	
	/**
	 * Unlike shutdownExecutor, this interrupts running tasks and discards queued ones.
	 */
	public static synchronized void shutdownExecutorNow() {
		if (INSTANCE != null) {
			INSTANCE.shutdownNow();
			INSTANCE = null;
		}
		if (JOBINSTANCE != null) {
			JOBINSTANCE.shutdownNow();
			JOBINSTANCE = null;
		}
	}
}
