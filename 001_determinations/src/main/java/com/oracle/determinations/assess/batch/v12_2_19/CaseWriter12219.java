/*
 * Serializes a batch case (its output data, errors and warnings) into JSON through a streaming
 * JSONWriter, and can also write an example case derived from a rulebase's public, inferred
 * attributes and relationships. For real cases, writeCase opens the object and
 * writeInstanceContent walks the global entity instance. It writes each attribute and relationship
 * outcome listed for the matching request instance, recurses into containments whose subtree has
 * configured outcomes, and finally writes decision reports under "@decisionReports". toJsonValue
 * converts single values, and getTargetIdentifier picks instance ids from the request input data
 * when present, otherwise from the engine. Each method closes every JSON object or array it opens,
 * so calls stay balanced on the shared writer.
 */
package com.oracle.determinations.assess.batch.v12_2_19;

import com.oracle.determinations.assess.AssessConfig;
import com.oracle.determinations.assess.AssessResult;
import com.oracle.determinations.assess.batch.BatchCase;
import com.oracle.determinations.assess.batch.CaseWriter;
import com.oracle.determinations.assess.batch.event.BatchErrorEvent;
import com.oracle.determinations.assess.batch.event.BatchWarningEvent;
import com.oracle.determinations.assess.data.AssessAttributeDecisionNode;
import com.oracle.determinations.assess.data.AssessData;
import com.oracle.determinations.assess.data.AssessDecisionNode;
import com.oracle.determinations.assess.data.AssessDecisionReport;
import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.assess.data.AssessOutcome;
import com.oracle.determinations.assess.data.AssessReferenceDecisionNode;
import com.oracle.determinations.assess.data.AssessRelationshipDecisionNode;
import com.oracle.determinations.assess.data.AttributeOutcome;
import com.oracle.determinations.assess.data.OutcomeStyle;
import com.oracle.determinations.assess.data.RelationshipOutcome;
import com.oracle.determinations.assess.exception.UnknownEntityInstanceException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONStringer;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes a batch case and its outcomes as JSON.
 */
public final class CaseWriter12219 implements CaseWriter {
   
   /**
    * Used only to note events or instances that refer to an entity instance absent from the
    * request input data; such cases are still written.
    */
   private static final Logger LOGGER = LogManager.getLogger(CaseWriter12219.class);

   /**
    * Passed to writeInstanceContent for real cases, so datetime values are formatted with a zone
    * offset suffix.
    */
   private static final boolean WRITE_TIME_ZONE = true;
   private static final boolean WRITE_INFERRED_ENTITIES = true;
   
   private final boolean is12220;
   
   /**
    * When set, relationships and containments that are inferred but not known end with an extra
    * null element. Defaults to false.
    */
   private boolean writeRelationshipIncompleteness = false;

   public CaseWriter12219(boolean is12220) {
      this.is12220 = is12220;
   }
   
   /**
    * writeOutputData reads the field on each call, so the setting affects cases written after this
    * call.
    */
   public void setWriteRelationshipIncompleteness(boolean writeRelationshipIncompleteness) {
      this.writeRelationshipIncompleteness = writeRelationshipIncompleteness;
   }

   /**
    * Builds the JSON text in a JSONStringer through the streaming overload, then parses it back
    * into a JSONObject, so both overloads produce the same structure.
    */
   @Override
   public JSONObject writeCase(BatchCase batchCase) {
      JSONStringer jsonWriter = new JSONStringer();
      this.writeCase(jsonWriter, batchCase);
      return new JSONObject(jsonWriter.toString());
   }

   @Override
   public void writeExample(JSONWriter jsonWriter, Rulebase rulebase) {
      jsonWriter.object();

      jsonWriter.key("@id").value("example-1");

      if (is12220)
         jsonWriter.key("@time").value(0L);

      writeInstanceContentExample(jsonWriter, rulebase.getGlobalEntity());

      writeErrorExample(jsonWriter);

      writeWarningExample(jsonWriter);

      jsonWriter.endObject();
   }

