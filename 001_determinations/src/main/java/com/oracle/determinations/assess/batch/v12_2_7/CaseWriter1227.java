/*
 * Serializes one batch case into a JSON object holding the case id, the computed outcomes and any
 * error and warning events, and can also write a sample response for a rulebase with placeholder
 * values. writeCase starts at the session's global instance. writeInstanceContent then writes the
 * requested attribute and relationship outcomes and recurses into child containments whose entity
 * subtree has configured outcomes. Every scalar passes through toJsonValue, and decision reports
 * become nested "decision" objects through the recursive writeDecisionNode. No state is kept
 * between calls; each method appends to the JSONWriter it is given, so callers must open and close
 * objects and arrays in the order the writer expects.
 */
package com.oracle.determinations.assess.batch.v12_2_7;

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
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.json.JSONObject;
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
 * Implements requirements for the Determinations Assess Decision Batch Response Format version 12.2.7
 */
public class CaseWriter1227 implements CaseWriter
{
	/**
	 * Used only to log, at info level, event or instance identifiers that cannot be found in the
	 * request data.
	 */
	private static final Logger LOGGER = LogManager.getLogger(CaseWriter1227.class);
	
	/**
	 * Both flags are fixed at true and passed from writeOutputData into the writer chain; the
	 * time-zone flag makes toJsonValue use the datetime pattern with the XXX offset.
	 */
	private static final boolean WRITE_TIME_ZONE = true;
	private static final boolean WRITE_INFERRED_ENTITIES = true;

	/**
	 * Writes into a StringBuffer through the streaming overload and then parses the text back, so
	 * both overloads produce the same structure at the cost of one extra parse.
	 */
	@Override
	public JSONObject writeCase(BatchCase batchCase) {
	    StringBuffer b = new StringBuffer();
	    JSONWriter jsonWriter = new JSONWriter(b);
	    writeCase(jsonWriter, batchCase);
	    return new JSONObject(b.toString());
	}
	
	@Override
	public void writeExample(JSONWriter jsonWriter, Rulebase rulebase) {
	    jsonWriter.object();
	    jsonWriter.key("@id").value("example-id");
	    writeInstanceContentExample(jsonWriter, rulebase.getGlobalEntity());
	    writeErrorExample(jsonWriter);
	    writeWarningExample(jsonWriter);
	    jsonWriter.endObject();
	}

