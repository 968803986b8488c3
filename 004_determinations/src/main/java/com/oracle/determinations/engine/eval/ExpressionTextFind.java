package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;

import java.io.ObjectStreamException;

/**
 * Finds one string within another string.
 * <p>
 * The search is case-insensitive.
 * <p>
 * The expression returns the position of the substring as a <code>Double</code>.
 * <p>
 * If the substring is not found, the return value is <code>Uncertain</code>.
 */


public final class ExpressionTextFind extends NonConditionalSimpleBinaryExpression {

	public ExpressionTextFind(final Expression textExpression, final Expression substringExpression) {
		super(textExpression, substringExpression);
		// Evaluation casts both params to String without a check, relying on these two type tests.
		if ((textExpression.getValueType() & AttributeType.TEXT) == 0) {
			throw new IllegalArgumentException("Contains expression needs a text expression as its first parameter, got " + AttributeType.toString(textExpression.getValueType()));
		}
		if ((substringExpression.getValueType() & AttributeType.TEXT) == 0) {
			throw new IllegalArgumentException("Contains expression needs a text expression as its second parameter, got " + AttributeType.toString(substringExpression.getValueType()));
		}
	}

	@Override
	public Object evaluateSliceNonConditional(final EntityInstance instance, final Object[] params) {
		final Object t = params[0];
		final Object s = params[1];

		final String text = (String)t;
		final String substring = (String)s;

		// Both sides are lower-cased with the default locale, so the match ignores case. The int
		// position is widened to a zero-based double. Example: "Hello" and "LL" give 2.0; an empty
		// substring gives 0.0.
		final double index = text.toLowerCase().indexOf(substring.toLowerCase());

		if (index == -1) {
			return Uncertain.INSTANCE;
		} else {
			// Autoboxed to Double; only a failed search returns Uncertain.
			return index;
		}
	}

	@Override
	public byte getValueType() {
		return AttributeType.NUMBER;
	}

	@Override
	public String toString() {
		return "ExpressionTextFind { text = " + m_Left + " ; substring = " + m_Right + " }";
	}

	/**
	 * Replaces deserialized instances of this class with an equivalent <code>ExpressionTextFind</code>.
	 *
	 * @return an instance of <code>ExpressionTextFind</code> to be used instead of this object
	 * @throws ObjectStreamException
	 *             if errors occur
	 */
	private Object readResolve() throws ObjectStreamException {
		return new ExpressionTextFind(m_Left, m_Right);
	}

}
