package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.TransactionException;
import com.oracle.determinations.engine.exceptions.XDSException;
import com.oracle.determinations.engine.util.AttributeValueResetListener;
import com.oracle.determinations.engine.xds.SessionExporter;
import com.oracle.determinations.engine.xds.SessionImporter;
import com.oracle.determinations.util.ExecutionTimer;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents a session for a particular rulebase
 *
 */
public class Session {

    /**
     * The rulebase this session is associated with
     */
    private Rulebase m_Rulebase;

    /**
     * Dirty rules.  Array of booleans - one for each rule.
     */
    private boolean[] m_DirtyRules;

    /**
     * Dirty rule scripts.  Array of booleans - one for each ScriptRule.
     */
    private boolean[] m_DirtyScripts;

    /**
     * Current date/time for the session
     */
    Date m_SessionCurrentDateTime;

    /**
     * Current date for the session (ie. the date in the rulebase timezone at the time the session was initialised)
     */
    YearMonthDay m_SessionCurrentDate;

    /**
     * Global entity instance
     */
    private final EntityInstance m_Global;

    /**
     * List of entity instances for each entity.  Index corresponds to the slot value of the entity.
     */
    @SuppressWarnings("unchecked")
    protected List<EntityInstance>[] m_Instances;

    /**
     * Array of entity instances keyed by entity instance id. Index corresponds to the slot value of the entity.
     * Index of array, ie. second part of the key corresponds to instance id value.
     */
    protected EntityInstance[][] m_InstancesById;

    /**
     * Map of instance names to entity instance.  Index corresponds to the slot value of the entity.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, EntityInstance>[] m_InstanceNames;

    /**
     * Integer array of instance id counters.  Index corresponds to the slot value of the entity.  Value is the next id
     * that will be used for a new [non-global] instance. 
     */
    private int[] m_InstanceIds;

    /**
     * The hypothetical entity instances
     */
    private EntityInstance[] m_HypotheticalInstances;

    /**
     * Boolean array keyed by entity slots.  True if all instances of the entity are collected.
     */
    private boolean[] m_EntityCollected;

    /**
     * Boolean array of relationship dirty flags.
     */
    private boolean[] m_DirtyRelationships;

    /**
     * Session inferencing listeners
     */
    protected List<InferencingListener> m_InferencingListeners;

    /**
     * Session attribute change listeners
     */
    protected List<AttributeChangeListener> m_AttributeChangeListeners;

    /**
     * Session attribute value reset listeners
     */
    protected List<AttributeValueResetListener> m_ValueResetListeners;

    /**
     * Session formatter object
     */
    private DefaultFormatter m_Formatter;

    /**
     * The session identifier
     */
    private String m_SessionId;

    /**
     * Flag indicating if the session requires thinking
     */
    private boolean m_ThinkRequired = true;

    /**
     * Flag for whether or not we are currently thinking
     */
    private boolean m_Thinking;

    /**
     * Flag set when attributes change during think - used to control dumb evaluation loop
     */
    private boolean m_SomeAttributeChanged;

    /**
     * Flag set when relationships change during think - used to control dumb evaluation loop
     */
    private boolean m_SomeRelationshipChanged;

    /**
     * Buffer used to log text from script rules.
     */
    private StringBuilder m_ThinkLog = new StringBuilder();

    /**
     * State counter: this is a long that increments every time the session state changes.
     */
    private long m_StateCounter = 0;

    /**
     * The sentence text for the session's locale, set at session creation.
     */
    private final SentenceText m_SessionSentenceText;

    /**
     * The session-specific object for the scripting runtime.
     */
    private RuleScriptSessionContext m_ScriptContext;

    /**
     * The random number generator used for randomly generating entity instance names.
     */
    private transient Random m_Random;

    /**
     * The maximum number of iterations is allowed in a loop before the rulebase model is deemed to be illegal
     */
    private static int MAX_LOOP_COUNT = 3000;

    /**
     * The current DataTransaction (if one exists)
     */
    private DataTransaction currentTransaction = null;

    /**
     * The external entity handler
     */
    private final ExternalEntityHandler m_ExternalEntityHandler;

    /**
     * The entities that were requested for population during the current think step
     */
    private List<EntityInstance> m_ExternallyPopulatedInstances = new ArrayList<EntityInstance>();

    /**
     * Indicates that the current think step is the first of the think cycle.
     * This is set to true on creation, and reset to false at the end of a think step.
     */
    private boolean m_IsFirstThinkStep = true;

    /**
     * Stores the linear index of the rule that's currently being thought.
     */
    private int m_ThinkStepLinearIndex = -1;

    /**
      * Performance profiling data, if profiling is enabled
      */
    private RulebasePerformance m_Performance;

    /**
     * The thinkset that rules are filtered against
     */
    private ThinkSet m_ThinkSet;

    /**
     * The handler for uploaded data.
     */
    private final UploadStorageHandler m_UploadStorageHandler;

    /**
     * Create a new session for the specified rulebase
     * @param rulebase The rulebase to create the new session for
     */
    public Session(Rulebase rulebase) {
        this(rulebase, rulebase.getDefaultLocale(), null, null);
    }

    /**
     * Create a new session for the specified rulebase
     * @param rulebase The rulebase to create the new session for
     * @param locale The locale for the session, which determines translations used by the session
     */
    public Session(Rulebase rulebase, String locale) {

        this(rulebase, locale, null, null);
    }

    /**
     * Create a new session for the specified rulebase
     * @param rulebase The rulebase to create the new session for
     * @param locale The locale for the session, which determines translations used by the session
     * @param storageHandler The instance of the handler used when storing files uploaded as attribute answers
     * @param queryHandler The instance of the handler to use for handling external entities, if applicable.
     */
    public Session(Rulebase rulebase, String locale,
            UploadStorageHandler storageHandler, ExternalEntityHandler queryHandler) {

        m_SessionId = Engine.INSTANCE.nextSessionId();

        m_Rulebase = rulebase;

        int nRuleCount = rulebase.getRuleCount();

        m_DirtyRules = new boolean[nRuleCount];

        // All per-entity arrays are indexed by entity slot and sized once here. The per-slot
        // lists, maps and id arrays are created lazily by attachInstance.
        int entityCount = rulebase.getEntityCount();
        m_Instances = new List[entityCount];
        m_InstancesById = new EntityInstance[entityCount][];
        m_InstanceNames = new Map[entityCount];
        m_InstanceIds = new int[entityCount];
        m_HypotheticalInstances = new EntityInstance[entityCount];
        m_EntityCollected = new boolean[entityCount];

        m_DirtyRelationships = new boolean[m_Rulebase.getRelationshipCount()];

        // Without a supplied handler, uploads go to an UploadStorageHandlerLocal.
        m_UploadStorageHandler = storageHandler != null
                ? storageHandler : new UploadStorageHandlerLocal();
        //queryHandler is null if not set.
        m_ExternalEntityHandler = queryHandler;

        // Listener lists start with zero capacity
        m_InferencingListeners = new ArrayList<InferencingListener>(0);
        m_AttributeChangeListeners = new ArrayList<AttributeChangeListener>(0);
        m_ValueResetListeners = new ArrayList<AttributeValueResetListener>(0);

        m_Thinking = false;
        m_SessionSentenceText = rulebase.sentenceTextForLocale(locale);
        String langId = m_SessionSentenceText.getLanguage();

        m_Random = new SecureRandom();

        // Create the global instance
        Entity globalEntity = rulebase.getGlobalEntity();
        // Id counters start at zero, so the global instance gets id 0. Its random name needs no
        // clash check because its slot's name map is still null.
        m_Global = new EntityInstance(this, globalEntity, getNextEntityInstanceId(globalEntity),
                getRandomEntityInstanceName(globalEntity), false);

        // attachInstance reads the parent only when the entity has a containing relationship, so
        // the global instance is attached with a null parent.
        attachInstance(m_Global, null);

        // The instant is taken with milliseconds cleared, so the date/time is whole seconds. The
        // session date is that same instant read in the rulebase time zone, not the JVM default
        // one.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.clear(Calendar.MILLISECOND);
        m_SessionCurrentDateTime = cal.getTime();
        m_SessionCurrentDate = YearMonthDay.fromDate(cal.getTime(), m_Rulebase.getTimeZone());

        // All rules start dirty, so the first think evaluates every rule.
        for (int idx = 0; idx < nRuleCount; ++idx) {

            m_DirtyRules[idx] = true;
        }

        m_Formatter = new DefaultFormatter(rulebase, langId);

        // Let rulebase listeners know the session has been created.
        for (RulebaseListener listener : rulebase.getRulebaseListeners()) {

            // Listeners run before the script context exists, so during sessionCreated
            // getScriptContext returns null.
            listener.sessionCreated(this);
        }

        // Initialise session-specific scripting runtime (if any)
        RuleScriptRulebaseContext rulebaseScriptContext = rulebase.getRulebaseScriptContext();
        if (rulebaseScriptContext != null) {

            int scriptCount = m_Rulebase.getRuleScripts().size();
            // This is allocated only when the rulebase has a script context; otherwise
            // m_DirtyScripts stays null. Every script starts dirty, so the first think runs each
            // one.
            m_DirtyScripts = new boolean[scriptCount];

            for (int idx = 0; idx < scriptCount; ++idx) {
                m_DirtyScripts[idx] = true;
            }

            m_ScriptContext = rulebaseScriptContext.newSessionContext(this);
        }
    }

