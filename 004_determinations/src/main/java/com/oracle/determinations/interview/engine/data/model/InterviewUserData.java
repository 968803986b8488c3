/*
 * Holds the input data for an interview as instances indexed two ways, by identifier in instHash
 * and by entity id in instByEntity, together with per-parent, per-child-entity containment
 * completion flags. The constructor seeds the global instance into both indexes. createInstance
 * keeps the two indexes in step, rejects duplicates and can set the parent's completion flag.
 * cloneData builds a new container from a rule session by walking every entity instance and
 * copying its known values, uploads, signature, relationships and completion flags.
 */
package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.InterviewDataException;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for user data that is used as input to an interview session. The current state of the
 * interview can always be converted into this format. This is a collection of
 * {@link InterviewEntityInstance} objects along with containment completion data.
 *
 */
public final class InterviewUserData implements Serializable{
   private static final long serialVersionUID = -9018770643078530214L;

   /**
    * Created by the constructor rather than by createInstance; getOrCreateInstance and cloneData
    * return it directly for the global entity.
    */
   private final InterviewEntityInstance globalInst;
   /**
    * Per-entity lists in creation order; createInstance adds each instance to both this map and
    * instHash.
    */
   private final HashMap<String, List<InterviewEntityInstance>> instByEntity =
      new HashMap<String, List<InterviewEntityInstance>>();
   private final HashMap<InterviewInstanceIdentifier, InterviewEntityInstance> instHash =
      new HashMap<InterviewInstanceIdentifier, InterviewEntityInstance>();
   /**
    * Parent identifier to child entity id to completion flag; a missing entry means the flag was
    * never recorded.
    */
   private final HashMap<InterviewInstanceIdentifier, HashMap<String, Boolean>> containmentCompletenessMap =
      new HashMap<InterviewInstanceIdentifier, HashMap<String, Boolean>>();

   /**
    * The global instance is registered in both indexes so that lookups by GLOBAL_IDENTIFIER or by
    * its entity id find it. It has no parent and has status UPDATE.
    */
   public InterviewUserData(){
      globalInst =
         new InterviewEntityInstance(this, InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, null, InterviewInstanceStatus.UPDATE);
      List<InterviewEntityInstance> globalInsts = new ArrayList<InterviewEntityInstance>(0);
      globalInsts.add(globalInst);
      instByEntity.put(globalInst.getEntityId(), globalInsts);
      instHash.put(globalInst.getIdentifier(), globalInst);
   }

   public InterviewEntityInstance getGlobalInstance(){
      return globalInst;
   }

   /**
    * This and the next two getters return read-only views backed by the live maps, so later
    * additions show through them.
    */
   public Map<String, List<InterviewEntityInstance>> getAllInstancesByEntity(){
      return Collections.unmodifiableMap(instByEntity);
   }

   public List<InterviewEntityInstance> getInstancesForEntity(final String entityId){
      List<InterviewEntityInstance> insts = instByEntity.get(entityId);
      return insts != null ? Collections.unmodifiableList(insts) : Collections.<InterviewEntityInstance>emptyList();
   }

   public Collection<InterviewEntityInstance> getAllInstances(){
      return Collections.unmodifiableCollection(instHash.values());
   }

   /**
    * Builds the key with the public identifier constructor, which also parses composite names.
    * Returns null when nothing matches, whereas getInstance throws.
    */
   public InterviewEntityInstance findInstance(final String entityId, final String instName){
      return instHash.get(new InterviewInstanceIdentifier(entityId, instName));
   }

   public InterviewEntityInstance getInstance(final InterviewInstanceIdentifier identifier){
      final InterviewEntityInstance inst = instHash.get(identifier);
      if(inst == null){
         throw new InterviewDataException("missing entity instance: " + identifier.toString());
      }
      return inst;
   }

   public InterviewEntityInstance findInstance(final InterviewInstanceIdentifier identifier){
      return instHash.get(identifier);
   }

   /**
    * An existing instance is returned without touching the completion flags. Only a missing one is
    * created, and creating it marks the parent's containment of its entity complete.
    */
   public InterviewEntityInstance getOrCreateInstance(final InterviewInstanceIdentifier ident, final InterviewInstanceIdentifier parentIdent){
      if(ident.equals(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER)){
         return globalInst;
      }
      InterviewEntityInstance inst = instHash.get(ident);
      if(inst == null){
         inst = createInstance(ident, parentIdent);
      }
      return inst;
   }

   /**
    * Defaults: marks the parent's containment of this entity complete and uses status UPDATE.
    */
   public InterviewEntityInstance createInstance(final InterviewInstanceIdentifier ident, final InterviewInstanceIdentifier parentIdent){
      return createInstance(ident, parentIdent, Boolean.TRUE, InterviewInstanceStatus.UPDATE);
   }

   public InterviewEntityInstance createInstance(final InterviewInstanceIdentifier ident, final InterviewInstanceIdentifier parentIdent, final byte status){
      return createInstance(ident, parentIdent, Boolean.TRUE, status);
   }

