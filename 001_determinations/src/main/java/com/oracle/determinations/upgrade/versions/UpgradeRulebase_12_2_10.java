package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UpgradeRulebase_12_2_10 {

	private UpgradeRulebase_12_2_10() { }	// not instantiable
	
	public static void upgradeRulebase(ExpandedRulebase rulebase) {
		rulebase.setReleaseVersion("12.2.10.0");
		upgradeModel(rulebase);
		upgradeScreens(rulebase);
	}
	
	private static void upgradeModel(ExpandedRulebase rulebase) {
		if (rulebase.hasFile("rulebase-mapping.xml")) {
			XmlDocument mappingDoc = rulebase.getFileAsDocument("rulebase-mapping.xml");
			// Maps each Query-mapped entity id to the attribute ids mapped under it; an entity
			// listed twice keeps only the last list.
			HashMap<String, List<String>> queryMappedEnts = new HashMap<String, List<String>>();
			// Query-mapped entities:
			for (XmlElement entEl : mappingDoc.selectElements("/opa-connector-mapping/adapter-mappings/mapping[@type=\"Query\"]/entity-mapping")) {
				String entName = entEl.getAttribute("ent-id");
				ArrayList<String> attrs = new ArrayList<String>();
				for (XmlElement attrEl : entEl.selectElements("attribute-mappings/attribute-mapping")) {
					attrs.add(attrEl.getAttribute("attr-id"));
				}
				queryMappedEnts.put(entName, attrs);
			}
			// With no Query mappings, the rules document is neither loaded nor saved.
			if (queryMappedEnts.size() > 0) {
				XmlDocument rbDoc = rulebase.getRulesDocument(); // Note we won't save this unless changes are made.
				for (Map.Entry<String, List<String>> entry : queryMappedEnts.entrySet()) {
					// The ent-id from the mapping is matched against the entity's name attribute,
					// inside double quotes in the XPath.
					XmlElement entEl = rbDoc.selectSingleElement("/rulebase/entity[@name=\"" + entry.getKey() + "\"]");
					entEl.setAttribute("can-load-externally", "true");
					for (String attr : entry.getValue()) {
						XmlElement attrEl = entEl.selectSingleElement("attribute[@name=\"" + attr + "\"]");
						attrEl.setAttribute("can-load-externally", "true");
					}
				}
				rulebase.putFile("rulebase.xml", rbDoc);
			}
		}
	}

	private static void upgradeScreens(ExpandedRulebase rulebase) {
		
		// scan all the screens files
		for (Map.Entry<String, XmlDocument> entry : rulebase.getAllScreensDocuments().entrySet()) {
			
			String fileName = entry.getKey();
			XmlDocument xd = entry.getValue();
			boolean dirty = false;

			// Only date and date-time inputs that have both a year-start and a year-end property
			// are considered.
			for (XmlElement el : xd.selectElements("//input-control[@input-type=\"dmy-inputs\" or @input-type=\"dmyhms-inputs\"]")) {
				XmlElement startEl = el.selectSingleElement("internal-properties/property[@name=\"year-start\"]");
				XmlElement endEl = el.selectSingleElement("internal-properties/property[@name=\"year-end\"]");
				if (startEl != null && endEl != null) {
					// Only the exact default range 2017 to 1917 changes, becoming 2018 to 1918;
					// any other range keeps its text.
					if (startEl.getInnerText().equals("2017") && endEl.getInnerText().equals("1917")) {
						startEl.setInnerText("2018");
						endEl.setInnerText("1918");
						dirty = true;
					}
				}
			}
			
			// The dirty flag keeps unchanged screens files from being rewritten.
			if (dirty) {
				rulebase.putFile(fileName, xd);
			}
		}
	}
	
}
