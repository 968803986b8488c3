/*
 * Records the creation of a child entity instance so that it can be undone. Rollback looks the
 * instance up in the session by entity and id and deletes it, while commit has nothing to keep.
 */
package com.oracle.determinations.engine;

final class AddEntityInstanceOperation implements Operation {

    private final int instanceId;
    private final int parentInstId;
    private final Entity newEnt;

    public AddEntityInstanceOperation(Entity newEntity, int newInstanceId, int parentInstanceId) {
        instanceId = newInstanceId;
        parentInstId = parentInstanceId;
        newEnt = newEntity;
    }

    @Override
    public String getSourceEntityName() {
        // The source is the parent entity under which the instance was added, not the new entity
        // itself.
        return newEnt.getParentEntity().getName();
    }

    @Override
    public int getSourceEntityInstanceId() {
        return parentInstId;
    }

    public String getNewEntityName() {
        return newEnt.getName();
    }

    public int getNewInstanceId() {
        return instanceId;
    }

    @Override
    public void rollback(Session session) {
        // The lookup uses the stored id, not an object reference.
        EntityInstance inst = session.getEntityInstanceById(newEnt, instanceId);
        session.deleteEntityInstanceInternal(inst);
    }

    @Override
    public void commit(Session session) {
        // Do nothing
    }

}
