package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.DecisionReportTarget;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.io.XMLStreamWriterWriter;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A helper class to provide the data for BIPublisher
 *
 */
public final class RTFTemplateData
{
  private static Logger logger = LogManager.getLogger(RTFTemplateData.class);

  private static final String KNOWN_STATE = "known";

  private static final String UNCERTAIN_STATE = "uncertain";

  private static final String UNKNOWN_STATE = "unknown";

  private static final String ATTR_VAL_POSTFIX = "_value";

  private static final String ATTR_TEXT_POSTFIX = "_text";

  private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

  private static final String XSI_NS_PREFIX = "xsi";

  static final byte[] BLANK_IMAGE_DATA = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
      0, 0, 1, -14, 0, 0, 0, 100, 8, 2, 0, 0, 0, -14, -69, 37, 109, 0, 0, 1, 40, 73, 68, 65, 84, 120, -38, -19, -44,
      65, 17, 0, 0, 12, -62, 48, -4, -101, 6, 29, -37, 37, 18, -6, 104, 10, -64, 35, -111, 0, -64, -42, 1, -80, 117,
      0, 108, 29, 0, 91, 7, -80, 117, 0, 108, 29, 0, 91, 7, -64, -42, 1, -80, 117, 0, 91, 7, -64, -42, 1, -80, 117, 0,
      108, 29, 0, 91, 7, -80, 117, 0, 108, 29, 0, 91, 7, -64, -42, 1, -80, 117, 0, 91, 7, -64, -42, 1, -80, 117, 0,
      108, 29, 0, 91, 7, -80, 117, 0, 108, 29, 0, 91, 7, -64, -42, 1, -80, 117, 0, 91, 7, -64, -42, 1, -80, 117, 0,
      108, 29, 0, 91, 7, -80, 117, 0, 108, 29, 0, 91, 7, -64, -42, 1, 108, 29, 0, 91, 7, -64, -42, 1, -80, 117, 0,
      108, 29, -64, -42, 1, -80, 117, 0, 108, 29, 0, 91, 7, -64, -42, 1, 108, 29, 0, 91, 7, -64, -42, 1, -80, 117, 0,
      108, 29, -64, -42, 1, -80, 117, 0, 108, 29, 0, 91, 7, -64, -42, 1, 108, 29, 0, 91, 7, -64, -42, 1, -80, 117, 0,
      108, 29, -64, -42, 1, -80, 117, 0, 108, 29, 0, 91, 7, -80, 117, 0, 108, 29, 0, 91, 7, -64, -42, 1, -80, 117, 0,
      91, 7, -64, -42, 1, -80, 117, 0, 108, 29, 0, 91, 7, -80, 117, 0, 108, 29, 0, 91, 7, -64, -42, 1, -80, 117, 0,
      91, 7, -64, -42, 1, -80, 117, 0, 108, 29, 0, 91, 7, -80, 117, 0, -18, 24, 53, -62, 114, 116, 78, 101, -108, -43,
      0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

  private static final List<String> BIPUBLISHER_IMAGE_EXTENSIONS = Arrays.asList("jpeg", "jpg", "png", "gif");