    /**
     * Enables this sessions's performance profiling mode.  Call this to collect internal
     * timing data about the rules that are evaluated.
     */
    public void enablePerformanceProfiler() {

         // Replaces any earlier profiling data with a fresh object.
         m_Performance = new RulebasePerformance(m_Rulebase);
    }

    /**
     * Gets the performance data object, if profiling is enabled on this session.  This
     * object contains "raw" timing data.
     * @return the profiling data
     */
    public RulebasePerformance getPerformance() {

        return m_Performance;
    }

    /**
     * Sets the {@link ThinkSet} to use with this Session object
     *
     * @param thinkSet The {@link ThinkSet} object to associate with this Session
     */
    public void setThinkSet(ThinkSet thinkSet) {
        // A think set cannot be combined with rule scripts. Its rule mask is indexed by rule ID,
        // so it must come from this session's rulebase. Passing null removes it.
        if (thinkSet != null && m_ScriptContext != null) {
            throw new IllegalArgumentException("ThinkSet is not allowed with rule scripts");
        }
        if (thinkSet != null && thinkSet.getRulebase() != m_Rulebase) {
            throw new IllegalArgumentException("ThinkSet is not built using the same rulebase");
        }
        m_ThinkSet = thinkSet;
    }

    /**
     * Imports new session data, and associates it with the current session.
     * @param stream the raw stream to read the session data from
     */
    public void importSessionData(XMLStreamReader stream) {

        SessionImporter.readSessionData(stream, this);
    }

    /**
     * Exports the session data for this session.
     * @param stream the raw stream to write the data.
     * @param verbose passed to the session exporter to control the amount of state written
     * @throws XDSException if writing to the stream fails
     */
    public void exportSessionData(XMLStreamWriter stream, boolean verbose) {

        try {
            // An XMLStreamException from the exporter is rethrown as XDSException with the cause
            // attached.
            new SessionExporter(verbose).writeSessionData(stream, this);
        }
        catch (XMLStreamException ex) {
            
            throw new XDSException("Failed to export session: " + ex.getMessage(), ex);
        }
    }

    /**
     * Mark all rules as dirty. This will cause them to be re-thought on the next
     * call to think(). This method shouldn't be necessary during normal engine operation.
     */
    void dirtyAllRules() {

        AbstractRule[] rules = m_Rulebase.getOrderedRules();
        int nRuleCount = m_Rulebase.getRuleCount();

        // Each index is used both into m_DirtyRules and into the ordered rules, so the two lengths
        // must match.
        if (nRuleCount != rules.length) {

            throw new IllegalStateException("Hang on, ordered rules should == rule count");
        }

        for (int idx = 0; idx < nRuleCount; ++idx) {

            AbstractRule rule = rules[idx];
            m_DirtyRules[idx] = true;
            // Every instance of the rule's entity is also dirtied for that rule. An entity with no
            // instances has a null list and is skipped.
            List<EntityInstance> entInstList = m_Instances[rule.getEntity().getSlot()];

            if (entInstList != null) {

                for (EntityInstance entInst : entInstList) {

                    entInst.markDirtyImmediate(rule);
                }
            }
        }
    }

    /**
     * Gets the session-specific SentenceText
     * @return the SentenceText instance
     */
    protected SentenceText getSentenceText() {

        return m_SessionSentenceText;
    }

    /**
     * Sets the person type of every global attribute of value type 2 that supports
     * second person to second person.
     */
    public void enableDefaultSecondPerson() {

        for (Attribute attr : m_Rulebase.getGlobalEntity().getAttributes()) {
            
            // Only global attributes of value type 2 that support second person are changed, and
            // only on the global instance.
            if (attr.getValueType() == AttributeType.TEXT && attr.supportsSecondPerson()) {

                attr.setPersonType(m_Global, PersonType.SECOND_PERSON);
            }
        }
    }

    /**
     * Mark the specified rule as dirty
     * @param ruleID ID of the rule to make dirty
     */
    final void markRuleDirty(int ruleID) {

        // Unlike markRuleScriptDirty, this does not set the think-required flag.
        m_DirtyRules[ruleID] = true;
    }

    /**
     * Mark the specified rule script as dirty
     * @param script The rule script to make dirty
     */
    void markRuleScriptDirty(RuleScript script) {

        // m_DirtyScripts is indexed by script ID.
        m_DirtyScripts[script.getID()] = true;
        // Mark that we will require a think operation
        m_ThinkRequired = true;
    }

    /**
     * Queues instances for the external entity handler after the current think step. think clears
     * the queue before each step, and duplicates are kept.
     */
    void markEntitiesToPopulate(Collection<EntityInstance> instances) {

        m_ExternallyPopulatedInstances.addAll(instances);
    }

    /**
     * Get the list of entity instances for a specific entity
     * @param entity The entity object to get instances for
     * @return The list of entity instances for the supplied entity object - or an empty list if there are no instances.
     */
    public final List<EntityInstance> getEntityInstances(Entity entity) {

        List<EntityInstance> result = m_Instances[entity.getSlot()];
        // The result is a read-only view over the live slot list, not a copy. Once a slot list
        // empties and is dropped, later instances go into a new list that this view does not see.
        return (result == null || result.isEmpty())
                ? Collections.<EntityInstance>emptyList()
                : Collections.unmodifiableList(result);
    }

    /**
     * Get the specific entity instance specified by name
     * @param entityName the name of the entity to get the instance for
     * @param instanceName the name of the entity instance to get
     * @return the matching entity instance - or null if no match
     */
    EntityInstance getEntityInstanceByName(String entityName, String instanceName) {

        // Returns null for an unknown entity name or when no instance of the entity has been
        // attached.
        Entity entity = m_Rulebase.getEntity(entityName);
        if (entity == null) {

            return null;
        }

        Map<String, EntityInstance> names = m_InstanceNames[entity.getSlot()];
        if (names == null) {

            return null;
        }

        return names.get(instanceName);
    }

