package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;
import com.oracle.determinations.util.xml.dom.XmlNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static steps that upgrade an expanded rulebase to release 11.2.0.0. Only screen input controls
 * change.
 */
public final class UpgradeRulebase_Feb2014
{
  /**
   *   
   * 11.2.0.0
   */
  public
  static void UpgradeRulebase (ExpandedRulebase rulebase)
  {
   rulebase.setReleaseVersion("11.2.0.0");
   
   upgradeExsFiles(rulebase);
  }

  /**
   * finds each of the EXS Xml docs and applies upgradeScreenFile to them
   */
  private static void upgradeExsFiles (ExpandedRulebase rulebase)
  {
    // Every screen document is written back, including the ones this upgrade leaves unchanged.
    HashMap<String,XmlDocument> screenDocs = rulebase.getAllScreensDocuments();
    
    for (Map.Entry<String, XmlDocument> screenEntry: screenDocs.entrySet())
    {
      String name = screenEntry.getKey();
      XmlDocument xd = screenEntry.getValue();
      
      upgradeScreenFile(xd);
      
      // put the file back
      rulebase.putFile(name, xd);
    }
  }
  
  /**
   * fix EXS docs whose input controls have the 'default' input type: statements become
   * radio buttons, all others text boxes
   */
  private static void upgradeScreenFile(XmlDocument doc)
  {
    // Only controls whose input-type is exactly "default" change. Statement controls become
    // Radiobutton, and every other type becomes TextBox.
    List<XmlNode> controlNodes = doc.selectNodes("//input-control[@input-type=\"default\"]");
    for (XmlNode node: controlNodes)
    {
      XmlElement ctrlEl = (XmlElement)node;
      if (ctrlEl.getAttribute("type").equals("Statement"))
      {
        ctrlEl.setAttribute("input-type", "Radiobutton");
      }
      else
      {
        ctrlEl.setAttribute("input-type", "TextBox");
      }
    }
  }

  private UpgradeRulebase_Feb2014 (){}
}
