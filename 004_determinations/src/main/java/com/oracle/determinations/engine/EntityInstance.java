package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.InvalidFileExtensionException;
import com.oracle.determinations.engine.exceptions.MaxUploadExceededException;
import com.oracle.determinations.util.collections.OPABitSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Represents a single instance of a Entity in a case.
 */
public class EntityInstance {

	protected final Session m_Session;
	private final Entity m_Entity;

	/**
	 * One byte per boolean attribute slot. A byte of 4 means the value lives in
	 * m_TemporalBooleanMap under the same slot. Because invalidate() nulls this array, isDeleted()
	 * reports true from then on, whatever the deleted flag says.
	 */
	private byte[] m_Booleans;
	private Object[] m_Values;

	private final int m_Identifier;
	private String m_Name;

	/**
	 * Null unless the entity has proving rules. When allocated it is indexed directly by
	 * non-negative rule ID.
	 */
	private boolean[] m_DirtyRules;
	private final OPABitSet m_UserSetBooleans;
	private final OPABitSet m_UserSetValues;
	private final OPABitSet m_SecondPersonValues;
	private EntityInstanceCollection[] m_Relationships;
	private boolean[] m_DirtyRelationships;
	/**
	 * One array of refs per upload group slot. A null entry means nothing is stored, and
	 * getUploadRefs returns null for it rather than an empty list.
	 */
	private UploadRef[][] m_FileRefs;
	private UploadRef signatureRef = null;


	private boolean m_MarkedDeleted = false;

	private Map<String, Object> m_UserData;
	
	/**
	 * Created on the first temporal boolean and keyed by boolean slot. An entry is expected
	 * exactly where m_Booleans holds 4.
	 */
	private Map<Integer, TemporalValue> m_TemporalBooleanMap;

	private boolean m_Hypothetical;
	
	private RuleScriptEntityInstanceObject m_ScriptObject;
	
	/**
	 * Creates a new entity instance.
	 * @param session The session flagged as the owner.
	 * @param entity The entity this instance belongs to.
	 * @param instanceId A unique ID representing this individual entity.
	 * @param instanceName Name of the instance
	 * @param isHypothetical True if this entity instance is hypothetical.
	 */
	EntityInstance(Session session, Entity entity, int instanceId, String instanceName, boolean isHypothetical) {
		m_Session = session;
		m_Entity = entity;
		m_Hypothetical = isHypothetical;

		final int nBooleanCount = entity.getBooleanCount();
		final int nValueCount = entity.getValueCount();
		final int nRuleCount = entity.getRulebase().getRuleCount();
		final boolean bHasProvingRules = m_Entity.hasProvingRules();
		final boolean bHasRelationshipRules = m_Entity.hasRelationshipRules();
		m_Booleans = new byte[nBooleanCount];
		m_UserSetBooleans = new OPABitSet(nBooleanCount);
		m_Values = new Object[nValueCount];
		m_UserSetValues = new OPABitSet(nValueCount);
		m_SecondPersonValues = new OPABitSet(nValueCount);
		m_Relationships = new EntityInstanceCollection[entity.getRelationshipCount()];
		m_DirtyRelationships = new boolean[entity.getRelationshipCount()];
		m_FileRefs = new UploadRef[entity.getUploadGroups().size()][];

		// Allocated before the marking loop below, because markDirtyImmediate writes into this
		// array.
		if (bHasProvingRules) {
			m_DirtyRules = new boolean[nRuleCount];
		}

		m_Identifier = instanceId;
		m_Name = instanceName;

		final Rulebase rulebase = session.getRulebase();
		final AbstractRule[] rules = rulebase.getOrderedRules();

		if (bHasProvingRules) {
			// Mark all rules of this entity dirty.
			for (int i = 0; i < rules.length; i++) {
				// Uses identity comparison, so only rules of exactly this entity are marked.
				// markDirtyImmediate throws for a rule of any other entity.
				if (rules[i].getEntity() == entity) {
					markDirtyImmediate(rules[i]);
				}
			}
		}

		if (bHasRelationshipRules) {
			// Mark affected global rules dirty.
			final EntityInstance globalEI = m_Session.getGlobalEntityInstance();
			// When the session has no global instance, no relationship rules are marked.
			if (globalEI != null) {
				for (int i = 0; i < rules.length; i++) {
					if (rules[i] instanceof RelationshipRule) {
						final Relationship r = ((RelationshipRule) rules[i]).getConcludingRelationship();
						// A rule is dirtied if this entity is at either end of the concluded
						// relationship. globalEI.markDirtyImmediate throws unless the rule's
						// entity is the global entity.
						if (r.getSourceEntity() == entity || r.getTargetEntity() == entity) {
							globalEI.markDirtyImmediate(rules[i]);
						}
					}
				}
			}
		}
	}

