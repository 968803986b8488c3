/*
 * Holds the captured data of one interview entity instance: attribute values by id, relationship
 * targets by relationship id, upload files by group name, and a pending signature change. Each
 * keyed getter throws InterviewDataException when its key was never set, so callers check the
 * matching has method first. A key stored with a null value counts as set and is not the same as
 * an absent key. Read views of the maps and target lists are unmodifiable wrappers, while setters
 * replace a whole entry. Children are found by scanning the owning InterviewUserData for instances
 * of a named entity whose parent identifier equals this one.
 */
package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.exceptions.InterviewDataException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a data class or an entity related to the supplied Rulebase
 * This class is the fundamental storage of attribute and relationship values.
 * A data instance is identified using an InterviewInstanceIdentifier and
 * holds its attribute values, relationship targets and uploaded files.
 * This class is merely a data bag.
 * 
 */
public final class InterviewEntityInstance implements Serializable{
        
 
	private static final long serialVersionUID = -621657997397999494L;
	/**
	 * Null when the instance has no parent; getChildren skips instances whose parent is null.
	 */
	private final InterviewInstanceIdentifier parentIdent;
        private final InterviewInstanceIdentifier ident;
        private final InterviewUserData ownerDataSet;
        private final byte status;
        private final HashMap<String, Object> attrVals = new HashMap<String, Object>(); // id -> attr value
        /**
         * A key mapped to null marks an unknown relationship, and an empty list marks a known
         * relationship with no targets. An absent key means no value was set.
         */
        private final HashMap<String, List<String>> relns = new HashMap<String, List<String>>(); // relnId -> targets
        private final HashMap<String, List<UploadFile>> uploads;
        /**
         * Pending signature changes, a new file and a delete flag; this class only records them
         * and does not act on them.
         */
        private UploadFile newSignature = null;
        private boolean deleteSignature = false;

        InterviewEntityInstance(InterviewUserData owner, InterviewInstanceIdentifier ident, InterviewInstanceIdentifier parentIdent,  byte status) {
            this.ident = ident;
            this.parentIdent = parentIdent;
            this.ownerDataSet = owner;
            this.status = status;
            this.uploads = new HashMap<String, List<UploadFile>>();
            
        }

        public InterviewInstanceIdentifier getIdentifier() {
            return ident;
        }

        public InterviewInstanceIdentifier getParentIdent() {
            return parentIdent;
        }

        public String getInstanceName() {
            return ident.getInstanceName();
        }

        public String getEntityId() {
            return ident.getEntityId();
        }

        public byte getStatus() {
            return status;
        }

        public Object getValue(String attributeId) {
            // Tests the key rather than the value, so an attribute set to null returns null
            // instead of throwing.
            if (!attrVals.containsKey(attributeId)) {
                throw new InterviewDataException("No value for attribute \"" + attributeId + "\" in instance \"" + ident.toString() + "\".");
            }
            return attrVals.get(attributeId);
        }
        
        public boolean hasAttributeValue(String attributeId) {
            return attrVals.containsKey(attributeId);
        }
        
        public void setAttribute(String attributeId, Object value){
                attrVals.put(attributeId, value);
        }
        
        public boolean isAttributeUncertain(String attributeId){
                // Compares by identity against the Uncertain singleton; an attribute with no value
                // counts as not uncertain rather than throwing.
                return hasAttributeValue(attributeId) && getValue(attributeId) == Uncertain.INSTANCE;
        }

        public Map<String, Object> getAttributeValues() {
            // A live read-only view, so it reflects later setAttribute calls.
            return Collections.unmodifiableMap(attrVals);
        }
        public InterviewUserData getOwnerDataSet(){
                return ownerDataSet;
        }

        public void setRelationship(String relId, List<String> targets) {
            // Stores the caller's list itself, so later changes to that list show through
            // getTargets.
            relns.put(relId, targets);
        }

        public void setEmptyRelationship(String relId) {
            relns.put(relId, new ArrayList<String>(0));
        }
        
        public void setUnknownRelationship(String relId) {
        	relns.put(relId, null);
        }

        /**
         * Has three outcomes: it throws for a relationship never set, returns null for one set as
         * unknown, and otherwise returns a read-only view of the stored list.
         */
        public List<String> getTargets(String relnId) {
            if (!relns.containsKey(relnId)) {
                throw new InterviewDataException("No value for relationship \"" + relnId + "\" in instance \"" + ident.toString() + "\".");
            }
            // an unknown relationship yields null
            return (relns.get(relnId) != null) ? Collections.unmodifiableList(relns.get(relnId)) : null;
        }

        public boolean hasRelationship(String relnId) {
            return relns.containsKey(relnId);
        }

        public void setUploads(String uploadGroupName, List<UploadFile> files) {
            uploads.put(uploadGroupName, files);
        }

        public List<UploadFile> getFiles(String uploadGroupName) {
            if (!uploads.containsKey(uploadGroupName)) {
                throw new InterviewDataException("No value for upload group \"" + uploadGroupName + "\" in instance \"" + ident.toString() + "\".");
            }
            // Returns the stored list itself, not a read-only view as getTargets does, and returns
            // null if null was stored.
            return uploads.get(uploadGroupName);
        }

        public Map<String, List<UploadFile>> getAllUploads() {
            return Collections.unmodifiableMap(uploads);
        }

        public boolean hasFiles(String uploadGroupName) {
            return uploads.containsKey(uploadGroupName);
        }

        public UploadFile getNewSignature() {
            return newSignature;
        }

        public void setNewSignature(UploadFile newSignature) {
            this.newSignature = newSignature;
        }

        public void  markSignatureDelete() {
            this.deleteSignature = true;
        }

        public boolean isDeleteSignature() {
            return deleteSignature;
        }

        @Override
        public String toString() {
            return "InterviewEntityInstance{" + "parentIdent=" + parentIdent + ", ident=" + ident + ", status=" + status + '}';
        }

    /**
     * Scans every instance of entName in the owning data set on each call and builds a fresh list;
     * instances without a parent are skipped.
     */
    public List<InterviewEntityInstance> getChildren(String entName) {
        List<InterviewEntityInstance> children = new ArrayList<InterviewEntityInstance>();
        for (InterviewEntityInstance inst : ownerDataSet.getInstancesForEntity(entName)) {
            if(inst.getParentIdent() != null) {
            	if (inst.getParentIdent().equals(this.getIdentifier())) {
            		children.add(inst);
            	}
            }
            
        }
        return children;
    }

    public Map<String,List<String>> getRelationshipsById() {
        // Only the map is read-only; the lists inside it are the stored ones and are not wrapped.
        return Collections.<String, List<String>>unmodifiableMap(relns);
    }
}
