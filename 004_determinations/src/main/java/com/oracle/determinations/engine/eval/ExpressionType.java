/*
 * Lists the expression kinds by arity plus attribute and relational forms, each with a display
 * name returned by getName; toString wraps that name in braces.
 */
package com.oracle.determinations.engine.eval;

/**
 * Enumeration holding all known expression types.
 */
public enum ExpressionType {
	VOID("Void"),
	UNARY("Unary"),
	BINARY("Binary"),
	TERNARY("Ternary"),
	N_ARY("N-ary"),
	ATTRIBUTE("Attribute"),
	RELATIONAL("Relational");

    private final String m_Value;

    ExpressionType(String value) {
        m_Value = value;
    }

    public String getName() {
        return m_Value;
    }

    @Override
    public String toString() {
        return "ExpressionType {" +
                m_Value +
                '}';
    }
}
