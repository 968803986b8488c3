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
 * A single instance of a particular {@link com.oracle.determinations.engine.Entity}.
 *
 * <p>
 * Each entity instance has not just attributes (boolean and non-boolean) but
 * also relationship values. Each relationship value is an {@link EntityInstanceCollection}.
 *
 * @see EntityInstanceCollection
 * @see EntityInstanceList
 */
public class EntityInstance
{
	protected final Session m_Session;

	private final Entity m_Entity;
	private byte [] m_Booleans;
	private Object [] m_Values;
	private final int m_Identifier;
	private String m_Name;
	private boolean[] m_DirtyRules;
	private final OPABitSet m_UserSetBooleans;
	private final OPABitSet m_UserSetValues;
	private final OPABitSet m_SecondPersonValues;
	private EntityInstanceCollection[] m_Relationships;
	private boolean[] m_DirtyRelationships;
	private UploadRef[][] m_FileRefs;
	private UploadRef signatureRef = null;
	private boolean m_MarkedDeleted = false;
	private Map<String, Object> m_UserData;
	private Map < Integer, TemporalValue > m_TemporalBooleanMap;
	private boolean m_Hypothetical;

	private RuleScriptEntityInstanceObject m_ScriptObject;

	EntityInstance (Session session, Entity entity, int instanceId, String instanceName, boolean isHypothetical)
	{
		m_Session = session;
		m_Entity = entity;
		m_Hypothetical = isHypothetical;
		int nBooleanCount = entity.getBooleanCount ();
		int nValueCount = entity.getValueCount ();
		int nRuleCount = entity.getRulebase ().getRuleCount ();

		boolean bHasProvingRules = m_Entity.hasProvingRules ();

		m_Booleans = new byte [nBooleanCount];
		m_UserSetBooleans = new OPABitSet (nBooleanCount);
		m_Values = new Object [nValueCount];
		m_UserSetValues = new OPABitSet (nValueCount);
		m_SecondPersonValues = new OPABitSet (nValueCount);
		m_Relationships = new EntityInstanceCollection [entity.getRelationshipCount ()];
		m_DirtyRelationships = new boolean [entity.getRelationshipCount ()];
		m_FileRefs = new UploadRef[ entity.getUploadGroups().size() ][];
		// Allocated only when the entity has proving rules, and indexed by rule ID across the
		// whole rulebase. isDirty, clearDirty and markDirtyImmediate on this entity's rules rely
		// on it being allocated.
		if (bHasProvingRules)
			m_DirtyRules = new boolean [nRuleCount];

		m_Identifier = instanceId;
		m_Name = instanceName;

		Rulebase rulebase = session.getRulebase ();
		AbstractRule [] rules = rulebase.getOrderedRules ();

		/* Dirty any rules for propagation by instantiation */

		// when not hypothetical
		if (bHasProvingRules && !isHypothetical)
		{
			for (int i = 0; i < rules.length; i ++)
				if (rules [i].getEntity () == entity)
					markDirtyImmediate (rules [i]);
		}
	}

	public Entity getEntity()
	{
		return m_Entity;
	}

	public final int getIdentifier()
	{
		return m_Identifier;
	}

	public String getName()
	{
		return m_Name;
	}

	public void setName (String name)
	{
		// Renaming to the current name returns early, without telling the session.
		if (isDeleted()) throw new IllegalArgumentException("This instance has been deleted");
		if (name == null) throw new NullPointerException ("EntityInstance name cannot be null");
		if (name.equals (m_Name))
			return;

		String oldName = m_Name;
		// The session is renamed first, so if that call throws, m_Name keeps its old value.
		m_Session.renameEntityInstance (m_Entity, oldName, name);
		m_Name = name;
	}

	public boolean isHypothetical()
	{
		return m_Hypothetical;
	}

	/**
	 * Used to mark a rule as dirty even if it is not propagated by boolean.
	 * Rules belonging to another entity are passed on to the containing instance.
	 *
	 * @param r the rule to mark dirty
	 */
	void markDirtyImmediate (AbstractRule r)
	{
		// Dirty Propagating
		// 1) dirty the rule
		// 2) call session to mark this rule dirty
		int ruleId = r.getID ();
		if (ruleId < 0)
			return; //<- a-priori rule, so nothing to do here.

		Entity ruleEntity = r.getEntity ();
		if (ruleEntity == m_Entity)
		{
			m_Session.markRuleDirty (ruleId);
			m_DirtyRules [ruleId] = true;
		}
		else
		{
			// Walks up the containment chain until it reaches the instance of the rule's entity.
			// It throws once it runs out of containing instances.
			EntityInstance parent = this.getContainingEntityInstance ();

			if (parent == null)
				throw new IllegalStateException ("Wrong entity for rule in markDirtyImmediate");

			parent.markDirtyImmediate (r);
		}

	}