	public Entity getEntity() {
		return m_Entity;
	}

	public final int getIdentifier() {
		return m_Identifier;
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		if (isDeleted())
			throw new IllegalArgumentException("This instance has been deleted");
		if (name == null) throw new NullPointerException("EntityInstance name cannot be null");
		if (name.equals(m_Name)) {
			return;
		}
		final String oldName = m_Name;
		// The session is called while m_Name still holds the old name. If the session throws, this
		// instance keeps the old name.
		m_Session.renameEntityInstance(m_Entity, oldName, name);
		this.m_Name = name;
	}

	public boolean isHypothetical() {
		return m_Hypothetical;
	}

	void markDirtyImmediate(AbstractRule r) {
		final int ruleId = r.getID();

		if (ruleId < 0) {
			// Negative IDs are not tracked per instance
			return;
		}

		// The session is marked before the entity check, so a rule from another entity still
		// reaches markRuleDirty before the exception below.
		m_Session.markRuleDirty(ruleId);

		final Entity ruleEntity = r.getEntity();
		if (ruleEntity == m_Entity) {
			m_DirtyRules[ruleId] = true;
			return;
		}

		throw new IllegalStateException("Wrong entity for rule in markDirtyImmediate");
	}

	public Session getSession() {
		return m_Session;
	}

	boolean isDirty(int ruleId) {
		if (ruleId < 0) {
			// Negative IDs are not tracked per instance
			return false;
		}
		return m_DirtyRules[ruleId];
	}

	void clearDirty(int ruleId) {
		if (ruleId >= 0) {
			// Negative IDs are not tracked per instance
			m_DirtyRules[ruleId] = false;
		}
	}

	Object getNonBooleanValue(int slot) {
		return m_Values[slot];
	}

	byte getBooleanByteValue(int slot) { return m_Booleans[slot]; }

