package com.oracle.determinations.engine;

/**
 * InferencingType is an enum of the possible types of inferencing in which an {@link Attribute}
 * can participate.
 *
 * @see Attribute
 */
public enum InferencingType
{

    /**
     * Represents an Attribute that is a base level attribute.
     */
    BASE_LEVEL_ATTR("Base Level"),
    /**
     *  Represents an Attribute that is a goal attribute.
     */
    GOAL_ATTR("Goal"),
    /**
     * Represents an Attribute that is an intermediate attribute.
     */
    INTERMEDIATE_ATTR("Intermediate"),
    /**
     * Represents an Attribute that is a standalone attribute.
     */
    STANDALONE_ATTR("Standalone");



    /**
     * Display name returned by getName and used in toString.
     */
    private final String m_Value;

    InferencingType(String value)
    {
        m_Value = value;
    }

    /**
     * Returns the name of the InferencingType, as used when actually specifying a value of that InferencingType
     *
     * @return  The name of the InferencingType
     */
    public String getName() { return m_Value; };

    /**
     * Returns a String description of this InferencingType
     *
     * @return the name of the InferencingType, wrapped as "InferencingType {name}"
     */
    @Override
    public String toString()
    {
        // For example, GOAL_ATTR gives "InferencingType {Goal}".
        return "InferencingType {"+m_Value+'}';
    }


    /**
     * Returns whether this Inferencing Type is inferred: Goal or Intermediate
     *
     * @return true if the InferencingType is inferred
     */
    public boolean isInferred()
    {
        // INTERMEDIATE_ATTR is both inferred and influencing. STANDALONE_ATTR is neither.
        return this == GOAL_ATTR || this == INTERMEDIATE_ATTR;
    }

    /**
     * Returns whether this Inferencing Type is influencing, that is
     * helps to infer an inferred attribute: Base Level or Intermediate
     *
     * @return true if the InferencingType is influencing
     */
    public boolean isInfluencing()
    {
        return this == BASE_LEVEL_ATTR || this == INTERMEDIATE_ATTR;
    }
}