	public Session getSession ()
	{
		return m_Session;
	}

	boolean isDirty (int ruleId)
	{
		if (ruleId < 0)
		{
			return false;
		}

		return m_DirtyRules [ruleId];
	}

	void clearDirty (int ruleId)
	{
		if (ruleId >= 0)
			m_DirtyRules [ruleId] = false;
	}

	Object getNonBooleanValue (int slot)
	{
		return m_Values [slot];
	}

	byte getBooleanByteValue(int slot)
	{
		return m_Booleans[slot];
	}

	boolean setBooleanValue (Attribute attr, Object value, boolean userSet)
	{
		if (isDeleted()) throw new IllegalArgumentException("This instance has been deleted");
		int slot = attr.getSlot ();
		// Hypothetical instances cannot hold values, user set or not.
		if (m_Hypothetical)
			throw new IllegalArgumentException ("Cannot set values on a hypothetical entity instances");

		// byte values: 0 = unknown, 4 = temporal
		byte result;
		// Temporal values are stored as byte 4 in m_Booleans, with the normalized value kept in
		// m_TemporalBooleanMap.
		boolean isTemporalValue = value instanceof TemporalValue;
		TemporalValue tv = null;
		if (isTemporalValue){
			result = 4;
			tv = OPABooleanValue.normalizeTemporalBoolean((TemporalValue)value);
		}
		else {
			result = OPABooleanValue.getByteValueFromObject (value);
		}

		boolean wasUserSet = m_UserSetBooleans.get (slot);
		// A value set by the user cannot be overwritten by a non-user set. The call reports no
		// modification.
		if (wasUserSet && !userSet)
			return false;

		byte oldResult = m_Booleans[slot];

		// No change when the byte is the same and, for temporal values (byte 4), the normalized
		// value equals the stored one. Only the user-set flag may be adjusted here, and no event,
		// undo record or rule dirtying happens.
		if ( (result == oldResult) && (result != 4 || tv != null && tv.equals(getBooleanTemporal(slot))) )
		{
			// If the previous value was user set (NOT user set after mark false)
			// then we change the user set value here
			// It doesn't make sense to reset false value from user set
			if( userSet != wasUserSet) {
				if (!userSet) {
					m_UserSetBooleans.unset (slot);
				} else {
					// An unknown value (byte 0) is never flagged as user set.
					if (result != 0)
						m_UserSetBooleans.set (slot);
				}
			}
			// Mark no modification made.
			return false;
		}

		// Captured before the byte and the temporal map are overwritten, because the undo record
		// below needs the old value.
		Object oldVal = oldResult == 4 ? getBooleanTemporal(slot) :
						OPABooleanValue.getObjectFromByteValue(oldResult);
		m_Session.fireAttributeChangeEvent (this, attr, value, userSet);

		m_Booleans [slot] = result;

		if (userSet && m_Session.hasActiveTransaction())
		{
			// If a value has previously changed in this transaction (wasUserSet)
			// then the original value for the first recorded change is the relevant
			// value for undoing later, not the current value.
			Object restoreVal = wasUserSet ? oldVal : null;
			AttributeChangeOperation op = new AttributeChangeOperation(attr, this, restoreVal);
			m_Session.recordOperation(op);
		}
		// Be careful about ordering here. We need to store the temporal value in the entity instance
		// before dirtyAffectedRules is called so that a dependent temporal agg rule can
		// access the temporal value in entity instance of the attribute it is being calculated off of
		if(result == 4) {
			setBooleanTemporal(slot, tv);
		}
		else if(oldResult == 4) {
			// The entry needs to be removed to ensure proper size checks
			// and proper calculations of dirty temporal values.
			clearBooleanTemporal(slot);
		}

		if (userSet)
		{
			if (result == 0)
			{
				// if slot was originally FALSE, UNKNOWN then do nothing.
				// if slot was originally user set TRUE then clear user set
				if ( wasUserSet )
					m_UserSetBooleans.unset (slot);
			}
			else
			{
				if ( !wasUserSet )
					m_UserSetBooleans.set (slot);
			}
		}
		else
		{
			if (wasUserSet)
				m_UserSetBooleans.unset (slot); //Un-set user set (allows test in Think)
		}

		// Runs after the byte, the temporal entry and the user-set flag are all updated, so
		// affected rules see the new state.
		attr.dirtyAffectedRules (this);

		// Dirty rules if it's the identifier on a proving rule
		if (result == 0 && userSet)
		{
			if (attr.getProvingRule() != null)
				markDirtyImmediate(attr.getProvingRule());
			if (attr.getProvingScript() != null)
				getSession().markRuleScriptDirty(attr.getProvingScript());
		}

		return true;
	}

