package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.exceptions.InferredEnumValueException;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.util.ExecutionTimer;
import com.oracle.determinations.util.datetime.TimeOfDay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attributes describe the properties of an entity.
 */
public class Attribute implements ModelItem
{
   // ----------------------------- BEGIN Object Model ------------------------
   //
   //  Attribute
   //
   // Property              Multiplicity
   //
   // m_Name                1
   // m_Slot                1
   // m_Entity              1
   // m_ProvingRule         0..1       Rule where this is the goal attribute
   // m_ProvingScript       0..1       Evaluation definition
   // m_InfluencedRules     0..1       Rules that reference this attribute in their conditions
   // m_SilentExpression    0..1       Attributes expression for silent attribute (evaluation time optimization)
   // m_DirtyRuleScripts    0..M       Collection of rulescripts that become dirty after this attribute has been inferred.
   // m_DirtyAllRules       0..M       Collection of rules that become dirty after this attribute has been inferred.
   // m_DirtyTree           1          Tree of rules which becomes dirty after this attribute has been inferred. (Per entity)
   // ----------------------------- END Object Model --------------------------

   // -------------------------------------------------------------------------
   // Object model properties (serialized)
   // -------------------------------------------------------------------------

   private final String m_Name;                           // The name of this attribute
   private final int m_Slot;                              // The index of the slot to use when getting/setting the value for this attribute
   private final Entity m_Entity;                         // The entity that this attribute is a part of
   private final byte m_Type;                             // The byte value of the type of this attribute (as defined by constants in AttributeType)

   private AbstractRule m_ProvingRule;                    // If non-null, this is the rule which can determine values for this attribute (its goal attribute)
   private RuleScript m_ProvingScript;                    // If there is a definition rule script to evaluate this attribute

   private List<AbstractRule> m_InfluencedRules;          // If non-null, this is a list of rules which use this attribute in their conditions. This
                                                          // attribute is considered intermediate in the hybrid backward/forward chaining inference
                                                          // engine.
   private Expression m_SilentExpression;                 // Expression depending on other attributes in this entity which when true means this
                                                          // attribute is treated as unknown for usage as an influencer in another rule
   private Expression m_InvisibleExpression;              // Expression depending on other attributes in this entity which when true means this
                                                          // attribute is treated as invisible for reporting purposes
   private List<RuleScript> m_DirtyRuleScripts = new ArrayList<RuleScript>();  // List of rule scripts that need the rule dirty flags to be set
   /**
    * This set differs from the script list: duplicates are dropped, and iteration order is not
    * insertion order.
    */
   private Set<AbstractRule> m_DirtyAllRules = new HashSet<AbstractRule>();    // Set of rules that need the “all dirty” flags to be set
   private RuleDirtyTree m_DirtyTree = new RuleDirtyTree();                    // Tree of rules for which some need to be set to dirty

   private GenderHandler m_Gender;                        // An object that holds references to attributes required for gender handling

   /**
    * This flag is only ever set true by setGenderHandler on the referenced attribute.
    */
   private boolean m_IsGenderAttribute = false;           // Flag overwritten when this attribute is referenced in another attribute’s GenderHandler
   private boolean m_SupportsSecondPerson;                // Flag set if this text attribute supports second person form
   private boolean m_IsDisplayUnformatted;                // Flag set if this numeric attribute should be displayed unformatted
   private boolean m_HasPublicName = false;               // Flag set if this attribute is exposed to the API client.
   private boolean m_IsSeedableByQueryParameter;          // Flag set if this attribute defined as seedable by query parameter

   private String m_EnumId = null;                        // An ID reference to the automatically generated enum to model this attribute’s possible values
   /**
    * m_EnumFilterAttrId and m_EnumFilterEntId are always assigned together with m_EnumId in
    * setEnumInfo.
    */
   private String m_EnumFilterAttrId = null;              // An Id reference to the extended attribute (only set if m_EnumId != null)
   private String m_EnumFilterEntId = null;               // The Id of the extended attribute's entity (only set if m_EnumId != null)
   private boolean m_CanLoadExternally = false;           // Flag set if data can be fetched for this attribute from an external system

   /**
    * Never null: the constructor sets NullAttributeRestrictions, and setEnumInfo replaces it for
    * enum attributes.
    */
   private AttributeValueRestrictions m_InputRestrictions; // Holder for restrictions on inputted value to attribute

   // -------------------------------------------------------------------------
   // Constructor and initialization
   // -------------------------------------------------------------------------

   /**
    * Constructs a simple text, numeric or binary attribute
    *
    * @param name
    *           the name of the attribute
    * @param ruleburstType
    *           the internal type value to use for this attribute, as constants defined in AttributeType
    * @param entity
    *           the entity that the attribute is associated with
    * @param slot
    *           the slot in the factData arrays that this attribute is stored at
    */
   protected Attribute (String name, byte ruleburstType, Entity entity, int slot)
   {
      m_Entity = entity;
      m_Name = name;
      m_Type = ruleburstType;
      m_Slot = slot;
      // The defaults keep m_Gender and m_InputRestrictions non-null, so later calls on them need
      // no null checks.
      m_Gender = GenderHandler.GENERIC;
      m_InputRestrictions = NullAttributeRestrictions.INSTANCE;
   }

   /**
    * The method is called by the Rulebase upon completion of loading a policy model. It is used to
    * recompute anything in the model which relies on the entire model being complete
    *
    */
   void finishLoading()
   {
      // The minimum index depends on every rule added through addDirtyRule, so it is only
      // recalculated once loading has finished.
      m_DirtyTree.recalculateMinimumRuleLinearIndex();
   }

   /**
    * Gets the Silent Expression for this attribute if there is one.
    *
    * @return the Silent Expression object
    */
   Expression getSilentExpression()
   {
      return m_SilentExpression;
   }

   /**
    * Sets the Silent Expression for this attribute if there is one.
    *
    * @param silentExpression
    *           the Silent Expression object
    */
   void setSilentExpression(Expression silentExpression)
   {
      m_SilentExpression = silentExpression;
   }

   /**
    * Gets the Invisible Expression for this attribute if there is one.
    *
    * @return the Invisible Expression object
    */
   Expression getInvisibleExpression()
   {
      return m_InvisibleExpression;
   }

   /**
    * Sets the Invisible Expression for this attribute.
    *
    * @param invisibleExpression
    *           the Invisible Expression object
    */
   void setInvisibleExpression(Expression invisibleExpression)
   {
      m_InvisibleExpression = invisibleExpression;
   }

   /**
    * Marks this attribute as a goal attribute by setting the rule which can determine values for
    * this attribute
    *
    * @param rule
    *           rule associated with the goal attribute
    */
   void setProvingRule(AbstractRule rule)
   {
      m_ProvingRule = rule;
   }

