/*
 * Upgrades an expanded rulebase to release 12.2.5.0. Each screens document gets what-if markers on
 * its controls and expressions, and radio-button inputs get a horizontal-layout property. The
 * formatter configuration then gains a time format, and the theme's appearance and message
 * property files are created or merged. The screen loop also collects each document's xml:lang, so
 * the message-file step must run after it. The static propsFiles map supplies default text for
 * both kinds of property file.
 */
package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UpgradeRulebase_12_2_5 {

  /**
   * The release version is set before any file is rewritten.
   */
  public static void upgradeRulebase(ExpandedRulebase rulebase) {
    rulebase.setReleaseVersion("12.2.5.0");
    upgradeModernInterviews(rulebase);
  }

  /**
   * Keyed by bare file name. ensureMessageFile looks up message defaults here, so only languages
   * with an entry can get a new file.
   */
  private static final Map<String, String> propsFiles = new HashMap<>();
  static {
    propsFiles.put("appearance.properties", "allow-random-access=false\n");
    propsFiles.put("messages.en.properties", "signature-button-clear-text=Clear\n");
  }

  private UpgradeRulebase_12_2_5() {
  }
  
  private static void upgradeModernInterviews(ExpandedRulebase rulebase) {
    // Duplicates are kept, so a language shared by several screen documents is processed once per
    // document.
    List<String> rulebaseLangs = new ArrayList<>();

    Map<String, XmlDocument> allScreenDocs = rulebase.getAllScreensDocuments();
    for (Map.Entry<String, XmlDocument> entry : allScreenDocs.entrySet()) {
      
      XmlDocument screenDoc = entry.getValue();
      
      rulebaseLangs.add(screenDoc.getDocumentElement().getAttribute("xml:lang"));
      
      for (XmlElement el : screenDoc.selectElements("//*[local-name()=\"input-control\" or local-name()=\"container-control\" or local-name()=\"relationship-control\"]")) {
        
        // Input and relationship controls are always marked; container controls only when their
        // type is Entity.
        if (!el.getLocalName().equals("container-control") || el.getAttribute("type").equals("Entity")) {
          el.setAttribute("what-if-use", "none");
        }
        
        if (el.getLocalName().equals("input-control")) {
          XmlElement defaultEl = el.selectSingleElement("default");
          if (defaultEl != null && defaultEl.hasAttribute("attr")) {
            defaultEl.setAttribute("what-if-type", "none");
          }
          if (el.getAttribute("input-type").equals("Radiobutton")) {
            XmlElement propsEl = el.selectSingleElement("internal-properties");
            // An existing internal-properties element is reused, so a second container is not
            // created.
            if (propsEl == null) {
              propsEl = el.appendChildElement(screenDoc.createElement("internal-properties"));
            }
            XmlElement layoutPropEl = propsEl.appendChildElement(screenDoc.createElement("property"));
            layoutPropEl.setAttribute("name", "button-horizontal");
            layoutPropEl.setAttribute("type", "boolean");
            // Statement-type radio buttons get "true", and every other type gets "false".
            layoutPropEl.setInnerText(el.getAttribute("type").equals("Statement") ? "true" : "false");
          }
        }
      }
      
      for (XmlElement el : screenDoc.selectElements("//*[local-name()=\"expr\" or local-name()=\"hide-expr\" or local-name()=\"optional-expr\" or local-name()=\"read-only-expr\" or local-name()=\"filter\"]")) {
        el.setAttribute("what-if-type", "none");
      }
      
      // Writes the edited document back under its original key.
      rulebase.putFile(entry.getKey(), screenDoc);
    }

    XmlDocument formatDoc = rulebase.getFileAsDocument("rulebase.fmtr");
    // Requires rulebase.fmtr to contain localised-strings. The new time-format element becomes its
    // preceding sibling, and [1] picks the first match.
    XmlElement refEl = formatDoc.selectSingleElement("(/formatter-configuration/localised-strings)[1]");
    XmlElement timeEl = refEl.getParentElement().insertBefore(formatDoc.createElement("time-format"), refEl);
    timeEl.appendChildElement(formatDoc.createElement("input")).setInnerText("HH:mm:ss");
    timeEl.appendChildElement(formatDoc.createElement("output")).setInnerText("HH:mm:ss");
    rulebase.putFile("rulebase.fmtr", formatDoc);

    try {
      // An existing appearance file is left unchanged.
      if (!rulebase.hasFile("interview-theme/configuration/appearance.properties")) {
        rulebase.putFile("interview-theme/configuration/appearance.properties", propsFiles.get("appearance.properties").getBytes("utf-8"));
      }

      for (String langCode : rulebaseLangs) {
        if (!ensureMessageFile(langCode, rulebase)) {
          // Didn't succeed with the full language code e.g. "en-US". So try the generic one instead (e.g. "en")
          ensureMessageFile(langCode.substring(0, 2), rulebase);
        }
      }
    } catch (Exception ex) {
      // Checked exceptions, such as from getBytes, are rethrown unchecked.
      throw new RuntimeException(ex);
    }

  }
  
  /**
   * @return True if messages file exists/was added
   */
  private static boolean ensureMessageFile(String lang, ExpandedRulebase rulebase) {

    String msgFileName = "messages." + lang + ".properties";

    try (InputStream rbPropsStream = rulebase.getFileStream(
      "interview-theme/configuration/" + msgFileName)) {
      // Exact name first. For example, "messages.en-US.properties" has no entry, so the next step
      // tries "messages.en.properties".
      byte[] propsData = propsFiles.containsKey(msgFileName) ? propsFiles.get(msgFileName).getBytes("utf-8") : null;
      if (propsData == null && lang.length() > 2) {
        String superMsgs = "messages." + lang.substring(0, 2) + ".properties";
        propsData = propsFiles.containsKey(superMsgs) ? propsFiles.get(superMsgs).getBytes("utf-8") : null;
      }
      // An existing file counts as success even when no defaults exist, and it is left as is.
      if (rbPropsStream != null) {
        if (propsData != null) {
          // Ensure messages file at least contains all of the latest messages.
          OPAExtendedProperties rbProps = OPAExtendedProperties.loadFrom(rbPropsStream);
          OPAExtendedProperties mergedProps = OPAExtendedProperties.loadFrom(new ByteArrayInputStream(propsData));
          // The rulebase's current entries are combined into a copy loaded from the defaults, and
          // the result replaces the file.
          mergedProps.combine(rbProps);
          // The three date hints are set to empty strings after the combine, whatever either
          // source held.
          mergedProps.put("default-day-hint", "");
          mergedProps.put("default-month-hint", "");
          mergedProps.put("default-year-hint", "");
          try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            mergedProps.saveTo(bos);
            rulebase.putFile("interview-theme/configuration/" + msgFileName, bos.toByteArray());
          }
        }
        return true;
      } else if (propsData != null) {
        // A missing file is created from the default text alone.
        rulebase.putFile("interview-theme/configuration/" + msgFileName, propsData);
        return true;
      } else {
        // False makes the caller retry with the two-letter code.
        return false;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

}