	TemporalValue getBooleanTemporal ( int slot )
	{
		Integer key = slot;
		// Callers must only ask for slots whose byte is 4. A missing entry is treated as an
		// internal error.
		if ( m_TemporalBooleanMap != null && m_TemporalBooleanMap.containsKey(key))
			return m_TemporalBooleanMap.get(key);
		else
			throw new RuntimeException("Internal engine exception: Missing boolean temporal value");
	}

	void setBooleanTemporal ( int slot, TemporalValue tv )
	{
		Integer key = slot;
		if ( m_TemporalBooleanMap == null )
			m_TemporalBooleanMap = new HashMap<Integer, TemporalValue>();
		m_TemporalBooleanMap.put(key, tv);

	}

	/**
	 * The entry must exist. setBooleanValue calls this only when the old byte was 4.
	 */
	void clearBooleanTemporal ( int slot ) {
		Integer key = slot;
		if ( m_TemporalBooleanMap != null && m_TemporalBooleanMap.containsKey(key)) {
			m_TemporalBooleanMap.remove(key);
		}
		else {
			throw new RuntimeException("Internal engine exception: Missing boolean temporal value");
		}
	}

	/**
	 * Sets a non boolean value for an attribute for an entity instance  (but does not evaluate rules)
	 */
	boolean setNonBooleanValue (Attribute attr, Object value, boolean userSet)
	{
		if (isDeleted()) throw new IllegalArgumentException("This instance has been deleted");
		int slot = attr.getSlot ();
		if (m_Hypothetical)
			throw new IllegalArgumentException ("Cannot set values on a hypothetical entity instances");

		boolean wasUserSet = m_UserSetValues.get (slot);
		if (wasUserSet && !userSet)
			return false;

		Object oldVal = m_Values [slot];

		// The identity check handles null == null and same-object values before equals is tried.
		if (value == oldVal)
		{
			if( userSet != wasUserSet ) {
				if (!userSet) {
					m_UserSetValues.unset (slot); //Un-set user set (allows test in Think)
				} else {
					// Slot having value and being user set is better than
					// not having value and not being marked user set
					if ( value != null )
						m_UserSetValues.set (slot); // Set user set
				}
			}
			// Don't bother to mark the value as changed as it hasn't!
			return false;
		}

		// Equal but distinct objects are still no change. Unlike the identity path above, this one
		// can also clear the user-set flag when the value is null-free.
		if (value != null && value.equals (m_Values [slot]))
		{
			if (userSet != wasUserSet)
				m_UserSetValues.setValue (slot, userSet);
			return false;
		}

		m_Session.fireAttributeChangeEvent (this, attr, value, userSet);

		m_Values [slot] = value;

		if (userSet && m_Session.hasActiveTransaction())
		{
			// Same rule as for booleans. An earlier user value is restored on undo, otherwise
			// null.
			Object restoreVal = wasUserSet ? oldVal : null;
			m_Session.recordOperation(new AttributeChangeOperation(attr, this, restoreVal));
		}

		if (userSet)
		{
			if (value == null)
			{
				if (wasUserSet)
					m_UserSetValues.unset (slot); //Un-set user set (allows test in Think)
			}
			else
			{
				if (!wasUserSet)
					m_UserSetValues.set (slot); // Set user set
			}
		}
		else
		{
			if (wasUserSet)
				m_UserSetValues.unset (slot); //Un-set user set (allows test in Think)
		}

		attr.dirtyAffectedRules (this);

		// Dirty rules if it's the identifier on a proving rule
		if (value == null && userSet)
		{
			if (attr.getProvingRule() != null)
				markDirtyImmediate(attr.getProvingRule());
			if (attr.getProvingScript() != null)
				getSession().markRuleScriptDirty(attr.getProvingScript());
		}

		return true;
	}