   /**
    * Sets the restrictions on the values being inputted to this attribute.  This should
    * only be called during model loading.
    * @param restrictions the restrictions applicable to this attribute
    */
   void setInputRestrictions(AttributeValueRestrictions restrictions)
   {
      //---
      // If the attribute's type is an enum, ignore the restrictions from text values
      //---
      if (m_EnumId != null)
         return;
      // Once an enum id has been set, restrictions passed here are ignored, and setEnumInfo
      // replaces any earlier ones. So in either call order an enum attribute ends up with
      // EnumeratedValueRestrictions.
      m_InputRestrictions = restrictions;
   }

   /**
    * Returns true if data for this attribute can be loaded externally using an {@link ExternalDataProvider}.
    *
    * @return true if data can be loaded externally
    */
   @Override
   public boolean canLoadExternally()
   {
      return m_CanLoadExternally;
   }

   /**
    * Sets whether this attribute can load its data externally using an {@link ExternalDataProvider}.
    *
    * @param loadExternally
    *           true if data can be loaded externally, false if not
    */
   public void setCanLoadExternally(boolean loadExternally)
   {
      m_CanLoadExternally = loadExternally;
   }

   // -------------------------------------------------------------------------
   // Getters and setters
   // -------------------------------------------------------------------------

   /**
    * Gets the entity this attribute belongs to.
    *
    * @return the entity object of this attribute
    */
   @Override
   public Entity getEntity ()
   {
      return m_Entity;
   }

   /**
    * Gets the name of this attribute.
    *
    * @return the name of this attribute
    */
   @Override
   public String getName ()
   {
      return m_Name;
   }

   /**
    * Called by loader to indicate that this attribute is part of this decision service's public
    * interface
    *
    * @param hasPublicName
    *           true if the attribute is part of the public interface
    */
   protected void setHasPublicName (boolean hasPublicName)
   {
      m_HasPublicName = hasPublicName;
   }

   /**
    * Indicates whether the attribute is available to the API client
    *
    * @return true if the attribute is part of the public name space of this decision service
    */
   @Override
   public boolean hasPublicName ()
   {
      return m_HasPublicName;
   }

   /**
    * Gets the slot this attribute belongs to.
    *
    * @return the slot of this attribute
    */
   int getSlot ()
   {
      return m_Slot;
   }

   /**
    * Sets the gender handler for this attribute
    *
    * @param handler
    *           the gender handler to use
    */
   void setGenderHandler (GenderHandler handler)
   {
      // The check runs before anything is assigned, so a rejected handler leaves the current
      // handler and all flags unchanged.
      if (! handler.isSameEntity(this))
         throw new IllegalArgumentException("Gender attribute should be in the same entity as the corresponding attribute");
      m_Gender = handler;
      if (m_Gender.getGenderAttribute() != null)
      {
         // This only ever sets the flag to true. Replacing the handler later does not clear the
         // flag on the previous gender attribute.
         m_Gender.getGenderAttribute().setGenderAttribute(true);
      }
   }

   /**
    * Gets the gender handling object associated with this attribute.  This object caches
    * information about which attributes are used for determining the gender to use for
    * second person variations of this attribute.
    *
    * @return the genderHandler
    */
   GenderHandler getGenderHandler ()
   {
      return m_Gender;
   }

   /**
    *
    * @return true if this attribute is used by another attribute for determining gender
    * for generating the second person variation of that attribute
    */
   boolean isGenderAttribute()
   {
      return m_IsGenderAttribute;
   }

   /**
    * Sets whether this attribute is used as a gender source for another attribute
    *
    * @param flag true if it is used for that
    */
   void setGenderAttribute(boolean flag)
   {
      m_IsGenderAttribute = flag;
   }

   /**
    * Adds the specified rule to the list of rules which this attribute influences.
    *
    * @param rule
    *           the rule to add to the list of rules which this influences.
    */
   void addReferencingRule (AbstractRule rule)
   {
      // The list is created lazily, so a null list also means no influenced rules. It is a list,
      // so adding the same rule twice keeps both entries.
      if (m_InfluencedRules == null)
         m_InfluencedRules = new ArrayList<AbstractRule>(5);
      m_InfluencedRules.add(rule);
   }

   /**
    * Adds the specified rule script to the list of algorithmic rule scripts which use this attribute
    *
    * @param rule
    *           the rule script to add to the list of rule scripts which this influences.
    */
   void addDirtyRuleScript (RuleScript rule)
   {
      m_DirtyRuleScripts.add(rule);
   }

   /**
    * Adds the specified rule to the set of dirty all rules. A Dirty All rule is one whose live
    * places are dependent on this attribute's value
    *
    * @param rule
    *           the rule to add to the set
    */
   void addDirtyAllRule (AbstractRule rule)
   {
      // This is a set, so adding the same rule again has no effect, unlike the script list.
      m_DirtyAllRules.add(rule);
   }

   /**
    * Adds the specified rule to the tree of rules which this attribute influences.
    *
    * @param rule
    *           the rule to add to the list of rules affected by this influencer
    * @param relationshipChain
    *           the relationships indicating which linked entity
    *           instance to use when evaluating the dirty rule.
    */
   void addDirtyRule (AbstractRule rule, List<Relationship> relationshipChain)
   {
      m_DirtyTree.addDirtyRule(rule, relationshipChain);
   }

   /**
    * Marks all rules which are influenced by this attribute as dirty.  This will also cause
    * some RuleScripts to be marked as dirty.
    *
    * @param instance the entity instance that this attribute is being used for
    */
   void dirtyAffectedRules(EntityInstance instance)
   {
      //
      // During the first think step, rules beyond the session's current think step
      // linear index are not marked dirty.
      //
      Session session = instance.getSession();
      for (AbstractRule rule : m_DirtyAllRules)
      {
         // While the session is in its first think step, rules with a linear index above the
         // current think step index are skipped. For example, at think step index 10 a rule with
         // index 12 is left clean and a rule with index 10 is dirtied. Outside the first step
         // every rule in the set is dirtied.
         if (session.isFirstThinkStep() && rule.getLinearIndex() > session.getThinkStepLinearIndex())
            continue;

         rule.dirtyAllInstances(instance.getSession());
      }
      for (RuleScript script : m_DirtyRuleScripts)
      {
         // Every registered script is marked on every call, with no first-step filtering. A script
         // added twice through addDirtyRuleScript is marked twice, because this is a list.
         instance.getSession().markRuleScriptDirty(script);
      }
      // The tree is handled last, after the flat set and the scripts, and it receives the entity
      // instance itself rather than only its session.
      m_DirtyTree.dirtyAffectedRules(instance);
   }

   /**
    * Returns true if this attribute is referenced by rules or has a proving rule script
    *
    * @return true if this attribute influences rules or has a proving script
    */
   public boolean hasInfluencedRules ()
   {
      // Unlike getInferencingType, a proving script alone makes this true. An empty list counts as
      // no influenced rules.
      return ((m_InfluencedRules != null && !m_InfluencedRules.isEmpty()) || m_ProvingScript != null);
   }

