package com.oracle.determinations.interview.engine.checkpoints;

/**
 * This model exposes only a limited portion of the data that can be loaded from
 * a saved session checkpoint.
 */
public interface CheckpointDataModel
{
  /**
   * Return the attribute with the given identifier.
   * @param attrId The identifier for an attribute.
   * @return the attribute with the given identifier.
   */
  AttributeModel getAttrById(String attrId);

  /**
   * Return the upload group with the given identifier.
   * @param uploadGroupId The identifier for an upload group.
   * @return the upload group with the given identifier.
   */
  UploadGroupModel getUploadGroupById(String uploadGroupId);

  /**
   * Return the relationship with the given identifier.
   * @param relId The identifier for a relationship.
   * @return the relationship with the given identifier.
   */
  RelationshipModel getRelById(String relId);

}