	/**
	 * Returns true only when the stored value changed. A non-user set never replaces a user-set
	 * value, and a hypothetical or deleted instance always throws.
	 */
	boolean setBooleanValue(Attribute attr,
	                        Object value,
	                        boolean userSet) {
		if (isDeleted())
			throw new IllegalArgumentException("This instance has been deleted");
		final int slot = attr.getSlot();
		if (m_Hypothetical)
			throw new IllegalArgumentException("Cannot set values on a hypothetical entity instances");

		// Byte codes: 0 = unknown, 4 = temporal
		byte result;
		boolean isTemporalValue = value instanceof TemporalValue;
		TemporalValue tv = null;
		if (isTemporalValue) {
			tv = (TemporalValue)value;
			result = 4;
			// The normalised form is what gets stored and compared below.
			tv = OPABooleanValue.normalizeTemporalBoolean(tv);
		}
		else {
			result = OPABooleanValue.getByteValueFromObject(value);
		}

		final boolean wasUserSet = m_UserSetBooleans.get(slot);
		if (wasUserSet && !userSet) {
			// User-set values should never be overridden by internal changes
			return false;
		}

		final byte oldResult = m_Booleans[slot];

		// All temporal values share byte 4, so a temporal-to-temporal change is detected by equals
		// against the map entry.
		if (result != oldResult || result == 4 &&
				(tv == null || !tv.equals(getBooleanTemporal(slot)))) {
			// Read before the map entry is overwritten or removed below.
			final Object oldVal = oldResult == 4 ? getBooleanTemporal(slot) : OPABooleanValue.getObjectFromByteValue(oldResult);
			// The event fires before m_Booleans is updated, so listeners reading this instance
			// still see the old byte.
			m_Session.fireAttributeChangeEvent(this, attr, value, userSet);

			m_Booleans[slot] = result;

			if (userSet && m_Session.hasActiveTransaction()) {
				// Store original user-set state
				final Object restoreVal = wasUserSet ? oldVal : null;
				final AttributeChangeOperation op = new AttributeChangeOperation(attr, this, restoreVal);
				m_Session.recordOperation(op);
			}

			// Keeps the map in step with the byte. clearBooleanTemporal throws if the entry is
			// missing, so an entry must exist whenever the old byte was 4.
			if (result == 4) {
				setBooleanTemporal(slot,tv);
			} else if (oldResult == 4) {
				clearBooleanTemporal(slot);
			}

			if (userSet) {
				if (result == 0) {
					// Reset value to unknown
					if (wasUserSet) m_UserSetBooleans.unset(slot);
				} else {
					// A user-set value
					if (!wasUserSet) m_UserSetBooleans.set(slot);
				}
			} else {
				// Internal set - clear the user-set flag
				if (wasUserSet) m_UserSetBooleans.unset(slot);
			}

			// Runs after the new byte and flags are stored.
			attr.dirtyAffectedRules(this);

			// When a user clears a value back to unknown, the attribute's proving rule and script
			// are dirtied so it can be inferred again.
			if (result == 0 && userSet) {
				if (attr.getProvingRule() != null) {
					markDirtyImmediate(attr.getProvingRule());
				}
				if (attr.getProvingScript() != null) {
					getSession().markRuleScriptDirty(attr.getProvingScript());
				}
			}

			return true;
		} else {
			// The only possibility here is that the value was a duplicate set.
			if (userSet != wasUserSet) {
				if (!userSet) {
					m_UserSetBooleans.unset(slot);
				} else {
					// As long as the value is not unknown, set the user flag
					if (result != 0) {
						m_UserSetBooleans.set(slot);
					}
				}
			}
			return false;
		}
	}

	TemporalValue getBooleanTemporal(int slot) {
		final Integer key = slot;
		if (m_TemporalBooleanMap == null || !m_TemporalBooleanMap.containsKey(key))
			throw new RuntimeException("Internal engine exception: Missing boolean temporal value");
		return m_TemporalBooleanMap.get(key);
	}

	void setBooleanTemporal(int slot, TemporalValue tv) {
		final Integer key = slot;
		if (m_TemporalBooleanMap == null) {
			m_TemporalBooleanMap = new HashMap<>();
		}
		m_TemporalBooleanMap.put(key, tv);
	}

	void clearBooleanTemporal(int slot) {
		final Integer key = slot;
		if (m_TemporalBooleanMap == null || !m_TemporalBooleanMap.containsKey(key))
			throw new RuntimeException("Internal engine exception: Missing boolean temporal value");
		m_TemporalBooleanMap.remove(key);
	}

