package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.upgrade.RulebaseUpgrader;
import com.oracle.determinations.util.collections.ArrayMap;
import com.oracle.determinations.util.contract.ModuleContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Represents the runtime model associated with a Determinations project.
 */
public class Rulebase {
	/** The name of the pseudo-entity for global attributes. */
	static final String GLOBAL_ENTITY_NAME = "global";

	// The global entity
	private Entity m_GlobalEntity;

	// The list of entities
	private List<Entity> m_Entities;
	
	// The list of relationships
	private List<Relationship> m_Relationships;

	// Entity lookup map (transient)
	private transient Map<String, Entity> m_EntitiesByName;

	// The rules, in the order they were added (cleared once ordered)
	private List<AbstractRule> m_Rules;
	
	private List<RuleScript> m_RuleScripts;

	// The rules, in post-linearization order
	private AbstractRule[] m_OrderedRules;
	
	// The rules and markers, in post-linearization order, concatenated together
	private Object[] m_OrderedRulesAndMarkers;

	/**
	 * Filled only by finishLoading.
	 */
	private Map<String, UploadGroup> m_UploadsByName = new HashMap<String, UploadGroup>();

	// The number of rules
	private transient int m_RuleCount;

	private List<RulebaseListener> m_RulebaseListeners;

	// The default localized text
	private volatile SentenceText m_DefaultSentenceText;

	// The localized texts by locale
	private Map<String, SentenceText> m_SentenceTexts;

	private Set<String> m_ConditionalMarkersById;

	/**
	 * Null until orderEnumFilters has run.
	 */
	private List<EnumFilter> m_EnumFilters = null;

	private FormatterConfiguration m_FormatterConfig;
	
	/** The region of the rulebase. */
	private String m_Region;
	
	/** The region of the rulebase looked up as a Locale. */
	private Locale m_RegionLoc;

	/** The time zone of the rulebase. */
	private TimeZone m_TimeZone = null;

	/** The time zone of the rulebase. (Olsen ID) */
	private String m_OlsenID = null;

	/** Map of maps of enumerations... map key is locale. */
	private Map<String, HashMap<String, AttributeEnumeration>> m_EnumsByLocale = null;

	private ContainmentModel m_ContainmentModel;
	
	private boolean m_FastMath = false;

	private String m_BuildNumber = null;
	
	private String m_ReleaseVersion = null;

	private Date m_BuildTime;
	
	private String m_ID = null;
	
	private transient RuleScriptRulebaseContext m_ScriptContext = null;
	
	private ModuleContract moduleContract=null;

	private ProjectMetaData projectMetaData=null;

	private final Map<String, Attribute> m_AttributesByName = new HashMap<>();

	private final Map<String, Relationship> m_RelationshipByName = new HashMap<>();

	private String m_Name;

	/*
	 * Internal constructor.
	 */
	Rulebase() {
		m_Entities = new ArrayList<Entity>();		
		m_Rules = new ArrayList<AbstractRule>();
		m_Relationships = new ArrayList<Relationship>();
		
		// Create the global entity
		m_EntitiesByName = new HashMap<String, Entity>();
		// The global entity is always created first with index 0, and its name is registered so no
		// later entity can use it.
		m_GlobalEntity = new Entity(GLOBAL_ENTITY_NAME, 0, this);
		m_Entities.add(m_GlobalEntity);
		m_EntitiesByName.put(GLOBAL_ENTITY_NAME, m_GlobalEntity);

		m_RulebaseListeners = new ArrayList<RulebaseListener>();
		m_SentenceTexts = new ArrayMap();
		this.m_ConditionalMarkersById = new HashSet<String>();
	}