  /**
   * Write the XML for the instance of the supplied context, evaluating it against the session supplied. We will write
   * the attributes directly modelled on the context entity (whether or not there's an instance), and we'll write all
   * the relationships between this entity and those connected and those signatures directly modelled on this entity.
   * We'll also put the children in the list related to this entity.
   * 
   * @param writer a stream to write into
   * @param iSession the evaluation session
   * @param template the template
   * @param entityInstance the context
   */
  public static void generateXml(XMLStreamWriter writer, InterviewSession iSession, DocumentTemplate template,
      EntityInstance entityInstance)
  {
    try
    {
      Entity entity = template.getEntity();
      if(entityInstance != null && entity != null)
      {
        // push into the relevant entity regardless of the context selected by the client
        entityInstance = RuleSessionUtils.getEvaluationContext(entityInstance, entity);
      }
  
      writer.writeStartElement(DocGenUtils.makeXmlName(entity));
      writer.writeAttribute("xmlns:" + XSI_NS_PREFIX, XSI_NS);
      if(!entity.hasPublicName())
        writer.writeAttribute("text", entity.getText());
  
      // The body is written only when the context instance belongs to the template entity after
      // re-targeting. Otherwise the output is just the root element with the namespace declaration
      // and optional text.
      if(entityInstance != null && entity.getName().equals(entityInstance.getEntity().getName()))
      {
        // cache the entities with signatures
        HashSet<String> signatureEntities = getSignatureEntities(iSession.getRulebase());
  
        // write out all of the parent instances so that they are written out in the right order to pick up and create
        // container relationships in the RTF
        writeParentInstances(writer, entityInstance, template, iSession, signatureEntities);
  
        // write the attributes, relationships, children etc.
        writeEntityInstance(writer, entityInstance, template, iSession, signatureEntities, true);
      }
  
      writer.writeEndElement(); // entity
    }
    catch(Exception ex)
    {
      logger.error("Could not generate the XML data required for Document Generation from the current session: "
          + ex.getMessage(), ex);
      // A DocumentGenerationException from the nested writers is rethrown unchanged to avoid
      // double wrapping. Any other exception, including IllegalArgumentException from
      // getTypeString, is wrapped. Every failure is logged here once.
      if(ex instanceof DocumentGenerationException)
        throw (DocumentGenerationException)ex;
      else
        throw new DocumentGenerationException("Error generating XML data: " + ex.getMessage(), ex);
    }
  }

  /**
   * Write the XML and return the data as a ByteBuffer instance.
   * 
   * @param iSession the evaluation session
   * @param template the template
   * @param entityInstance the context
   * @return the XML (UTF8 encoded)
   */
  public static ByteBuffer generateData(InterviewSession iSession, DocumentTemplate template,
      EntityInstance entityInstance)
  {
    ByteBufferOutputStream dataOutStream = new ByteBufferOutputStream();
    try
    {
      XMLOutputFactory ofac = XMLOutputFactory.newInstance();
      // The returned buffer therefore holds UTF-8 bytes. No XML declaration is written, only the
      // root element.
      XMLStreamWriter writer = ofac.createXMLStreamWriter(dataOutStream, "utf-8");
      generateXml(writer, iSession, template, entityInstance);
      // flush pushes anything the writer buffered into dataOutStream before the buffer is taken.
      writer.flush();
    }
    catch(XMLStreamException e)
    {
      // This only covers writer creation and flushing. Errors inside generateXml already arrive as
      // DocumentGenerationException.
      throw new DocumentGenerationException(template.getId(), e);
    }
   
    return dataOutStream.toByteBuffer();
  }

  /**
   * Write all of the instances of this entity's ancestors so that we can operate with the template
   * 
   * @param writer a stream to write into
   * @param entityInstance the entity context against which we are writing this export bundle
   * @param template the template
   * @param iSession the evaluation session
   * @param signatureEntities the names of the entities with signatures
   */
  private static void writeParentInstances(XMLStreamWriter writer, EntityInstance entityInstance,
      DocumentTemplate template, InterviewSession iSession, HashSet<String> signatureEntities)
  {
    // write out all of the parent instances so that they are written out in the right order to pick up and create
    // container relationships in the RTF
    if(!entityInstance.getEntity().isGlobal())
    {
      List<EntityInstance> parents = new ArrayList<EntityInstance>();
      EntityInstance runInstance = entityInstance;
      // use instance parent so that we don't have to look up to some specific root instance
      while(!runInstance.getEntity().isGlobal())
      {
        runInstance = runInstance.getParent();
        parents.add(0, runInstance);
      }
      // now write them out
      for(EntityInstance parent : parents)
      {
        // includeChildren is false, so each ancestor writes only its own attributes,
        // relationships, signature and uploads. Child lists are produced only beneath the context
        // instance. The ancestors' fields are emitted as siblings inside the root element, not
        // nested.
        writeEntityInstance(writer, parent, template, iSession, signatureEntities, false);
      }
    }
  }

