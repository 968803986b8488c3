package com.oracle.determinations.assess.data;

/**
 * Value error message container
 *
 */
public final class AssessValueError
{
    private String entityId;
    /**
     * Typed Object, so the instance identifier may be of any type the caller supplies.
     */
    private Object instanceId;
    private String attributeName;
    /**
     * Holds the value that produced the error, as given by the caller.
     */
    private Object attributeValue;
    private String message;

    /**
     * Values are stored as given with no checks; any of them may be null.
     */
    public AssessValueError(String entityId,
                            Object instanceId,
                            String attributeName,
                            Object value,
                            String message)
    {
        this.entityId = entityId;
        this.instanceId = instanceId;
        this.attributeName = attributeName;
        this.attributeValue = value;
        this.message = message;
    }


    /**
     * Returns the entity identifier
     *
     * @return the entity identifier
     */
    public String getEntityId()
    {
        return entityId;
    }


    /**
     * Returns the instance Identifier
     *
     * @return the instance Identifier
     */
    public Object getInstanceId()
    {
        return instanceId;
    }


    /**
     * Returns the attribute Name
     *
     * @return the attribute Name
     */
    public String getAttributeName()
    {
        return attributeName;
    }


    /**
     * Returns the attribute value
     *
     * @return the attribute value
     */
    public Object getAttributeValue()
    {
        return attributeValue;
    }


    /**
     * Returns the error message
     *
     * @return the error message
     */
    public String getMessage()
    {
        return message;
    }

}