	/**
	 * Loads a rulebase from disk.
	 * 
	 * @param path The path of the policy model.
	 * @return The loaded rulebase
	 */
	public static Rulebase getRulebase(String path) {
		// A relative path is resolved against the process working directory.
		File rulebaseFile = new File(path);
		if (!rulebaseFile.isAbsolute()) 
			rulebaseFile = rulebaseFile.getAbsoluteFile();
		if (!rulebaseFile.exists())
			throw new RulebaseLoadException("Policy model file '" + rulebaseFile.getAbsolutePath() + "' does not exist.");
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(rulebaseFile);
			FilesContainer rbdata = new FilesContainerWithZip(fis);
			rbdata = RulebaseUpgrader.upgradeRulebase(rbdata);
			return RulebaseLoader.loadRulebase(rbdata);
		} catch (Exception ex) {
			throw new RulebaseLoadException("Can not load policy model '" + path + "': " + ex.getMessage(), ex);
		} finally {
			// A failure on close is ignored so it cannot hide the result or the first exception.
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Loads a rulebase from an InputStream containing a .zip file
	 * 
	 * @param zipStream A stream containing the zipped rulebase.
	 * @return The loaded rulebase
	 */
	public static Rulebase getRulebase(InputStream zipStream) {
		// This method does not close zipStream itself, and failures are not wrapped in
		// RulebaseLoadException.
		FilesContainer rbdata = new FilesContainerWithZip(zipStream);
		rbdata = RulebaseUpgrader.upgradeRulebase(rbdata);
		return RulebaseLoader.loadRulebase(rbdata);
	}

	/**
	 * Loads a rulebase.
	 * 
	 * @param container A files container with rulebase components, reference, definition and the model
	 * @return The loaded rulebase.
	 */
	public static Rulebase getRulebase(FilesContainer container) {
		// All loading paths upgrade the container before it is loaded.
		container = RulebaseUpgrader.upgradeRulebase(container);
		return RulebaseLoader.loadRulebase(container);
	}
		
	/**
	 * Adds an attribute to an entity.
	 * 
	 * @param container The entity.
	 * @param name The attribute name.
	 * @param ruleburstType The ruleburst type.
	 * @return The new attribute.
	 */
	Attribute addAttribute(Entity container, String name, byte ruleburstType) {
		Attribute attr = container.addAttribute(name, ruleburstType);
		// Keyed by attribute name only, so an attribute of the same name in another entity
		// replaces this entry. Use getAttribute(attrName, entityName) for an entity-scoped lookup.
		m_AttributesByName.put(name, attr);
		return attr;
	}
		
	public FormatterConfiguration getFormatterConfig() {
		return m_FormatterConfig;
	}

	void setFormatterConfig(FormatterConfiguration config) {
		m_FormatterConfig = config;
	}

	/**
	 * Adds a rule to the rulebase.
	 * 
	 * @param rule
	 */
	void addRule(AbstractRule rule) {
		// Valid only before orderRules has run; after that m_Rules is null.
		m_Rules.add(rule);
		m_RuleCount++;
	
		// Update the proving rules for the attributes and relationships the rule proves
		Object[] provedObjs = rule.getProvedObjects().toArray();
		// Each proved object must be an Attribute, Relationship or Entity, or an
		// IllegalArgumentException is thrown. For an entity, only the four instance-creating rule
		// kinds are registered; any other rule that proves an entity is ignored.
		for (Object provedObj : provedObjs) {
			if (provedObj instanceof Attribute)
				((Attribute)provedObj).setProvingRule(rule);
			else if (provedObj instanceof Relationship)
				((Relationship)provedObj).setProvingRule(rule);
			else if (provedObj instanceof Entity) {
				Entity provedEntity = (Entity)provedObj;
				if (rule instanceof EntityInstanceRule) {
					provedEntity.addInstanceCreationRule(rule);
				} else if (rule instanceof ExternalEntityInstanceRule) {
					provedEntity.addInstanceCreationRule(rule);
				} else if (rule instanceof ModuleRule) {
					provedEntity.addInstanceCreationRule(rule);
				} else if (rule instanceof AssociativeEntityInstanceRule) {
					provedEntity.addInstanceCreationRule(rule);
					// An associative rule also fixes the entity's identifying relationship.
					provedEntity.setIdentifyingRelationship(((AssociativeEntityInstanceRule)rule).getAssociatedRelationship());
				}
			} else throw new IllegalArgumentException("rule proves an unknown object type");
		}
		Object[] usedObjs = rule.getDependentObjects().toArray();
		// Dependent objects that are neither attributes nor relationships are ignored.
		for (Object usedObj : usedObjs) {
			if (usedObj instanceof Attribute)
				((Attribute)usedObj).addReferencingRule(rule);
			else if (usedObj instanceof Relationship)
				((Relationship)usedObj).addReferencedRule(rule); 
		}
		
		// The dirty tree is built only after the rule is registered on what it proves and uses.
		RuleDirtyTreeBuilder dirtyTreeBuilder = new RuleDirtyTreeBuilder(rule);
		rule.visitExpressions(dirtyTreeBuilder, null);
	}
	
	void registerMarkerReference(ExpressionMarker marker) {
		// Only condition markers are recorded; other markers are ignored.
		if (marker.isCondition())
			this.m_ConditionalMarkersById.add(marker.getMarkerId());
	}
	
	boolean isConditionalMarker(String id) {
		return m_ConditionalMarkersById.contains(id);
	}

	void addRulebaseListener(RulebaseListener listener) {
		this.m_RulebaseListeners.add(listener);
	}
	
	List<RulebaseListener> getRulebaseListeners() {
		return Collections.unmodifiableList(m_RulebaseListeners);
	}

	/**
	 * @return The default (first loaded) SentenceText object for the rulebase.
	 */
	SentenceText getDefaultSentenceText() {
		return m_DefaultSentenceText;
	}
	
	/**
	 * @param text The default SentenceText object for the rulebase.
	 */
	void setDefaultSentenceText(SentenceText text) {
		this.m_DefaultSentenceText = text;
	}
	
	/**
	 * Gets the default localized resource.
	 * 
	 * @return The default localized resource.
	 */
	SentenceText getDefaultLocalizedText() {
		return m_DefaultSentenceText;
	}

	Entity addEntity(String name) {
		// Duplicate names are rejected, including "global", which the constructor has already
		// registered.
		if (m_EntitiesByName.containsKey(name))
			throw new IllegalArgumentException("An Entity named " + name + " already exists in the policy model");
		// An entity's index is the list size at creation, so indexes follow creation order. After
		// finishLoading re-sorts m_Entities, the list position may no longer match the index.
		Entity entity = new Entity(name, this.m_Entities.size(), this);
		m_Entities.add(entity);
		m_EntitiesByName.put(name, entity);
		return entity;
	}
	
	Entity addEntity(String name, Entity parent, RelationshipType containmentType, 
			String forwardText, String forwardId, String reverseText, String reverseId) {
		Entity newEntity = addEntity(name);
		Relationship containmentRel = addRelationship(parent, newEntity, containmentType, forwardText, forwardId, reverseText, reverseId, true);
		newEntity.setContainingRelationship(containmentRel);
		parent.addChildEntity(newEntity);
		return newEntity;
	}

	Relationship addRelationship(Entity source, Entity target, RelationshipType relType, String forwardText, String forwardId,
			String reverseText, String reverseId) {
		return addRelationship(source, target, relType, forwardText, forwardId, reverseText, reverseId, false);
	}	

	Relationship addRelationship(Entity source, Entity target, RelationshipType relType, String forwardText, String forwardId,
			String reverseText, String reverseId, boolean isContainment) {

		// The forward and reverse relationships take consecutive indexes. On an empty rulebase,
		// the forward one gets 0 and the reverse one gets 1.
		Relationship forwardRel = new Relationship(forwardId, source, target, forwardText, relType, 
				isContainment, true, m_Relationships.size());
		m_Relationships.add(forwardRel);

		Relationship reverseRel = new Relationship(reverseId, target, source, reverseText,relType.reverse(), 
				isContainment, false, m_Relationships.size());
		m_Relationships.add(reverseRel);
		
		// Both directions are looked up by name; a repeated name replaces the earlier entry.
		m_RelationshipByName.put(forwardRel.getName(), forwardRel);
		m_RelationshipByName.put(reverseRel.getName(), reverseRel);

		forwardRel.setSymmetricRelationship(reverseRel);
		reverseRel.setSymmetricRelationship(forwardRel);

		source.addRelationship(forwardRel);
		target.addRelationship(reverseRel);
		
		// Only the forward relationship is returned; the reverse one is reachable through
		// getSymmetricRelationship.
		return forwardRel;
	}
		
	public Entity getGlobalEntity() {
		return m_GlobalEntity;
	}
	
	/**
	 * Before finishLoading this is the live, modifiable list; afterwards it is read-only and in
	 * hierarchy order.
	 */
	public List<Entity> getEntities() {
		return m_Entities;
	}

	/*
	 * Recursive helper to return entities sorted hierarchically (Parent/Child)
	 */
	private List<Entity> hierarchySortHelper(Entity ent) {
		// A list to hold to the entities in the new hierarchical order.
		List<Entity> sortedEntityList = new ArrayList<Entity>();

		// Pre-order depth-first, so a parent always comes before its children. Only the global
		// entity and entities reachable through child links end up in the result.
		sortedEntityList.add(ent);
		List<Entity> childEntities = ent.getChildEntities();
		int childEntitiesSize = childEntities.size();
		for (int i=0; i<childEntitiesSize; i++) {

			Entity childEnt = childEntities.get(i);
			sortedEntityList.addAll(hierarchySortHelper(childEnt));
		}
		return sortedEntityList;
	}
	
	/**
	 * Returns the module contract for this rulebase, or null if it is not part of a module
	 * @return the module contract, or null if this rulebase is not part of a contract
	 */
	public ModuleContract getModuleContract() {
		return moduleContract;
	}

	void setModuleContract(ModuleContract moduleContract) {
		this.moduleContract = moduleContract;
	}

	public ProjectMetaData getProjectMetaData() {
		return projectMetaData;
	}

	void setProjectMetaData(ProjectMetaData projectMetaData) {
		this.projectMetaData = projectMetaData;
	}

	public List<Relationship> getRelationships() {
		return Collections.unmodifiableList(m_Relationships);
	}
	
	/**
	 * @return The rules of the rulebase, in linearized order.
	 */
	AbstractRule[] getOrderedRules() {
		return m_OrderedRules;
	}
	
	/**
	 * @return The rules and markers of the rulebase, in linearized order.
	 */
	Object[] getOrderedRulesAndMarkers() {
		return m_OrderedRulesAndMarkers;
	}

	/**
	 * Gets an entity by name.
	 * 
	 * @param name The name of the entity to retrieve.
	 * @return The loaded entity, or <code>null</code> if not found.
	 */
	public Entity getEntity(String name) {
		return m_EntitiesByName.get(name);
	}
	
	public Attribute getAttribute(String name)
	{
		return m_AttributesByName.get(name);
	}

	public Relationship getRelationship(String name) {
		return this.m_RelationshipByName.get(name);
	}

	public ModelItem getAttributeOrRelationship(String name) {
		// An attribute wins over a relationship with the same name.
		ModelItem item = getAttribute(name);
		return (item != null) ? item : getRelationship(name);
	}

	public Attribute getAttribute(String attrName, String entityName)
	{
		Entity entity = m_EntitiesByName.get(entityName);
		if (entity == null) {
			return null;
		} else {
			return entity.getAttribute(attrName);
		}
	}

	public UploadGroup getUploadGroup(String name) {
		return m_UploadsByName.get(name);
	}

	public Relationship getRelationship(String relName, String entityName)
	{
		Entity entity = m_EntitiesByName.get(entityName);
		if (entity == null) {
			return null;
		} else {
			return entity.getRelationship(relName);
		}
	}
		
	/*
	 * Completes loading once all rulebase data has been read.
	 */
	void finishLoading() {
		// Rules are ordered before attributes and relationships finish loading, because ordering
		// adds generated rules and rebuilds each entity.
		this.orderRules();
		
		for (Entity ent : m_Entities) {
			// Finish loading each attribute
			for (Attribute attr : ent.getAttributes()) 
				attr.finishLoading();
			
			// Finish loading each relationship
			for (Relationship reln : ent.getRelationships()) 
				reln.finishLoading();
		}
		
		// The containment model is built while m_Entities is still in creation order, before the
		// hierarchical sort below.
		m_ContainmentModel = new ContainmentModel(this);
		
		// Sort the entities hierarchically
		m_Entities = Collections.unmodifiableList(hierarchySortHelper(m_GlobalEntity));
		
		// Upload groups are keyed by name alone, so a later group in hierarchy order replaces an
		// earlier one with the same name.
		for (Entity ent : m_Entities)
			for (UploadGroup g : ent.getUploadGroups())
				m_UploadsByName.put(g.getName(), g);
	}

	/*
	 * Linearizes the rulebase so that attribute dependencies can be evaluated in 'optimal' order.
	 */
	private void orderRules() {
		// orderRules may run only once, because m_Rules is set to null at the end. addRule also
		// fails after that point, so every generated rule must be added above.
		if (m_Rules == null)
			throw new IllegalStateException("Cannot order rules, they have already been ordered");

		// Create containment rules if necessary
		for (Entity entity : m_Entities) {
			
			EntityInstanceRule instanceRule = null;
			EntityInstanceContainmentRule containmentRule = null;
			for (AbstractRule rule : entity.getInstanceCreationRules()) {
				// Only EntityInstanceRule instances count; other creation rules reset instanceRule
				// to null and are skipped. All non-containment relationships of one entity are
				// gathered into a single containment rule.
				instanceRule = (rule instanceof EntityInstanceRule ? (EntityInstanceRule)rule : null);
				
				// If the instance rule does not conclude a containment relationship,
				// record its relationship in the containment rule.
				if ((instanceRule != null) && (!instanceRule.getConcludingRelationship().isContainmentRelationship())) {
					if (containmentRule == null)
						containmentRule = new EntityInstanceContainmentRule(entity);
					containmentRule.addInferredInstanceRelationship(instanceRule.getConcludingRelationship());
				}
			}
			
			// If we created a containment rule, then add it to the rulebase
			if (containmentRule != null)
				this.addRule(containmentRule);
		}
		
		// Create relationship reverse rules
		for (Relationship rel : m_Relationships) {
			// The reverse rule is built from the symmetric relationship. addRule does not add
			// relationships, so m_Relationships is not changed while this loop runs.
			if (RelationshipReverseRule.shouldInferReverseRelationship(rel)) 
				this.addRule(new RelationshipReverseRule(rel.getSymmetricRelationship()));
		}

		// Create a new Linearizer
		RuleLinearizer linearizer = new RuleLinearizer();
		
		// Add the current rules to the linearizer
		for (AbstractRule rule : m_Rules) 
			linearizer.addRule(rule);

		// Linearize
		List<Object> linearRules = linearizer.linearize();
		
		// The linearizer returns rules and markers mixed, so rules are counted first to size
		// m_OrderedRules exactly. For example, [rule, marker, rule] gives 3 slots here and 2
		// rules, with IDs 0 and 1.
		m_OrderedRulesAndMarkers = new Object[linearRules.size()];

		// Calculate number of actual rules
		int ruleCount = 0;
		for (Object item : linearRules) {
			if (item instanceof AbstractRule)
				ruleCount++;
		}
		
		// The new rule array
		m_OrderedRules = new AbstractRule[ruleCount];
		
		// Store the items in linearized order and give each rule its ID
		int nextID = 0;
		int rowNumber = 0;
		for (Object item : linearRules) {
			m_OrderedRulesAndMarkers[rowNumber++] = item;
			if (item instanceof AbstractRule) {
				AbstractRule rule = (AbstractRule)item;
				m_OrderedRules[nextID] = rule;
				// A rule's ID equals its index in m_OrderedRules. The rule count is then reset to
				// nextID, replacing the running total kept by addRule.
				rule.setID(nextID);
				nextID++;
			}
		}
		
		// Set the actual rule count
		this.m_RuleCount = nextID;
		
		// Rebuild each entity
		for (Entity e : getEntities())
			e.rebuild();
		
		// We do not need the temporary rule list any more
		m_Rules = null;
	}
	
	int getRuleCount() {
		return m_RuleCount;
	}
	
	int getEntityCount() {
		return m_Entities.size();
	}

	int getRelationshipCount() {
		return m_Relationships.size();
	}
	
	int getAttributeCount() {
		int count = m_Entities.size();
		int total = 0;
		for (int i = 0 ; i < count ; i++) {
			Entity e = m_Entities.get(i);
			total += e.getAttributeCount();
		}
		return total; 
	}
	
	/**
	 * Get the locale.
	 * @return The locale or <code>null</code> for default.
	 */
	public String getLocale() {
		String locale = null;
		// Null when no sentence text has been added.
		if (m_DefaultSentenceText != null) {
			locale = m_DefaultSentenceText.getLanguage();
		}
		return locale;
	}

	@Override
	public String toString() {
		return "Rulebase { Number of rules = " + this.m_RuleCount + " ; number of attributes = " + getAttributeCount() + " ; number of relationships = " + this.m_Relationships.size() +" ; number of entities = " + this.m_Entities.size() + " }";
	}

	void addLocaleSentenceText(SentenceText sentenceText) {
		String locale = sentenceText.getLanguage();
		// A text with no language is stored under "". Only the first text per locale is kept, and
		// the first text added becomes the default.
		if (locale == null)
			locale = "";
		if (!this.m_SentenceTexts.containsKey(locale))
			this.m_SentenceTexts.put(locale, sentenceText);
		if (this.m_DefaultSentenceText == null) {
			this.m_DefaultSentenceText = sentenceText;
		}
	}
	
	SentenceText sentenceTextForLocale(String localeString) {
		// A null or empty locale gives the default text. Otherwise each parent locale is tried in
		// turn, and an IllegalArgumentException is thrown if none matches. The "" entry is never
		// reached by the loop.
		if ((localeString == null) || (localeString.length() == 0)) {
			return m_DefaultSentenceText;
		} else {
			// Keep going up the locale hierarchy until we find a resource
			String loc = localeString;
			while ((loc != null) && (loc.length() > 0)) {
				SentenceText text = m_SentenceTexts.get(loc);
				if (text != null)
					return text;
				loc = RulebaseLoader.getParentLocale(loc);
			}
			throw new IllegalArgumentException("Unsupported locale: " + localeString);
		}
	}
	
	SentenceText getLocalizedTextForLocale(String localeString) {
		// Keep going up the locale hierarchy until we find a resource
		String loc = localeString;
		// Same parent-locale walk as sentenceTextForLocale, but returns null instead of throwing.
		// A null or empty locale also gives null here, not the default.
		while ((loc != null) && (loc.length() > 0)) {
			SentenceText text = m_SentenceTexts.get(loc);
			if (text != null)
				return text;
			loc = RulebaseLoader.getParentLocale(loc);
		}
		return null;
	}
	
	/**
	 * @return The default locale
	 */
	public String getDefaultLocale() {
		return m_DefaultSentenceText != null ? m_DefaultSentenceText.getLanguage() : null;
	}
	
	/**
	 * @return The locales supported in this rulebase
	 */
	public Collection<String> getAvailableLocales() {
		// A copy is returned, so later added locales do not appear in it.
		HashSet<String> localeSet = new HashSet<String>();
		localeSet.addAll(m_SentenceTexts.keySet());
		return Collections.unmodifiableCollection(localeSet);
	}

	/**
	 * Returns the region defined in this rulebase.
	 * @return
	 */
	public String getRegion() {
		return m_Region;
	}

	/**
	 * Sets the region defined in this rulebase,
	 * @param region
	 */
	void setRegion(String region) {
		m_Region = region;
		// The region must contain a hyphen; it is split at the last one. For example, "zh-Hant-TW"
		// gives language "zh-Hant" and country "TW". With no hyphen, substring(0, -1) throws.
		String languageCode = region.substring (0, region.lastIndexOf("-"));
		String regionCode = region.substring (region.lastIndexOf("-")+1);
		m_RegionLoc = new Locale(languageCode, regionCode);
	}
	
	/**
	 * Returns the region defined in this rulebase as a Locale.
	 * @return
	 */
	public Locale getRegionLocale() {
		return m_RegionLoc;
	}
	
	/**
	 * Returns the time zone defined in this rulebase.
	 * @return
	 */
	public TimeZone getTimeZone() {
		return m_TimeZone;
	}

	/**
	 * Sets the time zone defined in this rulebase,
	 * @param olsenID
	 */
	void setTimeZone(String olsenID) {
		m_OlsenID = olsenID;
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so the stored ID may
		// not match the zone.
		m_TimeZone = TimeZone.getTimeZone(m_OlsenID);
	}
	
	/**
	 * Returns the time zone ID defined in this rulebase.
	 * @return
	 */
	public String getTimeZoneID() {
		return m_OlsenID;
	}

	/**
	 * Returns the defined enumerations for the specified locale.
	 * @return The defined enumerations for the specified locale.
	 */
	public Map<String, AttributeEnumeration> getEnumerations(String locale) {
		// Requires setEnumsByLocale to have been called; returns null for a locale with no entry.
		return m_EnumsByLocale.get(locale);
	}

	/**
	 * Sets the enumeration map, the key is the locale. 
	 * Not for programmatic use.
	 * @param enumsByLocale map, key is locale, value is map of enums by ID
	 */
	void setEnumsByLocale(
			Map<String, HashMap<String, AttributeEnumeration>> enumsByLocale) {
		m_EnumsByLocale = enumsByLocale;
	}
	
	List<EnumFilter> getEnumFilters() {
		return this.m_EnumFilters;
	}

	void orderEnumFilters() {
		// m_EnumFilters stays null until this runs, and it may run only once.
		if (this.m_EnumFilters != null)
			throw new IllegalArgumentException("Enumeration filters have already been ordered");

		// Construct a map of all the enumeration filters requiring linearization
		HashMap<Attribute, EnumFilter> filters = new HashMap<Attribute, EnumFilter>();
		
		// The set of top-level enumeration filters
		HashSet<EnumFilter> topLevel = new HashSet<EnumFilter>();
		
		// Accumulate all the filters
		for (Entity ent : m_Entities) {
			for (Attribute attr: ent.getAttributes()) { 
				if (attr.getEnumFilterAttribute() != null) {
					EnumFilter f = new EnumFilter(attr);
					topLevel.add(f);
					filters.put(attr, f);
				}
			}
		}
		
		// Link the filters together, removing those which have a parent filter from the top level set
		for (EnumFilter fltr : filters.values()) {
			// A filter's parent is the filter of its source attribute, if that attribute is itself
			// filtered. Only filters with no parent stay in topLevel.
			EnumFilter parentFltr = filters.get(fltr.getSourceAttribute());
			if (parentFltr != null) {
				parentFltr.addChildFilter(fltr);
				topLevel.remove(fltr);
			}
		}
		
		// Final resting place for the sorted filters
		m_EnumFilters = new ArrayList<EnumFilter>();
		
		// Linearize from the top level and push everything into the list
		for (EnumFilter filter : topLevel)
			lineariseFilterChain(filter, this.m_EnumFilters);
	}
	
	/**
	 * Depth-first, so each filter precedes its children. The order between separate top-level
	 * chains follows HashSet iteration.
	 */
	private void lineariseFilterChain(EnumFilter filter, List<EnumFilter> chain) {
		// Add the filter to the chain
		chain.add(filter);
		
		// Add the child filters to the chain
		for (EnumFilter childFilter : filter.getChildFilters())
			lineariseFilterChain(childFilter, chain);
	}

	ContainmentModel getContainmentModel() {
		return m_ContainmentModel;
	}

	/**
	 * Sets the versioning information for this rulebase.
	 * @param versionInfo
	 */
	void setVersionInfo(RulebaseVersion versionInfo) {
		// A null version clears every version field.
		if (versionInfo == null) {
			m_BuildTime = null;
			m_BuildNumber = null;
			m_ReleaseVersion = null;
			m_ID = null;
		} else {
			m_BuildTime = versionInfo.getBuildTime();
			m_BuildNumber = versionInfo.getBuildNumber();
			m_ReleaseVersion = versionInfo.getReleaseVersion();
			m_ID = versionInfo.getID();
		}
	}
	
	public String getID() {
		return m_ID;
	}
	
	/**
	 * Returns the time the rulebase was built
	 * @return
	 */
	public Date getBuildTime() {
		return m_BuildTime;
	}
	
	/**
	 * Returns the version of the rulebase
	 * @return
	 */
	public String getVersion() {
		return m_BuildNumber;
	}
	
	/**
	 * Returns the release version of the rulebase
	 * @return
	 */
	public String getReleaseVersion() {
		return m_ReleaseVersion;
	}
	
	/**
	 * @return the rulebaseScriptContext
	 */
	public RuleScriptRulebaseContext getRulebaseScriptContext() {
		return m_ScriptContext;
	}

	/**
	 * @param rulebaseScriptContext the rulebaseScriptContext to set
	 */
	public void setRulebaseScriptContext(
			RuleScriptRulebaseContext rulebaseScriptContext) {
		this.m_ScriptContext = rulebaseScriptContext;
	}

	List<RuleScript> getRuleScripts() {
		return m_RuleScripts;
	}
	
	void setRuleScripts(List<RuleScript> ruleScripts) {
		this.m_RuleScripts = ruleScripts;
	}
	
	/**
	 * Return true if rulebase is using fast math and should use floating point.
	 * 
	 * @return true if rulebase is using fast math and should use floating point.
	 */
	public boolean isFastMath() {
		return this.m_FastMath;
	}
	
	/**
	 * Set true if rulebase is using fast math and should use floating point.
	 * 
	 * @param fastMath the fast math flag
	 */
	public void setFastMath(boolean fastMath) {
		this.m_FastMath = fastMath;
	}

	public void setName(String name) {
		this.m_Name=name;		
	}

	public String getName() {
		return this.m_Name;
	}

}
