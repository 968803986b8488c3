/*
 * Records the previous signature or upload list of one entity instance so that a session change
 * can be undone. The instance is kept as its entity plus identifier and is looked up again in the
 * session during rollback. A null group marks signature mode, where files holds a single
 * reference; a non-null group marks upload-group mode. commit drops the saved references once the
 * change is kept.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RollbackException;

import java.util.Arrays;

/**
 * Provides a way of undoing a change made to the signature or uploaded files of an EntityInstance.
 */
public final class UploadChangeOperation implements Operation {

    /**
     * The source entity.
     */
    private final Entity ent;
    /**
     * The source entity instance identifier.
     */
    private int instId;
    /**
     * The uploaded files which can be null.
     */
    private UploadRef[] files;
    /**
     * The upload group being affected
     */
    private final UploadGroup group;

    /**
     * Create an undo entry for some change made to an instance.
     * @param inst the entity instance containing the source entity and signature file.
     * @param signature the source signature file.
     */
    public UploadChangeOperation(EntityInstance inst, UploadRef signature) {
        ent = inst.getEntity();
        instId = inst.getIdentifier();
        group = null;
        // The signature is wrapped in a one-element array so that rollback can restore it from
        // files[0].
        files = new UploadRef[1];
        files[0] = signature;
    }

    /**
     * Create an undo entry for some change made to an instance.
     * @param inst the entity instance containing the source entity and uploaded files.
     * @param group the upload group being affected
     * @param files the source uploaded files or null.
     */
    public UploadChangeOperation(EntityInstance inst, UploadGroup group, UploadRef[] files) {
        instId = inst.getIdentifier();
        ent = inst.getEntity();
        this.group = group;
        this.files = files;
    }

    @Override
    public String getSourceEntityName(){
        return ent.getName();
    }

    @Override
    public int getSourceEntityInstanceId(){
        return instId;
    }

    @Override
    public void rollback(final Session session) {
        // Fails with RollbackException when the instance no longer exists in the session, with a
        // message naming either the signature or the group.
        final EntityInstance inst = ent.getEntityInstance(session, instId);
        if(inst == null){
            if (group == null) {
                throw new RollbackException( "Can not undo the change of the signature. The entity instance does not exist: "+instId);
            }
            throw new RollbackException( "Can not undo the change of uploads for group \""+group.getName()+"\". The entity instance does not exist: "+instId);
        }
        if (group != null) {
            // A null saved array restores the group with no uploads; otherwise the array is passed
            // on as a fixed-size list view.
            if (files == null) {
                inst.setUploadRefs(group, null);
            } else {
                inst.setUploadRefs(group, Arrays.asList(files));
            }
        } else {
            inst.setSignatureRef(files[0]);
        }
    }

    @Override
    public void commit(final Session session) {
        // Remove all references
        files = null;
    }
}