   /**
    * Returns true if this attribute has a proving rule that is not a heuristic proving rule
    *
    * @return true if this attribute is proven (at least partially) and is not purely by a heuristic rule
    */
   boolean hasInfluencingRule ()
   {
      // This and hasInfluencingHeuristicRule are mutually exclusive. Both return false when there
      // is no proving rule.
      return (m_ProvingRule != null && !m_ProvingRule.isHeuristicRule());
   }

   /**
    * Returns true if this attribute is proven by a heuristic rule, false if either without proving rule or proving rule
    * is non heuristic
    *
    * @return true only if there is a proving rule and it is a heuristic proving rule
    */
   boolean hasInfluencingHeuristicRule ()
   {
      return (m_ProvingRule != null && m_ProvingRule.isHeuristicRule());
   }

   /**
    * Returns the inferencing type of this attribute for use when building a decision node
    *
    * @return the type of inferencing for this attribute
    */
   public InferencingType getInferencingType ()
   {
      // Only a non-heuristic proving rule counts here, and only m_InfluencedRules counts as
      // influencing. The proving script is ignored. The resulting table is: proving and
      // influencing gives INTERMEDIATE_ATTR, proving only gives GOAL_ATTR, influencing only gives
      // BASE_LEVEL_ATTR, and neither gives STANDALONE_ATTR. An attribute proved only by a
      // heuristic rule is treated as having no proving rule.
      boolean influencing = (m_InfluencedRules != null && !m_InfluencedRules.isEmpty());

      if (m_ProvingRule != null && !m_ProvingRule.isHeuristicRule())
      {
         if (influencing)
            return InferencingType.INTERMEDIATE_ATTR;
         return InferencingType.GOAL_ATTR;
      }
      if (influencing)
         return InferencingType.BASE_LEVEL_ATTR;
      return InferencingType.STANDALONE_ATTR;
   }

   /**
    * Returns the decision report for this attribute for the specified entity instance.
    *
    * @param instance
    *           the entity instance to get the decision report for
    * @return the created decision report
    */
   public DecisionReportNode getDecisionReport (EntityInstance instance)
   {
      return getDecisionReport(instance, DecisionReportOptions.RELEVANT);
   }

   /**
    * Returns the decision report for this attribute for the specified entity instance.
    *
    * @param instance
    *           the entity instance to get the decision report for
    * @param options
    *           options specifying what information should be returned in the decision report
    * @return the created decision report
    */
   public DecisionReportNode getDecisionReport (EntityInstance instance, DecisionReportOptions options)
   {
      if (options == null)
         throw new IllegalArgumentException("decision report options cannot be null");
      // Options are validated before any backward chaining, so invalid options fail without
      // running anything.
      options.validate();

      RulebasePerformance performance = instance.getSession().getPerformance();
      // A timer is only created when the session collects performance data. The later step() call
      // therefore only runs under the same non-null check.
      ExecutionTimer timer = (performance != null) ? new ExecutionTimer() : null;
      DecisionReporter reporter = new DecisionReporter(options);
      // The decision report limits relevance to the date range in the options, whereas relevance
      // data is always gathered with Relevance.ALWAYS.
      backwardChain(instance, reporter, new Relevance(options.getStartDate(), options.getEndDate()));
      if (performance != null)
         performance.addDecisionReportTime(this, timer.step());
      return reporter.getRootNode();
   }

   /**
    * Returns the relevance report for this attribute for the specified entity instance.
    *
    * @param instance
    *           the entity instance to generate the relevance report for
    * @return the relevance report
    */
   public RelevanceReport getRelevanceReport (EntityInstance instance)
   {
      RelevanceReport relevance = new RelevanceReport(m_Entity.getRulebase());
      generateRelevanceData(instance, relevance);
      // complete is called only after all relevance data has been generated, and it needs the
      // session.
      relevance.complete(instance.getSession());
      return relevance;
   }

   /**
    * Generates relevance report information for this attribute
    *
    * @param instance
    *           the entity instance to generate the relevance report for
    * @param report
    *           the relevance report to add all information to
    */
   public void generateRelevanceData (EntityInstance instance, RelevanceReport report)
   {
      RelevanceReporter reporter = new RelevanceReporter(report);
      backwardChain(instance, reporter, Relevance.ALWAYS);
   }

   /**
    * Backward chains on this attribute
    *
    * @param instance
    *           the entity instance to backward chain on
    * @param reporter
    *           the object handling information for this backward chain
    * @param attributeRelevance
    *           attribute for relevance of this attribute
    */
   public void backwardChain (EntityInstance instance, BackwardChainReporter reporter, Relevance attributeRelevance)
   {
      // The entity check uses identity, not equals, and runs before the reporter is started.
      if (instance.getEntity() != m_Entity)
         throw new IllegalArgumentException("Entity instance does not match expected entity");

      // startBackwardChain and endBackwardChain bracket the recursive walk. Internal callers use
      // backwardChainInternal to avoid restarting the reporter for nested attributes.
      reporter.startBackwardChain(instance);
      backwardChainInternal(instance, reporter, attributeRelevance);
      reporter.endBackwardChain();
   }

   /**
    * Backward chains on this attribute, building a decision node for it and its descendants
    *
    * @param instance
    *           the entity instance to backward chain on
    * @param reporter
    *           the object handling information for this backward chain
    * @param attributeRelevance
    *           attribute for relevance of this attribute
    */
   void backwardChainInternal (EntityInstance instance, BackwardChainReporter reporter, Relevance attributeRelevance)
   {
      // Computed once and passed to every reporter call below. Only a result identical to
      // Boolean.TRUE makes the attribute silent; null, FALSE or any other result means not silent.
      boolean silent = (m_SilentExpression != null && m_SilentExpression.evaluate(null, instance) == Boolean.TRUE);

      //
      // An attribute can have multiple evaluation mechanisms and the ordering is important
      // when both a proving rule and a proving script are present. If the attribute is
      // user set, the proving rule is not followed.
      //
      if (m_ProvingRule != null && ! instance.isUserSet(m_Slot, m_Type))
      {
         // A user-set value takes precedence over the proving rule, so the rule is only followed
         // when the value was not user set. In that case the proving script is tried next, even if
         // a proving rule exists. The reporter decides whether to descend: when
         // enterAttributeInstance returns false, neither the rule nor leaveAttributeInstance is
         // called, so enter and leave always come in pairs.
         if (reporter.enterAttributeInstance(instance, this, silent, false, attributeRelevance, m_ProvingRule.getRuleTags()))
         {
            m_ProvingRule.backwardChain(instance, reporter, attributeRelevance);
            reporter.leaveAttributeInstance(instance, this, silent, false);
         }
      }
      else
      if (m_ProvingScript != null)
      {
         // Reached when there is no proving rule or the value is user set. The script is chained
         // with a null first argument, as in the silent expression evaluation.
         if (reporter.enterAttributeInstance(instance, this, silent, false, attributeRelevance, null))
         {
            m_ProvingScript.backwardChainScript(null, instance, reporter, attributeRelevance);
            reporter.leaveAttributeInstance(instance, this, silent, false);
         }
      }
      else
         reporter.markAttributeInstance(instance, this, false, attributeRelevance, null);
   }