   /**
    * A duplicate identifier throws before any state changes. A null markComplete leaves the flags
    * alone; cloneData relies on this and copies the flags from the session afterwards. The parent
    * is not checked to exist in this container.
    */
   public InterviewEntityInstance createInstance(final InterviewInstanceIdentifier ident, final InterviewInstanceIdentifier parentIdent, final Boolean markComplete, final byte status){
      if(instHash.containsKey(ident)){
         throw new InterviewEngineException("Instance already exists: " + ident);
      }
      InterviewEntityInstance inst = new InterviewEntityInstance(this, ident, parentIdent, status);
      if(markComplete != null){
         setContainmentComplete(parentIdent, ident.getEntityId(), markComplete);
      }
      instHash.put(ident, inst);
      List<InterviewEntityInstance> instSet = instByEntity.get(ident.getEntityId());
      if(instSet == null){
         instSet = new ArrayList<InterviewEntityInstance>();
         instByEntity.put(ident.getEntityId(), instSet);
      }
      instSet.add(inst);

      return inst;
   }

   /**
    * A later call for the same parent and child entity overwrites the earlier flag.
    */
   public void setContainmentComplete(final InterviewInstanceIdentifier parentInst, final String childEntityId, final boolean complete){
      HashMap<String, Boolean> instComplete = containmentCompletenessMap.get(parentInst);
      if(instComplete == null){
         instComplete = new HashMap<String, Boolean>();
         containmentCompletenessMap.put(parentInst, instComplete);
      }
      instComplete.put(childEntityId, complete);
   }

   /**
    * Three-state result: null when the parent or the child entity has no recorded flag.
    */
   public Boolean isContainmentComplete(final InterviewInstanceIdentifier parentInst, final String childEntityId){
      return containmentCompletenessMap.containsKey(parentInst) ? containmentCompletenessMap.get(parentInst).get(childEntityId) : null;
   }

   public Map<InterviewInstanceIdentifier, HashMap<String, Boolean>> getContainmentCompletenessMap(){
      return Collections.unmodifiableMap(containmentCompletenessMap);
   }

   /**
    * Also copies values and relationships that the rules inferred, not just those the user set.
    */
   public static InterviewUserData cloneDataIncludingInferred(final InterviewSession interviewSession){
      return cloneData(interviewSession, true);
   }

   /**
    * Copies only user-set values and relationships, plus the identifying ones of inferred
    * entities.
    */
   public static InterviewUserData cloneData(final InterviewSession interviewSession){
      return cloneData(interviewSession, false);
   }

   /**
    * Walks every entity and instance of the session in rulebase order. Global instances map onto
    * the container's own global instance; all other instances are created with status ADD and a
    * null completion flag. Creating a child does not need its parent to be present yet.
    */
   private static InterviewUserData cloneData(final InterviewSession interviewSession, boolean cloneInferredValues){
      final InterviewUserData data = new InterviewUserData();
      final Session ruleSession = interviewSession.getRuleSession();
      for(Entity ent : ruleSession.getRulebase().getEntities()){
         for(EntityInstance inst : ent.getEntityInstances(ruleSession)){
            final InterviewEntityInstance interviewInst;
            if(ent.isGlobal()){
               interviewInst = data.globalInst;
            } else{
               interviewInst = data.createInstance(
                  new InterviewInstanceIdentifier(inst),
                  new InterviewInstanceIdentifier(inst.getParent()),
                  null,
                  InterviewInstanceStatus.ADD
               );
            }
            // A value is copied only when it is known and is user-set, or inferred values are
            // being cloned, or it is the identifying attribute of an inferred entity.
            for(Attribute attr : ent.getAttributes()){
               if(!attr.isUnknown(inst) &&
                  (attr.isUserSet(inst) ||
                     cloneInferredValues ||
                     (ent.isInferred() && ent.getIdentifyingAttribute() == attr))){
                  interviewInst.setAttribute(attr.getName(), attr.getValue(inst));
               }
            }
            // Only groups whose upload list is non-null are copied.
            for(UploadGroup group : ent.getUploadGroups()){
               List<UploadFile> uploads = inst.getUploads(group);
               if(uploads != null){
                  interviewInst.setUploads(group.getName(), uploads);
               }
            }
            // Copies the session instance's signature.
            interviewInst.setNewSignature(inst.getSignature());
            // Only primary-direction, non-containment relationships are copied; containment is
            // carried by the parent identifiers and the completion flags.
            for(Relationship rel : ent.getRelationships()){
               if(rel.isPrimaryDirection() &&
                  !rel.isContainmentRelationship()){
                  if(rel.isKnown(inst) &&
                     (rel.isUserSet(inst) ||
                        cloneInferredValues ||
                        (ent.isInferred() && ent.getIdentifyingRelationship() == rel))){

                     // Targets are stored by instance name, not as full identifiers.
                     List<EntityInstance> instTargets = rel.getKnownTargets(inst);
                     List<String> targetNames = new ArrayList<String>(instTargets.size());
                     for(EntityInstance targetInst : instTargets){
                        targetNames.add(targetInst.getName());
                     }
                     interviewInst.setRelationship(rel.getName(), targetNames);
                  }
               }
            }
            for(Entity childEnt : ent.getChildEntities()){
               // Because the instance was created with a null flag, these session values are the
               // only completion flags recorded for this parent.
               data.setContainmentComplete(interviewInst.getIdentifier(), childEnt.getName(), inst.isContainmentComplete(childEnt));
            }
         }
      }

      return data;
   }

}