    /**
     * Gets the specific entity instance specified by instance id
     * @param entity the entity to get the instance for
     * @param id the id of the entity instance to get
     * @return the matching entity instance - or null if no match
     */
    EntityInstance getEntityInstanceById(Entity entity, int id) {

        // Hypothetical instances are not stored here, so looking up a hypothetical id returns
        // null.
        EntityInstance[] instancesById = m_InstancesById[entity.getSlot()];
        if (instancesById == null || id < 0 || id >= instancesById.length) {

            return null;
        }

        return instancesById[id];
    }

    /**
     * Get the global entity instance for this session
     * @return The <code>EntityInstance</code> representing the global instance
     */
    public final EntityInstance getGlobalEntityInstance() {
        return m_Global;
    }

    /**
     * Create a new entity instance linked to the specified containing instance
     * @param entity The entity to create a new instance of
     * @param containingInstance The instance that the new instance is attached to
     * @return The new <code>EntityInstance</code> instance
     */
    public EntityInstance createEntityInstance(Entity entity,
                                               EntityInstance containingInstance) {
        // Creation during a think, for example from a custom function, is refused. The flag set by
        // requireThink makes the next think pick up the new instance.
        if (isThinking()) {
            throw new IllegalStateException(
                    "Entity instance cannot be created during a think cycle (eg. custom function)");
        }

        EntityInstance ei = createEntityInstanceInternal(entity, containingInstance);
        // This also bumps the state counter.
        requireThink();

        // When a rule proves membership of an inferred entity, the container is dirtied for that
        // rule so it is re-evaluated with the new instance. containingInstance cannot be null
        // here, because the internal method throws first.
        if (entity.isInferred() && entity.getContainingRelationship().getProvingRule() != null) {
            containingInstance.markDirtyImmediate(entity.getContainingRelationship().getProvingRule());
        }

        return ei;
    }

    /**
     * Creates and attaches an instance, but skips the thinking check, requireThink and the
     * inferred-entity dirtying that createEntityInstance adds.
     */
    EntityInstance createEntityInstanceInternal(Entity entity,
                                                EntityInstance containingInstance) {
        int instanceId;
        EntityInstance ei;

        if (entity == null) {
            throw new IllegalArgumentException(
                    "Cannot create entity instance - the supplied entity is null");
        }

        if (entity.getRulebase() != m_Rulebase) {
            throw new IllegalArgumentException(
                    "Cannot create entity instance - the supplied entity does not belong to the policy model associated with this session");
        }

        // The containing-instance checks below are skipped for null. A null container is rejected
        // only after the global-entity check.
        if (containingInstance != null
                && containingInstance.getSession() != this) {
            throw new IllegalArgumentException(
                    "Cannot create entity instance - the supplied containing instance does not belong to this session");
        }

        if (containingInstance != null
                && containingInstance.getEntity() != entity.getParentEntity()) {
            throw new IllegalArgumentException(
                    "Cannot create entity instance - the supplied containing instance is not of the correct entity type");
        }

        if (containingInstance != null
                && containingInstance.isDeleted()) {
            throw new IllegalArgumentException(
                    "Cannot create entity instance - the supplied containing instance has been deleted");
        }

        if (entity.isGlobal()) {
            throw new IllegalArgumentException(
                    "Can not create multiple instances of the global entity instance");
        }

        Relationship containmentRel = entity.getContainingRelationship();

        if (containingInstance == null) {
            throw new IllegalStateException(
                    "A containing instance is required to create an instance of any entity other than the global");
        }

        if (containmentRel == null) {

            throw new IllegalStateException(
                    "Containment relationship not defined for entity " + entity.getName());
        }

        // A non-inferred single-target containment accepts only one child per container. An
        // inferred one is not limited here.
        if (containmentRel.getRelationshipType().isSingleTarget()
                && !containmentRel.isInferred()
                && containmentRel.getKnownTargets(containingInstance).size() > 0) {

            throw new IllegalArgumentException(
                    "Cannot add new EntityInstance, Entity's containment relationship is one-to-one");
        }

        // The counter is bumped here, so the id stays consumed even if attachInstance throws.
        instanceId = getNextEntityInstanceId(entity);
        String instanceName = getRandomEntityInstanceName(entity);

        ei = new EntityInstance(this, entity, instanceId, instanceName, false);
        attachInstance(ei, containingInstance);

        // The operation is recorded after attaching, carrying the entity, the new id and the
        // container's id.
        if (hasActiveTransaction()) {

            AddEntityInstanceOperation op = new AddEntityInstanceOperation(entity,
                    instanceId, containingInstance.getIdentifier());

            recordOperation(op);
        }

        return ei;
    }

    /**
     * Registers an instance in its slot's list, name map and id array, and links it into its
     * containment relationship. The caller supplies the id; it need not come from
     * getNextEntityInstanceId.
     */
    void attachInstance(EntityInstance instToInsert, EntityInstance parentInst) {

        Entity entity = instToInsert.getEntity();
        int instanceId = instToInsert.getIdentifier();

        int slot = entity.getSlot();
        List<EntityInstance> instances = m_Instances[slot];
        Map<String, EntityInstance> instanceNames = m_InstanceNames[slot];
        EntityInstance[] instancesById = m_InstancesById[slot];

        // An occupied id is rejected before any table is changed.
        if (instancesById != null && instanceId < instancesById.length
                && instancesById[instanceId] != null) {

            throw new IllegalArgumentException(
                "This entity instance cannot be attached to the session because its id is not unique");
        }

        if (instances == null) {

            instances = new ArrayList<EntityInstance>(5);
            m_Instances[slot] = instances;
        }

        if (instanceNames == null) {

            instanceNames = new HashMap<String, EntityInstance>();
            m_InstanceNames[slot] = instanceNames;
        }

        // The first attach for a slot sizes the array to id + 3, so id 0 gives length 3.
        if (instancesById == null) {

            // Leave room for a few more instances beyond this id
            instancesById = m_InstancesById[slot] = new EntityInstance[instanceId + 3];
        }
        else if (instanceId >= instancesById.length) {

            // Growth adds a quarter of the old length as headroom. Attaching id 8 into length 8
            // gives 8 + 3 + 2 = 13.
            EntityInstance[] newInstancesById = new EntityInstance[
                    instanceId + 3 + instancesById.length / 4];

            System.arraycopy(instancesById, 0, newInstancesById, 0, instancesById.length);

            m_InstancesById[slot] = newInstancesById;
            instancesById = newInstancesById;
        }

        instances.add(instToInsert);
        instanceNames.put(instToInsert.getName(), instToInsert);
        instancesById[instanceId] = instToInsert;

        // Keeps the counter past every attached id. Attaching id 7 while the counter is 2 moves it
        // to 8, so later allocations do not collide.
        if (m_InstanceIds[slot] <= instanceId) {

            m_InstanceIds[slot] = instanceId + 1;
        }

        Relationship containmentRel = entity.getContainingRelationship();

        // parentInst must be non-null whenever the entity has a containing relationship.
        if (containmentRel != null) {

            // Update the containment relationship on the parent instance
            EntityInstanceList existingRelInst = (EntityInstanceList)
                    parentInst.getRelationshipValue(containmentRel);

            EntityInstanceList newRelInst;

            if (existingRelInst != null) {

                // The forward containment value gains the new target. The reverse side below holds
                // only this parent.
                newRelInst = existingRelInst.withTarget(instToInsert);
            } else {

                newRelInst = new EntityInstanceList(new EntityInstance[] {instToInsert}, null);
            }

            parentInst.setRelationship(containmentRel, newRelInst);

            // And update the reverse containment relationship
            Relationship revContainmentRel = containmentRel.getSymmetricRelationship();

            instToInsert.setRelationship(revContainmentRel, new EntityInstanceList(parentInst));
        }
    }

