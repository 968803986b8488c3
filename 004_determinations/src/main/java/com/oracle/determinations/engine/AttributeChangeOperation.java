/*
 * Undo record for one attribute value change: it keeps the attribute, the owning instance's
 * identifier and the value held before the change. On rollback it resolves the instance again from
 * the session it is given and writes the old value back. Commit needs no work.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RollbackException;

/**
 * Represents the operation to change an attribute value
 */
final class AttributeChangeOperation implements Operation {

    private final int instanceId;
    private final Object oldVal;
    private final Attribute attr;

    AttributeChangeOperation(Attribute attr, EntityInstance inst, Object oldVal) {
        this.attr = attr;
        // Only the identifier is stored, so the instance is looked up from the session passed to
        // rollback rather than held directly.
        this.instanceId = inst.getIdentifier();
        this.oldVal = oldVal;
    }

    @Override
    public String getSourceEntityName() {
        return attr.getEntity().getName();
    }

    @Override
    public int getSourceEntityInstanceId() {
        return instanceId;
    }

    @Override
    public void rollback(Session session) {
        // A global entity's instance comes straight from the session; any other entity is looked
        // up by entity and stored id.
        EntityInstance inst = attr.getEntity().isGlobal() ? session.getGlobalEntityInstance()
                : session.getEntityInstanceById(attr.getEntity(), instanceId);
        if (inst == null) {
            throw new RollbackException("Can not undo the change of attribute value \"" + attr.getName()
                    + "\". The entity instance does not exist: " + instanceId);
        }
        // The old value is restored through the setter that matches the attribute's value type,
        // boolean or non-boolean.
        if (attr.getValueType() == AttributeType.BOOLEAN) {
            inst.setBooleanValue(attr, oldVal, true);
        } else {
            inst.setNonBooleanValue(attr, oldVal, true);
        }
    }

    @Override
    public void commit(Session session) {
        // Nothing to do
    }
}
