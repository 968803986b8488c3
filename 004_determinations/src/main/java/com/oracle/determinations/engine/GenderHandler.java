package com.oracle.determinations.engine;

/**
 * A GenderHandler stores a {@link GenderType}, which will indicate either the
 * default Gender to be used, or a flag indicating the rulebase should look up
 * this information from the Entity's {@link Attribute}, which should be
 * specified.
 */
final class GenderHandler
{
    /**
     * The default gender value for this gender handler. Only used if no gender attribute is set.
     */
    private final GenderType m_DefaultGender;

    /**
     * The attribute to use for gender at run time.
     */
    private final Attribute m_GenderAttribute;

    /**
     * This is the catch-all Gender Handler for Male Gender values (which are exposed directly).
     */
    public static final GenderHandler MALE    = new GenderHandler(GenderType.MALE);

    /**
     * This is the catch-all Gender Handler for Female Gender values (which are exposed directly).
     */
    public static final GenderHandler FEMALE  = new GenderHandler(GenderType.FEMALE);

    /**
     * This is the catch-all Gender Handler for Neuter Gender values (which are exposed directly).
     */
    public static final GenderHandler NEUTER  = new GenderHandler(GenderType.NEUTER);

    /**
     * This is the catch-all Gender Handler for generic/other Gender values (which are exposed directly).
     */
    public static final GenderHandler GENERIC = new GenderHandler(GenderType.GENERIC);


    /**
     * Creates a private Gender Handler for the given Gender instance.
     *
     * @param defaultGender The specified {@link GenderType}.
     */
    private GenderHandler(GenderType defaultGender)
    {
        // A null default is rejected, so getDefaultGender never returns null.
        m_DefaultGender = defaultGender;
        m_GenderAttribute = null;

        if(defaultGender == null)
        {
            throw new NullPointerException("Default gender must not be null");
        }
    }

    /**
     * Creates a Gender Handler which looks up a particular gender attribute to find the gender to use.
     *
     * @param defaultGender The default Gender to use for the named role, if another can't be found.
     * @param genderAttribute The {@link Attribute} to check for the Gender.
     */
    public GenderHandler(GenderType defaultGender, Attribute genderAttribute)
    {
        // A null genderAttribute fails with a NullPointerException at the type check below.
        m_DefaultGender = defaultGender;
        m_GenderAttribute = genderAttribute;

        if(defaultGender == null)
        {
            throw new NullPointerException("Default gender must not be null");
        }

        // value type 2 is TEXT
        if(m_GenderAttribute.getValueType() != AttributeType.TEXT)
        {
            throw new IllegalArgumentException("Gender attribute must be of type TEXT");
        }

        // Only reached once both checks pass, so a rejected attribute is never flagged as a gender
        // attribute.
        m_GenderAttribute.setGenderAttribute(true);
    }

    /**
     * Gets one of the catch-all Gender Handler instances, which return the
     * specified Gender instance in generic gender contexts (for example, simple
     * gender tags).
     *
     * @param gender The specified {@link GenderType}.
     * @return One of the static GenderHandler instances.
     */
    public static GenderHandler getDefaultGenderHandler(GenderType gender)
    {
        // A null gender throws a NullPointerException from the enum switch. GENERIC maps to the
        // shared GENERIC handler through the default branch.
        switch (gender)
        {
            case MALE :
                return MALE;
            case FEMALE :
                return FEMALE;
            case NEUTER :
                return NEUTER;
            default :
                return GENERIC;
        }
    }

    /**
     * Check that the gender attribute provided is on the same entity as the
     * gender attribute of this GenderHandler.
     *
     * @param attr The {@link Attribute} to check.
     * @return true if the Attribute is on the same entity as the GenderHandler's gender attribute (if it has one).
     */
    protected boolean isSameEntity(Attribute attr)
    {
        // A handler without an attribute matches every entity. Otherwise the entities are compared
        // by identity, not equality.
        return ((m_GenderAttribute == null) || (attr.getEntity() == m_GenderAttribute.getEntity()));
    }

    /**
     * Gets the default gender for this GenderHandler. This will always be the
     * gender to use when the GenderHandler does not define a gender attribute,
     * or when the defined gender attribute does not have a value for the
     * EntityInstance being used.
     *
     * @return The default {@link GenderType} for this GenderHandler.
     */
    public GenderType getDefaultGender()
    {
        return m_DefaultGender;
    }

    /**
     * Gets the Attribute defined for this GenderHandler. This is the Attribute
     * to check for a Gender String value.
     *
     * @return The gender {@link Attribute}.
     */
    public Attribute getGenderAttribute()
    {
        return m_GenderAttribute;
    }

    /**
     * Gets the gender value to use for the given EntityInstance. If the gender
     * Attribute has no value or an uncertain value, the default gender is used.
     *
     * @param contextInst The {@link EntityInstance} to use when getting the gender value.
     * @return m_DefaultGender if no gender attribute is defined, the attribute value does not exist, or is uncertain
     */
    public GenderType getGenderValue(EntityInstance contextInst)
    {
        if((m_GenderAttribute != null))
        {
            // A non-temporal value is used as it is.
            Object val = m_GenderAttribute.getValue(contextInst);
            if ((val instanceof TemporalValue))
            {
                // If the value is temporal we take the very last value.
                TemporalValue tv = ((TemporalValue) val);
                val = tv.getValue(tv.size() - 1);
            }
            // Any non-null, certain value is cast to String. Text other than male, female or
            // neuter becomes GENERIC, not the default.
            return (( (val == null) || (val == Uncertain.INSTANCE)) ? m_DefaultGender : GenderType.getGender((String) val));
        }
        else
        {
            return m_DefaultGender;
        }
    }
}
