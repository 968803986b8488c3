package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;
import com.oracle.determinations.util.xml.dom.XmlNode;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

/**
 * Static steps that upgrade an expanded rulebase to release 11.1.0.0. The class cannot be
 * instantiated.
 */
public final class UpgradeRulebase_Aug2013 
{
  /**
   *   
   * 11.1.0.0 	 Add the following changes to the 11.1.0.0 version:
   *  1.  the EXS documents need to have the schema-version attribute removed from them
   *  2.  dropdown input controls become searching combo boxes when these are enabled
   *  3.  the document-control element is update for generating XML
   *  4.  the new visibility expressions need to be added amd that any existing visibility expressions need to 
   *      be replaced with the new snytax.
   *  5.  the 'back-button-enabled' property needs to be added to all screens.
   *  6.  the interview theme files that are in the theme framework or that are part of external javascript
   *      libraries need to be removed.
   *  7.  custom object framework changes, need to update the mappingXml.
   *  
   */
  public
  static void UpgradeRulebase (ExpandedRulebase rulebase)
  {
    // The release version is set before any file is changed, so if a later step throws, the
    // rulebase already reports 11.1.0.0.
    rulebase.setReleaseVersion("11.1.0.0");
    
    upgradeExsFiles(rulebase);
    upgradeInterviewTheme(rulebase);
    upgradeDataMapping(rulebase);
  }

  /**
   * finds each of the ExsXml docs and applues upgradeScreenFile to them
   */
  private static void upgradeExsFiles (ExpandedRulebase rulebase)
  {
    Map<String,XmlDocument> screenDocs = rulebase.getAllScreensDocuments();
    
    for (Map.Entry<String, XmlDocument> entry: screenDocs.entrySet())
    {
      String name = entry.getKey();
      XmlDocument xd = entry.getValue();
      
      // This runs once per screen document, so appearance.properties is read and parsed again for
      // each one.
      boolean useSearchingCombos = useSearchingCombos (rulebase);
      upgradeScreenFile (xd, useSearchingCombos);
      
      // put the file back
      rulebase.putFile(name, xd);
    }
  }
  
  /**
   * Check the rulebase appearance properties to determine if searching combos are enabled or not.
   * If we don't find the file then we assume true.
   */
  private static boolean useSearchingCombos (ExpandedRulebase rulebase)
  {
    // Searching combos are on unless the file exists and sets enable-searching-comboboxes to
    // false. A missing file and a missing key both give true.
    byte[] appearanceData = rulebase.getFile ("interview-theme/configuration/appearance.properties");
    if (appearanceData != null)
    {
      ByteArrayInputStream bis = null;
      try
      {
        bis = new ByteArrayInputStream (appearanceData);
        OPAExtendedProperties props = OPAExtendedProperties.loadFrom(bis);
        return props.getBoolean ("enable-searching-comboboxes", true);
      }
      finally
      {
        // close the stream
        try
        {
          // Errors from close are ignored so that they cannot hide the value that was already
          // returned.
          if (bis != null)
          {
            bis.close ();
          }
        }
        catch (Exception e) {}
      }
    }
      
    return true;
  }