   /**
    * Returns any rule for which this attribute has a goal or extended goal attribute or null if
    * no such rule exists
    *
    * @return the Rule if this attribute has a goal or extended goal attribute in a rule, or null
    *         if no such rule exists
    */
   public AbstractRule getProvingRule ()
   {
      return m_ProvingRule;
   }

   /**
    * Returns true if this attribute is currently marked as unknown in the specified entity instance.
    *
    * @param instance
    *           the entity instance to use when testing whether this attribute is unknown
    * @return true if this attribute is currently unknown, false if it has a value
    */
   public boolean isUnknown (EntityInstance instance)
   {
      if (instance.getEntity() != m_Entity)
         throw new IllegalArgumentException("Entity instance does not match expected entity");

      // type 1 is binary; byte value 0 is unknown
      if (m_Type == AttributeType.BOOLEAN)
         return (instance.getBooleanByteValue(m_Slot) == 0);
      // For non-binary types, null means unknown. The Uncertain singleton is a value here, so an
      // uncertain attribute is not unknown.
      return (instance.getNonBooleanValue(m_Slot) == null);
   }

   /**
    * Returns true if this attribute is currently marked with an unknown segment in a temporal value
    *
    * @param instance
    *           the entity instance to use when testing whether this attribute is unknown
    * @return true if this attribute is unknown or has an unknown segment, false otherwise
    */
   public boolean isEverUnknown (EntityInstance instance)
   {
      // Unknown means a null result. A temporal value counts when any of its segments is unknown;
      // any other non-null value is known.
      Object result = evaluate(instance);
      if (result == null)
         return true;
      if (result instanceof TemporalValue)
      {
         TemporalValue tv = (TemporalValue) result;
         return tv.isEverUnknown();
      }
      return false;
   }

   /**
    * Returns true if this attribute is currently marked as uncertain in the specified entity instance.
    *
    * @param instance
    *           the entity instance to use when testing whether this attribute is uncertain
    * @return true if this attribute is currently uncertain, false otherwise
    */
   public boolean isUncertain (EntityInstance instance)
   {
      if (instance.getEntity() != m_Entity)
         throw new IllegalArgumentException("Entity instance does not match expected entity");

      // type 1 is binary; byte value 3 is uncertain
      if (m_Type == AttributeType.BOOLEAN)
         return (instance.getBooleanByteValue(m_Slot) == 3);
      // The uncertain marker is compared by identity with the Uncertain singleton.
      return (instance.getNonBooleanValue(m_Slot) == Uncertain.INSTANCE);
   }

   /**
    * Sets the value of this attribute for the given entity instance, marking it as inferred
    *
    * @param instance
    *           the entity to associate the value with
    * @param value
    *           the value to set
    */
   void inferValue (EntityInstance instance, Object value)
   {
      //---
      // Cannot infer to a hypothetical
      //---
      if (instance.isHypothetical())
         throw new IllegalArgumentException("Cannot set values on a hypothetical entity instance");

      //---
      // If this is an inferred value for an enum attribute and the enumeration is not pre-12.2, check
      // that the value fits the enumeration, reporting a mismatch as an inferred enum value error.
      //---
      AttributeEnumeration e = getEnumeration(instance);
      // Only non-pre-12.2 enumerations are checked. The check calls the restrictions directly with
      // m_Name, bypassing the null and uncertain filtering and the sentence-text label that
      // checkInputValidation uses.
      if (e != null && ! e.isPre122())
      {
         try
         {
            if (value instanceof TemporalValue)
            {
               TemporalValue tv = (TemporalValue) value;
               // Each segment of a temporal value is validated. The first failing segment aborts
               // the whole inference before anything is stored.
               for (int i = 0; i < tv.size(); i++)
                  m_InputRestrictions.doCheckInputValidation(m_Name, tv.getValue(i));
            }
            else
               m_InputRestrictions.doCheckInputValidation(m_Name, value);
         }
         catch (ValidationException ex)
         {
            // A ValidationException is rethrown as an InferredEnumValueException carrying the
            // whole original value, not the failing segment.
            throw new InferredEnumValueException(this, instance, value);
         }
      }
      // type 1 is binary
      if (m_Type == AttributeType.BOOLEAN)
         instance.setBooleanValue(this, value, false);
      else
         instance.setNonBooleanValue(this, value, false);
   }

   /**
    * Sets the value of this attribute for the given entity instance, marking it as user set.
    * If the value changes, the session is marked as requiring a think.
    * <p>
    * For text attributes, specify the value as {@link String} or {@link TextTemporalValue}. For numeric attributes, specify the value as {@link Number} or {@link NumericTemporalValue}.
    * For binary attributes, specify the value as {@link Boolean} or {@link BinaryTemporalValue}.
    * </p>
    * @param instance
    *            the entity instance to associate the value with
    * @param value
    *            the value to set
    */
   public void setValue (EntityInstance instance, Object value)
   {
      setValue(instance, value, true);
   }