    /**
     * Delete the specified entity Instance
     *
     */
    public void deleteEntityInstance(EntityInstance ei) {

        // Same mid-think restriction as creation.
        if (isThinking()) {
            throw new IllegalStateException("Entity instance cannot be deleted during a think cycle (eg. custom function)");
        }

        // Only this public method refuses inferred instances. deleteEntityInstanceInternal,
        // including the cascade, deletes them.
        if (ei.getEntity().isInferred()) {
            throw new IllegalArgumentException(
                    "Inferred entity instances cannot be deleted");
        }
        deleteEntityInstanceInternal(ei);
        requireThink();
    }

    /**
     * Get the hypothetical instance for this entity.
     * @param entity the entity to get the instance for.
     * @return the hypothetical entity instace
     */
    public EntityInstance getHypotheticalEntityInstance(Entity entity) {

        EntityInstance hypotheticalInstance = m_HypotheticalInstances[entity.getSlot()];

        if (hypotheticalInstance == null) {

            int instanceId = getNextEntityInstanceId(entity);
            String instanceName = "hypothetical_" + entity.getName();

            hypotheticalInstance = new EntityInstance(this, entity, instanceId, instanceName, true);

            m_HypotheticalInstances[entity.getSlot()] = hypotheticalInstance;
        }
        return hypotheticalInstance;
    }

    /**
     * Delete the specified entity instance
     *
     */
    void deleteEntityInstanceInternal(EntityInstance ei) {

        if (ei == m_Global) {

            throw new IllegalArgumentException("Cannot delete the global entity instance");
        }

        // Children are deleted first, depth first, while this instance is still fully linked.
        cascadeDelete(ei);

        Entity entity = ei.getEntity();
        EntityInstance parent = ei.getParent();

        // Remove the specified EntityInstance from our containing list
        List<EntityInstance> instances = m_Instances[entity.getSlot()];

        // The name entry is removed only when the instance was found in the slot list.
        if (instances != null && instances.remove(ei)) {

            // Remove entry if empty
            if (instances.isEmpty()) {

                // An emptied slot goes back to null, so getEntityInstances returns the shared
                // empty list and thinkStep skips rules of this entity.
                m_Instances[entity.getSlot()] = null;
            }

            Map<String, EntityInstance> names = m_InstanceNames[entity.getSlot()];

            names.remove(ei.getName());
        }

        List<SavedRelationship> savedRels;

        // Previous relationship values are kept only under a transaction.
        savedRels = hasActiveTransaction() ? new ArrayList<SavedRelationship>() : null;

        // Remove the specified EntityInstance from any relationships it might be present in
        for (Relationship outwardRel : ei.getEntity().getRelationships()) {

            // The symmetric relationship points at this entity. Each of its source instances is
            // stripped of this instance.
            Relationship inwardRel = outwardRel.getSymmetricRelationship();

            for (EntityInstance sourceInst : getEntityInstances(inwardRel.getSourceEntity())) {

                EntityInstanceCollection relInst = sourceInst.getRelationshipValue(inwardRel);

                EntityInstanceCollection replacementInst = relInst != null
                        ? relInst.withoutTarget(ei) : null;

                // This is an identity comparison: an unchanged value is expected back as the same
                // object and is then not rewritten.
                if (replacementInst != relInst) {

                    if (savedRels != null) {

                        savedRels.add(
                                new SavedRelationship(sourceInst, inwardRel, relInst));
                    }

                    sourceInst.setRelationship(inwardRel, replacementInst);
                }
            }
        }

        // Under a transaction the instance stays valid and the delete is recorded with the saved
        // relationship values for rollback. Without one, the instance is invalidated at once.
        if (hasActiveTransaction()) {

            DeleteEntityInstanceOperation deleteInstsOp =
                        new DeleteEntityInstanceOperation(ei, parent.getIdentifier(), savedRels);

            recordOperation(deleteInstsOp);
        } else {

            ei.invalidate();
        }

        // Remove the specified EntityInstance reference from the global lookup array
        EntityInstance[] instancesById = m_InstancesById[entity.getSlot()];
        // The id slot is emptied last, but the id counter is not lowered; reclaimEntityInstanceIds
        // does that.
        instancesById[ei.getIdentifier()] = null;
    }

    /**
     * Recursively deletes any children of the supplied instance
     * @param ei the instance to delete the children of
     */
    private void cascadeDelete(EntityInstance ei) {

        // Each known target goes through the full internal delete, including its own children.
        List<Relationship> containmentRels = ei.getEntity().getChildContainmentRelationships();

        for (int i = 0; i < containmentRels.size(); i++) {

            Relationship containmentRel = containmentRels.get(i);

            List<EntityInstance> targets = containmentRel.getKnownTargets(ei);

            for (int j = 0; j < targets.size(); j++) {

                EntityInstance target = targets.get(j);
                deleteEntityInstanceInternal(target);
            }
        }
    }

    /**
     * Reclaim any entity instance IDs at the end of the id sequence that are no longer in use
     * (other than the hypothetical instance's id).
     */
    protected void reclaimEntityInstanceIds(Entity entity) {

        int slot = entity.getSlot();
        EntityInstance[] instancesById = m_InstancesById[slot];

        if (instancesById == null) {

            return;
        }

        // The hypothetical instance is never stored in the id array. Its id is checked explicitly
        // so the walk cannot pass over it and reissue that id.
        EntityInstance hypotheticalInst = m_HypotheticalInstances[entity.getSlot()];
        int hypotheticalId = hypotheticalInst != null
                ? hypotheticalInst.getIdentifier() : -1;


        // Start at the end of the per-instance ID list, and walk backwards
        // looking for ids that aren't in use.
        int nextInstanceId = m_InstanceIds[slot];

        // Walk down while the top id is free. Example: with the counter at 5, ids 3 and 4 empty
        // and the hypothetical instance at 2, the counter ends at 3.
        while (nextInstanceId > 0
              && (nextInstanceId - 1) != hypotheticalId
              && instancesById[nextInstanceId - 1] == null) {

            nextInstanceId--;
        }

        m_InstanceIds[slot] = nextInstanceId;
    }

    /**
     * Rename the specified entity instance
     * @param entity The entity where the entity instance to be renamed resides
     * @param oldName The existing name of the entity instance
     * @param newName The new name to give to the entity instance
     * @throws IllegalArgumentException thrown if the new name is not unique
     */
    protected final void renameEntityInstance(Entity entity, String oldName, String newName) {

        // Only the name map changes here. The name the instance itself reports is not updated by
        // this method.
        int entitySlot = entity.getSlot();
        Map<String, EntityInstance> names = m_InstanceNames[entitySlot];
        EntityInstance entityInstance = names.get(oldName);

        // The clash check runs before any change, so a failed rename leaves the map as it was.
        // Renaming to the same name also throws.
        if (names.containsKey(newName)) {

            throw new IllegalArgumentException(
                "An entity instance named " + newName + " already exists");
        }

        // Update the instance names map
        names.put(newName, entityInstance);
        names.remove(oldName);

        // Counts as a state change but does not require a think.
        m_StateCounter++;
    }

    /**
     * Get the rulebase this session is associated with
     * @return The rulebase associated with this session
     */
    public final Rulebase getRulebase() {
        return m_Rulebase;
    }

