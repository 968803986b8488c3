/*
 * Captures the user-entered state of a rule session into a serializable snapshot, and can replay
 * that snapshot into another session. extractData walks every instance of every entity and records
 * the instance's known values that were set by the user. It stores relationship targets as
 * instance names, along with upload refs, the signature ref and containment-completeness flags,
 * grouping instances by entity name. applyData replays the snapshot in three passes: instances and
 * their values first, then relationships once every instance exists, then completeness flags. It
 * finishes by calling session.think().
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.UploadRef;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerialSessionData implements Serializable
{
  private static final long serialVersionUID = -7077073178656522926L;

  /**
   * Holds one instance's data. Attributes are keyed by attribute name, relationships by
   * relationship name with target instance names, and upload refs by upload-group name.
   */
  private final class SerialEntityInstance implements Serializable
  {
    private static final long serialVersionUID = 3758359956032408986L;

    private final InterviewInstanceIdentifier id;
    /**
     * Used by applyData to find the parent when the instance must be recreated. It is null only
     * for the global instance.
     */
    private final InterviewInstanceIdentifier parentId;
    private final HashMap<String,Object> attrValuesByName = new HashMap<>();
    /**
     * extractData always stores a list here. A null list would make applyData mark the
     * relationship unknown instead of setting targets.
     */
    private final HashMap<String,List<String>> targetsByRelName = new HashMap<>();
    private final HashMap<String,List<UploadRef>> uploadRefs = new HashMap<>();
    private UploadRef signatureRef;

    private SerialEntityInstance(InterviewInstanceIdentifier id, InterviewInstanceIdentifier parentId) {
      this.id = id;
      this.parentId = parentId;
    }
  }

  /**
   * Created up front and registered by the constructor, so extractData writes global data into it
   * rather than calling addInstance.
   */
  private final SerialEntityInstance globalInst = new SerialEntityInstance(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, null);
  private final HashMap<String,List<SerialEntityInstance>> instByEntityName = new HashMap<>();
  /**
   * Maps the parent instance's identifier to child entity name and then to its completeness flag.
   */
  private final HashMap<InterviewInstanceIdentifier,HashMap<String,Boolean>> containmentCompletenessMap = new HashMap<>();

  private SerialSessionData() {
    List<SerialEntityInstance> globalList = new ArrayList<>();
    globalList.add(globalInst);
    instByEntityName.put(globalInst.id.getEntityId(), globalList);
  }

  /**
   * Builds identifiers from the live instance and its parent. It then appends to the per-entity
   * list, creating the list on first use, so list order follows the order instances were visited.
   */
  private SerialEntityInstance addInstance(EntityInstance inst, EntityInstance parentInst) {
    SerialEntityInstance serialInst = new SerialEntityInstance(new InterviewInstanceIdentifier(inst), new InterviewInstanceIdentifier(parentInst));
    List<SerialEntityInstance> instList = instByEntityName.get(serialInst.id.getEntityId());

    if ( instList == null ) {
      instList = new ArrayList<>();
      instByEntityName.put(serialInst.id.getEntityId(), instList);
    }

    instList.add(serialInst);
    return serialInst;
  }

  private void setContainmentComplete(InterviewInstanceIdentifier parentId, String childEnt, boolean complete) {
    HashMap<String,Boolean> instComplete = containmentCompletenessMap.get(parentId);

    if ( instComplete == null ) {
      instComplete = new HashMap<>();
      containmentCompletenessMap.put(parentId, instComplete);
    }

    instComplete.put(childEnt, complete);
  }

  public void applyData(Session session) {
    final Rulebase rulebase = session.getRulebase();
    List<SerialEntityInstance> allSerialInstances = new ArrayList<>();
    HashMap<InterviewInstanceIdentifier,EntityInstance> allInstancesById = new HashMap<>();
    
    for ( Entity entity : rulebase.getEntities() ) {
      List<SerialEntityInstance> serialInstList = instByEntityName.get(entity.getName());

      if ( serialInstList != null && serialInstList.size() > 0 ) {
        for ( SerialEntityInstance serialInst : serialInstList ) {
          // Non-global instances are first looked up by identifier, so applying to a session that
          // already holds the instance updates it instead of duplicating it.
          EntityInstance inst = entity.isGlobal() ? session.getGlobalEntityInstance() : serialInst.id.findEntityInstance(session, rulebase);

          if ( inst == null ) {
            // Creating the instance requires its parent to already be findable in the session when
            // this entity is visited.
            inst = session.createEntityInstance(entity, serialInst.parentId.findEntityInstance(session, rulebase));
            inst.setName(serialInst.id.getInstanceName());
          }

          for ( String attrName : serialInst.attrValuesByName.keySet() ) {
            Attribute attr = entity.getAttribute(attrName);

            // Names no longer present in the rulebase are skipped silently. The same applies to
            // upload groups below.
            if ( attr != null ) {
              attr.setValue(inst, serialInst.attrValuesByName.get(attrName));
            }
          }
          
          for (String groupName : serialInst.uploadRefs.keySet()) {
            UploadGroup group = entity.getUploadGroup(groupName);
            
            if ( group != null ) {
              inst.setUploadRefs(group, serialInst.uploadRefs.get(groupName));
            }
          }
          
          inst.setSignatureRef(serialInst.signatureRef);

          allSerialInstances.add(serialInst);
          allInstancesById.put(serialInst.id, inst);
        }
      }
    }

    // Relationships are applied only after the first pass, so that target instances of any entity
    // already exist.
    for ( SerialEntityInstance serialInst : allSerialInstances ) {
      EntityInstance sourceInst = allInstancesById.get(serialInst.id);

      // Every entry of allSerialInstances was put into allInstancesById in the same loop, so this
      // lookup finds each one.
      if ( sourceInst == null ) {
        throw new RuntimeException("Invalid serialised session data is missing relationship source entity.");
      }

      Entity sourceEnt = sourceInst.getEntity();

      for ( Map.Entry<String,List<String>> entry : serialInst.targetsByRelName.entrySet() ) {
        Relationship rel = sourceEnt.getRelationship(entry.getKey());

        if ( rel != null ) {
          Entity targetEnt = rel.getTargetEntity();
          List<String> targetNames = entry.getValue();
          
          if (targetNames == null) {
        	  rel.setUnknown(sourceInst);
        	  continue;
          }
          
          List<EntityInstance> targetInst = new ArrayList<>(targetNames.size());

          for ( String targetName : targetNames ) {
            // Targets are resolved by instance name within the relationship's target entity.
            targetInst.add(targetEnt.getEntityInstance(session, targetName));
          }

          rel.setInstance(sourceInst, targetInst);
        }
      }
    }

    for ( InterviewInstanceIdentifier id : containmentCompletenessMap.keySet() ) {
      EntityInstance inst = id.findEntityInstance(session, rulebase);

      if ( inst != null ) {
        for ( Map.Entry<String,Boolean> completeEntry : containmentCompletenessMap.get(id).entrySet() ) {
          Entity targetEnt = rulebase.getEntity(completeEntry.getKey());

          // A flag is applied only if the named entity still exists, is still a child of this
          // instance's entity, and is not inferred.
          if ( targetEnt  != null && targetEnt.getParentEntity() == inst.getEntity() && !targetEnt.isInferred() ) {
            inst.markContainmentComplete(completeEntry.getValue(), targetEnt);
          }
        }
      }
    }

    // Recomputes inferred values now that all user data is in place.
    session.think();
  }

  public static SerialSessionData extractData(Session session) {
    SerialSessionData data = new SerialSessionData();
    Rulebase rulebase = session.getRulebase();

    for ( Entity entity : rulebase.getEntities() ) {
      for ( EntityInstance inst : entity.getEntityInstances(session) ) {
        final SerialEntityInstance serialInst = entity.isGlobal() ? data.globalInst : data.addInstance(inst, inst.getParent());
        
        for ( Attribute attr : entity.getAttributes() ) {
          // A value is kept if it is known and either user-set or the identifying attribute of an
          // inferred entity. For example, an unknown identifying attribute is still skipped.
          if ( !attr.isUnknown(inst) && ( attr.isUserSet(inst) || ( entity.isInferred() && attr == entity.getIdentifyingAttribute() ) ) ) {
            serialInst.attrValuesByName.put(attr.getName(), attr.getValue(inst));
          }
        }

        for ( Relationship rel : entity.getRelationships() ) {
          // Only the primary direction is kept, so each link is stored once. Containment is
          // excluded because parentId already records it.
          if ( rel.isPrimaryDirection() && !rel.isContainmentRelationship() && rel.isKnown(inst) && ( rel.isUserSet(inst) || ( entity.isInferred() && entity.getIdentifyingRelationship() == rel ) ) ) {
            List<String> targets = new ArrayList<>();

            for ( EntityInstance target : rel.getAllTargets(inst) ) {
              targets.add(target.getName());
            }

            serialInst.targetsByRelName.put(rel.getName(), targets);
          }
        }

        for (UploadGroup group : entity.getUploadGroups()) {
          // Every upload group of the entity is recorded, whatever it holds.
          serialInst.uploadRefs.put(group.getName(), inst.getUploadRefs(group));
        }

        serialInst.signatureRef = inst.getSignatureRef();

        for ( Entity childEnt : entity.getChildEntities() ) {
          data.setContainmentComplete(serialInst.id, childEnt.getName(), inst.isContainmentComplete(childEnt));
        }
      }
    }

    return data;
  }
}