  /**
   * Write an instance of the supplied entity, its attributes and relationships, and then its children.
   * 
   * @param writer a stream to write into
   * @param entityInstance the entity context against which we are writing this export bundle
   * @param template the template
   * @param iSession the evaluation session
   * @param signatureEntities the names of the entities with signatures
   * @param includeChildren if true, we include the child instances
   */
  private static void writeEntityInstance(XMLStreamWriter writer, EntityInstance entityInstance,
      DocumentTemplate template, InterviewSession iSession, HashSet<String> signatureEntities, boolean includeChildren)
  {
    Entity entity = entityInstance.getEntity();
    // write the scalar attributes and relationships, in each case indicating whether there's
    // an instance and, if the item is an attribute, whether we could resolve its value
    for(Attribute attr : entity.getAttributes())
    {
      // Only attributes with a public name are exported. Relationships and child entities below
      // are filtered the same way.
      if(attr.hasPublicName())
        writeAttribute(writer, entityInstance, attr, template);
    }

    ArrayList<Relationship> refRels = new ArrayList<Relationship>();
    for(Relationship rel : entity.getRelationships())
    {
      // relationships are only exported if they have an instance or if they resolve to at least one instance
      if(!rel.isContainmentRelationship()
          && (rel.isKnown(entityInstance) || rel.getKnownTargets(entityInstance).size() > 0))
        refRels.add(rel);
    }

    try
    {
      // write the relationships
      if(refRels.size() > 0)
      {
        writer.writeStartElement("relationships"); //$NON-NLS-1$
        for(Relationship obj : refRels)
        {
          // The wrapper element is opened whenever refRels is non-empty, so it may end up holding
          // only the public-named relationships, or none.
          if(obj.hasPublicName())
            writeRel(writer, obj, entityInstance);
        }
        writer.writeEndElement(); // relationships
      }
    }
    catch(XMLStreamException ex)
    {
      throw new DocumentGenerationException("Error writing references relationships for entity instance: "
          + entity.getName() + "[" + entityInstance.getName() + "]", ex);
    }

    // write the signature if present
    if(entity.hasPublicName() && signatureEntities.contains(entity.getName()))
      writeSignature(writer, entityInstance, iSession);

    // write the uploads if present
    if(entity.hasPublicName())
      writeUploadGroups(writer, entityInstance);

    // finally, write the children
    if(includeChildren)
    {
      for(Entity childEntity : entity.getChildEntities())
      {
        if(childEntity.hasPublicName())
          writeEntity(writer, entityInstance, childEntity, template, iSession, signatureEntities);
      }
    }
  }

  /**
   * Write the signature of the supplied entity instance
   * 
   * @param writer a stream to write into
   * @param entityInstance the instance that we want to write the signature for
   */
  private static void writeSignature(XMLStreamWriter writer, EntityInstance entityInstance, InterviewSession iSession)
  {
    final String XmlSignatureElPostfix = "signature_image_data";

    Entity entity = entityInstance.getEntity();
    new InterviewInstanceIdentifier(entityInstance);

    try
    {
      // This is a sign-off for the case where we don't have any image data. We will
      // return a blank image so that the field has the same dimensions as the original data
      // would have done.
      UploadFile signature = entityInstance.getSignature();
      String elementName;
      // A global entity gets the bare element name. Others are prefixed, so an entity "person"
      // yields "person_signature_image_data".
      if(entity.isGlobal())
        elementName = XmlSignatureElPostfix;
      else
        elementName = entity.getName() + "_" + XmlSignatureElPostfix;
      // With no signature, BLANK_IMAGE_DATA is encoded instead, so the element is always present
      // for signature entities.
      ByteBuffer sigBuffer = ByteBuffer.wrap(signature != null ? signature.getData() : BLANK_IMAGE_DATA);

      writer.writeStartElement(elementName);

      // The base64 text goes through the stream writer as character data. The BufferedWriter must
      // be closed (flushed) before writeEndElement, or buffered characters would land after the
      // closing tag.
      try(BufferedWriter bw = new BufferedWriter(new XMLStreamWriterWriter(writer)))
      {
        Base64.encode(sigBuffer, bw);
      }

      writer.writeEndElement();// signature
    }
    catch(XMLStreamException | IOException ex)
    {
      throw new DocumentGenerationException("Error writing signature for entity instance "
          + entityInstance.getEntity().getName() + "[" + entityInstance.getName() + "]", ex);
    }
  }