   /**
    * Sets the value of this attribute for the given entity instance, with the ability to
    * specify whether this setValue call was from a user. If the value changes, the session is
    * marked as requiring a think.
    *
    * @param instance
    *           the entity instance to associate the value with
    * @param value
    *           the value to set
    * @param userSet
    *           true if set by the user
    */
   protected void setValue (EntityInstance instance, Object value, boolean userSet)
   {
      //---
      // Simple check that the entity instance belongs to this entity
      // Note that an entity instance cannot belong to multiple entities,
      // so if the instance's entity is different than the attribute's
      // associated entity, the user gave the wrong parameters.
      //---
      if (instance.getEntity() != m_Entity)
         throw new IllegalArgumentException("Entity instance does not match expected entity");

      //---
      // Cannot setValue from within custom functions
      //---
      if (instance.getSession().isThinking())
         throw new IllegalStateException ("Attribute cannot be set during a think cycle (eg. custom function)");

      //---
      // Cannot setValue on a hypothetical entity
      //---
      if (instance.isHypothetical())
         throw new IllegalArgumentException("Cannot set values on a hypothetical entity instance");

      //---
      // If the value is temporal, ensure that it is in correct order
      //---
      if (value instanceof TemporalValue)
      {
         TemporalValue tv = (TemporalValue) value;
         // Change points are put in order first, so the normalizers below always see ordered
         // segments.
         tv.ensureChangePointsOrdered();
      }

      //
      // Set the value in the fact data (type 1 is binary)
      //
      if (m_Type == AttributeType.BOOLEAN)
      {
         //
         // Only request a think if the value actually changed
         //
         if (instance.setBooleanValue(this, value, userSet))
            instance.getSession().requireThink();
      }
      else
      {
         // In the type tests below, the mask test matches any type with bit 4 or 8 set, for
         // example 4, 8 or 12. The other constants tested (16, 64, 2 and -128) have neither bit
         // set, so they never reach the numeric branch. Any type not matched throws
         // IllegalStateException before anything is stored.
         Object outputValue;
         if (value instanceof TemporalValue)
         {
            TemporalValue tv = (TemporalValue) value;

            //---
            // Normalize basic attribute values to appropriate types
            // (16 date, 64 date time, 0xc number bits, 2 text, -128 time of day)
            //---
            if (m_Type == AttributeType.DATE)
               outputValue = DateUtils.normalizeDate(tv);
            else
            if (m_Type == AttributeType.DATETIME)
               outputValue = DateTimeUtils.normalizeDateTime(tv);
            else
            if ((m_Type & AttributeType.NUMBER_OR_CURRENCY) != 0)
               outputValue = NumberUtils.normalizeTemporalNumber(tv);
            else
            if (m_Type == AttributeType.TEXT)
               outputValue = TextUtils.normalizeTemporalText(tv);
            else
            if (m_Type == AttributeType.TIME_OF_DAY)
               outputValue = TimeOfDayUtils.normalizeTemporalTimeOfDay(tv);
            else
               throw new IllegalStateException ("Cannot determine type of attribute to set temporal value");
         }
         else
         {
            //
            // Since the setValue function takes a generic object, try and cast it to the correct type
            // if it is not already.
            //
            if (value == null || value == Uncertain.INSTANCE)
            {
               //---
               // Carryover the null or uncertain value in all cases
               //---
               outputValue = value;
            }
            else if (m_Type == AttributeType.DATE)
               outputValue = DateUtils.normalizeDate(value);
            else if (m_Type == AttributeType.DATETIME)
               outputValue = DateTimeUtils.normalizeDateTime(value);
            else if ((m_Type & AttributeType.NUMBER_OR_CURRENCY) != 0)
               outputValue = NumberUtils.normalizeNumber((Number)value);
            else if (m_Type == AttributeType.TEXT)
               outputValue = TextUtils.normalizeText((String)value);
            else if (m_Type == AttributeType.TIME_OF_DAY)
               outputValue = TimeOfDayUtils.normalizeTimeOfDay((TimeOfDay)value);
            else
               throw new IllegalStateException ("Cannot determine type of attribute to set value");
         }

         // Validation runs on the normalized value and before it is stored, so a value that fails
         // validation is never written and no think is requested.
         checkInputValidation(outputValue);

         // A think is only requested when the stored value actually changed, so setting the same
         // value twice requests at most one think.
         if (instance.setNonBooleanValue(this, outputValue, userSet))
            instance.getSession().requireThink();
      }
   }

   /**
    * Returns the value of this attribute for the passed entity instance, formatted using
    * the session's formatter
    *
    * @param instance
    *           the entity instance to associate the value with
    * @return the formatted value
    *
    */
   public String getFormattedValue (EntityInstance instance)
   {
      Session session = instance.getSession();
      Object v = evaluate(instance);
      // The raw type byte is passed so the formatter picks the formatting for this attribute's
      // type, including temporal values returned by evaluate.
      return session.getFormatter().format(m_Type, v, this, instance);
   }

   /**
    * Returns the value of this attribute for the passed entity instance. If there is no value set,
    * null is returned.
    *
    * @param instance
    *           the entity instance to associate the value with
    * @return the current (possibly temporal) value
    *
    */
   public Object getValue (EntityInstance instance)
   {
      return evaluate(instance);
   }

   /**
    * Evaluates this attribute and returns the value or null if the value is currently unknown.
    *
    * @param instance
    *           the entity instance to evaluate this attribute on
    * @return the value or null if the value is currently unknown
    *
    **/
   public Object evaluate (EntityInstance instance)
   {
      // Ensure that the attribute is from the same entity as the entity instance

      if (instance.getEntity() != m_Entity)
         throw new IllegalArgumentException("Entity instance does not match expected entity");

      // type 1 is binary; byte value 4 marks a temporal value
      if (m_Type == AttributeType.BOOLEAN)
      {
         // Byte value 4 means the binary value is temporal and is kept apart from the byte slot.
         // Any other byte value is converted directly to its object form.
         byte result = instance.getBooleanByteValue(m_Slot);
         if (result == 4)
            return instance.getBooleanTemporal(m_Slot);

         return OPABooleanValue.getObjectFromByteValue(result);
      }
      else
         return instance.getNonBooleanValue(m_Slot);
   }

   /**
    * Returns true if this attribute's value in the passed entity instance was user set, as opposed
    * for example to being inferred
    *
    * @param instance
    *           the entity instance of this attribute
    * @return true of this attribute is user set in the entity instance
    *
    */
   public boolean isUserSet (EntityInstance instance)
   {
      if (instance.getEntity() != m_Entity)
         throw new IllegalArgumentException("Entity instance does not match expected entity");

      return instance.isUserSet(m_Slot, m_Type);
   }

   /**
    * Returns true if this attribute's value in the passed entity instance is known and was not
    * user set. The return value is false if the attribute is unknown.
    *
    * @param instance
    *           the entity instance of this attribute
    * @return true if this attribute is known but not user set in the entity instance
    *
    */
   public boolean isInferred (EntityInstance instance)
   {
      if (instance.getEntity() != m_Entity)
         throw new IllegalArgumentException("Entity instance does not match expected entity");

      //---
      // Not inferred if still unknown (type 1 is binary; byte value 0 is unknown)
      //---
      if (m_Type == AttributeType.BOOLEAN)
      {
         // An unknown value is never reported as inferred, even though it is also not user set.
         if (instance.getBooleanByteValue(m_Slot) == 0)
            return false;
      }
      else
      {
         if (instance.getNonBooleanValue(m_Slot) == null)
            return false;
      }
      // A known value counts as inferred whenever it was not user set.
      return ! instance.isUserSet(m_Slot, m_Type);
   }

   /**
    * Sets an optional object to associate with this attribute in the given entity instance.
    *
    * @param instance
    *           the entity instance to set the user data on
    * @param userData
    *           the object which is to be stored with this attribute
    */
   public void setUserData (EntityInstance instance, Object userData)
   {
      instance.setUserData(m_Name, userData);
   }

   /**
    * Returns an optional object associated with this attribute in the given entity instance
    *
    * @param instance
    *           the entity instance to get the user data from
    * @return the user defined object associated with this attribute, null if none has been
    *         associated or removed
    */
   public Object getUserData (EntityInstance instance)
   {
      return instance.getUserData(m_Name);
   }

