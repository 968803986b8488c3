package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RollbackException;

import java.util.Arrays;

/**
 Action to undo a change to files uploaded to an entity instance. This
 can be an attempt to undo a change to the signature file associated with
 the entity instance.
 */
public final
class UploadChangeOperation implements Operation
  {
  /**
   Source entity for the operation.
   */
  private final Entity ent;

  /**
   Source entity instance identifier.
   */
  private int instId;

  /**
   Initial upload references.
   */
  private UploadRef[] files;

  /**
   Upload group for the operation. This is {@code null} for an operation on the signature file.
   */
  private final UploadGroup group;

  /**
   Constructs an undo operation to undo the change to uploaded files of an upload group.
   This cannot be used for a signature change.

   @param inst The entity instance whose uploads changed.
   @param group The upload group being uploaded.
   @param files The file uploads to restore. This may be {@code null}, in which case
   the uploads are cleared on rollback.
   */
  public UploadChangeOperation(final EntityInstance inst,
                               final UploadGroup group,
                               final UploadRef[] files)
    {
    // Only the entity and the instance identifier are kept, and rollback looks the instance up
    // again. The files array is held by reference, not copied.
    this.instId = inst.getIdentifier();
    this.ent = inst.getEntity();
    this.group = group;
    this.files = files;
    }

  /**
   Constructs an undo operation to undo the change to the signature. This cannot be
   used for uploads to a group.

   @param inst The entity instance whose signature changed.
   @param signature The signature upload reference to restore.
   */
  public UploadChangeOperation(final EntityInstance inst,
                               final UploadRef signature)
    {
    this.ent = inst.getEntity();
    this.instId = inst.getIdentifier();
    this.group = null;
    // A one-element array holds the signature. group stays null, which is what sends rollback down
    // the signature branch.
    this.files = new UploadRef[1];
    this.files[0] = signature;
    }

  /**
   Returns the name of the source entity for this operation.
   @return The name of the entity to which the operation applies.
   */
  public String getSourceEntityName()
    {
    return ent.getName();
    }

  /**
   Returns the identifier of the source entity instance for this
   operation.
   @return The identifier of the entity instance to which the operation applies.
   */
  public int getSourceEntityInstanceId()
    {
    return instId;
    }

  /**
   Rolls back this operation.
   @param session The session for the rollback.
   */
  public void rollback(Session session)
    {
    // The instance is fetched by identifier from the given session, so it need not be the object
    // seen at construction.
    final EntityInstance inst = ent.getEntityInstance(session, instId);
    if (inst != null)
      {
      // Only the group constructor sets a non-null group. Arrays.asList wraps the stored array
      // without copying it.
      if (group != null)
        {
        // We are undoing a change to an upload group
        if (files == null)
          {
          // no previous uploads, so clear them
          inst.setUploadRefs(group, null);
          }
        else
          {
          // Restore the previous uploads
          inst.setUploadRefs(group, Arrays.asList(files));
          }
        }
      else
        {
        // We are undoing a change to the signature
        inst.setSignatureRef(files[0]);
        }
      }
    else
      {
      // The entity instance no longer exists, so the change cannot be undone.
      throw new RollbackException("Can not undo the change of uploads" +
                                  (group != null ? " for group \"" + group.getName() + "\"" : "") +
                                  ". The entity instance does not exist: " + instId);
      }
    }

  /**
   Commits the operation. The action is to clear the file upload data
   */
  public void commit(Session session)
    {
    // After commit, files is null and the earlier uploads are no longer held.
    files = null;
    }
  }