  /**
   * Write the uploaded files of the supplied entity instance
   * 
   * @param writer a stream to write into
   * @param entityInstance the instance that we want to write uploads for
   */
  private static void writeUploadGroups(XMLStreamWriter writer, EntityInstance entityInstance)
  {
    final String XmlUploadedImagePostfix = "uploaded_image_data";

    Entity entity = entityInstance.getEntity();

    for(UploadGroup uploadGroup : entity.getUploadGroups())
    {
      // Starts as BLANK_IMAGE_DATA. It is replaced only when the group's first file passes
      // isImage; any further files in the group are ignored. An element is written for every
      // upload group, even one with no files.
      byte[] data = BLANK_IMAGE_DATA;
      // This is a sign-off for the case where we don't have any image data. We will
      // return a blank image so that the field has the same dimensions as the original data
      // would have done.
      List<UploadFile> uploadFiles = uploadGroup.getFiles(entityInstance);
      if(uploadFiles != null && uploadFiles.size() > 0)
      {
        UploadFile uploadFile = uploadFiles.get(0); // just one for now
        if(isImage(uploadFile))
          data = uploadFile.getData();
      }
      try
      {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // For example, a group "photo" yields the element "photo_uploaded_image_data".
        String elementName = uploadGroup.getName() + "_" + XmlUploadedImagePostfix;

        writer.writeStartElement(elementName);
        try(BufferedWriter bw = new BufferedWriter(new XMLStreamWriterWriter(writer)))
        {
          Base64.encode(buffer, bw);
        }
        writer.writeEndElement();// uploaded fields
      }
      catch(XMLStreamException | IOException ex)
      {
        String format = "Error writing upload group '%s' for entity instance '%s'";
        throw new DocumentGenerationException(String.format(format, uploadGroup.getName(), entityInstance.getEntity()
            .getName() + "[" + entityInstance.getName() + "]"), ex);
      }
    }
  }

  /**
   * Return the names of the entities that contain a signature control on one of the declared screens.
   * 
   * @param rulebase the rulebase
   */
  private static HashSet<String> getSignatureEntities(InterviewRulebase rulebase)
  {
    HashSet<String> entNames = new HashSet<String>();

    // Only the screen registry for the rulebase's default locale is scanned. The name recorded is
    // that of the control container's context entity.
    for(ScreenTemplate screenTmpl : rulebase.getScreenRegistry(rulebase.getDefaultLocale()).getDeclaredScreens())
    {
      for(ControlTemplate ctrlTmpl : screenTmpl.getAllControls())
      {
        if(ctrlTmpl.getControlType().equals(ControlType.SIGNATURE))
          entNames.add(ctrlTmpl.getContainer().getContext().getName());
      }
    }

    return entNames;
  }

  /**
   * Write the supplied relationship's name, state, inference and targets.
   * 
   * @param writer a stream to write into
   * @param rel the relationship to write
   * @param source the source of the relationship, used to resolve the target(s).
   */
  private static void writeRel(XMLStreamWriter writer, Relationship rel, EntityInstance source)
  {
    try
    {
      writer.writeStartElement(rel.getName());
      writer.writeAttribute("state", getRelState(rel, source));
      writer.writeAttribute("inferred", rel.isInferred(source) ? "true" : "false");

      for(EntityInstance obj : rel.getKnownTargets(source))
        writeRelTarget(writer, obj);

      writer.writeEndElement(); // rel
    }
    catch(XMLStreamException ex)
    {
      throw new DocumentGenerationException("Error writing relationship: " + rel.getName(), ex);
    }
  }