   /**
    * Returns the raw text of this attribute in the specified sentence form using the session's
    * sentence text. If no sentence has been defined for the specified sentence form,
    * null is returned.
    *
    * @param instance
    *           the entity instance this attribute belongs to. May be null in which case null
    *           is returned
    * @param sentenceForm
    *           the form of the sentence to return
    * @return the raw text of the sentence. If no sentence has been defined for the specified form, null
    *         is returned
    * @throws IllegalStateException
    *            if the specified form is invalid
    * @throws IllegalArgumentException
    *            if the renderer is not found for the given language
    */
   public String getRawText (EntityInstance instance, SentenceForm sentenceForm) throws IllegalStateException,
         IllegalArgumentException
   {

      // A null instance yields null instead of failing on the session lookup.
      if (instance == null)
         return  null;
      SentenceText sentenceText = instance.getSession().getSentenceText();
      return sentenceText.getRawText(this, instance, sentenceForm);
   }

   /**
    * Returns the raw text of this attribute in the specified sentence form for the specified
    * locale. If no sentence has been defined for the specified sentence form, null is returned.
    *
    * @param sentenceForm
    *           the sentence form for which the raw text will be returned
    * @param locale
    *           the locale for which the raw text will be returned. Locales that are not supported
    *           by the policy model will cause the method to throw an
    *           IllegalArgumentException
    * @return the raw text in the specified sentence form. If no sentence has been defined for the
    *         specified form, null is returned
    * @throws IllegalStateException
    *            if the specified form is invalid
    * @throws IllegalArgumentException
    *            if the renderer is not found for the given language
    */
   public String getRawText (String locale, SentenceForm sentenceForm) throws IllegalStateException,
         IllegalArgumentException
   {
      SentenceText sentenceText = m_Entity.getRulebase().sentenceTextForLocale(locale);
      // An unsupported locale is an argument error here, whereas the private overload returns null
      // for a null sentence text.
      if (sentenceText == null)
         throw new IllegalArgumentException("locale is not supported by policy model: " + locale);
      return getRawText(sentenceText, sentenceForm);
   }

   /**
    * Indicates whether the attribute has a phrase for the default locale
    *
    * @return true if there is a phrase sentence
    */
   private boolean hasSentencePhrase()
   {
      // The result of sentenceTextForLocale is used without a null check.
      SentenceText sentenceText = m_Entity.getRulebase().sentenceTextForLocale(null);
      return sentenceText.hasSentencePhrase(this);
   }

   /**
    * Returns the raw text for this attribute in the chosen sentence form
    *
    * @param sentenceText
    *           the sentence text to use
    * @param sentenceForm
    *           the sentence form for which to return the sentence data
    * @return the raw text if one has been defined for the given sentence form, null if never has been set
    */
   private String getRawText (SentenceText sentenceText, SentenceForm sentenceForm)
   {
      if (sentenceText == null)
         return null;
      if (sentenceForm == null)
         throw new IllegalArgumentException("Sentence form does not match a value in SentenceForm class");
      // CURRENT and UNKNOWN are not handled here, so requesting them throws "Unknown sentence form
      // encountered". A null sentence text returns null before the form is checked, so even a null
      // form gives null then.
      if (sentenceForm == SentenceForm.BASIC)
         return sentenceText.getBaseText(this);
      else if (sentenceForm == SentenceForm.QUESTION)
         return sentenceText.getQuestionText(this);
      else if (sentenceForm == SentenceForm.POSITIVE)
         return sentenceText.getPositiveText(this);
      else if (sentenceForm == SentenceForm.NEGATIVE)
         return sentenceText.getNegativeText(this);
      else if (sentenceForm == SentenceForm.UNCERTAIN)
         return sentenceText.getUncertainText(this);
      else if (sentenceForm == SentenceForm.TEXT)
         return sentenceText.getPhraseText(this);
      throw new IllegalArgumentException("Unknown sentence form encountered");
   }

   /**
    * Returns the substituted text of this attribute in the specified sentence form. If no sentence
    * has been defined for the specified sentence form, null is returned. This form substitutes only
    * static placeholders.
    *
    * @param session
    *           the session to use for the text lookup (determines the language). Use <code>null</code> to default to 
    * The rulebase's default sentence text
    * @param sentenceForm
    *           the form of the sentence to return
    * @return the static text of the sentence with static placeholders substituted. If no sentence has been defined for the specified form, null
    *         is returned
    * @throws IllegalStateException
    *            if the specified form is invalid
    * @throws IllegalArgumentException
    *            if the renderer is not found for the given language
    */
   public String getStaticText (Session session, SentenceForm sentenceForm) throws IllegalStateException,
         IllegalArgumentException
   {
      // A null session falls back to the rulebase default sentence text rather than failing.
      SentenceText sentenceText = null;
      //---
      // if a session is not specified, use the policy model's default sentence text
      //---
      if (session != null)
         sentenceText = session.getSentenceText();
      else
         sentenceText = m_Entity.getRulebase().getDefaultSentenceText();
      return getStaticText(sentenceText, sentenceForm);
   }

   /**
    * Returns the substituted text of this attribute in the specified sentence form for the specified
    * locale. If no sentence has been defined for the specified sentence form, null is returned.
    * This form substitutes only static placeholders.
    * @param sentenceForm
    *           the sentence form for which the text will be returned
    * @param locale
    *           the locale for which the text will be returned. Locales that are not supported
    *           by the policy model will cause the method to throw an
    *           IllegalArgumentException
    * @return the text in the specified sentence form. If no sentence has been defined for the
    *         specified form, null is returned
    * @throws IllegalStateException
    *            if the specified form is invalid
    * @throws IllegalArgumentException
    *            if the renderer is not found for the given language
    */
   public String getStaticText (String locale, SentenceForm sentenceForm) throws IllegalStateException,
         IllegalArgumentException
   {
      SentenceText sentenceText = m_Entity.getRulebase().sentenceTextForLocale(locale);
      if (sentenceText == null)
         throw new IllegalArgumentException("locale is not supported by policy model: " + locale);
      return getStaticText(sentenceText, sentenceForm);
   }

   /**
    * Returns the statically substituted text for this attribute in the chosen sentence form
    *
    * @param sentenceText
    *           the sentence text to use
    * @param sentenceForm
    *           the sentence form for which to return the sentence data
    * @return the text if one has been defined for the given sentence form, null if
    *         never has been set
    */
   private String getStaticText(SentenceText sentenceText, SentenceForm sentenceForm)
   {
      if (sentenceText == null)
         return null;
      if (sentenceForm == null)
         throw new IllegalArgumentException("Sentence form does not match a value in SentenceForm class");
      // The same forms as the raw text lookup are supported, and CURRENT and UNKNOWN throw here as
      // well.
      if (sentenceForm == SentenceForm.BASIC)
         return sentenceText.getSubstitutedBaseText(this);
      else if (sentenceForm == SentenceForm.QUESTION)
         return sentenceText.getSubstitutedQuestionText(this);
      else if (sentenceForm == SentenceForm.POSITIVE)
         return sentenceText.getSubstitutedPositiveText(this);
      else if (sentenceForm == SentenceForm.NEGATIVE)
         return sentenceText.getSubstitutedNegativeText(this);
      else if (sentenceForm == SentenceForm.UNCERTAIN)
         return sentenceText.getSubstitutedUncertainText(this);
      else if (sentenceForm == SentenceForm.TEXT)
         return sentenceText.getSubstitutedPhraseText(this);
      throw new IllegalArgumentException("Unknown sentence form encountered");
   }