    /**
     * Allocates the next entity instance id for the specified entity.
     * @param entity The entity to get the next instance id for.
     * @return The entity instance id that has been allocated
     */
    protected final int getNextEntityInstanceId(Entity entity) {

        // Returns the current counter, then increments it. The hypothetical instance also draws
        // ids from this sequence.
        return m_InstanceIds[entity.getSlot()]++;
    }

    /**
     * Get the maximum entity instance id for for the specified entity.
     * @param entity The entity to get the maximum instance id for
     * @return The maximum instance id for the specified entity, or -1 if no id has been allocated.
     */
    protected final int getMaximumEntityInstanceId(Entity entity) {

        // Includes hypothetical ids and deleted ids not yet reclaimed.
        return m_InstanceIds[entity.getSlot()] - 1;
    }

    /**
     * Generates a random name (guaranteed not to conflict with any existing instance of
     * the specified entity)
     * @param entity
     * @return a randomly generated instance name.
     */
    final String getRandomEntityInstanceName(Entity entity) {

        // Names are "0x" plus the unsigned hex of a random long, so 255 gives "0xff" and a
        // negative value gives 16 hex digits. A retry happens only on a clash with an attached
        // instance of the same entity.
        Map<String, EntityInstance> instanceNames = m_InstanceNames[entity.getSlot()];

        String instanceName;
        do {

            long value = m_Random.nextLong();
            instanceName = "0x" + Long.toHexString(value);

        } while (instanceNames != null && instanceNames.containsKey(instanceName));

        return instanceName;
    }

    /**
     * Performs a single think step by evaluating any rules that need it.
     *
     * @see com.oracle.determinations.engine.Session#think
     */
    void thinkStep() {

        // A re-entrant call during a think returns at once without doing anything.
        if (m_Thinking) {
            return;
        }

        // Timing is collected only when profiling is enabled. Every m_Performance access below is
        // guarded by a non-null timer.
        ExecutionTimer timer = m_Performance != null ? new ExecutionTimer() : null;
        // A null mask lets every rule run. Otherwise only rules whose ID bit is set may run.
        BitSet activeRules = m_ThinkSet != null  ? m_ThinkSet.getRuleMask() : null;

        // This is fired outside the try and before m_Thinking is set, so a listener that throws
        // here leaves the think-required flag untouched.
        fireBeginInferencingEvent();

        try {

            // Mark that we are thinking until this think step completes
            m_Thinking = true;

            // Update the entity collected flag for this and child entities as necessary
            updateEntityCollected(m_Rulebase.getGlobalEntity());

            // Process any dirty relationships
            processDirtyEntitiesAndRelationships();

            Object[] rules = m_Rulebase.getOrderedRulesAndMarkers();
            int ruleAndMarkerCount = rules.length;

            boolean enumFilterDirty = false;

            if (timer != null) m_Performance.thinkAdminTime += timer.step();

            int enumFilterLoopCount = 0;

            do {
                // This loop handles rule loops.  Idx represents a relative position within rules
                int idx = 0, currentLoopStart = 0, currentLoopCount = 0;

                while (idx < ruleAndMarkerCount) {

                    // The array mixes rules with LOOP_START and LOOP_END markers. idx already
                    // points past the current item, so a jump sets the next item to be read.
                    Object item = rules[idx++];

                    if (item == RuleLinearizer.LOOP_START) {

                        // First, work out if anything needs rethinking.
                        boolean loopEntryDirty = false;
                        int loopEndIdx = -1;

                        // Scan forward to the matching LOOP_END. A rule counts as dirty only if
                        // its flag is set and the think set mask, when present, includes its ID.
                        for (int idx2 = idx; idx2 < ruleAndMarkerCount; ++idx2) {

                            Object loopEntry = rules[idx2];

                            if (loopEntry == RuleLinearizer.LOOP_END) {

                                loopEndIdx = idx2;
                                break;
                            }

                            AbstractRule r = (AbstractRule)loopEntry;
                            int ruleID = r.getID();

                            if (m_DirtyRules[ruleID] && (activeRules == null || activeRules.get(ruleID))) {

                                loopEntryDirty = true;
                            }

                        }

                        // Nothing in the loop needs rethinking: skip to the end of the loop.
                        if (!loopEntryDirty) {

                            // Nothing in the loop is dirty, so resume at the item after LOOP_END
                            // without resetting any of its values.
                            idx = loopEndIdx + 1;
                            continue;

                        } else {

                            // Start of the loop.  Reset inferred attribute values and relationship values
                            // concluded by the rules in the loop, and mark the rules to be recomputed.
                            for (int ridx = idx; ridx < loopEndIdx; ++ridx) {

                                // Every rule between the markers is reset, not only the dirty
                                // ones, so the whole loop recomputes from unknown.
                                AbstractRule r = (AbstractRule)rules[ridx];
                                Entity ruleEntity = r.getEntity();
                                List<EntityInstance> instances = m_Instances[ruleEntity.getSlot()];

                                // Reset any known, inferred attribute values
                                if (r instanceof AbstractAttributeRule) {

                                    AbstractAttributeRule aar = (AbstractAttributeRule)r;
                                    Attribute ruleAttribute = aar.m_Attribute;

                                    if (instances != null) {

                                        int icount = instances.size();
                                        for (int iidx = 0; iidx < icount; ++iidx) {

                                            EntityInstance lei = instances.get(iidx);

                                            // Unknown values and user-set values are left alone.
                                            // Only known inferred values are cleared.
                                            if (!ruleAttribute.isUnknown(lei) && !ruleAttribute.isUserSet(lei)) {

                                                ruleAttribute.inferValue(lei, null);
                                            }
                                        }

                                    }

                                } else if (r instanceof RelationshipRule) {

                                    // Both directions of a concluded relationship are cleared and
                                    // then processed, so rules that depend on either side are
                                    // dirtied.
                                    RelationshipRule rr = (RelationshipRule)r;
                                    Relationship reln = rr.getConcludingRelationship();

                                    // Reset all the relationship values
                                    for (EntityInstance lei : getEntityInstances(reln.getSourceEntity())) {

                                        lei.setRelationship(reln, null);
                                    }

                                    Relationship revreln = reln.getSymmetricRelationship();

                                    // Reset the reverse (derived) relationship values
                                    for (EntityInstance lei : getEntityInstances(reln.getTargetEntity())) {

                                        lei.setRelationship(revreln, null);
                                    }

                                    // Process the dirty relationships - this will cause dependents to be marked dirty
                                    processDirtyRelationship(reln);
                                    processDirtyRelationship(revreln);
                                }

                                // Mark instances dirty
                                if (instances != null) {

                                    int icount = instances.size();
                                    for (int iidx = 0; iidx < icount; ++iidx) {

                                        EntityInstance lei = instances.get(iidx);
                                        lei.markDirtyImmediate(r);
                                    }
                                }

                                if (timer != null) m_Performance.thinkAdminTime += timer.step();
                            }

                            // Later passes restart at the first rule after LOOP_START. The change
                            // flags are cleared here so that only changes made by the loop's own
                            // rules decide whether it repeats.
                            currentLoopStart = idx;
                            currentLoopCount = 1;
                            m_SomeAttributeChanged = false;
                            m_SomeRelationshipChanged = false;

                            // Now process the loop, evaluating each rule in turn.
                        }

                        // The loop's rules are then thought by the normal path below as idx walks
                        // through them.
                        continue;

                    } else if (item == RuleLinearizer.LOOP_END) {
                        // Now, check to see if anything has changed.  If so, loop; if not, we've finished.
                        if (!m_SomeAttributeChanged && !m_SomeRelationshipChanged) {

                            // Stable, so carry on with the item after LOOP_END.
                            continue;
                        }

                        m_SomeAttributeChanged = false;
                        m_SomeRelationshipChanged = false;

                        // The counter is 1 on entry, so at most MAX_LOOP_COUNT passes run. If the
                        // last allowed pass still changes something, this throws.
                        if (++currentLoopCount > MAX_LOOP_COUNT) {

                            throw new IllegalStateException(
                                    "Rule loop has not stabilised after " + MAX_LOOP_COUNT + " iterations.");
                        }

                        // Re-loop to the start.
                        idx = currentLoopStart;
                        continue;
                    }

                    AbstractRule r = (AbstractRule)item;
                    int ruleID = r.getID();

                    // This is recorded for every rule reached, dirty or not, so during r.think it
                    // names the rule being evaluated.
                    m_ThinkStepLinearIndex = r.getLinearIndex();

                    if (m_DirtyRules[ruleID] && (activeRules == null || activeRules.get(ruleID))) {

                        // The flag is cleared before the rule runs, so a rule dirtied again by its
                        // own conclusions stays dirty for the next pass. A dirty rule whose entity
                        // has no instances is cleared without being evaluated.
                        m_DirtyRules[ruleID] = false;
                        Entity e = r.getEntity();
                        List<EntityInstance> instances = m_Instances[e.getSlot()];

                        if (instances != null) {

                            // The rule gets the live instance list of its entity. thinkCount only
                            // feeds profiling.
                            int thinkCount = r.think(this, instances);

                            if (timer != null) {

                                m_Performance.ruleThinkTime[ruleID] += timer.step();
                                m_Performance.ruleThinkCount[ruleID] += thinkCount;
                            }
                        }
                    }
                }

                // The count is taken before the filters run, so ten full passes are allowed. The
                // eleventh rule pass throws here before its filters apply.
                if (++enumFilterLoopCount > 10) {

                    throw new IllegalStateException(
                            "Enumeration filters have not stabilised after 10 iterations.");
                }

                // Apply enumeration filters.  This might cause additional processing in case changing the
                // value of an attribute triggers a new rule.
                enumFilterDirty = false;

                // Every filter runs even after one reports a change. Any change repeats the whole
                // rule pass, because a filtered value may dirty rules anywhere.
                for (EnumFilter filter : m_Rulebase.getEnumFilters()) {

                    if (filter.doFilter(this)) {

                        enumFilterDirty = true;
                    }
                }

                if (timer != null) m_Performance.thinkAdminTime += timer.step();

            } while (enumFilterDirty);

        } finally {

            // Mark that we are no longer thinking
            m_Thinking = false;
            // This also runs when a step fails. After an exception the session no longer reports
            // that a think is required, and the first-step flag is cleared after the first
            // attempt.
            m_ThinkRequired = false;
            m_IsFirstThinkStep = false;
        }

        // This is reached only when the step completes, so a failing step sends no end event.
        fireEndInferencingEvent();

        if (timer != null) m_Performance.thinkAdminTime += timer.step();
    }