  /**
   * Return the known status of the supplied relationship instance as a string
   * 
   * @param rel the relationship instance
   * @return the string representation of the status of thie relationship
   */
  private static String getRelState(Relationship rel, EntityInstance source)
  {
    // Uncertain is checked first, so a relationship that is uncertain reports "uncertain" even if
    // isKnown would also be true.
    if(rel.isUncertain(source))
      return UNCERTAIN_STATE;
    else if(rel.isKnown(source))
      return KNOWN_STATE;
    else
      return UNKNOWN_STATE;
  }

  private static void writeRelTarget(XMLStreamWriter writer, EntityInstance target)
  {
    try
    {
      Attribute idAttr = target.getEntity().getIdentifyingAttribute();
      writer.writeStartElement("target");
      writer.writeAttribute("instance-id", target.getName());
      // Without an identifying attribute, the target element carries only its instance-id and no
      // text.
      if(idAttr != null)
        writer.writeCharacters(idAttr.getFormattedValue(target));
      writer.writeEndElement(); // target
    }
    catch(XMLStreamException ex)
    {
      throw new DocumentGenerationException("Error writing relationship target: " + target.getEntity().getName() + "["
          + target.getName() + "]", ex);
    }
  }

  /**
   * write the list of child instances of the supplied parent for the supplied child entity
   * 
   * @param writer a stream to write into
   * @param parentInstance the parent instance
   * @param childEntity the child entity
   * @param template the template
   * @param iSession the evaluation session
   * @param sigatureEntities the names of the entities with signatures
   */
  private static void writeEntity(XMLStreamWriter writer, EntityInstance parentInstance, Entity childEntity,
      DocumentTemplate template, InterviewSession iSession, HashSet<String> sigatureEntities)
  {
    try
    {
      // write the child entities wrapped in a list
      writer.writeStartElement("list-" + childEntity.getName());
      for(EntityInstance childEntityInstance : parentInstance.getChildren(childEntity))
      {
        // write the entity and associated fields
        writer.writeStartElement(childEntity.getName());
        writer.writeAttribute("id", childEntityInstance.getName());
        writeEntityInstance(writer, childEntityInstance, template, iSession, sigatureEntities, true);
        writer.writeEndElement();
      }
      writer.writeEndElement(); // entities
    }
    catch(XMLStreamException ex)
    {
      throw new DocumentGenerationException("Error writing entity: " + childEntity.getName(), ex);
    }
  }