   /**
    * Returns the substituted text in the specified sentence form using the session's sentence
    * text. If no sentence has been defined for the specified sentence form, null is returned.
    *
    * @param instance
    *           the instance to use for placeholder substitution
    * @param sentenceForm
    *           the sentence form for which the substituted text will be returned
    * @return the substituted text in the specified sentence form. If no sentence has been defined for the
    *         specified form, null is returned
    * @throws IllegalArgumentException
    *            if the specified form is null or unknown
    */
   public String getSubstitutedText (EntityInstance instance, SentenceForm sentenceForm) throws IllegalArgumentException
   {
      SentenceText sentenceText = instance.getSession().getSentenceText();
      // A session without sentence text yields null, even for a null or unknown form.
      if (sentenceText == null)
         return null;
      if (sentenceForm == null)
         throw new IllegalArgumentException("Sentence form does not match a value in SentenceForm class");
      if (sentenceForm == SentenceForm.BASIC)
         return sentenceText.getSubstitutedBaseText(this, instance);
      // Only the instance-substituted text supports CURRENT and UNKNOWN in addition to the six
      // common forms.
      if (sentenceForm == SentenceForm.CURRENT)
         return sentenceText.getSubstitutedCurrentText(this, instance);
      else if (sentenceForm == SentenceForm.QUESTION)
         return sentenceText.getSubstitutedQuestionText(this, instance);
      else if (sentenceForm == SentenceForm.POSITIVE)
         return sentenceText.getSubstitutedPositiveText(this, instance);
      else if (sentenceForm == SentenceForm.NEGATIVE)
         return sentenceText.getSubstitutedNegativeText(this, instance);
      else if (sentenceForm == SentenceForm.UNCERTAIN)
         return sentenceText.getSubstitutedUncertainText(this, instance);
      else if (sentenceForm == SentenceForm.UNKNOWN)
         return sentenceText.getSubstitutedUnknownText(this, instance);
      else if (sentenceForm == SentenceForm.TEXT)
         return sentenceText.getSubstitutedPhraseText(this, instance);
      throw new IllegalArgumentException("Unknown sentence form encountered");
   }

   /**
    * Returns the person of this attribute
    *
    * @return the person of this attribute
    */
   PersonType getPersonType(EntityInstance instance)
   {
      // type 2 is text
      if (m_Type != AttributeType.TEXT)
         return PersonType.THIRD_PERSON;
      // Only text attributes (type 2) can be second person; every other type is always third
      // person.
      boolean secondPerson = instance.isValueSecondPerson(m_Slot);
      if (secondPerson)
         return PersonType.SECOND_PERSON;
      return PersonType.THIRD_PERSON;
   }

   /**
    * Sets the person type of an attribute.  Throws an exception when called against an attribute that
    * is not a text attribute
    *
    * @param personType the person type to set
    */
   void setPersonType(EntityInstance instance, PersonType personType)
   {
      // type 2 is text
      if (m_Type != AttributeType.TEXT)
         throw new IllegalStateException("Can only set a person type on a text attribute");

      // Any person type other than SECOND_PERSON, including null, stores false, meaning third
      // person.
      boolean secondPerson = personType == PersonType.SECOND_PERSON;
      instance.setValueSecondPerson(m_Slot, secondPerson);
   }

   /**
    * Returns true if this attribute also needs to return the person type for a value
    *
    * @return true if this attribute also needs to return the person type for a value
    */
   boolean supportsSecondPerson()
   {
      return m_SupportsSecondPerson;
   }

   /**
    * Sets whether this attribute supports the person type as well as value
    *
    * @param supportsSecondPerson flag indicating whether attribute supports second person information
    */
   void setSupportsSecondPerson(boolean supportsSecondPerson)
   {
      m_SupportsSecondPerson = supportsSecondPerson;
   }

   /**
    * Returns the value type of this attribute
    *
    * @return the byte value of the type of this attribute
    */
   public byte getValueType ()
   {
      return m_Type;
   }

   /**
    * Returns the default gender type associated with this attribute (used as the default for
    * referencing second person text attributes)
    *
    * @return the default gender type for this attribute
    */
   GenderType getDefaultGender ()
   {
      return m_Gender.getDefaultGender();
   }

   /**
    * Returns the attribute which is used to return the runtime specified gender to use for
    * referencing second person text attributes, if any
    *
    * @return the gender attribute from this attribute's gender handler
    */
   public Attribute getGenderAttribute ()
   {
      return m_Gender.getGenderAttribute();
   }

   /**
    * Returns the gender value for second person updates if available
    * @param ei current entity instance
    * @return the gender type from this attribute's gender handler
    */
   GenderType getGenderValue (EntityInstance ei)
   {
      return m_Gender.getGenderValue(ei);
   }

   @Override
   public String toString ()
   {
      // The type byte is rendered through AttributeType. The entity uses its own toString.
      return "Attribute { " + m_Name + " (" + AttributeType.toString(m_Type) + "), " + m_Entity + " }";
   }

   /**
    * Returns the maximum value from this attribute's input restrictions
    *
    * @return the maximum value or null if none has been defined
    */
   public Object getMaxValue ()
   {
      return m_InputRestrictions.getMaxValue();
   }

   /**
    * Returns the minimum value from this attribute's input restrictions
    *
    * @return the minimum value or null if none has been defined
    */
   public Object getMinValue ()
   {
      return m_InputRestrictions.getMinValue();
   }

   /**
    * Returns the regular expression to be checked for a text attribute's input value
    *
    * @return the regular expression string from this attribute's input restrictions
    */
   public String getRegExp ()
   {
      return m_InputRestrictions.getRegExp();
   }

   /**
    * Returns true if this numeric attribute is restricted to integers
    *
    * @return true if this attribute's input restrictions only allow integers
    */
   public boolean isIntegerOnly ()
   {
      return m_InputRestrictions.isIntegerOnly();
   }