  /**
   * applies the following upgrades to the document
   *  1. dropdown input controls become searching combo boxes when these are enabled
   *  2. the document-control element is update for generating XML
   *  3. the 'back-button-enabled' property is added to all screens.
   *  4. show-screen attribute conditions are replaced with an "If" expr child element.
   *  5. the hide-attr, read-only-attr and optional-attr state conditions are replaced with
   *     hide-expr, read-only-expr and optional-expr elements of type "If".
   */
  private static void upgradeScreenFile (XmlDocument exsXml, boolean useSearchingCombos)
  {
    // remove the schema-version attribute
    exsXml.getDocumentElement ().removeAttribute ("schema-version");
    
    if (useSearchingCombos)
    {
      // 1.
      List<XmlNode> controlNodes = exsXml.selectNodes("//input-control[@input-type=\"Dropdown\"]");
      for (XmlNode controlNode: controlNodes)
      {
        XmlElement ctrlEl = (XmlElement)controlNode;
        ctrlEl.setAttribute("input-type", "searching-combo");
      }
    }
    
    // 2.
    List<XmlNode> docCtrlNodes = exsXml.selectNodes("//document-control");
    for (XmlNode docCtrlNode: docCtrlNodes)
    {
      XmlElement docCtrlEl = (XmlElement)docCtrlNode;
      String genXml = docCtrlEl.getAttribute("generate-xml");
      // Only the exact value "true" adds document-type XML. Any other value just drops
      // generate-xml and leaves document-type as it was.
      if (genXml.equals("true"))
      {
        // we were generating XML at runtime
        docCtrlEl.setAttribute("document-type", "XML");
      }
      docCtrlEl.removeAttribute("generate-xml");
    }
    
    // 3., 4.
    List<XmlElement> screenNodes = java.util.Arrays.asList(exsXml.selectElements("/interactive-components/screen-set/screen"));
    for (XmlElement screenEl: screenNodes)
    {
      // Every screen directly under /interactive-components/screen-set gets back-button-enabled
      // set to false.
      XmlElement propEl = screenEl.createChildElement("internal-properties").createChildElement("property");
      propEl.setAttribute("name", "back-button-enabled");
      propEl.setAttribute("type", "boolean");
      propEl.setInnerText("false");
      
      // 4.
      XmlElement showScreenEl = screenEl.selectSingleElement("show-screen");
      // Only a show-screen that has an attr condition is converted. Its attr and entity move onto
      // an If expr child with value "true", so the screen shows when that attribute is true.
      if (showScreenEl != null && showScreenEl.hasAttribute("attr"))
      {
        String attrId = showScreenEl.getAttribute("attr");
        String entId = showScreenEl.getAttribute("entity");
        
        showScreenEl.removeAttribute("attr");
        showScreenEl.removeAttribute("entity");
        
        XmlElement exprEl = showScreenEl.createChildElement("expr");
        exprEl.setAttribute("type", "If");
        exprEl.setAttribute("attr", attrId);
        exprEl.setAttribute("entity", entId);
        exprEl.setAttribute("value", "true");
      }
    }
    
    // This is point 5.
    List<XmlElement> ctrlStateConds = java.util.Arrays.asList(exsXml.selectElements("//state-condition"));
    if (ctrlStateConds != null && ctrlStateConds.size () > 0)
    {
      for (XmlElement ctrlStateEl: ctrlStateConds)
      {
        if (ctrlStateEl.hasChildNodes ())
        {
          for (XmlElement condEl: ctrlStateEl.getChildElements ())
          {
            String newNodeName = null;
            if (condEl.getName ().equals("hide-attr"))
            {
              newNodeName = "hide-expr";
            }
            else if (condEl.getName ().equals("read-only-attr"))
            {
              newNodeName = "read-only-expr";
            }
            else if (condEl.getName ().equals("optional-attr"))
            {
              newNodeName = "optional-expr";
            }
            else
            {
              // Any child of a state-condition other than hide-attr, read-only-attr or
              // optional-attr stops the whole upgrade with this exception.
              throw new IllegalArgumentException("Un-recognised node: " + condEl.getName ());
            }
            
            String attrId = condEl.getAttribute ("attr");
            String entId = condEl.getAttribute ("entity");

            // The replacement element is created from the owning document so that it can be put
            // into this tree in place of the old condition.
            XmlElement newEl = ctrlStateEl.getOwnerDocument ().createElement(newNodeName);
            newEl.setAttribute("type", "If");
            newEl.setAttribute("attr", attrId);
            newEl.setAttribute("entity", entId);
            newEl.setAttribute("value", "true");
            
            ctrlStateEl.replaceChild(newEl, condEl);
          }
        }
      }
    }
  }
  