  /**
   * Write the value and state of an attribute given a session and an instance context.
   * 
   * @param writer the stream where the attribute should be written
   * @param entityInstance the entity instance being written
   * @param attr the attribute being written
   * @param template the template
   */
  private static void writeAttribute(XMLStreamWriter writer, EntityInstance entityInstance, Attribute attr,
      DocumentTemplate template)
  {
    TimeZone tz = attr.getEntity().getRulebase().getTimeZone();

    String name = attr.getName();
    try
    {
      // Each public attribute produces three sibling elements: name_value (formatted, without
      // unformatted values), name_text (current-form text) and name (raw value, change points,
      // decision reports). An attribute "income" yields income_value, income_text and income.
      writer.writeStartElement(name + ATTR_VAL_POSTFIX);
      writeFormattedAttributeValue(writer, attr, entityInstance, false);
      writer.writeEndElement();

      // Write the attribute text
      writer.writeStartElement(name + ATTR_TEXT_POSTFIX);
      writer.writeCharacters(attr.getSubstitutedText(entityInstance, SentenceForm.CURRENT));
      writer.writeEndElement();

      // write the attribute value
      writer.writeStartElement(name);
      writer.writeAttribute("inferred", attr.isInferred(entityInstance) ? "true" : "false");
      writer.writeAttribute("question", attr.getSubstitutedText(entityInstance, SentenceForm.QUESTION));
      writer.writeAttribute("type", getTypeString(attr.getValueType()));

      Object attrVal = attr.getValue(entityInstance);
      Object curVal = attrVal;

      // Index 0 of a TemporalValue is the current value. Entries from 1 onwards are change points.
      if(attrVal instanceof TemporalValue)
        curVal = ((TemporalValue)attrVal).getValue(0);

      // write out the current value
      writer.writeStartElement("value");
      writer.writeAttribute("state", getAttrStateString(curVal));
      // unformatted (original) value
      if(curVal == null || curVal == Uncertain.INSTANCE)
        writer.writeAttribute("xsi:nil", "true");
      else
        writer.writeCharacters(AttributeValueXmlUtils.toXmlString(curVal, attr.getValueType(), tz));
      writer.writeEndElement();

      // now write out the change points, if any
      if(attrVal instanceof TemporalValue)
      {
        TemporalValue tv = (TemporalValue)attrVal;
        for(int i = 1; i < tv.size(); i++) // notice that we start at 1 as the first
        {
          // date/value pair is the current value, which we've already written
          curVal = tv.getValue(i);
          writer.writeStartElement("change-point");
          // (byte)16 is the code getTypeString maps to "date", so change-point dates are
          // serialized as dates.
          writer.writeAttribute("date", AttributeValueXmlUtils.toXmlString(tv.getDate(i), (byte)16, tz));
          writer.writeAttribute("state", getAttrStateString(curVal));
          // unformatted (original) value
          if(curVal == null || curVal == Uncertain.INSTANCE)
            writer.writeAttribute("xsi:nil", "true");
          else
            writer.writeCharacters(AttributeValueXmlUtils.toXmlString(curVal, attr.getValueType(), tz));
          writer.writeEndElement();
        }
      }

      // now write out any relevent decision reports
      DecisionReportTarget[] targetItems = template.getIncludedDecisionReports();
      for(int targetIdx = 0; targetIdx < targetItems.length; targetIdx++)
      {
        DecisionReportTarget target = targetItems[targetIdx];
        // write this if there is a DRT for this attribute
        if(name.equals(target.getAttributeId()))
        {
          DecisionReportNode dr = attr.getDecisionReport(entityInstance, DecisionReportOptions.RELEVANT);
          writer.writeStartElement("decision-report");
          writeDecisionReportNode(writer, dr);
          writer.writeEndElement();
        }
      }

      writer.writeEndElement(); // attribute
    }
    catch(XMLStreamException ex)
    {
      throw new DocumentGenerationException("Error writing attribute '" + name + "' in entity '"
          + entityInstance.getEntity().getName() + "'", ex);
    }
  }

  /**
   * Return the known state of the supplied value as a string.
   * 
   * @param val the value of an attribute
   * @return the string representation of the state of the value
   */
  private static String getAttrStateString(Object val)
  {
    if(val == null)
      return UNKNOWN_STATE;
    else if(val == Uncertain.INSTANCE)
      return UNCERTAIN_STATE;
    else
      return KNOWN_STATE;
  }