   /**
    * Permits runtime validation that the input for a particular attribute is appropriate, using
    * the attribute's input restrictions. Binary attributes, null and uncertain values are not checked.
    *
    * @param value
    *           the value for which the check will be performed
    * @throws ValidationException
    *            if the value fails an input validation check
    */
   public void checkInputValidation(Object value)
   {
      //---
      // Binary values (type 1) are not checked
      //---
      if (m_Type == AttributeType.BOOLEAN)
         return;
      // The label used in validation messages is the BASIC raw text when the default sentence text
      // has a phrase for this attribute; otherwise it is the attribute name.
      String name;
      //---
      // Use the basic raw text if the default locale has a phrase for this attribute,
      // otherwise the attribute name
      //---
      if (hasSentencePhrase())
         name = getRawText("", SentenceForm.BASIC);
      else
         name = m_Name;

      if (value instanceof TemporalValue)
      {
         TemporalValue tv = (TemporalValue) value;
         for (int i = 0; i < tv.size(); i++)
         {
            Object val = tv.getValue(i);
            // Unknown and uncertain segments of a temporal value are skipped, so a partly unknown
            // temporal value can still pass.
            if (val != null && val != Uncertain.INSTANCE)
               doCheckInputValidation(name, val);
         }
      }
      else
         doCheckInputValidation(name, value);
   }

   private void doCheckInputValidation(String name, Object value)
   {
      // Null and Uncertain are never validated, so clearing a value or setting it uncertain always
      // passes.
      if (value == null || value == Uncertain.INSTANCE)
         return;
      m_InputRestrictions.doCheckInputValidation(name, value);
   }

   /**
    * Returns true if the attribute is defined as seedable
    *
    * @return true if the attribute is defined as seedable
    */
   public boolean isSeedableByQueryParameter ()
   {
      return m_IsSeedableByQueryParameter;
   }

   /**
    * Sets whether this attribute is seedable or not
    *
    * @param b
    *           set to true if attribute is seedable
    */
   void setSeedableByQueryParameter (boolean b)
   {
      m_IsSeedableByQueryParameter = b;
   }

   /**
    * Returns the user validation message defined for this attribute in the session's language
    *
    * @param entityInstance
    *           the entity instance to use for messages substitution
    * @return the substituted message or null if none has been defined
    */
   public String getUserValidationMessage (EntityInstance entityInstance)
   {
      String template = getRawUserValidationMessage(entityInstance.getSession().getLanguage());
      // The raw template is substituted against the instance. When no message is defined, null is
      // returned without substitution.
      return (template != null) ? SubstitutionUtils.getSubstitutedText(template, entityInstance, this) : null;
   }

   /**
    * Returns the raw validation message for the given language
    *
    * @param locale
    *           the locale to check against
    * @return the raw message or null if none has been defined
    */
   public String getRawUserValidationMessage (String locale)
   {
      // The locale is passed as given, so a locale unsupported by the model throws
      // IllegalArgumentException rather than returning null.
      SentenceText sentenceText = m_Entity.getRulebase().sentenceTextForLocale(locale);
      if (sentenceText == null)
         throw new IllegalArgumentException("locale is not supported by policy model: " + locale);
      return sentenceText.getUserValidationMessage(m_Name);
   }

   /**
    * Sets whether the attribute value should be output unformatted
    *
    * @param b
    *           true if the attribute is set to be unformatted
    */
   void setDisplayUnformatted (boolean b)
   {
      m_IsDisplayUnformatted = b;
   }

   /**
    * Returns true if this numeric attribute should be displayed unformatted
    *
    * @return true if the attribute is set to be unformatted
    */
   public boolean isDisplayUnformatted ()
   {
      return m_IsDisplayUnformatted;
   }

   /**
    * Returns true if this attribute has an enumeration defined for it, or false if not.
    *
    * @return true if this attribute has an enumeration defined
    */
   public boolean hasEnumeration()
   {
      return m_EnumId != null;
   }

   /**
    * Sets the enumeration id and possibly values for this attribute
    *
    * @param enumId
    *           the ID of the enum model entity created
    * @param entId
    *           ID of the entity that contains the extended attribute this attribute is mimicking
    *           (null if not an extended attribute)
    * @param attrId
    *           ID of the extended attribute this attribute is mimicking
    */
   void setEnumInfo (String enumId, String entId, String attrId)
   {
      m_EnumId = enumId;
      m_EnumFilterEntId = entId;
      m_EnumFilterAttrId = attrId;
      if (enumId != null)
      {
         // A null enumId keeps whatever restrictions were already in place; it does not reset them
         // to NullAttributeRestrictions.
         m_InputRestrictions = new EnumeratedValueRestrictions(m_Entity.getRulebase(), m_EnumId);
      }
   }

   /**
    * Returns the extended attribute defined for this artificial attribute
    *
    * @return the extended attribute defined for this artificial attribute
    */
   public Attribute getEnumFilterAttribute()
   {
      if (m_EnumFilterAttrId != null)
      {
         // The enum filter entity id goes along with the attribute id to identify the extended
         // attribute in the rulebase.
         return m_Entity.getRulebase().getAttribute(m_EnumFilterAttrId, m_EnumFilterEntId);
      }
      // Attributes that do not mimic an extended attribute have no filter attribute.
      return null;
   }

   /**
    * Returns the enumeration defined for the language of the instance's session.
    * See {@link #getEnumeration(String)} method for details
    *
    * @return the AttributeEnumeration defined for this artificial attribute, null if none has been
    *         defined
    */
   public AttributeEnumeration getEnumeration(EntityInstance instance)
   {
      // The session language picks the enumeration, so the same attribute can return different
      // enumerations per session.
      AttributeEnumeration enumeration = getEnumeration(instance.getSession().getLanguage());
      if (enumeration == null)
         return null;
      return enumeration;
   }

   /**
    * Returns the enumeration defined for the default locale.
    * See {@link #getEnumeration(String)} method for details
    *
    * @return the AttributeEnumeration defined for this artificial attribute, null if none has been
    *         defined
    */
   public AttributeEnumeration getEnumeration()
   {
      // Equivalent to getEnumeration(null), since a null locale also resolves to the default.
      return getEnumeration(m_Entity.getRulebase().getDefaultLocale());
   }

   public AttributeEnumeration getEnumeration(String locale)
   {
      //
      // No enumeration is defined for this attribute
      //
      if (m_EnumId == null)
         return null;

      //
      // If locale is null, use default locale
      //
      Map<String, AttributeEnumeration> locEnums = m_Entity.getRulebase().getEnumerations(locale != null ? locale : m_Entity.getRulebase().getDefaultLocale());
      if (locEnums == null)
         return null;
      return locEnums.get(m_EnumId);
   }

   /**
    * Gets the proving rule-script object if there is one.
    *
    * @return returns the proving rule-script object
    */
   public RuleScript getProvingScript()
   {
      return m_ProvingScript;
   }

   /**
    * Sets the proving rule-script object if there is one
    *
    * @param pvScript
    *           the proving rule-script object
    */
   public void setProvingScript(RuleScript pvScript)
   {
      // No ordering is enforced against the proving rule. In backward chaining, a proving rule
      // still wins unless the value is user set.
      this.m_ProvingScript = pvScript;
   }

}
