/*
 * Turns an interview session's entity data into an XML document for a document template, written
 * into an in-memory buffer. generateData creates a UTF-8 stream writer and hands it to
 * generateXml. generateXml opens a root element for the template's entity, then writes the
 * ancestors of the starting instance without their children, then the starting instance with its
 * whole subtree. Each instance writes its publicly named attributes, then its referencing
 * relationships, then its child entity lists by recursion. All methods share one writer, so each
 * must close every element it opens to keep the nesting balanced; write failures surface as
 * DocumentGenerationException.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.screens.template.DecisionReportTarget;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.io.ByteBufferOutputStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PDFTemplateData {

	private static Logger logger = LogManager.getLogger(PDFTemplateData.class);
	private static final String KNOWN_STATE = "known";
	private static final String UNCERTAIN_STATE = "uncertain";
	private static final String UNKNOWN_STATE = "unknown";
	private static final String ATTR_VAL_POSTFIX = "_value";
	private static final String ATTR_UNFORMATTED_VAL_POSTFIX = "_unformatted_value";
	private static final String ATTR_TEXT_POSTFIX = "_text";
	private static final String ATTR_QUESTION_POSTFIX = "_question";
	private static final String ATTR_DECISION_REPORT_NODE = "_decision_report_node";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$
	private static final String XSI_NS_PREFIX = "xsi"; //$NON-NLS-1$

	/**
	 * Generates the XML representation of the interview data represented by a template
	 * @param session - the interview session
	 * @param template - the template
	 * @param entityInstance - the entity to start the generation from
	 * @throws DocumentGenerationException
	 */
	public static ByteBuffer generateData(InterviewSession session, DocumentTemplate template, EntityInstance entityInstance) {
		ByteBufferOutputStream dataOutStream = new ByteBufferOutputStream();
		try {
			// generateXml catches its own failures, so an XMLStreamException caught here can only
			// come from creating or flushing the writer.
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(dataOutStream, "utf-8");
			PDFTemplateData.generateXml(writer, session, template, entityInstance);
			// Flushing before toByteBuffer makes any output still held by the writer reach the
			// stream, so the returned bytes are complete.
			writer.flush();

		} catch (XMLStreamException e){
			throw new DocumentGenerationException(template.getId(), e);
		}
		return dataOutStream.toByteBuffer();
	}

	public static void generateXml(XMLStreamWriter writer, InterviewSession session, DocumentTemplate template, EntityInstance entityInstance){
		try {
			Entity entity = template.getEntity();

			if (entityInstance != null && entity != null){
				// When both are present, the instance is replaced by whatever evaluation context
				// RuleSessionUtils returns for the template's entity, and the name check below
				// compares against that result.
				entityInstance = RuleSessionUtils.getEvaluationContext(entityInstance, entity);
			}
			
			writer.writeStartElement(DocGenUtils.makeXmlName(entity));
			// The xsi namespace is declared as a plain attribute on the root element.
			writer.writeAttribute("xmlns:" + XSI_NS_PREFIX, XSI_NS);
			// Entities without a public name carry their display text as a "text" attribute on the
			// root.
			if (!entity.hasPublicName()) {
				writer.writeAttribute("text", entity.getText());
			}
			// If there is no instance, or its entity differs from the template's, the root element
			// is written empty apart from its attributes.
			if (entityInstance != null && entity.getName().equals(entityInstance.getEntity().getName())){
				writeParentInstances(writer, entityInstance, template, session);
				writeEntityInstance(writer, entityInstance, template, session, true);
			}
			writer.writeEndElement();
		} catch (Exception ex) {
			logger.error("Could not generate the XML data required for Document Generation from the current session: " + ex.getMessage(), ex); //$NON-NLS-1$
			// A DocumentGenerationException from a nested write is rethrown as it is, so it is not
			// wrapped twice.
			if (ex instanceof DocumentGenerationException)
				throw (DocumentGenerationException)ex;
			// This text goes into the documentId parameter, so the message reads "Can not generate
			// document: Error generating XML data: ...".
			throw new DocumentGenerationException("Error generating XML data: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Writes ancestors in order from the global instance down to the immediate parent. The
	 * starting instance itself is left out. Each ancestor is written with includeChildren false.
	 */
	private static void writeParentInstances(XMLStreamWriter writer, EntityInstance entityInstance, DocumentTemplate template, InterviewSession session) {
		if (!entityInstance.getEntity().isGlobal()){
			List<EntityInstance> parents = new ArrayList<EntityInstance>();
			EntityInstance runInstance = entityInstance;
			// Each parent is inserted at index 0 as the loop climbs. For an instance under a
			// "household" instance under the global instance, the list ends as [global,
			// household].
			while (!runInstance.getEntity().isGlobal()){
				runInstance = runInstance.getParent();
				parents.add(0, runInstance);
			}
			for (EntityInstance parent : parents){
				writeEntityInstance(writer, parent, template, session, false);
			}
		}
	}

	/**
	 * Writes in a fixed order: publicly named attributes, then referencing relationships, then, if
	 * requested, one list per publicly named child entity.
	 */
	private static void writeEntityInstance(XMLStreamWriter writer, EntityInstance entityInstance, DocumentTemplate template, InterviewSession session, boolean includeChildren) {
		Entity entity = entityInstance.getEntity();
		// Write attributes that have public names
		for (Attribute attr : entity.getAttributes()) {
			if(attr.hasPublicName()) {
				writeAttribute(writer, entityInstance, attr, template);
			}
		}

		// Write references relationships
		ArrayList<Relationship> refRels = new ArrayList<Relationship>();
		for (Relationship rel : entity.getRelationships()) {
			// Containment relationships are skipped here because they are written as child lists
			// below. A relationship is kept if it is known or has at least one known target.
			if (!rel.isContainmentRelationship() && (rel.isKnown(entityInstance) || rel.getKnownTargets(entityInstance).size() > 0)) {
				refRels.add(rel);
			}
		}
		try {
			// The public-name filter runs inside the element, so "relationships" can be written
			// empty when every collected relationship lacks a public name.
			if (refRels.size() > 0) {
				writer.writeStartElement("relationships");
				for (Relationship obj : refRels) {
					if (obj.hasPublicName()) {
						writeRel(writer, obj, entityInstance);
					}
				}
				writer.writeEndElement();
			}
		} catch (XMLStreamException ex) {
			throw new DocumentGenerationException("Error writing references relationships for entity instance: " + entity.getName() + "[" + entityInstance.getName() + "]", ex);
		}

		// Write child entities instances, but only when requested
		if (includeChildren) {
			for (Entity childEntity : entity.getChildEntities()) {
				if(childEntity.hasPublicName()) {
					writeEntity(writer, entityInstance, childEntity, template, session);
				}
			}
		}
	}


	private static void writeRel(XMLStreamWriter writer, Relationship rel, EntityInstance source)  {
		try {
			writer.writeStartElement(rel.getName());
			// The state is "uncertain" if the relationship is uncertain for the source, otherwise
			// "known" if known, otherwise "unknown". Uncertainty is checked first.
			writer.writeAttribute("state", getRelState(rel, source));
			writer.writeAttribute("inferred", rel.isInferred(source) ? "true" : "false");
			for (EntityInstance obj : rel.getKnownTargets(source)) {
				writeRelTarget(writer, obj);
			}
			writer.writeEndElement();
		} catch (XMLStreamException ex) {
			throw new DocumentGenerationException("Error writing relationship: " + rel.getName(), ex);
		}
	}

	private static String getRelState(Relationship rel, EntityInstance source) {
		if (rel.isUncertain(source))
			return UNCERTAIN_STATE;
		if (rel.isKnown(source))
			return KNOWN_STATE;
		return UNKNOWN_STATE;
	}

	private static void writeRelTarget(XMLStreamWriter writer, EntityInstance target)  {
		try {
			// The target's text is the formatted value of its entity's identifying attribute. If
			// the entity has no identifying attribute, the element carries only its instance-id
			// attribute.
			Attribute idAttr = target.getEntity().getIdentifyingAttribute();
			writer.writeStartElement("target");
			writer.writeAttribute("instance-id", target.getName());
			if (idAttr != null) {
				writer.writeCharacters(idAttr.getFormattedValue(target));
			}
			writer.writeEndElement();
		} catch (XMLStreamException ex) {
			throw new DocumentGenerationException("Error writing relationship target: "
					+ target.getEntity().getName() + "[" + target.getName() + "]", ex);
		}
	}

	/**
	 * Writes a "list-<entity>" element with one "<entity id=...>" element per child instance. Each
	 * child recurses with includeChildren true, so the whole subtree is written. With no children,
	 * the list element is empty.
	 */
	private static void writeEntity(XMLStreamWriter writer, EntityInstance parentInstance, Entity childEntity, DocumentTemplate template, InterviewSession session) {
		try {
			// Write list of children instances
			writer.writeStartElement("list-" + childEntity.getName());
			for (EntityInstance childEntityInstance : parentInstance.getChildren(childEntity)) {
				writer.writeStartElement(childEntity.getName());
				writer.writeAttribute("id", childEntityInstance.getName());
				writeEntityInstance(writer, childEntityInstance, template, session, true);

				writer.writeEndElement();
			}
			writer.writeEndElement();
		} catch (XMLStreamException ex) {
			throw new DocumentGenerationException("Error writing entity: " + childEntity.getName(), ex);
		}
	}

	/**
	 * For an attribute named "income", writes income_value, income_unformatted_value, income_text
	 * and income_question, then any requested decision reports.
	 */
	private static void writeAttribute(XMLStreamWriter writer, EntityInstance entityInstance, Attribute attr, DocumentTemplate template) {
		String name = attr.getName();
		try {
			writer.writeStartElement(name + ATTR_VAL_POSTFIX);
			writeFormattedAttributeValue(writer, attr, entityInstance);
			writer.writeEndElement();

			writer.writeStartElement(name + ATTR_UNFORMATTED_VAL_POSTFIX);
			writeUnformattedAttributeValue(writer, attr, entityInstance);
			writer.writeEndElement();

			writer.writeStartElement(name + ATTR_TEXT_POSTFIX);
			writer.writeCharacters(attr.getSubstitutedText(entityInstance, SentenceForm.CURRENT));
			writer.writeEndElement();

			writer.writeStartElement(name + ATTR_QUESTION_POSTFIX);
			writer.writeCharacters(attr.getSubstitutedText(entityInstance, SentenceForm.QUESTION));
			writer.writeEndElement();

			writeAttributeDecisionReport(writer, entityInstance, attr, template);

		} catch (XMLStreamException ex) {
			throw new DocumentGenerationException("Error writing attribute '" + name + "' in entity '" + entityInstance.getEntity().getName() + "'", ex); //$NON-NLS-1$
		}
	}

	private static void writeAttributeDecisionReport(XMLStreamWriter writer, EntityInstance entityInstance, Attribute attr, DocumentTemplate template) throws XMLStreamException {
		String name = attr.getName();
		// Decision reports are matched by comparing the attribute name with each target's
		// attribute id. A name listed twice produces two decision-report elements.
		DecisionReportTarget[] targetItems = template.getIncludedDecisionReports();
		for (int targetIdx = 0; targetIdx < targetItems.length; targetIdx++) {
			DecisionReportTarget target = targetItems[targetIdx];
			// We have found our target
			if (name.equals(target.getAttributeId())) {
				DecisionReportNode dr = attr.getDecisionReport(entityInstance, DecisionReportOptions.RELEVANT);
				writer.writeStartElement("decision-report");
				// Only the direct children of the report root are written, one element per child
				// whose current text is non-null. Deeper levels are not traversed.
				for (DecisionReportNode childDr :  dr.getChildren()) {
					String text = childDr.getCurrentText();
					if (text != null) {
						writer.writeStartElement(name + ATTR_DECISION_REPORT_NODE);
						writer.writeCharacters(text);
						writer.writeEndElement();
					}
				}
				writer.writeEndElement();
			}
		}
	}

	private static void writeUnformattedAttributeValue(XMLStreamWriter writer, Attribute attr, EntityInstance instance) {
		Object attrVal = attr.getValue(instance);
		TimeZone tz = attr.getEntity().getRulebase().getTimeZone();
		try {
			Object val = attrVal;
			// A temporal value is reduced to the single value returned by getValue(0) before
			// conversion.
			if (attrVal instanceof TemporalValue)
				val = ((TemporalValue)attrVal).getValue(0);
			// Null and uncertain values produce empty text, so the element is still present but
			// has no content.
			if (val == null || val == Uncertain.INSTANCE) {
				writer.writeCharacters("");
			}else{
				// The value is converted to its XML string form using the attribute's value type
				// and the rulebase time zone.
				String strXmlVal = AttributeValueXmlUtils.toXmlString(val, attr.getValueType(), tz);
				writer.writeCharacters(strXmlVal);
			}
		} catch (XMLStreamException ex) {
			throw new DocumentGenerationException("Error writing unformatted value for attribute: " + attr.getName(), ex);
		}
	}

	/**
	 * Mirrors writeUnformattedAttributeValue, but renders the value through the session's
	 * Formatter instead of the XML conversion.
	 */
	private static void writeFormattedAttributeValue(XMLStreamWriter writer, Attribute attr, EntityInstance instance) {
		Formatter formatter = instance.getSession().getFormatter();
		Object attrVal = attr.getValue(instance);
		try {
			Object val = attrVal;
			if (attrVal instanceof TemporalValue)
				val = ((TemporalValue)attrVal).getValue(0);
			if (val == null || val == Uncertain.INSTANCE) {
				writer.writeCharacters("");
			}else{
				String formattedVal = formatter.format(attr.getValueType(), val, attr, instance);
				writer.writeCharacters(formattedVal);
			}
		} catch (XMLStreamException ex) {
			throw new DocumentGenerationException("Error writing formatted value for attribute: " + attr.getName(), ex);
		}
	}
}