  /**
   * Write the supplied formatted value to the stream. This op is the same for BipReportsProvider and the default
   * BipTemplate provider.
   * 
   * @param writer the stream to write into
   * @param attr the attribute containing the value.
   * @param instance the EntityInstance in whose context the attribute value should be formatted
   * @param includeUnformattedVal if true, we include the unformatted attribute value as a supplementary attribute
   */
  private static void writeFormattedAttributeValue(XMLStreamWriter writer, Attribute attr, EntityInstance instance,
      boolean includeUnformattedVal)
  {
    Formatter formatter = instance.getSession().getFormatter();
    Object attrVal = attr.getValue(instance);
    TimeZone tz = attr.getEntity().getRulebase().getTimeZone();

    try
    {
      Object val = attrVal;

      if(attrVal instanceof TemporalValue)
        val = ((TemporalValue)attrVal).getValue(0);

      writer.writeStartElement("value");
      writer.writeAttribute("state", getAttrStateString(val));

      // unformatted (original) value, not written for text attributes
      if(includeUnformattedVal && attr.getValueType() != AttributeType.TEXT)
      {
        if(val != null && val != Uncertain.INSTANCE)
          writer.writeAttribute("unformatted-value", AttributeValueXmlUtils.toXmlString(val, attr.getValueType(), tz));
      }

      // formatted value
      writer.writeCharacters(formatter.format(attr.getValueType(), val, attr, instance));
      writer.writeEndElement();

      // now write out the change points, if any
      if(attrVal instanceof TemporalValue)
      {
        TemporalValue tv = (TemporalValue)attrVal;
        for(int i = 1; i < tv.size(); i++) // notice that we start at 1 as the
        // first date/value pair is the
        // current value, which we've already
        // written
        {
          writer.writeStartElement("change-point");
          YearMonthDay cpYmd = tv.getDate(i);
          Object cpVal = tv.getValue(i);

          // formatted value first. Make sure that we've got an entity instance for the attribute format
          writer.writeAttribute("state", getAttrStateString(tv.getValue(i)));
          // The date is formatted as a date-type value with no attribute or instance, so no
          // attribute-specific format applies to it.
          writer.writeAttribute("date", formatter.format((byte)16, cpYmd, null, null));

          // unformatted date (original) date string and value
          if(includeUnformattedVal)
          {
            writer.writeAttribute("unformatted-date", AttributeValueXmlUtils.toXmlString(cpYmd, (byte)16, tz));
            if(attr.getValueType() != AttributeType.TEXT)
            {
              if(cpVal != null && cpVal != Uncertain.INSTANCE)
                writer.writeAttribute("unformatted-value", AttributeValueXmlUtils.toXmlString(cpVal,
                    attr.getValueType(), tz));
            }
          }

          writer.writeCharacters(formatter.format(attr.getValueType(), cpVal, attr, instance));

          writer.writeEndElement();
        }
      }
    }
    catch(XMLStreamException ex)
    {
      throw new DocumentGenerationException("Error writing formatted value for attribute: " + attr.getName(), ex);
    }
  }

