/*
 * Builds the JSON payload a web interview client needs for one screen, and separately turns errors
 * and warnings into JSON. The payload lists the entity instances, attribute values and
 * relationships that the screen's controls, stage texts, captions and extension items depend on,
 * plus metadata for each attribute touched. A writer is built per goal. doBuild walks the controls
 * recursively and collects results into per-entity maps of instance JSON objects, with
 * per-instance sets that stop an attribute or relationship from being appended twice.
 * getOrCreateJSONInst, addAttribute and addRelationship call one another, and only after all
 * collection does doBuild turn the maps into the "data" and "attributeMetadata" arrays. The static
 * error and warning writers keep no instance state; they pick message templates by class name and
 * render them with the templating engine.
 */
package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeSubstitutionToken;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EnumValue;
import com.oracle.determinations.engine.ModelItem;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeError;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.ControlError;
import com.oracle.determinations.interview.engine.data.error.EntityError;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.LocalisedError;
import com.oracle.determinations.interview.engine.data.error.RelationshipError;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.RuleScriptError;
import com.oracle.determinations.interview.engine.data.error.ThinkError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.model.InstanceIdentifierType;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.InterviewRelevanceData;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ListOptionFilter;
import com.oracle.determinations.interview.engine.screens.ReadOnlyAttributeControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.ServerEvalExpression;
import com.oracle.determinations.interview.engine.screens.StateExpression;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.reflection.ClassUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 *  JSONDataWriter writes session data as a JSON tree.
 *
 */
public final class JSONDataWriter {
  /**
   * All five are set once in the constructor from the goal; the session and rulebase are reached
   * through the goal's screen.
   */
  private final InterviewSession          session;
  private final InterviewScreen           screen;
  private final ScreenOrderInstance       screenOrder;
  private final InterviewRulebase         rb;
  private final InterviewRelevanceData    relData;
  
  /**
   * Entity name, then instance name, maps to that instance's JSON object; an entity with an empty
   * inner map is still listed in "data" with no instances.
   */
  private final Map<String, HashMap<String, JSONObject>> instsByEntity = new HashMap();
  /**
   * For each instance JSON object, the attributes already appended to its "attributes" array, so
   * addAttribute writes each attribute at most once per instance.
   */
  private final Map<JSONObject, HashSet<Attribute>> attrsInInst        = new HashMap();
  /**
   * For each instance JSON object, the relationships already appended to its "relationships"
   * array, so addRelationship writes each one at most once per instance.
   */
  private final Map<JSONObject, HashSet<Relationship>> relsInInst      = new HashMap();
  /**
   * Every attribute ever passed to addAttribute, even with a null instance; doBuild turns each
   * into one "attributeMetadata" entry.
   */
  private final HashSet<Attribute> metaAttrs                           = new HashSet();
  
  /**
   * Relevance data is generated once here and reused by every isAttributeRelevant and
   * isRelationshipRelevant lookup during the build.
   */
  protected JSONDataWriter(final InterviewGoal goal) {
    this.screen     = goal.getScreen();
    this.screenOrder = goal.getScreenOrderInstance();
    this.session = screen.getInterviewSession();
    this.relData = this.session.generateRelevanceData();
    this.rb = screen.getInterviewSession().getRulebase();
  }
  
