/*
 * Reads a document-set XML stream through StAX and builds a DocumentRegistry of DocumentTemplate
 * objects for one locale. parseDocumentSet walks the set, and parseDocument handles each document
 * element and loads its template file from the rulebase container. Helper methods read the
 * decision-report includes and custom properties into that template. Each step relies on the
 * reader sitting exactly where the previous step stopped: the loops examine an event via the true
 * flag, and then the helper reads that same start element again through getStartElement. Stream
 * errors and structural mismatches surface as ScreenLoadingException.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.screens.template.DecisionReportTarget;
import com.oracle.determinations.util.xml.XMLEventUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class LocalDocumentSetXmlReader
{
  /* =============================================
   * XML file schema constants.
   * ============================================= */
  public static final String XmlDocumentSetEl = "document-set";
  public static final String XmlDocumentEl = "document";
  public static final String XmlAttributesEl = "attributes";
  public static final String XmlIncludeDecisionEl = "include-decision-report-for";
  public static final String XmlInternalPropsEl = "internal-properties";
  public static final String XmlCustomPropsEl = "custom-properties";
  public static final String XmlPropEl = "property";

  /**
   * A QName built from a bare local name has no namespace, so these match only unprefixed
   * attributes.
   */
  public static final QName XmlQId = QName.valueOf("id");
  public static final QName XmlQAttr = QName.valueOf("attr");
  public static final QName XmlQName = QName.valueOf("name");
  public static final QName XmlQTemplate = QName.valueOf("template");
  public static final QName XmlEntity = QName.valueOf("entity");

  private static final String BIP_TEMPLATE_PATH = "templates/";
  private static final String BIP_TEMPLATE_EXT = ".rtf";

  static class ControlState
  {
    Attribute attr;
    boolean defaultState;

    ControlState(Attribute attr, boolean defaultState)
    {
      this.attr = attr;
      this.defaultState = defaultState;
    }
  }

  /**
   * Three fixed instances compared by identity, in the style of a hand-written enum; toString
   * gives the XML type string.
   */
  static class InternalPropertyType
  {
    public static InternalPropertyType STRING = new InternalPropertyType("string");
    public static InternalPropertyType INT = new InternalPropertyType("integer");
    public static InternalPropertyType BOOL = new InternalPropertyType("boolean");

    private String type;
    private InternalPropertyType(String type)
    {
      this.type = type;
    }

    @Override
    public String toString()
    {
      return this.type;
    }

    /**
     * Exact, case-sensitive match, so "Integer" or any unknown text throws
     * IllegalArgumentException rather than returning null.
     */
    public static InternalPropertyType valueOf(String type)
    {
      if (type.equals(InternalPropertyType.STRING.type)) return InternalPropertyType.STRING;
      else if (type.equals(InternalPropertyType.INT.type)) return InternalPropertyType.INT;
      else if (type.equals(InternalPropertyType.BOOL.type)) return InternalPropertyType.BOOL;

      throw new IllegalArgumentException("unrecognised type: " + type);
    }
  }

  public static final DocumentRegistry parseDocumentSet(XMLEventReader xr, String locale, InterviewRulebase rb, FilesContainer rbContainer)
  {
    DocumentRegistry reg = new DocumentRegistry(rb, locale);

    try
    {
      //get the document set
      XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);
      // Only the first significant event may open document-set; anything else aborts loading.
      if (!XMLEventUtils.isStartEventForTag(event, XmlDocumentSetEl))
      {
        throw new ScreenLoadingException("document set", "expected element '" + com.oracle.determinations.interview.engine.docgen.LocalDocumentSetXmlReader.XmlDocumentSetEl + "'");
      }

      //get the document elements
      while (!XMLEventUtils.isEndEventForTag(event, XmlDocumentSetEl))
      {
        // The start element looked at here is read again by getStartElement inside parseDocument,
        // so this call must leave it in the stream.
        event = XMLEventUtils.getNextSignificantEvent(xr, true);
        if (event.isStartElement())
        {
          // Every start element directly inside the set is treated as a document; parseDocument
          // rejects any other element name.
          com.oracle.determinations.interview.engine.docgen.DocumentTemplate document = parseDocument(rb, xr, locale, rbContainer);
          // A null result means the locale has no template file; the document is left out of the
          // registry, but its XML has still been consumed.
          if (document != null) reg.addDocument(document);
        }
        else
        {
          // Other events, such as whitespace-free end tags, are stepped over until the
          // document-set end tag stops the loop.
          event = XMLEventUtils.getNextSignificantEvent(xr);
        }
      }

      return reg;
    }
    catch (XMLStreamException ex)
    {
      throw new ScreenLoadingException("document set", ex.getMessage(), ex);
    }
  }

  private static DocumentTemplate parseDocument(InterviewRulebase rulebase, XMLEventReader xr, String locale, FilesContainer rbContainer)
  {
    try
    {
      //get the document element
      StartElement docEl = getStartElement(xr, XmlDocumentEl);

      // id, name and template are required; getAttributeByName returns null for an absent
      // attribute, so reading its value fails.
      String id = docEl.getAttributeByName(XmlQId).getValue();
      String name = docEl.getAttributeByName(XmlQName).getValue();
      String templateName = docEl.getAttributeByName(XmlQTemplate).getValue();
      Entity entity;
      // The entity attribute is optional; without it, the rulebase's "global" entity is used.
      if(docEl.getAttributeByName(XmlEntity) != null)
      {
        entity = rulebase.getRulebase().getEntity(docEl.getAttributeByName(XmlEntity).getValue());
      }
      else
      {
        entity = rulebase.getRulebase().getEntity("global");
      }

      //get the attributes element
      getStartElement(xr, XmlAttributesEl);

      //get the template
      String templatePath = BIP_TEMPLATE_PATH + locale + "/" + templateName;
      InputStream templateData = rbContainer.getFileStream(templatePath);
      DocumentTemplate doc = null;
      // When no file exists, doc stays null but parsing continues, so the reader still ends past
      // this document; the helpers accept null and skip storing.
      if(templateData != null) doc = new DocumentTemplate(id, name, templateName, templateData, entity, locale);

      //get the included decision report elements
      XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr, true);
      while (!XMLEventUtils.isEndEventForTag(event, XmlDocumentEl))
      {
        if (event.isStartElement())
        {
          String eventName = event.asStartElement().getName().getLocalPart();
          if (eventName.equals(XmlIncludeDecisionEl))
          {
            parseIncludedDecisionReports(xr, doc);
          }
          else if (eventName.equals(XmlCustomPropsEl))
          {
            parseCustomProps(xr, doc);
          }
          else
          {
            // Unrecognised start elements and other events are consumed one at a time, so any
            // nested content is walked through in later iterations.
            XMLEventUtils.getNextSignificantEvent(xr);
          }
        }
        else
        {
          XMLEventUtils.getNextSignificantEvent(xr);
        }

        event = XMLEventUtils.getNextSignificantEvent(xr, true);
      }
      XMLEventUtils.getNextSignificantEvent(xr); // consume end element
      return doc;
    }
    catch (XMLStreamException ex)
    {
      throw new ScreenLoadingException("document", ex.getMessage(), ex);
    }
  }

  private static void parseIncludedDecisionReports(XMLEventReader xr, DocumentTemplate doc)
  {
    try
    {
      //get the include-decision-report elements
      XMLEvent event = getStartElement(xr, XmlIncludeDecisionEl);

      java.util.ArrayList<DecisionReportTarget> includedDecisionReports = new ArrayList<DecisionReportTarget>();
      // Collects start elements until the attributes end tag, so includes must be the last
      // children of attributes; consuming that end tag here leaves the reader ready for
      // parseDocument's loop.
      while (!XMLEventUtils.isEndEventForTag(event, XmlAttributesEl))
      {
        if (event.isStartElement())
        {
          StartElement propEl = event.asStartElement();
          // The first include element, already read by getStartElement, is counted too, because
          // event starts as that element; each target names an attribute by its attr value with
          // the kind "attribute".
          DecisionReportTarget decisionReportTarget = new DecisionReportTarget(
            propEl.getAttributeByName(XmlQAttr).getValue(), "attribute"
          );
          includedDecisionReports.add(decisionReportTarget);
        }
        event = XMLEventUtils.getNextSignificantEvent(xr, false);
      }
      DecisionReportTarget[] includedDecisionReportArray = new DecisionReportTarget[includedDecisionReports.size()];
      for (int idx = 0; idx < includedDecisionReports.size(); idx++)
      {
        includedDecisionReportArray[idx] = includedDecisionReports.get(idx);
      }

      // Skipped when the template was missing, after the elements have still been consumed.
      if(doc != null) doc.setIncludedDecisionReports(includedDecisionReportArray);
    }
    catch (Exception ex)
    {
      // Any failure, including a missing attr attribute, is rethrown as ScreenLoadingException.
      throw new ScreenLoadingException("included decision reports", ex.getMessage(), ex);
    }
  }

  /**
   * target is cast to DocumentTemplate, so callers must pass null or a DocumentTemplate.
   */
  private static void parseCustomProps(XMLEventReader xr, Object target)
  {
    try
    {
      //get the custom property elements
      XMLEvent event = getStartElement(xr, XmlCustomPropsEl);

      java.util.HashMap<String,String> props = new java.util.HashMap<String,String>();
      while (!XMLEventUtils.isEndEventForTag(event, XmlCustomPropsEl))
      {
        // Reading before testing means the custom-properties start tag itself is never taken as a
        // property.
        event = XMLEventUtils.getNextSignificantEvent(xr);
        if (event.isStartElement())
        {
          StartElement propEl = event.asStartElement();
          // Only property children are allowed; any other element aborts loading.
          if (!propEl.getName().getLocalPart().equals(XmlPropEl))
          {
            throw new ScreenLoadingException("custom properties", "unexpected element: "+propEl.getName().getLocalPart());
          }

          String key = propEl.getAttributeByName(XmlQName).getValue();
          // The element's text becomes the value; a repeated name overwrites the earlier value in
          // the map.
          String val = XMLEventUtils.getAllCharacters(xr);
          props.put(key, val);
        }
      }

      if(target != null) ((DocumentTemplate)target).setCustomProperties(props);
    }
    catch (XMLStreamException ex)
    {
      throw new ScreenLoadingException("custom properties", ex.getMessage(), ex);
    }
  }

  /**
   * Consumes exactly one significant event and requires it to open elName, naming the expected
   * element in the error.
   */
  private static StartElement getStartElement(XMLEventReader xr, String elName) {
    try {
      XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);
      if (!XMLEventUtils.isStartEventForTag(event, elName)) {
        throw new ScreenLoadingException(elName, "expected element '" + elName + "'");
      }
      return event.asStartElement();
    } catch(XMLStreamException ex) {
      throw new ScreenLoadingException(elName, ex.getMessage(), ex);
    }
  }
}