    /**
     * Do a full think cycle for the session.
     */
    public void think() {

        // The timer is created every time, but its total is recorded only when profiling is
        // enabled.
        ExecutionTimer timer = new ExecutionTimer();

        if (m_ScriptContext != null) {

            // enterThink is always paired with exitThink through the finally block.
            m_ScriptContext.enterThink();
        }

        try {
            int thinkCount = 0;

            do {

                // Caps the cycle at 100 think steps. Another step runs only while a think is still
                // required or a script is dirty.
                if (++thinkCount > 100) {

                    throw new IllegalStateException(
                            "Think cycle has not stabilised after 100 iterations.  This is probably due to a fault in a rule loop.");
                }

                // Instances requested for external population are gathered afresh for each step.
                m_ExternallyPopulatedInstances.clear();

                thinkStep();

                if (m_ExternalEntityHandler != null && m_ExternallyPopulatedInstances.size() > 0) {

                    // The handler is called after thinkStep returns, when m_Thinking is false, so
                    // it may create or delete instances. Those calls set the think-required flag
                    // and force another step.
                    m_ExternalEntityHandler.populateExternalInstances(
                            m_ExternallyPopulatedInstances.toArray(
                            new EntityInstance[m_ExternallyPopulatedInstances.size()]));
                }

                if (m_ScriptContext != null) {

                    // Script rules run after each step with the dirty-script flags. Their effects
                    // are picked up by the loop condition below.
                    m_ScriptContext.runScriptRules(m_DirtyScripts);
                }
            } while (isThinkRequired() || anyRuleScriptsDirty());

        } finally {

            if (m_ScriptContext != null) {

                m_ScriptContext.exitThink();
            }

            if (m_Performance != null) m_Performance.thinkTotalTime += timer.step();
        }
    }

    /**
     * Determine if the session is currently thinking
     * @return true if the current session is thinking
     */
    boolean isThinking() {

        return m_Thinking;
    }

    /**
     * Determine if the session requires thinking (which it will if any values have been changed since the last time
     * the session was thought).
     * @return True if the session requires another think
     */
    boolean isThinkRequired() {

        return m_ThinkRequired;
    }

    /**
     * Returns true if any ScriptRules are marked as dirty.
     * @return true if any ScriptRules are marked as dirty.
     */
    boolean anyRuleScriptsDirty() {

        // No script context means no dirty scripts.
        if (m_DirtyScripts == null) {

            return false;
        }

        for (int idx = 0; idx < m_DirtyScripts.length; ++idx) {

            if (m_DirtyScripts[idx]) {

                return true;
            }
        }

        return false;
    }

    /**
     * Mark the session as requiring a think
     */
    void requireThink() {

        // Every call also counts as a state change for getStateCount.
        m_ThinkRequired = true;
        m_StateCounter++;
    }

    /**
     * Get the formatter object for this session
     * @return The formatter object that should be used to format values for output by this session
     */
    public Formatter getFormatter() {

        return m_Formatter;
    }

    /**
     * Adds the specified event listener to this session.  Called by the sub-interface
     * specific add event.  Not public.
     * @param listener the listener to add
     */
    void addEventListener(EventListener listener) {

        // A listener implementing several of the interfaces is registered in each matching list.
        // One implementing none of them throws.
        boolean registered = false;

        if (listener instanceof InferencingListener) {

            // Copy-on-write: the list is replaced rather than changed, so a fire method iterating
            // the old list is unaffected if a listener adds or removes listeners mid-event.
            List<InferencingListener> newListeners =
                    new ArrayList<InferencingListener>(m_InferencingListeners);
            newListeners.add((InferencingListener)listener);
            m_InferencingListeners = newListeners;

            registered = true;
        }

        if (listener instanceof AttributeChangeListener) {

            List<AttributeChangeListener> newListeners =
                    new ArrayList<AttributeChangeListener>(m_AttributeChangeListeners);
            newListeners.add((AttributeChangeListener)listener);
            m_AttributeChangeListeners = newListeners;

            registered = true;
        }

        if (listener instanceof AttributeValueResetListener) {

            List<AttributeValueResetListener> newListeners =
                    new ArrayList<AttributeValueResetListener>(m_ValueResetListeners);
            newListeners.add((AttributeValueResetListener)listener);
            m_ValueResetListeners = newListeners;

            registered = true;

        }

        if (!registered) {

            throw new IllegalArgumentException(
                    "Can not register event listener of type: " + listener.getClass().getName());
        }
    }