   private static void writeInstanceContentExample(JSONWriter jsonWriter, Entity entity) {

      List<Attribute> decisionAttrs = new ArrayList<Attribute>();

      boolean isGlobal = entity.isGlobal();

      for (Attribute attribute : entity.getAttributes()) {
         if (attribute.hasPublicName()) {         
            if (attribute.getInferencingType().isInferred())
               jsonWriter.key(attribute.getName()).value(getAttributeExampleValue(attribute));

            if (isGlobal && attribute.getInferencingType() == InferencingType.GOAL_ATTR)
               decisionAttrs.add(attribute);
         }
      }

      for (Relationship relationship : entity.getRelationships()) {
         if (relationship.hasPublicName() && relationship.isPrimaryDirection()) {
            // A containment with something inferred beneath it is expanded as a nested example.
            // Any other relationship, including a containment with nothing inferred, is written as
            // a reference only when the target's containing relationship is public and the
            // relationship itself is inferred.
            if (relationship.isContainmentRelationship() && containsInferredElements(relationship))
               writeContainmentExample(jsonWriter, relationship);         
            else if (relationship.getTargetEntity().getContainingRelationship().hasPublicName()
                  && relationship.isInferred())
               writeReferenceExample(jsonWriter, relationship);
         }
      }

      if (!decisionAttrs.isEmpty())
         writeDecisionAttributesExample(jsonWriter, decisionAttrs);
   }

   private static void writeContainmentExample(JSONWriter jsonWriter, Relationship relationship) {
      jsonWriter.key(relationship.getName()).array();

      jsonWriter.object();

      jsonWriter.key("@id").value(relationship.getName() + "-1");

      writeInstanceContentExample(jsonWriter, relationship.getTargetEntity());

      jsonWriter.endObject();

      jsonWriter.endArray();
   }

   /**
    * Uses the same "-1" naming as writeContainmentExample, applied to the target's containing
    * relationship. The reference therefore points at the id the containment example generates for
    * that entity.
    */
   private static void writeReferenceExample(JSONWriter jsonWriter, Relationship relationship) {
      jsonWriter.key(relationship.getName()).array();
      jsonWriter.value(relationship.getTargetEntity().getContainingRelationship().getName() + "-1");
      jsonWriter.endArray();
   }

   /**
    * True when the relationship itself, its target entity, any target attribute, or anything
    * reachable through the target's child containments is inferred. Cheaper checks run first, and
    * each later check is skipped once a match is found. For a non-containment relationship, only
    * its own inferred flag counts.
    */
   private static boolean containsInferredElements(Relationship relationship) {
      boolean inferredElementFound = relationship.isInferred();

      if (!inferredElementFound && relationship.isContainmentRelationship()) {

         Entity targetEntity = relationship.getTargetEntity();

         if (targetEntity.isInferred())
            inferredElementFound = true;
         if (!inferredElementFound) {

            // The labeled block lets the loop stop at the first inferred attribute without another
            // flag test.
            findInferredAttribute: {

               for (Attribute attribute : targetEntity.getAttributes()) {
                  if (attribute.getInferencingType().isInferred()) {
                     inferredElementFound = true;
                     break findInferredAttribute;
                  }
               }
            }
         }

         if (!inferredElementFound) {
            // Recursion follows the child containment tree, so it ends only if that tree has no
            // cycles.
            for (Relationship targetRelationship : targetEntity.getChildContainmentRelationships()) {
               if (containsInferredElements(targetRelationship)) {
                  inferredElementFound = true;
                  break;
               }
            }
         }
      }

      return inferredElementFound;
   }

   /**
    * Returns a placeholder chosen by value type. Dates and datetimes use the current moment, and
    * the datetime is formatted in the default time zone without an offset, so example output
    * differs between runs. Text and any unlisted type fall back to a fixed string.
    */
   private static Object getAttributeExampleValue(Attribute attribute) {

      switch (attribute.getValueType()) {

      case AttributeType.NUMBER:
      case AttributeType.CURRENCY:
         return 1;
      case AttributeType.BOOLEAN:
         return true;
      case AttributeType.DATE:
         return YearMonthDayFormatter.ISO_FORMATTER.format(YearMonthDay.fromLocalDate(new Date()));
      case AttributeType.DATETIME:
         String format = "yyyy-MM-dd'T'HH:mm:ss";
         return DateTimeFormatter.format(format, TimeZone.getDefault(), Locale.US, new Date());
      case AttributeType.TIME_OF_DAY:
         return new TimeOfDay(10, 33, 45).toString();
      default:
         return "text value";
      }
   }

