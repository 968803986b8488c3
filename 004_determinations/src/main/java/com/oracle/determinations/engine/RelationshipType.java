package com.oracle.determinations.engine;

/**
 * A relationship has a type which defines its maximum cardinality in either direction along the
 * relationship.
 */
public enum RelationshipType {

    /**
     * Single-source, single-target relationship.
     */
    ONE_TO_ONE("OneToOne"),

    /**
     * Single-source, multi-target relationship.
     */
    ONE_TO_MANY("OneToMany"),

    /**
     * Multi-source, single-target relationship.
     */
    MANY_TO_ONE("ManyToOne"),

    /**
     * Multi-source, multi-target relationship.
     */
    MANY_TO_MANY("ManyToMany");

    private final String m_Value;

    private RelationshipType(String value) {
        m_Value = value;
    }

    /**
     * Obtains the name of this relationship type.
     */
    public String getName() {
        return m_Value;
    }

    @Override
    public String toString() {
        return "RelationshipType {" + m_Value + '}';
    }

    /**
     * Returns `true` if the relationship is single source.
     * @see com.oracle.determinations.engine.Relationship#isSingleSource()
     */
    public boolean isSingleSource() {
        // In X_TO_Y, X is the source side, so ONE_TO_MANY is single-source and MANY_TO_ONE is
        // single-target.
        return this == ONE_TO_ONE || this == ONE_TO_MANY;
    }

    /**
     * Returns `true` if the relationship is single target.
     * @see com.oracle.determinations.engine.Relationship#isSingleTarget()
     */
    public boolean isSingleTarget() {
        return this == ONE_TO_ONE || this == MANY_TO_ONE;
    }

    /**
     * Compute the type for the reverse relationship:
     * ONE_TO_ONE.reverse() = ONE_TO_ONE,
     * ONE_TO_MANY.reverse() = MANY_TO_ONE,
     * MANY_TO_ONE.reverse() = ONE_TO_MANY,
     * MANY_TO_MANY.reverse() = MANY_TO_MANY
     */
    public RelationshipType reverse() {
        // Reversing swaps the two sides; the symmetric types return themselves.
        switch (this) {
        case ONE_TO_ONE:
        case MANY_TO_MANY:
            return this;
        case ONE_TO_MANY:
            return MANY_TO_ONE;
        case MANY_TO_ONE:
            return ONE_TO_MANY;
        default:
            // Unreachable while every constant is handled above.
            throw new IllegalStateException("Invalid relationship type object");
        }
    }

    static public RelationshipType fromText(String typeString) {
        // Matches the exact, case-sensitive getName text, such as "OneToMany". A null string
        // throws NullPointerException.
        if (typeString.equals(ONE_TO_ONE.m_Value)) {
            return ONE_TO_ONE;
        }
        if (typeString.equals(ONE_TO_MANY.m_Value)) {
            return ONE_TO_MANY;
        }
        if (typeString.equals(MANY_TO_ONE.m_Value)) {
            return MANY_TO_ONE;
        }
        if (typeString.equals(MANY_TO_MANY.m_Value)) {
            return MANY_TO_MANY;
        }
        throw new IllegalArgumentException("Invalid relationship type: " + typeString);
    }

}
