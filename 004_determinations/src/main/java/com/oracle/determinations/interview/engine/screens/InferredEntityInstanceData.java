package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

/**
 * A simple class used by the interview/GUI model to expose sufficient information to a UI renderer that it can infer
 * the existence of an entity instance. By inference, we mean that this entity instance doesn't exist in the current
 * session, but can be added during the course of the interview. This work focuses on relationships where the target
 * entity has an identifying relationship and/or identifying attribute that can be set by the end user during the
 * course of the interview.
 */
public final class InferredEntityInstanceData {
    /**
     * Each constructor sets one of identifyingRelationshipTarget and identifyingAttributeValue and
     * leaves the other null. Which one is non-null shows how the instance was inferred, unless a
     * null value was passed.
     */
    private final InterviewInstanceIdentifier identifier;
    private final InterviewInstanceIdentifier parent;
    private final InterviewInstanceIdentifier identifyingRelationshipTarget;
    private final Object identifyingAttributeValue;

    /**
     * Constructs an instance of this class for an entity instance that is inferred by its identifying
     * relationship.
     *
     * @param identifier the identifier of the entity instance that is being inferred.
     * @param parent the owner of the entity instance relationship that owns this inferred instance.
     * @param identifyingRelationshipTarget the identifier of the target of the identifying relationship.
     */
    public InferredEntityInstanceData(final InterviewInstanceIdentifier identifier, final InterviewInstanceIdentifier parent,
            final InterviewInstanceIdentifier identifyingRelationshipTarget) {
        this.identifier = identifier;
        this.parent = parent;
        this.identifyingRelationshipTarget = identifyingRelationshipTarget;
        // Final fields must be assigned in every constructor, hence the explicit null.
        identifyingAttributeValue = null;
    }

    /**
     * Constructs an instance of this class for an entity instance that is inferred by its identifying
     * attribute.
     *
     * @param identifier the identifier of the entity instance that is being inferred.
     * @param parent the owner of the entity instance relationship that owns this inferred instance.
     * @param identifyingAttributeValue the attribute value to use in dictating the contents of this entity instance.
     */
    public InferredEntityInstanceData(final InterviewInstanceIdentifier identifier, final InterviewInstanceIdentifier parent,
            final Object identifyingAttributeValue) {
        this.identifier = identifier;
        this.parent = parent;
        this.identifyingAttributeValue = identifyingAttributeValue;
        identifyingRelationshipTarget = null;
    }

    /**
     * Retrieves the identifier of the entity instance that is being (virtually) inferred.
     */
    public InterviewInstanceIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Retrieves the identifier of the entity instance that owns the inferred entity instance via the
     * latter's identifying relationship.
     */
    public InterviewInstanceIdentifier getParent() {
        return parent;
    }

    /**
     * Retrieves the identifier of the target entity of the identifying relationship that exists between
     * the parent entity instance and the inferred entity instance.
     */
    public InterviewInstanceIdentifier getIdentifyingRelationshipTarget() {
        // Null for an instance inferred by its identifying attribute.
        return identifyingRelationshipTarget;
    }

    /**
     * Retrieves the value of the identifying attribute associated with the inferred entity instance.
     */
    public Object getIdentifyingAttributeValue() {
        // Null for an instance inferred by its identifying relationship.
        return identifyingAttributeValue;
    }
}