  /**
   * 
   * Write information about the decision report node into the XML Element supplied. If we have attribute information,
   * then we write it. If not, we must have relationship information, in which case we write that.
   * 
   * @param writer the stream to which we write our information
   * @param decisionReportNode a DecisionReportNode
   */
  private static void writeDecisionReportNode(XMLStreamWriter writer, DecisionReportNode decisionReportNode)
  {
    EntityInstance entityInstance = decisionReportNode.getEntityInstance();
    TimeZone tz = entityInstance.getEntity().getRulebase().getTimeZone();
    try
    {
      // The element name is chosen before the branches. A node with neither an attribute nor a
      // relationship becomes an empty "relationship-node" that still holds its children.
      writer.writeStartElement(decisionReportNode.getAttribute() != null ? "attribute-node" : "relationship-node");
      if(decisionReportNode.getAttribute() != null)
      {
        Attribute attr = decisionReportNode.getAttribute();

        writer.writeAttribute("id", decisionReportNode.getNodeId() + "");
        writer.writeAttribute("entity-id", entityInstance.getEntity().getName());
        writer.writeAttribute("instance-id", entityInstance.getName());

        writer.writeAttribute("attribute-id", attr.getName());

        writer.writeAttribute("type", getTypeString(attr.getValueType()));
        writer.writeAttribute("question", attr.getSubstitutedText(entityInstance, SentenceForm.QUESTION));
        writer.writeAttribute("text", attr.getSubstitutedText(entityInstance, SentenceForm.CURRENT));
        writer.writeAttribute("inferred", attr.isInferred(entityInstance) ? "true" : "false");

        // write out the start and end relevances if they aren't the earliest and latest values
        if(decisionReportNode.getStartRelevance() != YearMonthDay.EARLIEST)
          writer.writeAttribute("start-relevance",
              AttributeValueXmlUtils.toXmlString(decisionReportNode.getStartRelevance(), (byte)16, tz));
        if(decisionReportNode.getEndRelevance() != YearMonthDay.LATEST)
          writer.writeAttribute("end-relevance",
              AttributeValueXmlUtils.toXmlString(decisionReportNode.getEndRelevance(), (byte)16, tz));

        // write out the value
        writeFormattedAttributeValue(writer, attr, entityInstance, true);
      }
      else if(decisionReportNode.getRelationship() != null)
      {
        Relationship rel = decisionReportNode.getRelationship();

        writer.writeAttribute("id", decisionReportNode.getNodeId() + "");
        writer.writeAttribute("relationship-id", rel.getName());
        writer.writeAttribute("source-entity-id", entityInstance.getEntity().getName());
        writer.writeAttribute("source-instance-id", entityInstance.getName());

        writer.writeAttribute("target-entity-id", rel.getTargetEntity().getName());
        writer.writeAttribute("state", getRelState(rel, entityInstance));
        writer.writeAttribute("inferred", rel.isInferred(entityInstance) ? "true" : "false");

        // write out the start and end relevances if they aren't the earliest and latest values
        if(decisionReportNode.getStartRelevance() != YearMonthDay.EARLIEST)
          writer.writeAttribute("start-relevance",
              AttributeValueXmlUtils.toXmlString(decisionReportNode.getStartRelevance(), (byte)16, tz));
        if(decisionReportNode.getEndRelevance() != YearMonthDay.LATEST)
          writer.writeAttribute("end-relevance",
              AttributeValueXmlUtils.toXmlString(decisionReportNode.getEndRelevance(), (byte)16, tz));

        for(EntityInstance childObject : rel.getKnownTargets(entityInstance))
          writeRelTarget(writer, childObject);
      }

      // now recurse to write the children
      for(DecisionReportNode childNode : decisionReportNode.getChildren())
        writeDecisionReportNode(writer, childNode);

      writer.writeEndElement();
    }
    catch(XMLStreamException ex)
    {
      throw new DocumentGenerationException("Error writing decision report node: " + decisionReportNode.toString(), ex);
    }
  }

  /**
   * This maps value-type codes to the names used in "type" attributes. 12 is 4 | 8, the
   * combination named "number or currency". Any other code throws IllegalArgumentException, which
   * generateXml wraps in a DocumentGenerationException.
   */
  private static String getTypeString(byte type)
  {
    switch(type)
    {
      case AttributeType.DATE:
        return "date";
      case AttributeType.DATETIME:
        return "datetime";
      case AttributeType.BOOLEAN:
        return "boolean";
      case AttributeType.NUMBER:
        return "number";
      case AttributeType.CURRENCY:
        return "currency";
      case AttributeType.NUMBER_OR_CURRENCY:
        return "number or currency";
      case AttributeType.TEXT:
        return "text";
      case AttributeType.TIME_OF_DAY:
        return "timeofday";
      default:
        throw new IllegalArgumentException("invalid type: " + type);
    }
  }

  /**
   * This returns true only when the lower-cased extension is jpeg, jpg, png or gif, the data is
   * non-empty, and ImageIO finds a reader that decodes it. For example "PNG" is accepted; an
   * unreadable payload with a valid extension is not.
   */
  public static boolean isImage(UploadFile uploadFile)
  {
    String extension = uploadFile.getFileExtension();
    if(extension != null)
      extension = extension.toLowerCase();

    byte[] data = uploadFile.getData();
    if(extension == null || !BIPUBLISHER_IMAGE_EXTENSIONS.contains(extension) || data == null || data.length < 1)
    {
      return false;
    }

    InputStream input = null;
    try
    {
      input = new ByteArrayInputStream(data);
      // ImageIO.read returns null when no registered reader recognizes the data.
      return ImageIO.read(input) != null;
    }
    catch(IOException e)
    {
      // we could not read, possibly invalid image data
      return false;
    }
    finally
    {
      if(input != null)
      {
        try
        {
          input.close();
        }
        catch(IOException e)
        {
          // ignore
        }
      }
    }
  }
}