   /**
    * Each goal attribute gets a node-shaped object with fixed placeholder ids, three sample tags
    * and an empty children array. Unlike writeDecisionNode, "inferred" and "hypotheticalInstance"
    * are always written here, and entity fields appear even for the global entity.
    */
   private static void writeDecisionAttributesExample(JSONWriter jsonWriter, List<Attribute> decisionAttrs) {

      jsonWriter.key("@decisionReports").object();

      for (Attribute attr : decisionAttrs) {

         Entity entity = attr.getEntity();

         jsonWriter.key(attr.getName()).object();

         jsonWriter.key("@id").value("node-id");

         jsonWriter.key("attributeId").value(attr.getName());

         jsonWriter.key("value").value(getAttributeExampleValue(attr));

         // The sample sentence uses the rulebase locale and the basic sentence form.
         jsonWriter.key("text").value(attr.getStaticText(entity.getRulebase().getLocale(), SentenceForm.BASIC));

         jsonWriter.key("entityId").value(entity.getName());

         jsonWriter.key("instanceId").value("example-instance-id");

         jsonWriter.key("type").value(AttributeType.toString(attr.getValueType()));

         jsonWriter.key("inferred").value(true);

         jsonWriter.key("hypotheticalInstance").value(false);

         jsonWriter.key("referenceTags").array().value("tag1").value("tag2").value("tag3").endArray();

         jsonWriter.key("children").array().endArray();

         jsonWriter.endObject();
      }

      jsonWriter.endObject();

   }

   @Override
   public void writeCase(JSONWriter jsonWriter, BatchCase batchCase) {
      // Rounds processing time to whole milliseconds before converting to seconds. For example,
      // 1234.6 ms rounds to 1235 and is written as 1.235.
      double time = Math.round(batchCase.getProcessTimeMillis()) / 1000.0;

      jsonWriter.object();

      jsonWriter.key("@id").value(batchCase.getId());

      if (is12220)
         jsonWriter.key("@time").value(time);

      // Output data keys come first, then "@errors", then "@warnings"; each section is omitted
      // when the case has nothing for it.
      writeOutputData(jsonWriter, batchCase);

      writeErrorEvents(jsonWriter, batchCase);

      writeWarningEvents(jsonWriter, batchCase);

      jsonWriter.endObject();
   }

   private void writeOutputData(JSONWriter jsonWriter, BatchCase batchCase) {

      // A case without output data yields only "@id", the optional "@time" and any event arrays.
      if (batchCase.hasOutputData()) {
         AssessResult outputData = batchCase.getOutputData();
         EntityInstance globalInstance = outputData.getSession().getGlobalEntityInstance();
         // Starts recursion at the session's global instance. The request input data decides which
         // outcomes are written and which instance ids appear.
         writeInstanceContent(jsonWriter, globalInstance, outputData.getConfig(), batchCase.getInputData(), WRITE_TIME_ZONE, this.writeRelationshipIncompleteness);
      }
   }

   private static void writeErrorEvents(JSONWriter jsonWriter, BatchCase batchCase) {

      if (batchCase.hasErrorEvents()) {

         AssessData inputData = batchCase.getInputData();

         jsonWriter.key("@errors").array();

         for (BatchErrorEvent errorEvent : batchCase.getErrorEvents()) {

            String entityId = errorEvent.getEntityId();
            Object instanceId = errorEvent.getInstanceId();
            String attributeId = errorEvent.getAttributeName();

            AssessEntityInstance errorInstance = null;

            // The lookup only chooses which id to write; an event for an instance missing from the
            // request is still written, using the event's own instance id.
            try {
               errorInstance = inputData.getInstance(new AssessEntityInstanceIdentifier(entityId, instanceId));
            } catch (UnknownEntityInstanceException e) {
               LOGGER.info(
                     "Found error for entity instance '" + entityId + "[" + instanceId + "]' that wasn't provided in the request.");
            }

            jsonWriter.object();

            jsonWriter.key("name").value(errorEvent.getName());

            jsonWriter.key("entity").value(entityId);

            // Prefers the identifier recorded in the request over the event's instance id. If both
            // are null, "@id" is omitted.
            Object errorId = (errorInstance != null) ? errorInstance.getIdentifier().getInstanceId() : instanceId;

            if (errorId != null) {
               jsonWriter.key("@id").value(errorId);
            }

            if (attributeId != null) {
               jsonWriter.key("attributeId").value(attributeId);
            }

            jsonWriter.key("detail").value(errorEvent.getMessage());

            jsonWriter.endObject();
         }

         jsonWriter.endArray();
      }
   }