	boolean isUserSet (int slot, byte type)
	{
		// Type 1 selects the boolean user-set bits. Every other type uses the non-boolean bits.
		if( type == AttributeType.BOOLEAN)
			return m_UserSetBooleans.get (slot);
		else
			return m_UserSetValues.get (slot); // any non-boolean type
	}

	void setUserData (String name, Object data)
	{
		if (isDeleted()) throw new IllegalArgumentException("This instance has been deleted");
		if( m_UserData == null ) {
			m_UserData = new HashMap< String, Object >();
		}
		m_UserData.put( name, data );
	}

	Object getUserData (String name)
	{
		if (m_UserData == null)
			 return null;

		return m_UserData.get( name );
	}

	void setValueSecondPerson (int slot, boolean secondPerson)
	{
		if (secondPerson)
			m_SecondPersonValues.set (slot);
		else
			m_SecondPersonValues.unset (slot);
	}

	// ----------------------------------------
	// Set upload groups
	// ----------------------------------------
	public void setUploads( String groupName, List<UploadFile> files ) {
		UploadGroup   group = m_Entity.getUploadGroup(groupName);
		if (group == null)
			throw new IllegalArgumentException( "Invalid group name: " + groupName );

		setUploads( group, files );
	}

	public void setUploads( UploadGroup group, List<UploadFile> files ) {
		// A null file list stays null and clears the group. This is different from an empty list,
		// which stores an empty array.
		List<UploadRef> refs = null;
		if (files != null) {
			refs = new ArrayList<UploadRef>();
			for (UploadFile file : files) {
				refs.add( m_Session.getUploadStorageHandler().addFile(file));
			}
		}
		setUploadRefs(group, refs);
	}


	public void setUploadRefs(UploadGroup group, List<UploadRef> fileRefs) {
		if (group.getEntity() != this.getEntity())
			throw new IllegalArgumentException("Upload group does not belong to this entity.");

		UploadRef refsArray [] = null;

		if(fileRefs != null ) {
			// Ensure that file extensions are valid and all IDs unique.
			if ( group.getMaximumFiles() > 0 && fileRefs.size() > group.getMaximumFiles() )
				throw new MaxUploadExceededException("Maximum file limit exceeded for upload: " + group.getName());

			HashSet<String> ids = new HashSet<String>();
			refsArray = new UploadRef[ fileRefs.size() ];
			for( int i=0; i<fileRefs.size(); i++ ) {
				final UploadRef fileRef = fileRefs.get(i);
				// All validation finishes before anything is stored, so a rejected list leaves the
				// previous refs in place.
				if (ids.contains(fileRef.getId()))
					throw new IllegalStateException("Multiple files with the same id: "+ids);
				if ( group.getExtWhiteList() != null && !group.getExtWhiteList().contains(fileRef.getFileExtension()) )
					throw new InvalidFileExtensionException(fileRef, group );

				ids.add(fileRef.getId());

				refsArray[i] = fileRef;
			}
		}

		// Record the previously stored refs so the change can be undone within the active transaction.
		if ( m_Session.hasActiveTransaction() ) {
			// Records the refs being replaced, before they are overwritten, so the change can be
			// undone.
			m_Session.recordOperation( new UploadChangeOperation(this, group, m_FileRefs[ group.getSlot() ]) );
		}

		m_FileRefs[ group.getSlot() ] = refsArray;
	}

	// ----------------------------------------
	// Get upload groups
	// ----------------------------------------
	public List<UploadFile> getUploads( String groupName )
	{
		UploadGroup group = m_Entity.getUploadGroup(groupName);
		if (group == null)
			throw new IllegalArgumentException("Invalid group name: " + groupName);

		return getUploads(group);
	}

	public List<UploadFile> getUploads( UploadGroup group )
	{
		List<UploadRef> fileRefs = getUploadRefs(group);
		if (fileRefs == null) return null;

		List<UploadFile> files = new ArrayList<UploadFile>();
		for (UploadRef ref: fileRefs) {
			// Null refs in the stored array are skipped rather than looked up.
			if (ref != null) files.add( m_Session.getUploadStorageHandler().getFile(ref) );
		}

		return files;
	}


	public List<UploadRef> getUploadRefs( UploadGroup group ) {
		UploadRef [] fileRefs = m_FileRefs[group.getSlot()];
		// Arrays.asList returns a fixed-size view backed by the stored array, so set() on the
		// result changes this instance's refs.
		return fileRefs != null ? Arrays.asList(fileRefs) : null;
	}

	// ----------------------------------------
	// Get/set Signature
	// ----------------------------------------
	public UploadFile getSignature() {
		return signatureRef != null ? m_Session.getUploadStorageHandler().getFile(signatureRef) : null;
	}