    /**
     * Removes the specified event listener from this session.
     * @param listener the listener to remove
     */
    void removeEventListener(EventListener listener) {

        // Removing a listener that was never added leaves the contents unchanged.
        if (listener instanceof InferencingListener) {

            List<InferencingListener> newListeners =
                    new ArrayList<InferencingListener>(m_InferencingListeners);
            newListeners.remove(listener);
            m_InferencingListeners = newListeners;
        }

        if (listener instanceof AttributeChangeListener) {

            List<AttributeChangeListener> newListeners =
                    new ArrayList<AttributeChangeListener>(m_AttributeChangeListeners);
            newListeners.remove(listener);
            m_AttributeChangeListeners = newListeners;
        }

        if (listener instanceof AttributeValueResetListener) {

            List<AttributeValueResetListener> newListeners =
                    new ArrayList<AttributeValueResetListener>(m_ValueResetListeners);
            newListeners.remove(listener);
            m_ValueResetListeners = newListeners;
        }
    }

    /**
     * Add an inferencing event listener.
     * @param listener The listener to be added
     */
    public void addInferencingListener(InferencingListener listener) {

        addEventListener(listener);
    }

    /**
     * Remove an inferencing event listener.
     * @param listener The listener to be removed
     */
    public void removeInferencingListener(InferencingListener listener) {

        removeEventListener(listener);
    }

    /**
     * Get the list of inferencing event listeners that are attached to this session.
     * @return An array of inferencing event listeners for this session.  If there are no listeners, an array of size zero will be returned.
     */
    public InferencingListener[] getInferencingListeners() {

        List<InferencingListener>listeners = m_InferencingListeners;
        InferencingListener[] array = new InferencingListener[listeners.size()];
        listeners.toArray(array);

        return array;
    }

    /**
     * Adds an attribute change listener.
     * @param listener the listener to add
     */
    public void addAttributeChangeListener(AttributeChangeListener listener) {

        addEventListener(listener);
    }

    /**
     * Removes an attribute change listener
     * @param listener the listener to remove
     */
    public void removeAttributeChangeListener(AttributeChangeListener listener) {

        removeEventListener(listener);
    }

    /**
     * Get the list of attribute change listeners that are attached to this session.
     * @return An array of the attribute change listeners on this session.  If there
     * are no listeners, an array of size zero will be returned.
     */
    public AttributeChangeListener[] getAttributeChangeListeners() {

        List<AttributeChangeListener> listeners = m_AttributeChangeListeners;
        AttributeChangeListener[] array = new AttributeChangeListener[listeners.size()];
        listeners.toArray(array);

        return array;
    }

    /**
     * Get a reference to the <code>ExternalEntityHandler</code> instance
     * associated with this session
     *
     * @return the <code>ExternalEntityHandler</code> object (which may be null).
     */
    public ExternalEntityHandler getExternalEntityHandler() {

        return m_ExternalEntityHandler;
    }

    /**
     * Get the session identifier for this session
     * @return The session id value.
     */
    public final String getSessionId() {

        return m_SessionId;
    }

    /**
     * Notify listeners (if any) that the inferencing process is beginning
     */
    protected void fireBeginInferencingEvent() {

        // The field is read once, so the whole notification uses a single list even if listeners
        // change meanwhile.
        List<InferencingListener> listeners = m_InferencingListeners;
        int count = listeners.size();

        if (count > 0) {

            InferencingEvent event = new InferencingEvent(this);
            for (InferencingListener listener : listeners) {

                listener.beginInferencing(event);
            }
        }
    }

    /**
     * Notify listeners (if any) that a rule has been inferenced
     * @param name Name of the event
     * @param parameters The parameters of the rule being inferenced
     * @param eventRule Rule that is being inferenced
     * @param instance The entity instance the rule was inferenced for
     */
    protected void fireInferencingEvent(String name, String parameters, AbstractRule eventRule, EntityInstance instance) {

        List<InferencingListener> listeners = m_InferencingListeners;
        int count = listeners.size();

        if (count > 0) {

            InferencingEvent event = new InferencingEvent(this, name, parameters, eventRule, instance);

            for (InferencingListener listener : listeners) {

                listener.ruleInferenced(event);
            }
        }
    }

    /**
     * Notify listeners (if any) that an attribute value has changed
     * @param ei EntityInstance whose attribute was changed
     * @param attr Attribute whose value was changed
     * @param value New value
     * @param userSet True if the value was set by the user
     */
    protected void fireAttributeChangeEvent(EntityInstance ei, Attribute attr, Object value, boolean userSet) {

        // Mark that an attribute has changed
        m_SomeAttributeChanged = true;

        // The flag is set before the empty-listener return, because rule-loop detection in
        // thinkStep depends on it whether or not there are listeners.
        if (m_AttributeChangeListeners.isEmpty()) {

            return;
        }

        AttributeChangeEvent event = new AttributeChangeEvent(this, ei, attr, value, userSet);

        // userSet selects the callback; each listener receives exactly one of the two.
        if (userSet) {

            for (AttributeChangeListener listener : m_AttributeChangeListeners) {

                listener.userChangedAttribute(event);
            }

        } else {

            for (AttributeChangeListener listener : m_AttributeChangeListeners) {

                listener.inferredAttribute(event);
            }
        }
    }

    /**
     * Notify listeners (if any) that the value of a particular property is being reset.
     * @param inst The instance containing the property.
     * @param attr The attribute being reset.
     * @param val The value associated with the reset.
     * @param filterAttr The filter attribute, if any.
     * @param filterInst The filter entity instance, if any.
     */
    protected void fireAttributeValueResetEvent(EntityInstance inst, Attribute attr, Object val, Attribute filterAttr, EntityInstance filterInst) {

        List<AttributeValueResetListener> listeners = m_ValueResetListeners;

        if (listeners.isEmpty()) {

            return;
        }

        AttributeValueResetEvent e = new AttributeValueResetEvent(this, attr, inst, val, filterAttr, filterInst);

        for (AttributeValueResetListener l : listeners) {

            l.handle(e);
        }
    }

    /**
     * Notify listeners (if any) that the inferencing process has stopped
     */
    protected void fireEndInferencingEvent() {

        List<InferencingListener> listeners = m_InferencingListeners;
        int count = listeners.size();

        if (count > 0) {

            InferencingEvent event = new InferencingEvent(this);
            for (int i = 0; i < count; ++i) {

                InferencingListener listener = listeners.get(i);
                listener.endInferencing(event);
            }
        }
    }

    /**
     * Get a string representation of the session
     */
    @Override
    public String toString() {

        int dirty = 0;
        int instances = 0;

        for (int i = 0; i < m_DirtyRules.length; i++) {

            if (m_DirtyRules[i]) {

                dirty++;
            }
        }

        for (int i = 0; i < m_Instances.length; i++) {

            if (m_Instances[i] != null) {

                // Counts attached instances only; hypothetical instances are not included.
                instances = instances + m_Instances[i].size();
            }
        }

        return "Session {  Session id = " + m_SessionId + " ; Rulebase = " + m_Rulebase +
            " ; number of entity instances = " + instances + " ; number of dirty rules = " + dirty + " }";
    }

    /**
     * Gets a Date object representing the current date/time
     * at the time the session was initialised.
     * @return the current date/time for the session
     */
    public Date getCurrentDateTime() {

        return m_SessionCurrentDateTime;
    }

    /**
     * <p>
     * Gets a {@link YearMonthDay} object representing the current date
     * as per {@link #getCurrentDateTime()}, in the rulebase time zone,
     * at the time of session creation.
     * </p>
     *
     * <p>
     * For consistency, this object should be used for date comparisons in
     * preference to java.util.Date or other similar {@link Calendar} based
     * logic.
     * </p>
     *
     * @return the current date for the session
     *
     * @see Rulebase#getTimeZone()
     */
    public YearMonthDay getCurrentDate() {

        return m_SessionCurrentDate;
    }