  /**
   * The first three calls and the caption processing only add to the collection maps; the maps are
   * serialised into the JSON only after every collection step has run.
   */
  private void doBuild(final JSONObject json) {
    this.writeControlData(screen);
    this.writeStagesData();
    this.writeExtensionData();
    
    // The screen's own context instance is created even when no control refers to it.
    EntityInstance inst = screen.getContext().findEntityInstance(session);
    this.getOrCreateJSONInst(inst);
    
    // The screen captions and the exit URL may contain substitution tokens, so the attributes
    // they refer to are written as well.
    this.processSubstitutionText(screen.getRawBackCaption(), inst);
    this.processSubstitutionText(screen.getRawSubmitCaption(), inst);
    this.processSubstitutionText(screen.getRawExitCaption(), inst);
    this.processSubstitutionText(screen.getRawRestartCaption(), inst);
    this.processSubstitutionText(this.rb.getJsonConfig("appearance.json").optString("exit-url"), inst);
    
    JSONArray entities = new JSONArray();
    // Extract the appropriate instances out of the data.
    for (Map.Entry<String, HashMap<String, JSONObject>> entry: instsByEntity.entrySet()) {
      // Entities come out in the iteration order of a HashMap, so their order in "data" is not
      // fixed.
      Entity ent = rb.getRulebase().getEntity(entry.getKey());
      JSONObject jInstMap = new JSONObject().put("entityId", ent.getName())
                                            .put("isInferred", ent.isInferred())
                                            .put("canLoadExternally", ent.canLoadExternally());
      
      // Only non-global entities carry a parent entity id.
      if (!ent.isGlobal()) {
        jInstMap.put("parentEntityId", ent.getParentEntity().getName());
      }
      
      // Inferred entities also say how their instances are identified: by the identifying
      // relationship when one is set, otherwise by the identifying attribute.
      if (ent.isInferred()) {
        if (ent.getIdentifyingRelationship() != null) {
          jInstMap.put("idRelationship", ent.getIdentifyingRelationship().getName());
          jInstMap.put("idRelationshipTargetEntity", ent.getIdentifyingRelationship().getTargetEntity().getName());
        } else {
          jInstMap.put("idAttribute", ent.getIdentifyingAttribute().getName());
        }
      }
      
      entities.put(jInstMap);
      jInstMap.put("instances", new JSONArray());

      // Instances are written in the order the rule session holds them.
      for (EntityInstance ei : rb.getRulebase().getEntity(entry.getKey()).getEntityInstances(session.getRuleSession())) {
        JSONObject jInst = entry.getValue().get(ei.getName());
        // Only instances gathered during collection are written; session instances that were never
        // gathered are skipped.
        if (jInst != null) {
          jInstMap.append("instances", jInst);
        }
      }
    }
    
    json.put("data", entities);
    
    // Populate attribute metadata
    JSONArray attrMetaData = new JSONArray();
    
    // metaAttrs is a set, so each distinct attribute yields exactly one metadata entry, in no
    // fixed order.
    for (Attribute attr : metaAttrs) {
        attrMetaData.put(buildAttributeMetadata(attr));
    }
    json.put("attributeMetadata", attrMetaData);
  }
  
  /**
   * Reports an attribute as inferrable when it has a proving rule or a proving script, whether or
   * not its current value was actually inferred.
   */
  protected JSONObject buildAttributeMetadata(Attribute attr) {
      boolean isInferrable = (attr.getProvingRule() != null) || ((attr.getProvingScript() != null));
      JSONObject jsonAttr =     new JSONObject().put("attributeId", attr.getName())
              .put("inferrable", isInferrable)
              .put("canLoadExternally", attr.canLoadExternally())
              .put("entityName", attr.getEntity().getName())
              .put("dataType", AttributeType.toString(attr.getValueType()));
      
      // Sentence texts are only sent when the rulebase asks for text metadata; when they are, the
      // uncertain form is sent for every value type.
      if (rb.includeTextMetadata()) {
          // Value type 1 attributes have a positive and a negative text, all others a single text.
          if (attr.getValueType() == AttributeType.BOOLEAN) {
              jsonAttr.put("positive", attr.getRawText(session.getLocale(), SentenceForm.POSITIVE));
              jsonAttr.put("negative", attr.getRawText(session.getLocale(), SentenceForm.NEGATIVE));
          }
          else {
              jsonAttr.put("text", attr.getRawText(session.getLocale(), SentenceForm.POSITIVE));
              
          }
          jsonAttr.put("uncertain", attr.getRawText(session.getLocale(), SentenceForm.UNCERTAIN));
      }
      
      // The optional keys below are written only when they apply, so a reader must treat a missing
      // key as not set.
      if (attr.getGenderAttribute() != null) {
        jsonAttr.put("genderAttribute", attr.getGenderAttribute().getName());
      }
      
      if (attr.isDisplayUnformatted()) {
        jsonAttr.put("unformatted", true);
      }
      
      if (attr.getEnumeration() != null) {
        jsonAttr.put("enumerationName", attr.getEnumeration().getName());
      }
      
      return jsonAttr;      
  }
  
  /**
   * Each extension item is written for every instance of its entity in the rule session, whatever
   * the current screen shows; any item that is not an Attribute is cast to Relationship.
   */
  private void writeExtensionData() {
    for (ModelItem item : rb.getExtensionData()) {
      Entity ent = item.getEntity();
      for (EntityInstance ei : ent.getEntityInstances(session.getRuleSession())) {
        if (item instanceof Attribute) {
          addAttribute((Attribute)item, ei);
        } else {
          addRelationship((Relationship)item, ei);
        }
      }
    }
  }
  
