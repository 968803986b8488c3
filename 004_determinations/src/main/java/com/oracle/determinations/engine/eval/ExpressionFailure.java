/*
 * A single shared, serializable marker object with no state, reachable only through INSTANCE since
 * the constructor is private.
 */
package com.oracle.determinations.engine.eval;

import java.io.Serializable;

public final class ExpressionFailure
	implements Serializable
{
	public static final ExpressionFailure	INSTANCE = new ExpressionFailure();
	private static final long				serialVersionUID = 4374374812903206969L;

	private ExpressionFailure()
	{
	}

	@Override
	public String toString()
	{
		return "ExpressionFailure{}";
	}
}
