package com.oracle.determinations.assess.batch.event;

/**
 * Base class for all batch events.
 */
public abstract class BatchEvent {

    /** Event name. */
    private final String name;

    /** Entity id. */
    private final String entityId;

    /** Instance id. */
    private final Object instanceId;

    /** Attribute name. */
    private final String attributeName;

    /** Message. */
    private final String message;

    /**
     * Create a new {@link BatchEvent} instance.
     *
     * @param name The event name.
     * @param entityId The entity id.
     * @param instanceId The instance id.
     * @param attributeName The attribute name.
     * @param message The message.
     */
    protected BatchEvent(final String name,
                         final String entityId,
                         final Object instanceId,
                         final String attributeName,
                         final String message) {
        // All fields are final and set only here, so an event never changes after construction. No
        // argument is checked, so any of them may be null.
        this.name = name;
        this.entityId = entityId;
        this.instanceId = instanceId;
        this.attributeName = attributeName;
        this.message = message;
    }

    /**
     * Get the event name.
     * 
     * @return Event name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the entity id.
     *
     * @return Entity id.
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * Check if the instance id exists.
     *
     * @return {@code true} if the instance id exists.
     */
    public boolean hasInstanceId() {
        // Test this before using getInstanceId(), since case read errors always pass a null
        // instance id and other constructors accept one.
        return instanceId != null;
    }

    /**
     * Get the instance id.
     *
     * @return Instance id.
     */
    public Object getInstanceId() {
        return instanceId;
    }

    /**
     * Get the message.
     * 
     * @return Message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get the attribute name.
     *
     * @return Attribute name.
     */
    public String getAttributeName() {
        // Null for every subtype except value errors, which take it from the value error.
        return attributeName;
    }
}
