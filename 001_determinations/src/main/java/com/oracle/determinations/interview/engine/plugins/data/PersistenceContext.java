package com.oracle.determinations.interview.engine.plugins.data;

/**
 * Where a data adaptor's state is being persisted to, which decides what it may keep.
 */
public enum PersistenceContext {
	/** A checkpoint of a browser interview, stored by the data adaptor. */
	Checkpoint,
	/** A session saved on a mobile device. */
	Mobile
}