   private static void writeErrorExample(JSONWriter jsonWriter) {

      jsonWriter.key("@errors").array();

      jsonWriter.object();

      jsonWriter.key("name").value("assess-error-example");

      jsonWriter.key("entity").value("global");

      jsonWriter.key("@id").value("example-1");

      jsonWriter.key("detail").value("Example error message");

      jsonWriter.endObject();

      jsonWriter.endArray();
   }

   /**
    * Same flow as writeErrorEvents, except that warning objects carry no "attributeId".
    */
   private static void writeWarningEvents(JSONWriter jsonWriter, BatchCase batchCase) {

      if (batchCase.hasWarningEvents()) {

         AssessData inputData = batchCase.getInputData();

         jsonWriter.key("@warnings").array();

         for (BatchWarningEvent warningEvent : batchCase.getWarningEvents()) {

            String entityId = warningEvent.getEntityId();
            Object instanceId = warningEvent.getInstanceId();

            AssessEntityInstance warningInstance = null;

            try {
               warningInstance = inputData.getInstance(new AssessEntityInstanceIdentifier(entityId, instanceId));
            } catch (UnknownEntityInstanceException e) {
               LOGGER.info(
                     "Found error for entity instance '" + entityId + "[" + instanceId + "]' that wasn't provided in the request.");
            }

            jsonWriter.object();

            jsonWriter.key("name").value(warningEvent.getName());

            jsonWriter.key("entity").value(entityId);

            // Same id rule as for errors: the request's identifier first, then the event's, and no
            // "@id" key when the result is null.
            Object warningId = (warningInstance != null) ? warningInstance.getIdentifier().getInstanceId() : instanceId;

            if (warningId != null) {
               jsonWriter.key("@id").value(warningId);
            }

            jsonWriter.key("detail").value(warningEvent.getMessage());

            jsonWriter.endObject();
         }

         jsonWriter.endArray();
      }
   }

   /**
    * Fixed sample with the same shape as writeWarningEvents.
    */
   private static void writeWarningExample(JSONWriter jsonWriter) {

      jsonWriter.key("@warnings").array();

      jsonWriter.object();

      jsonWriter.key("name").value("assess-warning-example");

      jsonWriter.key("entity").value("global");

      jsonWriter.key("@id").value("example-1");

      jsonWriter.key("detail").value("Example warning message");

      jsonWriter.endObject();

      jsonWriter.endArray();
   }