	public UploadRef getSignatureRef() {
		return signatureRef;
	}

	public void setSignature( UploadFile signature ) {
		setSignatureRef( signature != null ? m_Session.getUploadStorageHandler().addFile(signature) : null );
	}

	public void setSignatureRef( UploadRef signatureRef ) {
		if (m_Session.hasActiveTransaction()) {
			// Records the previous signature ref before it is replaced.
			m_Session.recordOperation(new UploadChangeOperation(this, this.signatureRef));
		}
		this.signatureRef = signatureRef;
	}


	boolean isValueSecondPerson (int slot)
	{
		return m_SecondPersonValues.get (slot);
	}

	public String toString ()
	{
		// Falls back to "?" when the entity has no identifying attribute or its value is null.
		Object identValue = m_Entity.getIdentifyingAttribute () == null ? null :
			m_Entity.getIdentifyingAttribute ().getValue (this);

		if (identValue == null)
			identValue = "?";

		return "EntityInstance { " +m_Entity+"; identifier="+m_Identifier+"; id='"+identValue+"' }";
	}

	String getDescription()
	{
		// Without an identifying value, the description is just the instance name.
		Object identValue = m_Entity.getIdentifyingAttribute () == null ? null :
			m_Entity.getIdentifyingAttribute ().getValue (this);

		if (identValue == null)
			return getName ();

		return identValue.toString()+" ("+getName ()+")";
	}

	/**
	 * Drops all value storage. isDeleted stays true afterwards even if markRestored clears the
	 * flag, because m_Booleans is null.
	 */
	final void invalidate ()
	{
		m_Booleans = null;
		m_Values = null;
		m_DirtyRules = null;
		m_UserData = null;
		m_Relationships = null;

		m_MarkedDeleted = true;
	}

	public boolean isDeleted ()
	{
		// Deleted if either marked or invalidated. markRestored cannot undo invalidate.
		return m_MarkedDeleted || (m_Booleans == null);
	}

	void markDeleted ()
	{
		m_MarkedDeleted = true;
	}

	void markRestored ()
	{
		m_MarkedDeleted = false;
	}

	// ---- Mark and isContainmentComplete methods

	public void markContainmentComplete( boolean complete, Entity entity ){
		Entity containmentParent = this.getEntity();
		Entity containmentChild = entity;
		if (!containmentChild.getContainingRelationship().getSourceEntity().equals(containmentParent) )
			throw new IllegalArgumentException("Entity "+containmentParent.getName()+" does not contain entity "+containmentChild.getName());
		if (containmentChild.isInferred())
			throw new IllegalArgumentException("Entity "+containmentChild.getName()+" is an inferred entity. The completeness flag is controlled by the engine cannot be manually changed." );

		boolean currentComplete = isContainmentComplete(entity);

		// An unchanged flag records no undo operation and does not require a think.
		if ( currentComplete == complete ) return;
		markContainmentCompleteInternal( complete, entity );
		if ( m_Session.hasActiveTransaction() ) {
			// The undo record keeps the completeness as it was before the change.
			ContainmentCompletenessOperation op = new ContainmentCompletenessOperation( this, entity, currentComplete );
			m_Session.recordOperation(op);
		}
		m_Session.requireThink();
	}

	void markContainmentCompleteInternal (boolean complete, Entity entity)
	{
		Relationship containmentRel = entity.getContainingRelationship();
		// First, identify whether there is an existing relationship value
		EntityInstanceList relInst = (EntityInstanceList)this.getRelationshipValue(entity.getContainingRelationship());
		// A missing relationship value already reads as incomplete (see isContainmentComplete).
		// Only marking it complete needs a new, empty list.
		if (relInst == null)
		{
			if (complete)
			{
				// first time relationship value: just mark it as complete
				 setRelationship(containmentRel, new EntityInstanceList(new EntityInstance[0], Boolean.TRUE));
			}
			// no need to explicitly set an incomplete value when there is no existing value
		}
		else
		{
			EntityInstanceList newInst = relInst.withContainmentComplete(complete);
			// The relationship is set, and so dirtied, only when a different list comes back.
			if ( newInst != relInst ) setRelationship(containmentRel, newInst);
		}
	}