	/**
	 * Uses the same rules as setBooleanValue, with null playing the role of unknown. It returns
	 * true only when the stored value changed.
	 */
	boolean setNonBooleanValue(Attribute attr,
	                           Object value,
	                           boolean userSet) {
		if (isDeleted())
			throw new IllegalArgumentException("This instance has been deleted");
		final int slot = attr.getSlot();
		if (m_Hypothetical)
			throw new IllegalArgumentException("Cannot set values on a hypothetical entity instances");

		final boolean wasUserSet = m_UserSetValues.get(slot);
		if (wasUserSet && !userSet) {
			// User-set values should never be overridden by internal changes
			return false;
		}

		final Object oldVal = m_Values[slot];
		// Reference-equal values, including both null, fire no event. Here a user set of null
		// never raises the flag.
		if (value == oldVal) {
			if (userSet != wasUserSet) {
				if (!userSet) {
					m_UserSetValues.unset(slot);
				} else {
					if (value != null) {
						m_UserSetValues.set(slot);
					}
				}
			}

			return false;
		}

		// Equal but distinct objects take the else branch: no event, no store, and m_Values keeps
		// the old object.
		if (value == null || !(value.equals(m_Values[slot]))) {
			m_Session.fireAttributeChangeEvent(this, attr, value, userSet);

			m_Values[slot] = value;

			if (userSet && m_Session.hasActiveTransaction()) {
				// Store original user-set state
				final Object restoreVal = wasUserSet ? oldVal : null;
				final AttributeChangeOperation op = new AttributeChangeOperation(attr, this, restoreVal);
				m_Session.recordOperation(op);
			}


			if (userSet) {
				if (value == null) {
					if (wasUserSet) m_UserSetValues.unset(slot);
				} else {
					if (!wasUserSet) m_UserSetValues.set(slot);
				}
			} else {
				// Internal set - clear the user-set flag
				if (wasUserSet) m_UserSetValues.unset(slot);
			}

			attr.dirtyAffectedRules(this);

			if (value == null && userSet) {
				if (attr.getProvingRule() != null) {
					markDirtyImmediate(attr.getProvingRule());
				}
				if (attr.getProvingScript() != null) {
					getSession().markRuleScriptDirty(attr.getProvingScript());
				}
			}

			return true;
		} else {
			// The only possibility here is that the value was a duplicate set.
			if (userSet != wasUserSet) {
				// The value is non-null here, since a null matching a stored null took the
				// identity branch above. So a user set always raises the flag.
				m_UserSetValues.setValue(slot, userSet);
			}

			return false;
		}
	}

	/**
	 * Returns whether an attribute has been set by a user
	 */
	boolean isUserSet(int slot, byte type) {
		// Type 1 is boolean
		if (type == 1) {
			return m_UserSetBooleans.get(slot);
		}
		else {
			return m_UserSetValues.get(slot);
		}
	}

	void setUserData(String name, Object data) {
		if (isDeleted())
			throw new IllegalArgumentException("This instance has been deleted");
		if (m_UserData == null) m_UserData = new HashMap<String, Object>();
		m_UserData.put(name, data);
	}

	Object getUserData(String name) {
		if (m_UserData == null) {
			return null;
		}
		return m_UserData.get(name);
	}

	void setValueSecondPerson(int slot, boolean secondPerson) {
		if (secondPerson) {
			m_SecondPersonValues.set(slot);
		} else {
			m_SecondPersonValues.unset(slot);
		}
	}

	/**
	 * For upload files, this method allows the application to store file(s) against
	 * an entity instance.
	 *
	 * As such, each instance can store any number of uploaded files, with a maximum
	 * specified by the associated upload group.
	 *
	 * @param groupName name of upload group.
	 * @param files list of file representations. Passing null clears all files.
	 */
	public void setUploads(String groupName, List<UploadFile> files) {
		final UploadGroup group = m_Entity.getUploadGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Invalid group name: " + groupName);
		}