  /**
   * Removes the files that are part of the themeframework or from external javascript libraries
   * from the interview theme resources.
   */
  private static void upgradeInterviewTheme (ExpandedRulebase rulebase)
  {
    // These paths are relative to interview-theme/resources/.
    String excludeFiles[] = 
      {
       "jquery.ui.autocomplete.css",
       "jquery.ui.button.css",
       "jquery.ui.core.css",
       "jquery.ui.theme.css",
       "main.css",
       "reset.css",
       "right-to-left.css",
       "jquery.ui.autocomplete.js",
       "jquery.ui.button.js",
       "jquery.ui.core.js",
       "jquery.ui.position.js",
       "jquery.ui.widget.js",
       "jquery-1.7.1.min.js",
       "images/ei-collapse.gif",
       "images/ei-expand.gif",
       "images/ei-leaf.gif",
       "images/rtnav_header_bg.gif",
       "images/ui-bg_flat_0_aaaaaa_40x100.png",
       "images/ui-bg_flat_75_ffffff_40x100.png",
       "images/ui-bg_glass_55_fbf9ee_1x400.png",
       "images/ui-bg_glass_65_ffffff_1x400.png",
       "images/ui-bg_glass_75_dadada_1x400.png",
       "images/ui-bg_glass_75_e6e6e6_1x400.png",
       "images/ui-bg_glass_95_fef1ec_1x400.png",
       "images/ui-bg_highlight-soft_75_cccccc_1x100.png",
       "images/ui-icons_2e83ff_256x240.png",
       "images/ui-icons_222222_256x240.png",
       "images/ui-icons_454545_256x240.png",
       "images/ui-icons_888888_256x240.png",
       "images/ui-icons_cd0a0a_256x240.png",
       "images/oralogo_small.gif",
      };
    
    // iterate throug the exlude files and remove them from the rulebase
    for (int idx = 0; idx < excludeFiles.length; idx++)
    {
      String path = "interview-theme/resources/" + excludeFiles[idx];
      // Theme files that are not in the rulebase are skipped.
      if (null != rulebase.getFile(path))
      {
        rulebase.removeFile(path);
      }
    }
  }

  
  /**
  *   updates the custom object tables in the data mapping to use their full type names
  */
  private static void upgradeDataMapping (ExpandedRulebase rulebase)
  {
   XmlDocument mappingXml = rulebase.getFileAsDocument("rulebase-mapping.xml");
   // A rulebase with no rulebase-mapping.xml is left unchanged.
   if (mappingXml == null)
   {
   // no mapping xml, return
   return;
   }
    
      // Each custom table's short "name" is replaced by its "type-name" everywhere it is
      // referenced. For example, a table named Claim with type-name ext.Claim has its fields, the
      // relationships that use it, and the matching hub-id and context-table-target text all set
      // to ext.Claim.
      List<XmlNode>customObjects = mappingXml.selectNodes("//hub-tables/hub-table[@is-custom=\"true\"]");
      for (XmlNode customObject: customObjects)
      {
       XmlElement tableElement = (XmlElement)customObject;
       String fullName = tableElement.getAttribute("type-name");
       String shortName = tableElement.getAttribute("name");
       setAttrVals(tableElement, "hub-primary-keys/hub-field", "table", fullName);
       setAttrVals(tableElement, "hub-fields/hub-field", "table", fullName);
       // These lookups search the whole mapping document, so relationships in every table that
       // point at this short name take the full name.
       setAttrVals(mappingXml.getDocumentElement(), "//hub-tables/hub-table/hub-relationships/hub-relationship[@source=\"" + shortName + "\"]", "source", fullName);
       setAttrVals(mappingXml.getDocumentElement(), "//hub-tables/hub-table/hub-relationships/hub-relationship[@target=\"" + shortName + "\"]", "target", fullName);
       setInnerText(mappingXml.getDocumentElement(), "//list-entity-mappings/entity-mapping/hub-id[text()=\"" + shortName + "\"]", fullName);
       setInnerText(mappingXml.getDocumentElement(), "//adapter-mapping/context-table-target[text()=\"" + shortName + "\"]", fullName);
      }
   
    // The mapping is written back even when it has no custom tables.
    rulebase.putFile("rulebase-mapping.xml", mappingXml);
  }
  
  /**
   * Sets the attribute on every node that the XPath matches, searched from the given element. If
   * nothing matches, nothing changes. Each match is cast to an element.
   */
  private static void setAttrVals(XmlElement element, String xpath, String attrName, String newVal)
  {
   List<XmlNode>fields = element.selectNodes(xpath);
   for (XmlNode field: fields)
   {
    XmlElement fieldElement = (XmlElement)field;
    fieldElement.setAttribute(attrName, newVal);
   }
  }
   
  private static void setInnerText(XmlElement element, String xpath, String newVal)
  {
   List<XmlNode>fields = element.selectNodes(xpath);
   for (XmlNode field: fields)
   {
    XmlElement fieldElement = (XmlElement)field;
    fieldElement.setInnerText(newVal);
   }
  }

  private UpgradeRulebase_Aug2013 (){}
}