	public boolean isContainmentComplete( Entity entity ){
		Entity containmentParent = this.getEntity();
		Entity containmentChild = entity;
		if ( containmentChild.isGlobal() || containmentChild.getParentEntity() != containmentParent ) {
			throw new IllegalArgumentException("Entity "+containmentParent.getName()+" does not contain entity "+containmentChild.getName());
		}
		// check the relationship instance, then its isComplete flag
		EntityInstanceCollection relInst = getRelationshipValue(entity.getContainingRelationship());

		// Incomplete unless a relationship value exists and its flag is the Boolean.TRUE instance.
		return relInst != null && (relInst.isComplete() == Boolean.TRUE);
	}

	public EntityInstance getContainingEntityInstance() {
		// Returns null only for entities with no containing relationship. A containment
		// relationship without a reverse throws instead.
		Relationship containingRelationship =  getEntity().getContainingRelationship();
		if ( containingRelationship != null ) {
			Relationship revRel = containingRelationship.getSymmetricRelationship();
			if ( revRel == null ) {
					throw new IllegalStateException("No reverse defined for containment relationship "+containingRelationship.getName());
			}
			EntityInstance containingInstance = revRel.getTarget(this);
			return containingInstance;
		}
		else {
			return null;
		}
	}

	public EntityInstance getParent() {
		// Global entity instances have no parent and return null.
		return !m_Entity.isGlobal() ? m_Entity.getContainingRelationship().getSource(this) : null;
	}

	public List<EntityInstance> getChildren(Entity entity) {
		Relationship containingRelationship = entity.getContainingRelationship();
		// Parent and child entity are matched by name, not by identity.
		if (!containingRelationship.getSourceEntity().getName().equals(m_Entity.getName()))
			throw new IllegalArgumentException("entity '" + entity.getName() + "' is not a child of this instance's entity.");
		return containingRelationship.getKnownTargets(this);
	}

	public void setAttributeValue(String attrName, Object value) {
		Attribute attr = m_Entity.getAttribute(attrName);
		if (attr == null)
			throw new IllegalArgumentException("entity '" + m_Entity.getName() + "' does not contain attribute '" + attrName + "'.");
		attr.setValue(this, value);
	}

	public Object getAttributeValue(String attrName) {
		Attribute attr = m_Entity.getAttribute(attrName);
		if (attr == null)
			throw new IllegalArgumentException("entity '" + m_Entity.getName() + "' does not contain attribute '" + attrName + "'.");
		return attr.getValue(this);
	}

	/**
	 * For internal use only.
	 * If this method is used by customer code, Bad Things will happen.
	 */
	public RuleScriptEntityInstanceObject getScriptObject()
	{
		return m_ScriptObject;
	}

	/**
	 * For internal use only.
	 * If this method is used by customer code, Bad Things will happen.
	 */
	public void setScriptObject(RuleScriptEntityInstanceObject value)
	{
		if (isDeleted())
		{
			throw new IllegalArgumentException("This instance has been deleted");
		}
		m_ScriptObject = value;
	}

	EntityInstanceCollection getRelationshipValue (Relationship rel)
	{
		if (rel.getSourceEntity () != m_Entity)
			throw new IllegalArgumentException ("Relationship does not belong to this type of entity");

		return m_Relationships [rel.getSlotInEntity ()];
	}

	/**
	 * To be used only in ENGINE!  NOT PUBLIC!
	 * @param rel the relationship to set
	 * @param relInstance the new relationship value
	 */
	/*package*/ void setRelationship(Relationship rel, EntityInstanceCollection relInstance)
	{
		// Containment values must be lists, because markContainmentCompleteInternal casts them to
		// EntityInstanceList.
		if ( rel.isContainmentRelationship() && !(relInstance instanceof EntityInstanceList) ) {
			throw new IllegalArgumentException("Containment relationship should always be a list of instances");
		}

		// Marks the slot dirty locally and in the session. cleanRelationship clears only the local
		// flag.
		m_DirtyRelationships[rel.getSlotInEntity()] = true;

		m_Relationships[rel.getSlotInEntity()] = relInstance;

		// when setting a relationship, let session know it was dirtied
		m_Session.setDirty(rel);
	}

	boolean isDirtyRelationship(Relationship rel)
	{
		return m_DirtyRelationships[rel.getSlotInEntity()];
	}
	
	void setDirtyRelationship(Relationship rel)
	{
		m_DirtyRelationships[rel.getSlotInEntity()] = true;

		// when setting a relationship, let session know it was dirtied
		m_Session.setDirty(rel);
	}

	void cleanRelationship(Relationship rel)
	{
		m_DirtyRelationships[rel.getSlotInEntity()] = false;
	}


}
