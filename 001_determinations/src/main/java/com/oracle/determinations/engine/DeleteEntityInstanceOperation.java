/*
 * Undo record for deleting an entity instance inside a session transaction. The constructor marks
 * the instance deleted as it is recorded. rollback reattaches it under its parent, found again by
 * id, then replays the saved relationship values. commit invalidates it for good, and the
 * containing instance is reported as the source.
 */
package com.oracle.determinations.engine;

import java.util.List;

/**
 * Records the deletion of an entity instance within a transaction. The instance is only marked
 * deleted and keeps its data, so rollback can attach it again and put back the relationship
 * values the deletion changed.
 */
final class DeleteEntityInstanceOperation implements Operation {

    private final EntityInstance instance;
    private final int parentInstId;
    private final List<SavedRelationship> savedRelationships;

    /**
     * @param instance the deleted instance, already detached from the session
     * @param parentInstanceId the id of the instance that contained it
     * @param savedRelationships the relationship values that held the instance before deletion
     */
    public DeleteEntityInstanceOperation(EntityInstance instance, int parentInstanceId,
            List<SavedRelationship> savedRelationships) {
        this.instance = instance;
        this.parentInstId = parentInstanceId;
        this.savedRelationships = savedRelationships;
        // Marking happens as the operation is created, so recording it is itself part of the
        // deletion.
        instance.markDeleted();
    }

    @Override
    public String getSourceEntityName() {
        // As for AddEntityInstanceOperation, the source is the containing instance, so deleting
        // an instance added in the same transaction is still recorded.
        return this.instance.getEntity().getParentEntity().getName();
    }

    @Override
    public int getSourceEntityInstanceId() {
        return this.parentInstId;
    }

    @Override
    public void rollback(Session session) {
        // The parent is looked up afresh by its entity and id at rollback time.
        EntityInstance parent = session.getEntityInstanceById(this.instance.getEntity().getParentEntity(), this.parentInstId);
        session.attachInstance(this.instance, parent);
        // Reverses the markDeleted done in the constructor once the instance is attached again.
        this.instance.markRestored();
        // Restoring the saved values last also puts the instance back at its old position in the
        // parent's containment list, which attachInstance appends to.
        for (SavedRelationship saved : this.savedRelationships) {
            saved.instance.setRelationship(saved.relationship, saved.value);
        }
    }

    @Override
    public void commit(Session session) {
        // Only now does the instance lose its data; until commit, rollback needs it intact.
        this.instance.invalidate();
    }
}