		setUploads(group, files);
	}

	/**
	 * Same as {@link #setUploads(String, List)} as defined by {@link UploadGroup}.
	 * @param group upload group
	 * @param files upload files
	 */
	public void setUploads(UploadGroup group, List<UploadFile> files) {
		List<UploadRef> refs = null;
		if (files != null) {
			refs = new ArrayList<>();
			for (UploadFile file : files) {
				refs.add(m_Session.getUploadStorageHandler().addFile(file));
			}
		}
		setUploadRefs(group, refs);
	}

	/**
	 * For upload files, this method allows the application to store file id(s)
	 * against an entity instance.
	 *
	 * As such, each instance can store any number of uploaded files, with a maximum
	 * specified by the associated upload group.
	 *
	 * @param group name of upload group.
	 * @param fileRefs list of file representations . Passing null clears all files.
	 */
	public void setUploadRefs(UploadGroup group, List<UploadRef> fileRefs) {
		if (group.getEntity() != getEntity()) {
			throw new IllegalArgumentException("Upload group does not belong to this entity.");
		}

		UploadRef[] refsArray = null;
		if (fileRefs != null) {
			// A maximum of zero or less means no limit. For example, a maximum of 3 rejects 4
			// refs, while a maximum of 0 accepts any count.
			if (group.getMaximumFiles() > 0 && fileRefs.size() > group.getMaximumFiles()) {
				throw new MaxUploadExceededException("Maximum file limit exceeded for upload: " + group.getName());
			}

			HashSet<String> ids = new HashSet<>();
			refsArray = new UploadRef[fileRefs.size()];
			for (int i = 0; i < fileRefs.size(); ++i) {
				UploadRef fileRef = fileRefs.get(i);
				if (ids.contains(fileRef.getId())) {
					throw new IllegalStateException("Multiple files with the same id: " + ids);
				}
				// A null whitelist accepts any extension. Otherwise the extension must be
				// contained exactly.
				if (group.getExtWhiteList() != null && !group.getExtWhiteList().contains(fileRef.getFileExtension())) {
					throw new InvalidFileExtensionException(fileRef, group);
				}
				ids.add(fileRef.getId());
				refsArray[i] = fileRef;
			}
		}


		// The previous array, possibly null, is recorded before being replaced.
		if (m_Session.hasActiveTransaction()) {
			final UploadChangeOperation op = new UploadChangeOperation(this, group, m_FileRefs[group.getSlot()]);
			m_Session.recordOperation(op);
		}

		// The whole list is validated before this store, so a rejected list leaves the old refs in
		// place.
		m_FileRefs[group.getSlot()] = refsArray;
	}

	/**
	 * Returns all uploaded files belonging to an upload group, which were assigned to an entity instance.
	 * @param groupName name of upload group to get upload(s) for.
	 * @return null if no files were uploaded.
	 */
	public List<UploadFile> getUploads(String groupName) {
		final UploadGroup group = m_Entity.getUploadGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Invalid group name: " + groupName);
		}
		return getUploads(group);
	}

	/**
	 * Same as {@link #getUploads(String)} as defined by {@link UploadGroup}.
	 * @param group upload group
	 * @return null if no files were uploaded.
	 */
	public List<UploadFile> getUploads(UploadGroup group) {
		List<UploadRef> fileRefs = getUploadRefs(group);
		if (fileRefs == null) {
			return null;
		}

		List<UploadFile> files = new ArrayList<>();
		for (UploadRef ref : fileRefs) {
			if (ref != null) {
				files.add(m_Session.getUploadStorageHandler().getFile(ref));	
			}
		}
		
		return files;
	}

	/**
	 * Returns all uploaded file references belonging to an upload group, which were assigned to an entity instance.
	 * @param group upload group to get upload(s) for.
	 * @return null if no files were uploaded.
	 */
	public List<UploadRef> getUploadRefs(UploadGroup group) {
		UploadRef[] fileRefs = m_FileRefs[group.getSlot()];

		// Arrays.asList gives a fixed-size view backed by the stored array. set() writes through
		// to it, and add or remove throws.
		return fileRefs != null ? Arrays.asList(fileRefs) : null;
	}

	
	/**
	 * Get the file for the signature
	 */
	public UploadFile getSignature() {
		return signatureRef != null ? m_Session.getUploadStorageHandler().getFile(signatureRef) : null;
	}
	
	/**
	 * Gets a reference to the signature for this instance
	 * @return may be null if no signature
	 */
	public UploadRef getSignatureRef() {
		return signatureRef;
	}
	
	/**
	 * Saves the signature for this instance
	 */
	public void setSignature(UploadFile signature) {
		setSignatureRef(signature != null ? m_Session.getUploadStorageHandler().addFile(signature) : null);
	}
	
	/**
	 * Sets the signature reference for this instance
	 * @param signatureRef may be null
	 */
	public void setSignatureRef(UploadRef signatureRef) {
		if (m_Session.hasActiveTransaction()) {
			// The previous ref, possibly null, is recorded before being overwritten.
			final UploadChangeOperation op = new UploadChangeOperation(this, this.signatureRef);
			m_Session.recordOperation(op);
		}
		
		this.signatureRef = signatureRef;
	}
	
	boolean isValueSecondPerson(int slot) {
		return m_SecondPersonValues.get(slot);
	}

	@Override
	public String toString() {
		// Falls back to "?" when the entity has no identifying attribute or its value is null.
		Object identValue = m_Entity.getIdentifyingAttribute() == null ? null : m_Entity.getIdentifyingAttribute().getValue(this);
		if (identValue == null) {
			identValue = "?";
		}
		return "EntityInstance { " + m_Entity + "; identifier=" + m_Identifier + "; id='" + identValue + "' }";
	}

	String getDescription() {
		Object identValue = m_Entity.getIdentifyingAttribute() == null ? null : m_Entity.getIdentifyingAttribute().getValue(this);
		if (identValue == null) {
			return getName();
		} else {
			return identValue.toString() + " (" + getName() + ")";
		}
	}

	/**
	 * Releases per-instance state. isDeleted() stays true even after markRestored(), because
	 * m_Booleans is now null.
	 */
	final void invalidate() {
		m_Booleans = null;
		m_Values = null;
		m_DirtyRules = null;
		m_UserData = null;
		m_Relationships = null;

		m_MarkedDeleted = true;
	}

	public boolean isDeleted() {
		return m_MarkedDeleted || m_Booleans == null;
	}
	/**
	 * Only sets the flag and keeps all data, so markRestored() can bring the instance back.
	 */
	void markDeleted() {
		m_MarkedDeleted = true;
	}

	void markRestored() {
		m_MarkedDeleted = false;
	}

	/**
	 * Marks or clears the containment completeness flag for an entity instance. Affects the flag for the containing relationship.
	 * @param complete = true or false
	 * @param entity containment child entity.
	 */
	public void markContainmentComplete(boolean complete, Entity entity) {
		final Entity containmentParent = getEntity();
		final Entity containmentChild = entity;
		if (!containmentChild.getContainingRelationship().getSourceEntity().equals(containmentParent))
			throw new IllegalArgumentException("Entity " + containmentParent.getName() + " does not contain entity " + containmentChild.getName());
		if (containmentChild.isInferred())
			throw new IllegalArgumentException("Entity " + containmentChild.getName() + " is an inferred entity. The completeness flag is controlled by the engine cannot be manually changed.");

		final boolean currentComplete = isContainmentComplete(entity);
		// An unchanged flag returns early, with no relationship write, no recorded operation and
		// no think.
		if (currentComplete == complete) {
			return;
		}

		// Applied before the operation records the previous flag.
		markContainmentCompleteInternal(complete, entity);

		if (m_Session.hasActiveTransaction()) {
			final ContainmentCompletenessOperation op = new ContainmentCompletenessOperation(this, entity, currentComplete);
			m_Session.recordOperation(op);
		}
		
		// A change in completeness requires the engine to think again
		m_Session.requireThink();
	}

	void markContainmentCompleteInternal(boolean complete, Entity entity) {
		final Relationship containmentRel = entity.getContainingRelationship();

		final EntityInstanceList relInst = (EntityInstanceList)getRelationshipValue(entity.getContainingRelationship());
		// An absent relationship already reads as incomplete, so clearing leaves it absent.
		// Marking complete creates an empty list flagged TRUE.
		if (relInst == null) {
			if (complete) {
				setRelationship(containmentRel, new EntityInstanceList(new EntityInstance[0], Boolean.TRUE));
			}
		} else {
			final EntityInstanceList newInst = relInst.withContainmentComplete(complete);
			// setRelationship, which dirties the relationship, is skipped when the same list comes
			// back.
			if (newInst != relInst) {
				setRelationship(containmentRel, newInst);
			}
		}
	}

	/**
	 * Returns whether the containment completeness flag is set for an entity instance.
	 * @param entity containment child entity.
	 * @return true or false
	 */
	public boolean isContainmentComplete(Entity entity) {
		final Entity containmentParent = getEntity();
		final Entity containmentChild = entity;
		if (containmentChild.isGlobal() || containmentChild.getParentEntity() != containmentParent)
			throw new IllegalArgumentException("Entity " + containmentParent.getName() + " does not contain entity " + containmentChild.getName());

		final EntityInstanceCollection relInst = getRelationshipValue(entity.getContainingRelationship());
		// isComplete returns an Object, TRUE or unknown. Anything other than Boolean.TRUE counts
		// as incomplete.
		return relInst != null && relInst.isComplete() == Boolean.TRUE;
	}

	/**
	 * Returns the containing entity instance for the current instance.
	 * @return containing entity instance or null if at top level.
	 */
	public EntityInstance getContainingEntityInstance() {
		final Relationship containingRelationship = getEntity().getContainingRelationship();
		if (containingRelationship != null) {
			// Walks the reverse of the containment relationship from this child.
			final Relationship revRel = containingRelationship.getSymmetricRelationship();
			if (revRel == null) {
				throw new IllegalStateException("No reverse defined for containment relationship " + containingRelationship.getName());
			}
			final EntityInstance containingInstance = revRel.getTarget(this);
			return containingInstance;
		} else {
			return null;
		}
	}

	/**
	 * Gets the parent entity instance of this instance. Only works for child
	 * instances, otherwise null is returned.
	 */
	public EntityInstance getParent() {
		if (!m_Entity.isGlobal()) {
			EntityInstance parent = m_Entity.getContainingRelationship().getSource(this);
			return parent;
		}
		return null;
	}

	/**
	 * Gets a list of children of this type of entity.
	 * @param entity the type of child (i.e. the containment child type).
	 */
	public List<EntityInstance> getChildren(Entity entity) {
		final Relationship containingRelationship = entity.getContainingRelationship();
		// Entities are compared by name, not by identity.
		if (!containingRelationship.getSourceEntity().getName().equals(m_Entity.getName())) {
			throw new IllegalArgumentException("entity '" + entity.getName() + "' is not a child of this instance's entity.");
		}

		final List<EntityInstance> instances = containingRelationship.getKnownTargets(this);
		return instances;
	}

	/**
	 * Sets the value of the specified attribute.
	 * @param attrName the attribute name to set.
	 * @param value the value to set.
	 */
	public void setAttributeValue(String attrName, Object value) {
		final Attribute attr = m_Entity.getAttribute(attrName);
		if (attr == null) {
			throw new IllegalArgumentException("entity '" + m_Entity.getName() + "' does not contain attribute '" + attrName + "'.");
		}

		attr.setValue(this, value);
	}

	/**
	 * Gets the value of the specified attribute.
	 * @param attrName the attribute name to get.
	 * @return the value of the attribute.
	 */
	public Object getAttributeValue(String attrName) {
		final Attribute attr = m_Entity.getAttribute(attrName);
		if (attr == null) {
			throw new IllegalArgumentException("entity '" + m_Entity.getName() + "' does not contain attribute '" + attrName + "'.");
		}

		return attr.getValue(this);
	}
	
	/**
	 * @return script entity instance object
	 */
	public RuleScriptEntityInstanceObject getScriptObject() {
		return m_ScriptObject;
	}
	
	/**
	 * @param value script entity instance object
	 */
	public void setScriptObject(RuleScriptEntityInstanceObject value) {
		if (isDeleted())
			throw new IllegalArgumentException("This instance has been deleted");
		m_ScriptObject = value;
	}

	EntityInstanceCollection getRelationshipValue(Relationship rel)  {
		// Relationships are slotted within their source entity, so a relationship from another
		// entity would index the wrong slot.
		if (rel.getSourceEntity() != m_Entity) {
			throw new IllegalArgumentException("Relationship does not belong to this type of entity");
		}

		return m_Relationships[rel.getSlotInEntity()];
	}
	void setRelationship(Relationship rel, EntityInstanceCollection relInstance) {
		if (rel.isContainmentRelationship() && !(relInstance instanceof EntityInstanceList)) {
			throw new IllegalArgumentException("Containment relationship should always be a list of instances");
		}
		// Every store marks the slot and the session dirty, even when the same collection is
		// stored again.
		m_DirtyRelationships[rel.getSlotInEntity()] = true;
		m_Relationships[rel.getSlotInEntity()] = relInstance;

		m_Session.setDirty(rel);
	}
	boolean isDirtyRelationship(Relationship rel) {
		return m_DirtyRelationships[rel.getSlotInEntity()];
	}
	void setDirtyRelationship(Relationship rel) {
		m_DirtyRelationships[rel.getSlotInEntity()] = true;
		m_Session.setDirty(rel);
	}
	void cleanRelationship(Relationship rel) {
		m_DirtyRelationships[rel.getSlotInEntity()] = false;
	}
}