  /**
   * Stage texts from the screen order can hold substitution tokens, and each is resolved in the
   * context instance of its own item.
   */
  private void writeStagesData() {
    for (ScreenOrderItemInstance item: screenOrder.getAllItems()) {
      this.processSubstitutionText(item.getRawText(), item.getContext().findEntityInstance(session));
    }
  }
  
  /**
   * Recursive walk over a control tree; inst may be null, which addAttribute and addRelationship
   * both tolerate.
   */
  private void writeControlData(final InterviewControlContainer container) {
    for (InterviewControl ctrl: container.getControls()) {
      EntityInstance inst = ctrl.getContext().findEntityInstance(session);
      
      // Hide, optional and read-only rules may depend on attributes, which are written so those
      // rules can be evaluated.
      this.processStateExpression(ctrl.getControlStateRule().getHideIfExpression());
      this.processStateExpression(ctrl.getControlStateRule().getOptionalIfExpression());
      this.processStateExpression(ctrl.getControlStateRule().getReadOnlyIfExpression());
      
      // Control text is substituted in the substitution context, which can differ from the
      // control's own context instance.
      EntityInstance subInst = RuleSessionUtils.getSubstitutionContext(ctrl);
      this.processSubstitutionText(ctrl.getRawText(), subInst);
      
      if (ctrl instanceof InputInterviewControl) {
        Attribute attr = ((InputInterviewControl)ctrl).getAttribute();
        ListOptionFilter filter = ((InputInterviewControl)ctrl).getOptionFilter();

        this.addAttribute(attr, inst);
        
        // The filter attribute is added in its own context instance, not in the control's.
        if (filter != null) {
          EntityInstance evalInst = filter.getFilterAttributeContext().findEntityInstance(session);
          this.addAttribute(filter.getFilterAttribute(), evalInst);
        }
        
        // Read-only controls take no input, so hint text, validation message, dynamic default,
        // list options and enum visibility are skipped for them.
        if (!(ctrl instanceof ReadOnlyAttributeControl)) {
          InputInterviewControl inCtrl = (InputInterviewControl) ctrl;
          this.processSubstitutionText(inCtrl.getRawHintText(), subInst);
          if (attr.getMinValue() != null || attr.getMaxValue()!= null || attr.getMaxValue() != null) {
              this.processSubstitutionText(attr.getRawUserValidationMessage(session.getLocale()), subInst);
          }
          // A dynamic default needs the attribute that supplies it, evaluated in the default's own
          // context.
          if (inCtrl.getDefaultValueWhatIfType() != WhatIfType.NONE) {
            EntityInstance evalInst = inCtrl.getDefaultValEvalContext().findEntityInstance(session);
            this.addAttribute(inCtrl.getDynamicDefaultAttribute(), evalInst);
          }
          if (inCtrl.getAllListOptions() != null) {
            for (ListOption opt : inCtrl.getAllListOptions()) {
              this.processSubstitutionText(opt.getRawDisplayText(), subInst);
            }
          }
          // Each enumeration value may have its own visibility expression, and each one is
          // processed like the control's state rules.
          for (StateExpression expr : inCtrl.getEnumValVisExpressions().values()) {
            this.processStateExpression(expr);
          }
        }
      } else if (ctrl instanceof EntityCollectInterviewControl) {
        EntityCollectInterviewControl entCollectCtrl = (EntityCollectInterviewControl)ctrl;
        // The owning instance and the target entity's instance set are created even when the
        // collection is empty, so the target entity still appears in "data".
        this.getOrCreateJSONInst(inst);
        this.getOrCreateInstanceSet(entCollectCtrl.getRelationship().getTargetEntity().getName());
        
        this.addRelationship(entCollectCtrl.getRelationship(), inst);
        // Each child control's context instance is created so every collected row is present in
        // the output.
        for (InterviewControl instCtrl : entCollectCtrl.getControls()) {
          this.getOrCreateJSONInst(instCtrl.getContext().getEntityInstance(session));
        }
        this.processSubstitutionText(entCollectCtrl.getRawAddInstanceButtonText(), subInst);
        this.processSubstitutionText(entCollectCtrl.getRawRemoveInstanceButtonText(), subInst);
        
        if (entCollectCtrl.getBlankInstanceWhatIfType() != WhatIfType.NONE) {
          EntityInstance evalInst = entCollectCtrl.getContext().findEntityInstance(session);
          this.addAttribute(entCollectCtrl.getBlankInstanceAttribute(), evalInst);
        }
        // With no instances yet, the template control is walked instead, so whatever a newly added
        // row would need is already present.
        if (entCollectCtrl.getInstances().size() == 0) {
          this.writeControlData(entCollectCtrl.getTemplateControl());
        }
      } else if (ctrl instanceof ReferenceRelationshipInterviewControl) {
        ReferenceRelationshipInterviewControl relCtrl = (ReferenceRelationshipInterviewControl)ctrl;
        Relationship rel = relCtrl.getRelationship();
        
        // The target entity is registered even if the control has no context instance.
        this.getOrCreateInstanceSet(rel.getTargetEntity().getName());
        if (inst != null) {
          this.addRelationship(rel, inst);
        }
        ConditionalExpressionTemplate targetFilter = relCtrl.getTargetFilter();
        // A target filter with a what-if type other than NONE is dynamic: every target instance is
        // written together with the filter's inputs for each target. Otherwise only the targets
        // the server already filtered are written.
        if (targetFilter != null && targetFilter.getWhatIfType() != WhatIfType.NONE) {
          if (targetFilter.getRelationship() != null) {
            // A relationship-based filter is evaluated once, in a context derived from the control
            // and the filter's relationship.
            this.processExpression(targetFilter, RuleSessionUtils.getEvaluationContextIdentifier(relCtrl, targetFilter.getRelationship()));
          }
          // Gets all instances of the target entity so the target filter can be evaluated against each of them.
          Entity targetEnt = rel.getTargetEntity();
          for (EntityInstance targetInst : targetEnt.getEntityInstances(session.getRuleSession())) {
            this.getOrCreateJSONInst(targetInst);
            if (relCtrl.getDisplayItemTemplate() != null) {
              this.processSubstitutionText(relCtrl.getDisplayItemTemplate(), targetInst);
            }
            if (targetFilter.getAttribute() != null) {
              // An attribute-based filter is evaluated per target, in the context that holds the
              // filter attribute relative to that target.
              EntityInstance evalContext = RuleSessionUtils.getEvaluationContext(targetInst, targetFilter.getAttribute());
              this.processExpression(targetFilter, new InterviewInstanceIdentifier(evalContext));
            }
          }
        } else {
          // Each name returned here is looked up among the target entity's instances and written
          // with its display text.
          for (String targetInstName : relCtrl.getAllFilteredTargets()) {
            EntityInstance targetInst = rel.getTargetEntity().getEntityInstance(session.getRuleSession(), targetInstName);
            this.getOrCreateJSONInst(targetInst);
            this.processSubstitutionText(relCtrl.getDisplayItemTemplate(), targetInst);
          }
        }
      } else if (ctrl instanceof EntityGroupInterviewControl) {
        EntityGroupInterviewControl groupCtrl = (EntityGroupInterviewControl)ctrl;
        this.getOrCreateInstanceSet(groupCtrl.getEntity().getName());
        ConditionalExpressionTemplate targetFilter = groupCtrl.getTargetFilter();
        
        // Every instance of the grouped entity is written, and if the filter uses an attribute,
        // that attribute is added per instance.
        for (EntityInstance targetInst : session.getRuleSession().getEntityInstances(groupCtrl.getEntity())) {
          this.getOrCreateJSONInst(targetInst);
          if (targetFilter != null && targetFilter.getAttribute() != null) {
            EntityInstance evalContext = RuleSessionUtils.getEvaluationContext(targetInst, targetFilter.getAttribute());
            this.processExpression(targetFilter, new InterviewInstanceIdentifier(evalContext));
          }
        }
        if (targetFilter != null && targetFilter.getRelationship() != null) {
          this.processExpression(targetFilter, RuleSessionUtils.getEvaluationContextIdentifier(groupCtrl, targetFilter.getRelationship()));
        }
        // As with entity collects, the template is walked when there are no child controls.
        if (groupCtrl.getControls().size() == 0) {
          this.writeControlData(groupCtrl.getTemplateControl());
        }
      } else if (ctrl instanceof ImageInterviewControl) {
        this.processSubstitutionText(((ImageInterviewControl)ctrl).getRawLinkAddress(), subInst);        
      }
      
      // Nested containers are walked recursively, but explanation controls are excluded, so
      // nothing inside them is collected here.
      if (ctrl instanceof InterviewControlContainer && !(ctrl instanceof ExplanationInterviewControl)) {
        this.writeControlData((InterviewControlContainer)ctrl);
      }
    }
  }
  