   /**
    * Writes the keys of one instance into a JSON object the caller has already opened and will
    * close. Attributes and relationships come only from outcomes listed for the matching request
    * instance. Without input data or a matching instance, only containments are written and no
    * decision reports. Other classes can call this directly with their own flag values.
    */
   public static void writeInstanceContent(JSONWriter jsonWriter,
                                           EntityInstance instance,
                                           AssessConfig config,
                                           AssessData inputData,
                                           boolean writeTimeZone,
                                           boolean writeRelationshipIncompleteness) {
      Entity entity = instance.getEntity();
      TimeZone timeZone = entity.getRulebase().getTimeZone();

      AssessEntityInstance assessInstance = null;

      try {
         // A null input data skips the lookup. Otherwise the instance is matched by entity name
         // and engine instance name.
         assessInstance = (inputData != null)
               ? inputData.getInstance(new AssessEntityInstanceIdentifier(entity.getName(), instance.getName()))
               : null;
      } catch (UnknownEntityInstanceException e) {
         LOGGER.info(
               "Found entity instance '" + entity.getName() + "[" + instance.getName() + "]' that wasn't provided in the request.");
      }

      List<AssessOutcome> decisionReports = new ArrayList<AssessOutcome>();

      if (assessInstance != null) {

         for (AttributeOutcome outcome : assessInstance.getAttributeOutcomes().values()) {
            AssessDecisionReport report = outcome.getResult();
            // Only outcomes whose report asks for more than a value are collected for
            // "@decisionReports". The attribute value itself is written in either case.
            if (report != null && report.getStyle() != OutcomeStyle.VALUE_ONLY)
               decisionReports.add(outcome);

            Attribute attribute = entity.getAttribute(outcome.getAttributeId());
            writeAttribute(jsonWriter, instance, attribute, timeZone, writeTimeZone);
         }

         for (RelationshipOutcome outcome : assessInstance.getRelationOutcomes().values()) {
            AssessDecisionReport report = outcome.getResult();
            if (report != null && report.getStyle() != OutcomeStyle.VALUE_ONLY)
               decisionReports.add(outcome);

            Relationship relationship = entity.getRelationship(outcome.getRelationshipId());
            // A containment relationship whose target subtree has configured outcomes is skipped
            // here, because writeContainment writes that relationship under its own name with
            // nested instance objects.
            if (!relationship.isContainmentRelationship() || !hasContainedOutcomes(relationship.getTargetEntity(), config))
               writeRelationship(jsonWriter, instance, relationship, inputData, writeRelationshipIncompleteness);

         }
      }

     // Every child containment is visited whether or not the request listed it; writeContainment
     // decides whether anything is written.
     for (Relationship relationship : entity.getChildContainmentRelationships()) {
         writeContainment(jsonWriter, instance, relationship, config, inputData, writeTimeZone, writeRelationshipIncompleteness);
      }

      // Reports are written after all attribute, relationship and containment keys, each keyed by
      // its outcome id.
      if (!decisionReports.isEmpty()) {

         jsonWriter.key("@decisionReports").object();

         for (AssessOutcome outcome : decisionReports) {
            jsonWriter.key(outcome.getId());
            writeDecisionReport(jsonWriter, instance.getSession(), outcome, inputData, timeZone, writeTimeZone);
         }

         jsonWriter.endObject();
      }
   }

   private static void writeAttribute(JSONWriter jsonWriter,
                                      EntityInstance instance,
                                      Attribute attribute,
                                      TimeZone timeZone,
                                      boolean writeTimeZone) {

      jsonWriter.key(attribute.getName());

      writeAttributeValue(jsonWriter, attribute.getValueType(), attribute.getValue(instance), timeZone, writeTimeZone);
   }

   /**
    * A non-temporal value is written directly. A temporal value becomes an object: "value" holds
    * the first period's value, and each later change point is keyed by its ISO date, e.g.
    * {"value": 0.0, "<change date>": 5.0}. Change dates go through the DATE conversion, so each
    * must be a YearMonthDay or toJsonValue throws.
    */
   private static void writeAttributeValue(JSONWriter jsonWriter,
                                           byte type,
                                           Object value,
                                           TimeZone timeZone,
                                           boolean writeTimeZone) {

      boolean isTemporalValue = (value instanceof TemporalValue);

      if (!isTemporalValue) {
         jsonWriter.value(toJsonValue(type, value, timeZone, writeTimeZone));
      } else {
         jsonWriter.object();

         jsonWriter.key("value");

         TemporalValue tv = (TemporalValue) value;
         jsonWriter.value(toJsonValue(type, tv.getValue(0), timeZone, writeTimeZone));

         // Each change point is keyed by its date
         for (int i = 1; i < tv.size(); i++) {
            jsonWriter.key(String.valueOf(toJsonValue(AttributeType.DATE, tv.getDate(i), timeZone, writeTimeZone)));
            jsonWriter.value(toJsonValue(type, tv.getValue(i), timeZone, writeTimeZone));
         }

         jsonWriter.endObject();
      }
   }

