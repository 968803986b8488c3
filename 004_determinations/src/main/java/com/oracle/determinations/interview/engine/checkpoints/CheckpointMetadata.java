/*
 * Holds the metadata read from a checkpoint: attributes, entities, relationships and upload
 * groups, each in a map keyed by id, plus the release version and rulebase id.
 * CheckpointInspector's readMetadata fills it by calling the setters and create methods while
 * walking the XML, and afterwards reads getAllEntities to link children to parents. Each create or
 * set stores its object under the given id, so a repeated id replaces the earlier entry. Lookups
 * by an unknown id return null.
 */
package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.RelationshipType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata information loaded from a saved session checkpoint.
 */
public final class CheckpointMetadata implements CheckpointDataModel
{

  // Metadata
  private                HashMap<String, AttributeMetadata>     attrById   = new HashMap<>();
  private                HashMap<String, EntityMetadata>         entById    = new HashMap<>();
  private                HashMap<String, RelationshipMetadata>   relById    = new HashMap<>();
  private                HashMap<String, UploadGroupMetadata>    uploadById = new HashMap<>();
  private                String                                  releaseVersion;
  private                String                                  rbId;

  /**
   * Package-private, so instances start empty and are filled only by code in this package.
   */
  CheckpointMetadata()
  {
  }

  // Access methods and factories
  public String getReleaseVersion()
  {
    return this.releaseVersion;
  }

  void setReleaseVersion(String releaseVersion)
  {
    this.releaseVersion = releaseVersion;
  }

  public String getRulebaseId()
  {
    return this.rbId;
  }

  void setRulebaseId(final String rulebaseId)
  {
    this.rbId = rulebaseId;
  }

  @Override
  public AttributeMetadata getAttrById(final String attrId)
  {
    return this.attrById.get(attrId);
  }

  void setAttrById(final String attrId, final AttributeMetadata attr)
  {
    this.attrById.put(attrId, attr);
  }

  void setUploadGroupById(final String uploadGroupId, final UploadGroupMetadata upGrp)
  {
    this.uploadById.put(uploadGroupId, upGrp);
  }

  public EntityMetadata getEntById(final String entId)
  {
    return this.entById.get(entId);
  }

  @Override
  public UploadGroupMetadata getUploadGroupById(final String upgId)
  {
    return this.uploadById.get(upgId);
  }

  public Collection<EntityMetadata> getAllEntities()
  {
    // The parent-first order is rebuilt from the map on every call rather than cached.
    return Collections.unmodifiableCollection(CheckpointMetadata.entitiesByHierarchy(this.entById));
  }

  public Collection<RelationshipMetadata> getAllRelationships()
  {
    // These collections are read-only views over the live maps, so objects created later still
    // appear in them.
    return Collections.unmodifiableCollection(this.relById.values());
  }

  public Collection<AttributeMetadata> getAllAttributes()
  {
    return Collections.unmodifiableCollection(this.attrById.values());
  }

  public Collection<UploadGroupMetadata> getAllUploadGroups()
  {
    return Collections.unmodifiableCollection(this.uploadById.values());
  }

  /**
   * Retrieves the relationship with the specified id.
   * @param relId Id of relationship to find
   * @return the relationship with the specified id. May be <code>null</code>
   */
  @Override
  public RelationshipMetadata getRelById(final String relId)
  {
    return this.relById.get(relId);
  }

  public EntityMetadata createEntity(final String id, final String parentId, final boolean inferred)
  {
    final EntityMetadata entityMetadata = new EntityMetadata(this, id, parentId, inferred);
    // A second entity with the same id replaces the first in lookups.
    this.entById.put(id, entityMetadata);
    return entityMetadata;
  }

  public RelationshipMetadata createReferenceRelationship(final String relId, final RelationshipType relType, final String entId, final String targetEntId, final boolean inferred)
  {
    final RelationshipMetadata relationshipMetadata = new RelationshipMetadata(this, relId, relType, entId, targetEntId, false, inferred);
    this.relById.put(relId, relationshipMetadata);
    return relationshipMetadata;
  }

  public RelationshipMetadata createContainmentRelationship(final String relId, final RelationshipType relType, final String entId, final String targetEntId)
  {
    // Containment relationships pass true and a null inferred flag, where reference relationships
    // pass false and the caller's flag.
    final RelationshipMetadata relationshipMetadata = new RelationshipMetadata(this, relId, relType, entId, targetEntId, true, null);
    this.relById.put(relId, relationshipMetadata);
    return relationshipMetadata;
  }

  private static List<EntityMetadata> entitiesByHierarchy(Map<String, EntityMetadata> entById)
  {
    List<EntityMetadata> entities = new ArrayList<>();
    List<EntityMetadata> values   = new ArrayList<>(entById.values());
    final int            entCount = values.size();
    int                  count    = 0;

    // With zero or one entity there is nothing to order, so the copied list is returned unsorted.
    if( entCount < 2 )
      return values;

    // Sorting by name fixes the order among siblings, so the result does not depend on HashMap
    // iteration order.
    Collections.sort(values, new EntityMetadataComparator());

    for ( EntityMetadata e : values )
    {
      // Entities without a parent are the roots and go first.
      if ( e.getParentEntity() == null )
      {
        entities.add(e);
        count++;
      }
    }

    // Each pass adds entities whose parent is already placed, and the loop stops when every entity
    // is placed or a pass adds none. With roots A, B and child C of A, the first pass places C. An
    // entity whose parent chain never reaches a placed entity is left out of the result.
    while ( count > 0 && entities.size() < entCount )
    {
      count = 0;
      for ( EntityMetadata e : values )
      {
        // contains scans the list, so each pass costs time quadratic in the number of entities.
        if ( !entities.contains(e) )
        {
          EntityMetadata parentEntity = e.getParentEntity();
          if ( parentEntity != null && entities.contains(parentEntity) )
          {
            entities.add(e);
            count++;
          }
        }
      }
    }

    return entities;
  }

  private final static class EntityMetadataComparator implements Comparator<EntityMetadata>
  {

    @Override
    public int compare(final EntityMetadata e1,
                       final EntityMetadata e2)
    {
      final String n1 = e1.getName();
      // Entities with a null name sort before named ones.
      if ( n1 == null )
        return -1;

      final String n2 = e2.getName();
      if ( n2 == null )
        return 1;
      return n1.compareTo(n2);
    }
  }
}