	/**
	 * Writes only public, inferred attributes with placeholder values. A public primary-direction
	 * relationship becomes a nested example when it is a containment with inferred content
	 * somewhere below; otherwise it becomes a reference array, but only if it is itself inferred
	 * and its target's containing relationship is public. Because containsInferredElements returns
	 * true for any inferred relationship, an inferred containment always takes the nested branch,
	 * and a containment with no inferred content writes nothing.
	 */
	private static void writeInstanceContentExample(JSONWriter jsonWriter, Entity entity) {
		for(Attribute attribute : entity.getAttributes()) {
			if(attribute.hasPublicName()) {
				if(attribute.getInferencingType().isInferred()) {
					jsonWriter.key(attribute.getName()).value(getAttributeExampleValue(attribute));
				}
			}
		}
		for(Relationship relationship : entity.getRelationships()) {
			if(relationship.hasPublicName()) {
				if(relationship.isPrimaryDirection()) {
					if(relationship.isContainmentRelationship() && containsInferredElements(relationship)) {
						writeContainmentExample(jsonWriter, relationship);
					} else {
						Entity targetEntity = relationship.getTargetEntity();
						Relationship targetContainingRelationship = targetEntity.getContainingRelationship();
						if(targetContainingRelationship.hasPublicName()) {
							if(relationship.isInferred()) {
								writeReferenceExample(jsonWriter, relationship);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes a one-element array whose object has the id "<name>-1", for example "children-1" for
	 * a relationship named "children", and then recurses into the target entity's example content.
	 */
	private static void writeContainmentExample(JSONWriter jsonWriter, Relationship relationship) {
		jsonWriter.key(relationship.getName()).array();

		jsonWriter.object();
		jsonWriter.key("@id").value(relationship.getName() + "-1");

		writeInstanceContentExample(jsonWriter, relationship.getTargetEntity());

		jsonWriter.endObject();
		
		jsonWriter.endArray();
	}
	
	/**
	 * The id is built from the target's containing relationship name plus "-1", the same id
	 * writeContainmentExample gives that instance; a target contained through "children" yields
	 * ["children-1"].
	 */
	private static void writeReferenceExample(JSONWriter jsonWriter, Relationship relationship) {
		jsonWriter.key(relationship.getName()).array();
		jsonWriter.value(relationship.getTargetEntity().getContainingRelationship().getName() + "-1");
		jsonWriter.endArray();
	}
	
	/**
	 * Returns true if the relationship is inferred. For a containment, it also returns true if the
	 * target entity is inferred, if any target attribute is inferred, or if any child containment
	 * recursively contains inferred elements. A non-inferred relationship that is not a
	 * containment returns false. The checks stop at the first hit.
	 */
	private static boolean containsInferredElements(final Relationship relationship) {
		boolean inferredElementFound = relationship.isInferred();
		if(!inferredElementFound && relationship.isContainmentRelationship()) {
			final Entity targetEntity = relationship.getTargetEntity();
			if(targetEntity.isInferred()) {
				inferredElementFound = true;
			}
			if(!inferredElementFound) {
				for(final Attribute attribute : targetEntity.getAttributes()) {
					if(attribute.getInferencingType().isInferred()) {
						inferredElementFound = true;
						break;
					}
				}
			}
			if(!inferredElementFound) {
				for(final Relationship targetRelationship : targetEntity.getChildContainmentRelationships()) {
					if(containsInferredElements(targetRelationship)) {
						inferredElementFound = true;
						break;
					}
				}
			}
		}
		return inferredElementFound;
	}

	/**
	 * Returns 1 for number and currency, true for boolean, "10:33:45"-style text from TimeOfDay
	 * for time, today's date in ISO form for date and the current date-time for datetime. Every
	 * other type, including text, falls to "text value"; placing default before the later cases
	 * does not change matching.
	 */
	private static Object getAttributeExampleValue(final Attribute attribute) {
		switch(attribute.getValueType()) {
			case AttributeType.NUMBER :
			case AttributeType.CURRENCY :
				return 1;
			case AttributeType.BOOLEAN : // boolean
				return true;
			default :
				return "text value";
			case AttributeType.TIME_OF_DAY : // time of day
				return new TimeOfDay(10, 33, 45).toString();
			case AttributeType.DATE : // date
				return YearMonthDayFormatter.ISO_FORMATTER.format(YearMonthDay.fromLocalDate(new Date()));
			case AttributeType.DATETIME : { // date and time
				final String format = "yyyy-MM-dd'T'HH:mm:ss";
				// Formats in the JVM default zone with no offset, whereas toJsonValue uses the
				// rulebase zone.
				return DateTimeFormatter.format(format, TimeZone.getDefault(), Locale.US, new Date());
			}
		}
	}
	
	@Override
	public void writeCase(JSONWriter jsonWriter, BatchCase batchCase) {
		jsonWriter.object();
		jsonWriter.key("@id").value(batchCase.getId());
		writeOutputData(jsonWriter, batchCase);
		writeErrorEvents(jsonWriter, batchCase);
		writeWarningEvents(jsonWriter, batchCase);
		jsonWriter.endObject();
	}
	
	/**
	 * Without output data the case object holds only its id and any events.
	 */
	private static void writeOutputData(final JSONWriter jsonWriter, final BatchCase batchCase) {
		if(batchCase.hasOutputData()) {
			final AssessResult outputData = batchCase.getOutputData();
			final EntityInstance globalInstance = outputData.getSession().getGlobalEntityInstance();
			writeInstanceContent(jsonWriter, globalInstance, outputData.getConfig(), batchCase.getInputData(), WRITE_TIME_ZONE, WRITE_INFERRED_ENTITIES);
		}
	}
	
	private static void writeErrorEvents(final JSONWriter jsonWriter, final BatchCase batchCase) {
		if(batchCase.hasErrorEvents()) {
			final AssessData inputData = batchCase.getInputData();
			jsonWriter.key("@errors").array();
			for(BatchErrorEvent errorEvent : batchCase.getErrorEvents()) {
				String entityId = errorEvent.getEntityId();
				Object instanceId = errorEvent.getInstanceId();
				
				AssessEntityInstance errorInstance = null;
				try {
					errorInstance = inputData.getInstance(new AssessEntityInstanceIdentifier(entityId, instanceId));
				}
				catch(UnknownEntityInstanceException ex) {
					LOGGER.info("Found error for entity instance '" + entityId + "[" + instanceId + "]' that wasn't provided in the request.");
				}
				
				jsonWriter.object();
				jsonWriter.key("name").value(errorEvent.getName());
				jsonWriter.key("entity").value(entityId);
				final Object errorId = (errorInstance != null) ? errorInstance.getIdentifier().getInstanceId() : instanceId;
				if(errorId != null) {
					jsonWriter.key("@id").value(errorId);
				}
				jsonWriter.key("detail").value(errorEvent.getMessage());
				jsonWriter.endObject();
			}
			jsonWriter.endArray();
		}
	}

	/**
	 * Fixed sample with the same keys that writeErrorEvents produces.
	 */
	private static void writeErrorExample(final JSONWriter jsonWriter) {
		jsonWriter.key("@errors").array();

		jsonWriter.object();
		jsonWriter.key("name").value("assess-error-example");
		jsonWriter.key("entity").value("global");
		jsonWriter.key("@id").value("example-1");
		jsonWriter.key("detail").value("Example error message");
		jsonWriter.endObject();

		jsonWriter.endArray();
	}

	private static void writeWarningEvents(final JSONWriter jsonWriter, final BatchCase batchCase) {
		if(batchCase.hasWarningEvents()) {
			final AssessData inputData = batchCase.getInputData();
			jsonWriter.key("@warnings").array();
			for(BatchWarningEvent warningEvent : batchCase.getWarningEvents()) {
				String entityId = warningEvent.getEntityId();
				Object instanceId = warningEvent.getInstanceId();
				
				AssessEntityInstance warningInstance = null;
				try {
					warningInstance = inputData.getInstance(new AssessEntityInstanceIdentifier(entityId, instanceId));
				} catch(UnknownEntityInstanceException ex) {
					LOGGER.info("Found error for entity instance '" + entityId + "[" + instanceId + "]' that wasn't provided in the request.");
				}
				
				jsonWriter.object();
				jsonWriter.key("name").value(warningEvent.getName());
				jsonWriter.key("entity").value(entityId);
				final Object warningId = (warningInstance != null) ? warningInstance.getIdentifier().getInstanceId() : instanceId;
				if(warningId != null) {
					jsonWriter.key("@id").value(warningId);
				}
				jsonWriter.key("detail").value(warningEvent.getMessage());
				jsonWriter.endObject();
			}
			jsonWriter.endArray();
		}
	}

	/**
	 * Fixed sample with the same keys that writeWarningEvents produces.
	 */
	private static void writeWarningExample(final JSONWriter jsonWriter) {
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
	 * Writes one instance's properties into the object the caller has already opened. Attributes
	 * and relationships appear only for outcomes listed on the matching request instance. When
	 * inputData is null or the instance is unknown to the request, none are written, but
	 * containments are still traversed.
	 */
	private static void writeInstanceContent(final JSONWriter jsonWriter,
	                                         final EntityInstance instance,
	                                         final AssessConfig config,
	                                         final AssessData inputData,
	                                         final boolean writeTimeZone,
	                                         final boolean writeInferredEntities) {
		final Entity entity = instance.getEntity();
		final TimeZone timeZone = entity.getRulebase().getTimeZone();
		
		AssessEntityInstance assessInstance = null;
		try {
			// The request instance is matched by entity name and engine instance name.
			assessInstance = (inputData != null) ? inputData.getInstance(new AssessEntityInstanceIdentifier(entity.getName(), instance.getName())) : null;
		}
		catch(UnknownEntityInstanceException ex) {
			LOGGER.info("Found entity instance '" + entity.getName() + "[" + instance.getName() + "]' that wasn't provided in the request.");
		}
		if(assessInstance != null) {
			for(AttributeOutcome attributeOutcome : assessInstance.getAttributeOutcomes().values()) {
				final Attribute attribute = entity.getAttribute(attributeOutcome.getAttributeId());
				writeAttribute(jsonWriter, instance, attribute, attributeOutcome, config, inputData, timeZone, writeTimeZone, writeInferredEntities);
			}
			for(RelationshipOutcome relationshipOutcome : assessInstance.getRelationOutcomes().values()) {
				final Relationship relationship = entity.getRelationship(relationshipOutcome.getRelationshipId());
				writeRelationship(jsonWriter, instance, relationship, relationshipOutcome, config, inputData, timeZone, writeTimeZone, writeInferredEntities);
			}
		}
		// Runs even when the instance was not in the request, so requested outcomes on nested
		// instances are still reached.
		for(Relationship relationship : entity.getChildContainmentRelationships()) {
			writeContainment(jsonWriter, instance, relationship, config, inputData, timeZone, writeTimeZone, writeInferredEntities);
		}
	}
	
	
	private static void writeAttribute(final JSONWriter jsonWriter,
	                                   final EntityInstance instance,
	                                   final Attribute attribute,
	                                   final AttributeOutcome outcome,
	                                   final AssessConfig config,
	                                   final AssessData inputData,
	                                   final TimeZone timeZone,
	                                   final boolean writeTimeZone,
	                                   final boolean writeInferredEntities) {
		jsonWriter.key(attribute.getName());
		// The value is read from the engine instance, while the outcome's result decides whether a
		// decision report wraps it.
		writeAttributeValue(jsonWriter, attribute.getValueType(), attribute.getValue(instance), outcome.getResult(), config, inputData, timeZone, writeTimeZone);
	}
	
	/**
	 * Writes a bare scalar when the value is not temporal and no report beyond VALUE_ONLY is
	 * requested. Otherwise it writes an object: index 0 goes under "value" and each later change
	 * point goes under its date key. For example, a three-point value gives "value": v0, date(1):
	 * v1, date(2): v2, followed by an optional "decision".
	 */
	private static void writeAttributeValue(final JSONWriter jsonWriter, final byte type, final Object value, final AssessDecisionReport report, final AssessConfig config, final AssessData inputData, final TimeZone timeZone, final boolean writeTimeZone) {
		final boolean isTemporalValue = (value instanceof TemporalValue);
		final boolean isReportRequired = (report != null) && (report.getStyle() != OutcomeStyle.VALUE_ONLY);
		if(isTemporalValue || isReportRequired) {
			jsonWriter.object();
			jsonWriter.key("value");
			if(isTemporalValue) {
				final TemporalValue tv = (TemporalValue) value;
				jsonWriter.value(toJsonValue(type, tv.getValue(0), timeZone, writeTimeZone));
				// each later change point is keyed by its date
				for(int i = 1; i < tv.size(); ++i) {
					// String.valueOf turns the formatted date into a key; toJsonValue with DATE
					// throws unless getDate returns a YearMonthDay.
					jsonWriter.key(String.valueOf(toJsonValue(AttributeType.DATE, tv.getDate(i), timeZone, writeTimeZone)));
					jsonWriter.value(toJsonValue(type, tv.getValue(i), timeZone, writeTimeZone));
				}
			} else {
				jsonWriter.value(toJsonValue(type, value, timeZone, writeTimeZone));
			}
			writeDecisionReport(jsonWriter, report, config, inputData, timeZone, writeTimeZone);
			jsonWriter.endObject();
		} else {
			jsonWriter.value(toJsonValue(type, value, timeZone, writeTimeZone));
		}
	}

	/**
	 * The target list stays null, which is written as JSON null, when the relationship is neither
	 * known for this instance nor inferred. Otherwise it lists the ids of the known targets, which
	 * may be an empty array.
	 */
	private static void writeRelationship(final JSONWriter jsonWriter,
	                                      final EntityInstance instance,
	                                      final Relationship relationship,
	                                      final RelationshipOutcome outcome,
	                                      final AssessConfig config,
	                                      final AssessData inputData,
                                          final TimeZone timeZone,
	                                      final boolean writeTimeZone,
	                                      final boolean writeInferredEntities) {
		jsonWriter.key(relationship.getName());
		List<Object> targets = null;
		if (relationship.isKnown(instance) || relationship.isInferred()) {
			targets = new ArrayList<Object>();
			for(EntityInstance target : relationship.getKnownTargets(instance)) {
				targets.add(getTargetIdentifier(target, inputData));
			}
		}
		writeRelationshipValue(jsonWriter, targets, outcome.getResult(), config, inputData, timeZone, writeTimeZone);
	}

	/**
	 * Uses the same wrapping rule as writeAttributeValue: a plain target list, or an object with
	 * "value" and "decision" when a report is requested.
	 */
	private static void writeRelationshipValue(final JSONWriter jsonWriter, final List<Object> targets, final AssessDecisionReport report, final AssessConfig config, final AssessData inputData, final TimeZone timeZone, final boolean writeTimeZone) {
		if((report != null) && (report.getStyle() != OutcomeStyle.VALUE_ONLY)) {
			jsonWriter.object();
			jsonWriter.key("value");
			writeRelationshipTargets(jsonWriter, targets);
			writeDecisionReport(jsonWriter, report, config, inputData, timeZone, writeTimeZone);
			jsonWriter.endObject();
		} else {
			writeRelationshipTargets(jsonWriter, targets);
		}
	}

	/**
	 * Null becomes JSON null and a list becomes an array, which keeps "unknown" distinct from
	 * "known with no targets".
	 */
	private static void writeRelationshipTargets(final JSONWriter jsonWriter, final List<Object> targets) {
		if(targets == null) {
			jsonWriter.nullValue();
		} else {
			jsonWriter.array();
			for(final Object target : targets) {
				jsonWriter.value(target);
			}
			jsonWriter.endArray();
		}
	}

	/**
	 * Prefers the instance id given in the request and falls back to the engine identifier when
	 * the request has no such instance or its id is null.
	 */
	private static Object getTargetIdentifier(final EntityInstance target, final AssessData inputData) {
		AssessEntityInstance assessTarget = inputData.getInstance(new AssessEntityInstanceIdentifier(target));
		if((assessTarget != null) && (assessTarget.getIdentifier().getInstanceId() != null)) {
			return assessTarget.getIdentifier().getInstanceId();
		} else {
			return target.getIdentifier();
		}
	}
	
	private static void writeContainment(final JSONWriter jsonWriter,
	                                     final EntityInstance instance,
	                                     final Relationship relationship,
	                                     final AssessConfig config,
	                                     final AssessData inputData,
                                         final TimeZone timeZone,
	                                     final boolean writeTimeZone,
	                                     final boolean writeInferredEntities) {
		final Entity targetEntity = relationship.getTargetEntity();

		// Walks the whole entity subtree again on every call, once per parent instance.
		List<AssessOutcome> containedOutcomes = getContainedOutcomes(targetEntity, config);
		
		if(!containedOutcomes.isEmpty()) {
			jsonWriter.key(relationship.getName());
			if(relationship.isKnown(instance) || relationship.isInferred()) {
				jsonWriter.array();
				for(EntityInstance target : instance.getChildren(targetEntity)) {
					Object id = getTargetIdentifier(target, inputData);
					jsonWriter.object();
					jsonWriter.key("@id").value(id);
					// The child object opened just above receives the recursive content, so open
					// and close must stay around this call.
					writeInstanceContent(jsonWriter, target, config, inputData, writeTimeZone, writeInferredEntities);
					jsonWriter.endObject();
				}
				jsonWriter.endArray();
			} else {
				jsonWriter.nullValue();
			}
		} 
	}

	/**
	 * Writes "decision" as an object keyed by the id of each top-level node; it does nothing for a
	 * null or VALUE_ONLY report.
	 */
	private static void writeDecisionReport(JSONWriter jsonWriter, AssessDecisionReport report, AssessConfig config, AssessData inputData, TimeZone timeZone, boolean writeTimeZone) {
		if((report != null) && (report.getStyle() != OutcomeStyle.VALUE_ONLY)) {
			jsonWriter.key("decision").object();
			for(final AssessDecisionNode node : report.getChildren()) {
				writeDecisionNode(jsonWriter, node, config, inputData, timeZone, writeTimeZone);
			}
			jsonWriter.endObject();
		}
	}

	/**
	 * Writes each node as an object under its id. A reference node gets "alreadyProvenBy" with the
	 * referenced node's id. An attribute node gets its entity id as key with the instance id as
	 * value, then its attribute id with the value. Any other node is cast to a relationship node.
	 * Child nodes follow under a nested "decision", then "ruleTags".
	 */
	private static void writeDecisionNode(JSONWriter jsonWriter, AssessDecisionNode node, AssessConfig config, AssessData inputData, TimeZone timeZone, boolean writeTimeZone) {
		jsonWriter.key(node.getId());
		jsonWriter.object();
		
		if(node instanceof AssessReferenceDecisionNode) {
			final AssessReferenceDecisionNode rNode = (AssessReferenceDecisionNode)node;
			jsonWriter.key("alreadyProvenBy").value(rNode.getReferencedNode().getId());
		} else if(node instanceof AssessAttributeDecisionNode) {
			final AssessAttributeDecisionNode aNode = (AssessAttributeDecisionNode)node;
			jsonWriter.key(aNode.getInstance().getEntityId()).value(aNode.getInstance().getInstanceId());
			jsonWriter.key(aNode.getAttributeId());
			// Passing a null report writes only the value, or the date-keyed object for a temporal
			// value, never a nested report.
			writeAttributeValue(jsonWriter, aNode.getValueType(), aNode.getVal(), null, config, inputData, timeZone, writeTimeZone);			
		} else {
			final AssessRelationshipDecisionNode rNode = (AssessRelationshipDecisionNode) node;
			List<Object> targets = null;
			// Only the "known" state yields a target list; every other state leaves it null, which
			// is written as JSON null.
			if("known".equals(rNode.getState())) {
				targets = new ArrayList<Object>();
				for(String target : rNode.getTargets()) {
					AssessEntityInstance targetInstance = inputData.getInstance(new AssessEntityInstanceIdentifier(rNode.getTargetEntityId(), target));
					// Maps each engine target name to the request's instance id when one exists,
					// in the same way as getTargetIdentifier.
					targets.add((targetInstance != null) && (targetInstance.getIdentifier().getInstanceId() != null) ? targetInstance.getIdentifier().getInstanceId() : target);
				}
			}
			jsonWriter.key(rNode.getInstance().getEntityId()).value(rNode.getInstance().getInstanceId());
			jsonWriter.key(rNode.getRelationshipId());
			writeRelationshipValue(jsonWriter, targets, null, config, inputData, timeZone, writeTimeZone);
		}
		
		if(!node.getChildren().isEmpty()) {
			jsonWriter.key("decision");
			jsonWriter.object();
			for(final AssessDecisionNode child : node.getChildren()) {
				writeDecisionNode(jsonWriter, child, config, inputData, timeZone, writeTimeZone);
			}
			jsonWriter.endObject();
		}
		
		// A null or empty tag list leaves "ruleTags" out.
		final List<RuleTag> ruleTags = node.getRuleTags();
		if(ruleTags != null && !ruleTags.isEmpty()) {
			jsonWriter.key("ruleTags");
			jsonWriter.array();
			
			for(RuleTag rt : ruleTags) {
				jsonWriter.value(rt.getTag());
			}
			
			jsonWriter.endArray();
		}
		
		jsonWriter.endObject();
	}

	
	/**
	 * Recursively collect all outcomes that is available from the specified entity and its contained sub-entities.
	 * If no outcomes are available for the specified entity or any of its descendants then this method will return an empty list.
	 * 
	 * @param sourceEntity
	 * @param config
	 */
	private static List<AssessOutcome> getContainedOutcomes(final Entity sourceEntity, final AssessConfig config) {
		final List<AssessOutcome> result = new ArrayList<AssessOutcome>();
		
		// A null list from the configuration is treated the same as no outcomes.
		final List<AssessOutcome> sourceOutcomes = config.getOutcomesForEntity(sourceEntity.getName());
		if(sourceOutcomes != null) {
			result.addAll(sourceOutcomes);
		}
		
		for(Relationship relationship : sourceEntity.getChildContainmentRelationships()) {
			List<AssessOutcome> childOutcomes = getContainedOutcomes(relationship.getTargetEntity(), config);
			if(childOutcomes != null) {
				result.addAll(childOutcomes);
			}
		}
		return result;
	}

	/**
	 * Converts an attribute value of the given type to its JSON representation.
	 * 
	 * @param attributeType
	 * @param value
	 * @param timeZone
	 * @param writeTimeZone
	 */
	private static Object toJsonValue(final byte attributeType, final Object value, final TimeZone timeZone, final boolean writeTimeZone) {
		// Null stays null, while Uncertain becomes an empty JSON object, so "unknown" and
		// "uncertain" stay distinguishable in the output.
		if(value == null) {
			return null;
		} else if(value == Uncertain.INSTANCE) {
			return new JSONObject();
		} else {
			switch(attributeType) {
				case AttributeType.NUMBER :
				case AttributeType.CURRENCY :
					// Number and currency values must already be Double; any other class fails the
					// cast with ClassCastException rather than IllegalArgumentException.
					return (Double)value;
				case AttributeType.BOOLEAN : {
					if(!(value instanceof Boolean))
						throw new IllegalArgumentException("Expected Boolean value");
					return value;
				}
				case AttributeType.TEXT : {
					if(!(value instanceof String))
						throw new IllegalArgumentException("Expected String value");
					return value;
				}
				case AttributeType.TIME_OF_DAY : {
					if(!(value instanceof TimeOfDay))
						throw new IllegalArgumentException("Expected TimeOfDay value");
					return ((TimeOfDay)value).toString();
				}
				case AttributeType.DATE :
					if(!(value instanceof YearMonthDay))
						throw new IllegalArgumentException("Expected YearMonthDay value");
					return YearMonthDayFormatter.ISO_FORMATTER.format((YearMonthDay)value);
				case AttributeType.DATETIME : {
					if(!(value instanceof Date))
						throw new IllegalArgumentException("Expected Date value");
					// With writeTimeZone set, the XXX pattern letter appends the zone offset after
					// the seconds.
					final String format = (writeTimeZone) ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss";
					return DateTimeFormatter.format(format, timeZone, Locale.US, (Date)value);
				}
				default :
					// Any type without a case here, including one the example writer accepts,
					// fails with this message.
					throw new IllegalArgumentException("Unsupported data type: " + AttributeType.toString(attributeType));
			}
		}
	}
}
