package com.oracle.determinations.engine;

enum PersonType {
	THIRD_PERSON("ThirdPerson"),
	SECOND_PERSON("SecondPerson");

    PersonType(String value)
    {
        m_Value = value;
    }

    /**
     * Returns the bare value, e.g. "ThirdPerson", while toString wraps it.
     */
    public String getName()
    {
    	return m_Value;
    }
	/**
	 * Obtain a friendly string representation of the PersonType.
	 */
	@Override
	public String toString()
	{
		return "PersonType {" + m_Value + '}';
	}
	private final String	m_Value;
}
