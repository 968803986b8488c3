/*
 * Holds the data model described by a checkpoint's session metadata, keeping attributes, entities,
 * relationships and upload groups in id-keyed maps. The create methods build entities and
 * relationships with a back reference to this instance and register them, and the package-private
 * setters register attributes and upload groups. Lookups return null for unknown ids. The
 * collection getters return read-only views, and getAllEntities orders entities so that each
 * parent comes before its children.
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

public final class CheckpointMetadata implements CheckpointDataModel {


    private String releaseVersion;
    private String rbId;
    
    /**
     * Package-private, so only code in this package, such as CheckpointInspector.readMetadata,
     * creates instances.
     */
    CheckpointMetadata() {
        
    }
    
    public String getReleaseVersion() {
        return this.releaseVersion;
    }
    
    void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }
    
    public String getRulebaseId() {
        return this.rbId;
    }
    
    void setRulebaseId(String rulebaseId) {
        this.rbId = rulebaseId;
    }
    
    @Override
    public AttributeMetadata getAttrById(String attrId) {
        return this.attrById.get(attrId);
    }
    
    void setAttrById(String attrId, AttributeMetadata attr) {
        this.attrById.put(attrId, attr);
    }
    
    void setUploadGroupById(String uploadGroupId, UploadGroupMetadata upGrp) {
        this.uploadById.put(uploadGroupId, upGrp);
    }
    
    public EntityMetadata getEntById(String entId) {
        return this.entById.get(entId);
    }

    @Override
    public UploadGroupMetadata getUploadGroupById(String upgId) {
        return this.uploadById.get(upgId);
    }

    public Collection<EntityMetadata> getAllEntities() {
        return Collections.unmodifiableCollection(entitiesByHierarchy(this.entById));
    }
    
    public Collection<RelationshipMetadata> getAllRelationships() {
        return Collections.unmodifiableCollection(this.relById.values());
    }
    
    public Collection<AttributeMetadata> getAllAttributes() {
        return Collections.unmodifiableCollection(this.attrById.values());
    }

    public Collection<UploadGroupMetadata> getAllUploadGroups() {
        return Collections.unmodifiableCollection(uploadById.values());
    }
    
    @Override
    public RelationshipMetadata getRelById(String relId) {
        return this.relById.get(relId);
    }
    
    /**
     * A repeated id replaces the earlier entity in the map without any error.
     */
    public EntityMetadata createEntity(String id, String parentId, boolean inferred) {
        EntityMetadata entityMetadata = new EntityMetadata(this, id, parentId, inferred);
        this.entById.put(id, entityMetadata);
        
        return entityMetadata;
    }
    
    public RelationshipMetadata createReferenceRelationship(String relId, RelationshipType relType, String entId, String targetEntId, boolean inferred) {
        // Reference relationships are stored with the containment flag false and the caller's
        // inferred flag.
        RelationshipMetadata relationshipMetadata = new RelationshipMetadata(this, relId, relType, entId, targetEntId, false, inferred);                
        this.relById.put(relId, relationshipMetadata);

        return relationshipMetadata;
    }
    
    public RelationshipMetadata createContainmentRelationship(String relId, RelationshipType relType, String entId, String targetEntId) {
        // Containment relationships are stored with the containment flag true and a null inferred
        // flag; they share relById with reference relationships, so equal ids overwrite each
        // other.
        RelationshipMetadata relationshipMetadata = new RelationshipMetadata(this, relId, relType, entId, targetEntId, true, null);                
        this.relById.put(relId, relationshipMetadata);

        return relationshipMetadata;
    }

    
    private final HashMap<String, AttributeMetadata> attrById = new HashMap<>();
    private final HashMap<String, EntityMetadata> entById = new HashMap<>();
    private final HashMap<String, RelationshipMetadata> relById = new HashMap<>();
    private final HashMap<String, UploadGroupMetadata> uploadById = new HashMap<>();

    /**
     * Sorts entities by name, takes those without a parent entity as roots, then keeps making
     * passes that add any entity whose parent is already listed, until every entity is listed or a
     * pass adds nothing. For roots A, children B of A and C of B, the first pass gives [A] and the
     * next adds B and then C. Entities whose parent chain never reaches a root are left out.
     */
    private static List<EntityMetadata> entitiesByHierarchy(Map<String, EntityMetadata> entById) {
        List<EntityMetadata> entities = new ArrayList<>();
        List<EntityMetadata> values = new ArrayList<>(entById.values());        
        int entCount = values.size();
        
        // Zero or one entity is returned as is, without the parent check.
        if (entCount < 2)
            return values;
        
        Collections.sort(values, new EntityMetadataComparator());
        
        int count = 0;
        
        for (EntityMetadata e : values) {
            if (e.getParentEntity() == null) {
                entities.add(e);
                ++count;
            }
        }
        
        // count is the number of entities added by the last pass; zero means no further entity can
        // be placed.
        while (count > 0 && entities.size() < entCount) {
            count = 0;
            
            for (EntityMetadata e : values) {
                if (!entities.contains(e)) {
                    EntityMetadata parentEntity = e.getParentEntity();

                    if (parentEntity != null && entities.contains(parentEntity)) {
                        entities.add(e);
                        ++count;
                    }
                }
            }
        }
        
        return entities;
    }


    /**
     * Orders entities by name, with a null first name sorting before the other and a null second
     * name after.
     */
    private static final class EntityMetadataComparator implements Comparator<EntityMetadata> {
        @Override
        public int compare(EntityMetadata e1, EntityMetadata e2) {
            String n1 = e1.getName();
            
            if (n1 == null)
                return -1;
                
            String n2 = e2.getName();
            
            if (n2 == null)
                return 1;
            
            return n1.compareTo(n2);
        }
    }
}