   /**
    * Writes null when the relationship is neither known nor inferred; otherwise writes an array of
    * identifiers for the known targets. The relationship name is written as the key first.
    */
   public static void writeRelationship(JSONWriter jsonWriter,
                                        EntityInstance instance,
                                        Relationship relationship,
                                        AssessData inputData,
                                        boolean writeRelationshipIncompleteness) {
      jsonWriter.key(relationship.getName());

      List<Object> targets = null;

      if (relationship.isKnown(instance) || relationship.isInferred()) {
         targets = new ArrayList<Object>();

         for (EntityInstance target : relationship.getKnownTargets(instance)) {
            targets.add(getTargetIdentifier(target, inputData));
         }

         // A trailing null marks the relationship as incomplete.
         if (writeRelationshipIncompleteness && !relationship.isKnown(instance))
            targets.add(null);

      }

      writeRelationshipValue(jsonWriter, targets);
   }

   /**
    * A null list becomes JSON null, which is distinct from an empty array of known-but-empty
    * targets.
    */
   public static void writeRelationshipValue(JSONWriter jsonWriter, List<Object> targets) {
      if (targets == null) {
         jsonWriter.nullValue();
      } else {
         jsonWriter.array();

         for (Object target : targets) {
            jsonWriter.value(target);
         }

         jsonWriter.endArray();
      }
   }

   /**
    * With input data, returns the request's instance id when the target was supplied with one,
    * else the engine identifier. Without input data, returns the formatted value of the entity's
    * identifying attribute or, if it has none, the instance name.
    */
   private static Object getTargetIdentifier(EntityInstance target, AssessData inputData) {
      if (inputData != null) {
         AssessEntityInstance assessTarget = null;
         try {
            assessTarget = inputData.getInstance(new AssessEntityInstanceIdentifier(target));
         } catch (UnknownEntityInstanceException e) {
            // Not provided in the request; the engine identifier is used below.
         }

         if (assessTarget != null) {
            if (assessTarget.getIdentifier().getInstanceId() != null) {
               return assessTarget.getIdentifier().getInstanceId();
            }
         }

         return target.getIdentifier();
      } else {
         return target.getEntity().getIdentifyingAttribute() != null
               ? target.getEntity().getIdentifyingAttribute().getFormattedValue(target)
               : target.getName();
      }
   }

   private static void writeContainment(JSONWriter jsonWriter,
                                        EntityInstance instance,
                                        Relationship relationship,
                                        AssessConfig config,
                                        AssessData inputData,
                                        boolean writeTimeZone,
                                        boolean writeRelationshipIncompleteness) {
      Entity targetEntity = relationship.getTargetEntity();

      // Only emptiness is tested, though the list is built over the whole subtree.
      List<AssessOutcome> containedOutcomes = getContainedOutcomes(targetEntity, config);

      if (!containedOutcomes.isEmpty()) {

         jsonWriter.key(relationship.getName());

         if (relationship.isKnown(instance) || relationship.isInferred()) {
            jsonWriter.array();

            // Children are read from the instance itself, so every child of the target entity is
            // listed, not only those named in the request.
            for (EntityInstance target : instance.getChildren(targetEntity)) {

               Object id = getTargetIdentifier(target, inputData);

               jsonWriter.object();

               jsonWriter.key("@id").value(id);

               writeInstanceContent(jsonWriter, target, config, inputData, writeTimeZone, writeRelationshipIncompleteness);

               jsonWriter.endObject();
            }

            // Marks an inferred but not yet known containment as incomplete with a trailing null,
            // matching writeRelationship.
            if (writeRelationshipIncompleteness && !relationship.isKnown(instance)) 
               jsonWriter.nullValue();

            jsonWriter.endArray();
         } else {
            jsonWriter.nullValue();
         }
      }
   }

   /**
    * Unwraps the outcome's report. It is reached only for outcomes whose report was non-null when
    * collected in writeInstanceContent.
    */
   private static void writeDecisionReport(JSONWriter jsonWriter,
                                           Session session,
                                           AssessOutcome outcome,
                                           AssessData inputData,
                                           TimeZone timeZone,
                                           boolean writeTimeZone) {
      AssessDecisionReport report = outcome.getResult();
      writeDecisionReport(jsonWriter, session, report, inputData, timeZone, writeTimeZone);
   }

