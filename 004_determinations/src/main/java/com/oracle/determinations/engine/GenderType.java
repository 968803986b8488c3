package com.oracle.determinations.engine;

/**
 * This defines the various gender types.
 */
enum GenderType
{
    /**
     * Masculine Gender.
     */
    MALE ( (byte) 0, "male"),
    /**
     * Feminine Gender.
     */
    FEMALE ( (byte) 1, "female"),
    /**
     * Neuter Gender.
     */
    NEUTER ( (byte) 2, "neuter"),
    /**
     * All other Genders are matched to the generic Gender Type.
     */
    GENERIC ( (byte) 3, "generic");


    /**
     * The value denoting the Gender as a byte.
     */
    private final transient byte m_Value;

    /**
     * The value as text.
     */
    private final String m_Text;


    /**
     * Creates a GenderType with the given flag.
     *
     * @param value The value of this GenderType as a byte.
     * @param text The name for this GenderType.
     */
    private GenderType(byte value, String text)
    {
        // Flags run 0 to 3 in declaration order.
        m_Value = value;
        m_Text = text;
    }

    /**
     * Gets the flag for this GenderType.
     *
     * @return the byte flag for this.
     */
    public byte getFlag()
    {
        return m_Value;
    }

    /**
     * Returns the name of this GenderType, as used when actually specifying a
     * value of that Gender.
     *
     * @return The name of this GenderType.
     */
    public String getName()
    {
        return m_Text;
    }

    /**
     * Returns a String representation of this GenderType.
     *
     * @return The name of the GenderType, wrapped as "GenderType {name}".
     */
    @Override
    public String toString()
    {
        // For example, FEMALE gives "GenderType {female}".
        return "GenderType {" + m_Text + '}';
    }

    /**
     * Given a String description of a Gender (e.g. the value which would be
     * returned by accessing an attribute), returns the matching GenderType. If
     * it doesn't match an existing gender then generic is returned.
     *
     * @param value The specified value to get the {@link GenderType} for.
     * @return The matching GenderType, or generic.
     */
    public static GenderType getGender(String value)
    {
        // Matching ignores case, so "Female" gives FEMALE. Null or unrecognised text such as
        // "other" gives GENERIC, because equalsIgnoreCase(null) is false.
        if (MALE.m_Text.equalsIgnoreCase(value))
        {
            return MALE;
        }
        else if (FEMALE.m_Text.equalsIgnoreCase(value))
        {
            return FEMALE;
        }
        else if (NEUTER.m_Text.equalsIgnoreCase(value))
        {
            return NEUTER;
        }
        else
        {
            return GENERIC;
        }
    }
}