    /**
     * Determine if complete records exist for the specified entity.
     * @param entity the entity to check
     * @return true if complete values exist for the specified entity, otherwise false
     */
    boolean isEntityCollected(Entity entity) {

        int slot = entity.getSlot();
        return m_EntityCollected[slot];
    }

    /**
     * Get language id for this session.
     * @return A String representing the current language id for this session.
     */
    public String getLanguage() {

        if (m_SessionSentenceText != null) {

            return m_SessionSentenceText.getLanguage();
        }

        return null;
    }

    /**
     * Get language Locale (if possible), as provided by the session formatter.
     *
     * @return A Locale object for the session language
     *
     * @see #getLanguage
     */
    public Locale getLanguageLocale() {

        return m_Formatter.getLanguageLocale();
    }

    /**
     * Get state counter for this session.  This increments every time the session
     * state changes (using internal or external APIs).
     * @return current session state counter.
     */
    public long getStateCount() {

        return m_StateCounter;
    }

    /**
     * Check all entity collected flags based on the entity selection and relationship
     * values for this instance.
     */
    protected void updateEntityCollected(Entity entity) {

        // If this is the container entity instance, mark its collected flag to: true
        if (entity.isGlobal()) {

            // The global entity is always collected, and its children are recomputed from it.
            markEntityCollected(entity, true);

        } else {

            // If the parent entity has all its instances collected, check the current
            // entity to see if all instances are collected
            if (isEntityCollected(entity.getParentEntity())) {

                // With no parent instances the check finds nothing incomplete, so the entity
                // counts as collected.
                boolean allComplete = true;

                // Is the containment of any parent instance incomplete?
                List<EntityInstance> sourceInstances = getEntityInstances(entity.getParentEntity());

                for (EntityInstance sourceInst : sourceInstances) {

                    if (!sourceInst.isContainmentComplete(entity)) {

                        allComplete = false;
                        break;
                    }
                }

                markEntityCollected(entity, allComplete);

            } else {    // A parent entity isn't complete, so this one can't be complete either

                markEntityCollected(entity, false);
            }
        }
    }

    /**
     * Mutually recursive with updateEntityCollected. True recomputes each child from its own
     * containment; false forces the whole subtree to false.
     */
    private void markEntityCollected(Entity entity, boolean isCollected) {

        m_EntityCollected[entity.getSlot()] = isCollected;

        if (isCollected) {

            // Update collected flags for child entities
            for (Entity child : entity.getChildEntities()) {

                updateEntityCollected(child);
            }

        } else {

            // Mark this and all child entities as not collected
            for (Entity child : entity.getChildEntities()) {

                markEntityCollected(child, false);
            }
        }
    }

    /**
     * Mark a relationship as dirty.
     * @param rel the relationship object to mark as dirty
     */
    void setDirty(Relationship rel) {

        // Also sets the relationship-changed flag, which keeps a rule loop iterating.
        m_DirtyRelationships[rel.getSlot()] = true;
        m_SomeRelationshipChanged = true;
    }

    /**
     * Does nothing unless setDirty marked the relationship. The flag is cleared first.
     */
    void processDirtyRelationship(Relationship rel) {

        if (!m_DirtyRelationships[rel.getSlot()]) {

            return;
        }
        m_DirtyRelationships[rel.getSlot()] = false;

        boolean anyDirty = false;
        Set<EntityInstance> changedInstances = new HashSet<EntityInstance>();

        // Clean the dirty relationship values of the source entity instances and
        // collect the instances whose values changed
        for (EntityInstance instance : getEntityInstances(rel.getSourceEntity())) {

            if (instance.isDirtyRelationship(rel)) {

                instance.cleanRelationship(rel);
                changedInstances.add(instance);
                anyDirty = true;

            } else if (rel.isSingleSource() && !rel.isKnown(instance)) {

                // Single-source instances with no known value are reported as well, but only if
                // some instance was actually dirty.
                changedInstances.add(instance);
            }
        }

        if (anyDirty) {

            rel.dirtyAffectedRules(changedInstances);
        }
    }

    void processDirtyEntitiesAndRelationships() {

        for (Relationship rel : m_Rulebase.getRelationships()) {

            processDirtyRelationship(rel);
        }
    }

    /**
     * Get the current session's RuleScriptSessionContext.
     * @return the RuleScriptSessionContext object associated with this session.
     */
    public RuleScriptSessionContext getScriptContext() {

        return m_ScriptContext;
    }

    /**
     * Write a line of text to the think log.  The text will be appended
     * to the current think log, with a newline character added to the end.
     *
     * @param text the text to write to the think log.
     */
    public void thinkLogWriteLine(String text) {

        // Always appends "\n", regardless of platform.
        m_ThinkLog.append(text).append("\n");
    }

    /**
     * Gets all text appended to the think log, as a string.
     * @return the current think log contents.
     */
    public String getThinkLog() {

        return m_ThinkLog.toString();
    }

    /**
     * Begins a new transaction on this session
     */
   public void beginTransaction() {

        // Transactions do not nest, and they cannot begin, commit or roll back during a think.
        if (hasActiveTransaction()) {

            throw new TransactionException("Session already has a currently active transaction");
        }

        if (m_Thinking) {

            throw new TransactionException("Can not begin transaction while thinking");
        }

        currentTransaction = new DataTransaction();
    }

    /**
     * Gets the number of operations that have occurred since the last call to beginTransaction
     * @return the number of operations.
     */
    public int getTransactionOperationCount() {

        // Reports 0 when there is no active transaction.
        return hasActiveTransaction() ? currentTransaction.getOperationCount() : 0;
    }

    /**
     * Commits the current transaction
     */
    public void commitTransaction() {

        if (!hasActiveTransaction()) {

            throw new TransactionException("No active transaction to commit");
        }

        if (m_Thinking) {

            throw new TransactionException("Can not commit transaction while thinking");
        }

        // Committing only drops the recorded operations.
        currentTransaction = null;
    }

    /**
     * Rolls back the current transaction
     */
    public void rollbackTransaction() {

        if (!hasActiveTransaction()) {

            throw new TransactionException("No active transaction to rollback");
        }

        if (m_Thinking) {

            throw new TransactionException("Can not rollback transaction while thinking");
        }

        DataTransaction transaction = currentTransaction;

        // The transaction is cleared before rollback, so operations performed while undoing are
        // not recorded into the transaction being undone.
        currentTransaction = null;
        transaction.rollback(this);
    }

    /**
     * Indicates whether this session has an active DataTransaction
     * @return true if an active transaction, false otherwise
     */
    public boolean hasActiveTransaction() {

        return currentTransaction != null;
    }

    /**
     * Records an Operation if currently in transaction
     * @param op The operation to record
     */
    void recordOperation(Operation op) {
        // Outside a transaction, operations are discarded.
        if (currentTransaction != null) {
            currentTransaction.recordOperation(op);
        }
    }

    /**
     * Indicates that the current think step is the first of the current think cycle.
     * @return value indicating is the current thinkstep is first of think cycle.
     */
    boolean isFirstThinkStep() {

        // True until the first thinkStep finishes or fails, false afterwards.
        return m_IsFirstThinkStep;
    }

    /**
     * Linear index of the rule most recently reached by thinkStep. It is -1 before any think and
     * is not reset when a think ends.
     */
    int getThinkStepLinearIndex() {

        return m_ThinkStepLinearIndex;
    }

    /**
     * Gets the handler for uploaded data that this session is configured with
     * @return the upload storage handler
     */
    public UploadStorageHandler getUploadStorageHandler() {

        return m_UploadStorageHandler;
    }
}