   /**
    * The caller has already written the key. For BASE_ATTRIBUTES style, all child nodes go into
    * one array. For any other style, the nodes are written in sequence without an enclosing array,
    * so a single root node becomes the key's value.
    */
   public static void writeDecisionReport(JSONWriter jsonWriter,
                                          Session session,
                                          AssessDecisionReport report,
                                          AssessData inputData,
                                          TimeZone timeZone,
                                          boolean writeTimeZone) {
      List<AssessDecisionNode> children = report.getChildren();

      byte reportStyle = report.getStyle();
      if (reportStyle == OutcomeStyle.BASE_ATTRIBUTES) {
         jsonWriter.array();
         for (AssessDecisionNode node : children) {
            writeDecisionNode(jsonWriter, session, node, inputData, timeZone, writeTimeZone);
         }
         jsonWriter.endArray();
      } else {
         for (AssessDecisionNode node : children) {
            writeDecisionNode(jsonWriter, session, node, inputData, timeZone, writeTimeZone);
         }
      }
   }

   private static void writeDecisionNode(JSONWriter jsonWriter,
                                         Session session,
                                         AssessDecisionNode node,
                                         AssessData inputData,
                                         TimeZone timeZone,
                                         boolean writeTimeZone) {
      jsonWriter.object();

      if (node instanceof AssessReferenceDecisionNode) {
         AssessReferenceDecisionNode rNode = (AssessReferenceDecisionNode) node;
         jsonWriter.key("@alreadyProvenId").value(rNode.getReferencedNode().getId());
      } else if (node instanceof AssessAttributeDecisionNode) {
         AssessAttributeDecisionNode aNode = (AssessAttributeDecisionNode) node;

         jsonWriter.key("@id").value(aNode.getId());
         jsonWriter.key("attributeId").value(aNode.getAttributeId());
         jsonWriter.key("value");
         // Uses the same conversion as attribute outcomes, so temporal and uncertain values look
         // the same inside reports.
         writeAttributeValue(jsonWriter, aNode.getValueType(), aNode.getVal(), timeZone, writeTimeZone);
         jsonWriter.key("text").value(node.getText());
         // Entity and instance ids are omitted for the global entity, whose single instance is
         // implied.
         if (!"global".equals(node.getInstance().getEntityId())) {
            jsonWriter.key("entityId").value(node.getInstance().getEntityId());
            jsonWriter.key("instanceId").value(node.getInstance().getInstanceId());
         }
         jsonWriter.key("type").value(AttributeType.toString(aNode.getValueType()));
         // Only the exceptional values are written: "inferred" appears only when false, and
         // "hypotheticalInstance" only when true.
         if (!node.isInferred())
            jsonWriter.key("inferred").value(node.isInferred());
         if (node.isHypotheticalInstance())
            jsonWriter.key("hypotheticalInstance").value(node.isHypotheticalInstance());
      } else {
         AssessRelationshipDecisionNode rNode = (AssessRelationshipDecisionNode) node;
         jsonWriter.key("@id").value(rNode.getId());
         jsonWriter.key("relationshipId").value(rNode.getRelationshipId());
         List<Object> targets = null;
         // Targets are listed only when the state is "known"; any other state writes null targets.
         if ("known".equals(rNode.getState())) {
            Entity e = session.getRulebase().getEntity(rNode.getTargetEntityId());
            targets = new ArrayList<Object>();
            for (String target : rNode.getTargets()) {
               // Target names stored in the node are resolved to session instances, so the same
               // identifier rules as relationship outcomes apply.
               EntityInstance ei = e.getEntityInstance(session, target);
               targets.add(getTargetIdentifier(ei, inputData));
            }
         }
         jsonWriter.key("targets");
         writeRelationshipValue(jsonWriter, targets);
         jsonWriter.key("text").value(node.getText());
         if (!"global".equals(node.getInstance().getEntityId())) {
            jsonWriter.key("entityId").value(node.getInstance().getEntityId());
            jsonWriter.key("instanceId").value(node.getInstance().getInstanceId());
         }
         if (!node.isInferred())
            jsonWriter.key("inferred").value(node.isInferred());
         if (node.isHypotheticalInstance())
            jsonWriter.key("hypotheticalInstance").value(node.isHypotheticalInstance());
      }

      List<RuleTag> ruleTags = node.getRuleTags();
      // A null or empty tag list omits "referenceTags" entirely.
      if (ruleTags != null && !ruleTags.isEmpty()) {
         jsonWriter.key("referenceTags");
         jsonWriter.array();
         for (RuleTag rt : ruleTags) {
            jsonWriter.value(rt.getTag());
         }
         jsonWriter.endArray();
      }
      if (!node.getChildren().isEmpty()) {
         jsonWriter.key("children");
         jsonWriter.array();
         for (AssessDecisionNode child : node.getChildren()) {
            // Recursion follows the report tree, so output nesting matches the depth of the
            // decision.
            writeDecisionNode(jsonWriter, session, child, inputData, timeZone, writeTimeZone);
         }
         jsonWriter.endArray();
      }

      jsonWriter.endObject();
   }