  /**
   * A null or unrecognised expression writes nothing; a client-evaluated one is used only when it
   * is bound to an attribute input control, and then in that control's context.
   */
  private void processStateExpression(StateExpression stateExpr) {
    if (stateExpr instanceof ClientEvalExpression && ((ClientEvalExpression)stateExpr).getAttributeInputControl() != null) {
      this.processExpression(stateExpr.getExpression(), ((ClientEvalExpression)stateExpr).getAttributeInputControl().getContext());
    } else if (stateExpr instanceof ServerEvalExpression) {
      this.processExpression(stateExpr.getExpression(), ((ServerEvalExpression)stateExpr).getEvalContext());
    }
  }
  
  /**
   * Adds the expression's attribute, or its relationship only when there is no attribute; with a
   * null instance the attribute still reaches the metadata but the relationship adds nothing.
   */
  private void processExpression(ConditionalExpressionTemplate expr, InterviewInstanceIdentifier evalContext) {
    EntityInstance inst = evalContext.findEntityInstance(session);
    if (expr.getAttribute() != null) {
      this.addAttribute(expr.getAttribute(), inst);
    } else if (expr.getRelationship() != null) {
      this.addRelationship(expr.getRelationship(), inst);
    }
  }
  
  /**
   * Odd-indexed pieces from getTokens are taken as tokens and even-indexed ones as literal text;
   * for three pieces, only the one at index 1 is looked up. Empty tokens are ignored.
   */
  private void processSubstitutionText(final String rawText, final EntityInstance subContext) {
    if (rawText != null && rawText.length() > 0) {
      String[] tokens = SubstitutionUtils.getTokens(rawText);
      for (int i = 0; i < tokens.length; i ++) {
        String tok = tokens[i];
        if (i % 2 != 0 && tok.length() > 0) {
          AttributeSubstitutionToken subToken = new AttributeSubstitutionToken(tok);
          // The parsed name is used when the token parses into one; otherwise the whole token text
          // is the attribute name.
          String attrName = subToken.getName() != null ? subToken.getName() : tok;
          EntityInstance inst = subContext;
          Entity entity = subContext.getEntity();
          Attribute attr = null;
          
          // Walk up the context chain until either the attribute is found or no more entity instances can be found.
          for (Entity attrEntity = entity; attrEntity != null; attrEntity = attrEntity.getParentEntity()) {
            attr = attrEntity.getAttribute(attrName);
            if (attr != null) {
              break;
            } else {
              // inst moves up in step with the entity, so a match found on an ancestor entity is
              // added on the matching ancestor instance, one containing instance per step.
              inst = inst.getContainingEntityInstance();
            }
          }
          
          // Does nothing if the attribute does not exist.
          if (attr != null) {
            this.addAttribute(attr, inst);
            // The gender attribute is written with the attribute it belongs to, on the same
            // instance.
            if (attr.getGenderAttribute() != null) {
              this.addAttribute(attr.getGenderAttribute(), inst);
            }
            // Enumeration display names may hold tokens too; they are resolved in the original
            // substitution context, not in the instance where the attribute was found.
            if (attr.getEnumeration() != null) {
              for (EnumValue ev : attr.getEnumeration().getValues()) {
                this.processSubstitutionText(ev.getDisplayName(), subContext);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Unlike addAttribute, a null instance writes nothing at all, not even metadata.
   */
  private void addRelationship(final Relationship rel, final EntityInstance inst) {
    if (inst == null) return;
    List<EntityInstance> knownTargets = rel.getKnownTargets(inst);
    JSONObject jsonInst = this.getOrCreateJSONInst(inst);
    HashSet<Relationship> addedRels = this.relsInInst.get(jsonInst);
    // A relationship already written for this instance is not written again.
    if (addedRels != null && addedRels.contains(rel)) return;
    JSONObject jRel = new JSONObject().put("relationshipId", rel.getName())
                                      .put("relationshipType", rel.getRelationshipType().getName())
                                      .put("targetEntityId", rel.getTargetEntity().getName())
                                      .put("isKnown", rel.isKnown(inst))
                                      .put("isUncertain", rel.isUncertain(inst))
                                      .put("isRelevant", this.relData.isRelationshipRelevant(inst, rel));
    JSONArray jTargets = new JSONArray();
    // Each known target gets its instance JSON created, so every name in "targets" resolves to an
    // instance in "data".
    for (EntityInstance targetInst : knownTargets) {
      // Force the creation of the target instances.
      this.getOrCreateJSONInst(targetInst);
      jTargets.put(new InterviewInstanceIdentifier(targetInst).getInstanceName());
    }
    jRel.put("targets", jTargets);
    jsonInst.append("relationships", jRel);
    if (addedRels == null) {
      addedRels = new HashSet<Relationship>();
      this.relsInInst.put(jsonInst, addedRels);
    }
    addedRels.add(rel);
  }
  
  protected void addAttribute(final Attribute attr, final EntityInstance inst) {
    this.metaAttrs.add(attr);
    // The attribute metadata is kept even without an owning entity instance.
    if (inst == null) return;
    JSONObject jsonInst = this.getOrCreateJSONInst(inst);
    HashSet<Attribute> addedAttrs = this.attrsInInst.get(jsonInst);
    // Avoid creating and adding a duplicate object to the tree.
    if (addedAttrs != null && addedAttrs.contains(attr)) return;
    // The attribute's own texts may reference other attributes, so those are collected before this
    // attribute is written.
    if (rb.includeTextMetadata()) {
      this.processSubstitutionText(attr.getRawText(session.getLocale(), SentenceForm.POSITIVE), inst);
      if (attr.getValueType() == AttributeType.BOOLEAN) {
          this.processSubstitutionText(attr.getRawText(session.getLocale(), SentenceForm.NEGATIVE), inst);
      }
      this.processSubstitutionText(attr.getRawText(session.getLocale(), SentenceForm.UNCERTAIN), inst);
    }
    // wasInferred is true when the engine inferred the value, and also when the value is unknown
    // but a proving rule or script exists; an inferrable attribute with no value yet therefore
    // reports true.
    boolean isInferrable = (attr.getProvingRule() != null) || attr.getProvingScript() != null;
    JSONObject jsonAttr = new JSONObject().put("attributeId", attr.getName())
                          .put("isRelevant", this.relData.isAttributeRelevant(inst, attr))
                          .put("wasInferred", attr.isInferred(inst) || (isInferrable && attr.isUnknown(inst)))
                          .put("value", JSONSessionData.attrValToJSON(attr.getValue(inst), attr.getValueType(), rb.getTimeZone()));
    jsonInst.append("attributes", jsonAttr);
    if (addedAttrs == null) {
      addedAttrs = new HashSet<Attribute>();
      this.attrsInInst.put(jsonInst, addedAttrs);
    }
    addedAttrs.add(attr);
  }
  
  protected boolean hasMetaAttribute(final Attribute attr) {
    return this.metaAttrs.contains(attr);
  }
  
  /**
   * Creating an empty set is enough to make the entity appear in "data".
   */
  private HashMap<String, JSONObject> getOrCreateInstanceSet(final String entityId) {
    HashMap<String, JSONObject> insts = this.instsByEntity.get(entityId);
    if (insts == null) {
      insts = new HashMap<String, JSONObject>();
      this.instsByEntity.put(entityId, insts);
    }
    return insts;
  }
  
  /**
   * Instances are keyed by name within their entity, so a second call with the same instance
   * returns the existing object.
   */
  private JSONObject getOrCreateJSONInst(final EntityInstance inst) {
    Entity ent = inst.getEntity();
    HashMap<String, JSONObject> insts = this.getOrCreateInstanceSet(ent.getName());
    if (!insts.containsKey(inst.getName())) {
      InterviewInstanceIdentifier instId = new InterviewInstanceIdentifier(inst);

      JSONObject jsonInst = JSONSessionData.toJSONInstanceId(instId, ent.getRulebase());
      // The new object is stored before the identifying item and parent are added, so recursive
      // calls that come back to this instance find it instead of building it again.
      insts.put(inst.getName(), jsonInst);
      jsonInst.put("attributes", new JSONArray()).put("relationships", new JSONArray());
      
      // Instances identified by an attribute or a relationship get that identifying item written,
      // so the client can show which instance it is.
      if (instId.getType() == InstanceIdentifierType.IdentifyingAttribute) {
        this.addAttribute(ent.getIdentifyingAttribute(), inst);
      } else if (instId.getType() == InstanceIdentifierType.IdentifyingRelationship) {
        this.addRelationship(ent.getIdentifyingRelationship(), inst);
      }
      // Non-global instances record their parent's id, and the parent is created in turn,
      // recursing up to the global instance.
      if (!ent.isGlobal()) {
        jsonInst.put("parentId", JSONSessionData.toJSONInstanceId(new InterviewInstanceIdentifier(inst.getParent()), ent.getRulebase()));
        this.getOrCreateJSONInst(inst.getParent()); //Make sure the parent instance exists
      }
    }
    return insts.get(inst.getName());
  }
  
  /**
   * Fills the given object in place and returns that same object.
   */
  public static JSONObject write(JSONObject json, final InterviewGoal goal) {
    new JSONDataWriter(goal).doBuild(json);
    return json;
  }
  
  /**
   * An empty error or warning list gives null instead of an empty array; "dataSaved" is present
   * only when data was saved.
   */
  public static JSONObject writeTransactionResult(final SessionContext context, final TransactionResult result, final InterviewScreen screenContext) {
    JSONObject json = new JSONObject();
    json
        .put("errors",   result.getErrors().size() > 0   ? writeErrors(context,   result.getErrors())   : null)
        .put("warnings", result.getWarnings().size() > 0 ? writeWarnings(context, result.getWarnings(), screenContext) : null);
    if (result.isDataSaved()) {
      json.put("dataSaved", true);
    }
    return json;
  }

  /**
   * Without a session, messages come from the application's default resource manager with no
   * locale.
   */
  public static JSONArray writeErrors(final ApplicationContext appContext, final List<Error> errors) {
    ResourceManager mgr = appContext.getDefaultResourceManager();
    JSONObject messageJSON = JSONConfigWriter.getMessageProps(mgr, null);

    // Output the errors.
    JSONArray json = new JSONArray();
    for (Error e : errors) {
      json.put(writeError(messageJSON, appContext.isEnableDebugger(), e, appContext.getDefaultResourceManager().getTemplateEngine()));
    }
    return json;
  }

  /**
   * Messages use the session's resource manager and locale when a session is active, and the
   * defaults otherwise.
   */
  public static JSONArray writeErrors(final SessionContext context, final List<Error> errors) {
    ResourceManager mgr = context.hasActiveSession() ? context.getResourceManager() : context.getApplicationContext().getDefaultResourceManager();
    JSONObject messageJSON = JSONConfigWriter.getMessageProps(mgr, context.hasActiveSession() ? context.getInterviewSession().getLocale() : null);

    // Output the errors.
    JSONArray json = new JSONArray();
    for (Error e : errors) {
      json.put(writeError(messageJSON, context.getApplicationContext().isEnableDebugger(), e, context.getApplicationContext().getDefaultResourceManager().getTemplateEngine()));
    }
    return json;
  }
  
  /**
   * Localised errors keep their own message; all others are rendered from a message template.
   * "rawMessage" is always the error's unrendered message.
   */
  public static JSONObject writeError(final JSONObject msgProps, final boolean showDebugDetail, final Error error, final TemplatingEngine templateEngine) {
    JSONObject jsonError = new JSONObject();
    jsonError
      .put("message", error instanceof LocalisedError ? error.getMessage() : JSONDataWriter.getMessage(msgProps, templateEngine, error))
      .put("rawMessage", error.getMessage())
    ;
    
    // With debug detail on, exceptions and think errors also carry their class and a stack trace;
    // for a think error the trace is that of its cause.
    if ((error instanceof Exception || error instanceof ThinkError) && showDebugDetail) {
      Exception e = error instanceof Exception ? (Exception)error : ((ThinkError)error).getCause();
      jsonError.put("type", error.getClass().getName());
      try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
        e.printStackTrace(pw);
        jsonError.put("stackTrace", sw.toString());
      } catch (Exception ex) {
        // Any failure while capturing the trace is rethrown wrapped in a WebInterviewException.
        throw new WebInterviewException(ex);
      }
    }

    // The first matching branch sets "class". Without debug detail, a rule script error falls
    // through to the later checks.
    if (error instanceof RuleScriptError && showDebugDetail) {
      RuleScriptError rse = (RuleScriptError)error;
      jsonError.put("class", "RuleScriptError")
               .put("source", rse.getCause().getSource())
               .put("line", rse.getCause().line);
    } else if (error instanceof AttributeError) {
      AttributeError attrError = (AttributeError)error;
      jsonError.put("class", "AttributeError")
               .put("attributeId", attrError.getAttributeId())
               .put("entityId", attrError.getEntityInstanceIdentifier().getEntityId())
               .put("entityInstanceId", attrError.getEntityInstanceIdentifier().getInstanceName());
    } else if (error instanceof RelationshipError) {
      RelationshipError relError = (RelationshipError)error;
      jsonError.put("class", "RelationshipError")
               .put("relationshipId", relError.getRelationshipId())
               .put("entityId", relError.getSource().getEntityId())
               .put("entityInstanceId", relError.getSource().getInstanceName());
    } else if (error instanceof EntityError) {
      EntityError entError = (EntityError)error;
      jsonError.put("class", "EntityInstanceError")
               .put("entityId", entError.getEntityId())
               .put("entityInstanceId", entError.getInstanceName());
    } else if (error instanceof RuleEventError) {
      jsonError.put("class", "RuleEventError");
    } else if (error instanceof ControlError && ((ControlError)error).getControlId() != null) {
      jsonError.put("class", "ControlError").put("controlId", ((ControlError)error).getControlId()); 
    } else {
      jsonError.put("class", error.getClass().getSimpleName());
    }
    
    // The user-error flag is set on top of whichever class was chosen above.
    if (error instanceof AttributeValidationError){
        jsonError.put("userError", true);
    }
    return jsonError;
  }
  
  /**
   * Walks from the object's class up through its superclasses and takes the first short class name
   * that is a key. For example, a class with no key whose superclass has one uses the superclass's
   * template. With no match it falls back to the generic message, and the template sees the object
   * as "e".
   */
  private static String getMessage(final JSONObject msgJSON, final TemplatingEngine templateEngine, final Object errorWarn) {
    String msgTemplate = null;
    for (Class c = errorWarn.getClass();  c != null && !c.equals(Object.class); c = c.getSuperclass()) {
      String key = ClassUtils.getShortClassName(c);
      if (msgJSON.has(key)) {
        msgTemplate = msgJSON.getString(key);
        break;
      }
    }
    if (msgTemplate == null) {
        msgTemplate = msgJSON.getString("GenericErrorMessage");
    }
    OPAExtendedProperties ctx = new OPAExtendedProperties();
    ctx.addProperty("e", errorWarn);
    return templateEngine.evaluate(ctx, msgTemplate);
  }

  /**
   * Rule event warnings keep their own message; other warnings are rendered from templates as
   * errors are. The Java class name is added only with debug detail on.
   */
  public static JSONArray writeWarnings(final SessionContext context, final List<Warning> warnings, final InterviewScreen screenContext) {
    ResourceManager mgr = context.hasActiveSession() ? context.getResourceManager() : context.getApplicationContext().getDefaultResourceManager();
    JSONObject messageJSON = JSONConfigWriter.getMessageProps(mgr, context.hasActiveSession() ? context.getInterviewSession().getLocale() : null);
    boolean showDebugDetail = context.getApplicationContext().isEnableDebugger();

    JSONArray json = new JSONArray();
    for (Warning warn: warnings) {
      JSONObject jsonWarn = new JSONObject();
      jsonWarn
          .put("message", warn instanceof RuleEventWarning ? warn.getMessage() : JSONDataWriter.getMessage(messageJSON, context.getApplicationContext().getDefaultResourceManager().getTemplateEngine(), warn))
          .put("rawMessage", warn.getMessage());

      if (showDebugDetail) {
      jsonWarn.put("type", warn.getClass().getName());
      }
      if (warn instanceof RuleEventWarning) {
        jsonWarn.put("class", "RuleEventWarning");
      } else {
        jsonWarn.put("class", warn.getClass().getSimpleName());
      }
      json.put(jsonWarn);
    }
    return json;
  }
}