   // Note: recurses through the containment tree of the entity; a cycle in the containment relationships would not
   // terminate.
   private static boolean hasContainedOutcomes(Entity sourceEntity, AssessConfig config) {
      // Depth-first search that returns true at the first entity in the subtree, the source
      // included, that has configured outcomes.
      if (config.hasOutcomesForEntity(sourceEntity.getName())) {
         return true;
      }

      for (Relationship relationship : sourceEntity.getChildContainmentRelationships()) {
         if (hasContainedOutcomes(relationship.getTargetEntity(), config)) {
            return true;
         }
      }

      return false;
   }

   // Note: recurses through the containment tree of the entity; a cycle in the containment relationships would not
   // terminate.
   private static List<AssessOutcome> getContainedOutcomes(Entity sourceEntity, AssessConfig config) {

      // Collects the source entity's outcomes, then those of each descendant in depth-first order.
      List<AssessOutcome> result = new ArrayList<AssessOutcome>();

      List<AssessOutcome> sourceOutcomes = config.getOutcomesForEntity(sourceEntity.getName());

      if (sourceOutcomes != null) {
         result.addAll(sourceOutcomes);
      }

      for (Relationship relationship : sourceEntity.getChildContainmentRelationships()) {
         List<AssessOutcome> childOutcomes = getContainedOutcomes(relationship.getTargetEntity(), config);

         if (childOutcomes != null) {
            result.addAll(childOutcomes);
         }
      }

      return result;
   }

   /**
    * Null stays null, and the uncertain marker becomes an empty JSON object. Each type otherwise
    * requires its matching Java class and throws IllegalArgumentException on a mismatch. Number
    * and currency values are cast to Double, so any other numeric class throws ClassCastException.
    */
   public static Object toJsonValue(byte attributeType, Object value, TimeZone timeZone, boolean writeTimeZone) {
      if (value == null) {
         return null;
      }

      if (value == Uncertain.INSTANCE) {
         return new JSONObject();
      }

      switch (attributeType) {
      case AttributeType.TEXT:
         if (value instanceof String) {
            return value;
         } else {
            throw new IllegalArgumentException("Expected String value");
         }
      case AttributeType.NUMBER:
      case AttributeType.CURRENCY:
         return (Double) value;
      case AttributeType.BOOLEAN:
         if (value instanceof Boolean) {
            return value;
         } else {
            throw new IllegalArgumentException("Expected Boolean value");
         }
      case AttributeType.DATE:
         if (value instanceof YearMonthDay) {

            // Dates carry no time zone; only the ISO calendar form is written.
            return YearMonthDayFormatter.ISO_FORMATTER.format((YearMonthDay) value);
         } else {
            throw new IllegalArgumentException("Expected YearMonthDay value");
         }
      case AttributeType.DATETIME:
         if (value instanceof Date) {

            // Formatted in the supplied rulebase time zone; with writeTimeZone, an offset pattern
            // is appended after the seconds.
            String format = writeTimeZone ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss";
            return DateTimeFormatter.format(format, timeZone, Locale.US, (Date) value);
         } else {
            throw new IllegalArgumentException("Expected Date value");
         }
      case AttributeType.TIME_OF_DAY:
         if (value instanceof TimeOfDay) {

            // Time-of-day values use their own string form, with no zone applied.
            return ((TimeOfDay) value).toString();
         } else {
            throw new IllegalArgumentException("Expected TimeOfDay value");
         }
      default:
         // Any unknown type code fails, with its name in the message.
         throw new IllegalArgumentException("Unsupported data type: " + AttributeType.toString(attributeType));
      }
   }

}
