/*
 * Stamps release 12.2.17.0. Only when rulebase-mapping.xml exists and its opa-connector-mapping
 * root has the endpoint type tested below does it set refresh-seed-data-resume to "true" on the
 * interactive-components root of every screens document.
 */
package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.Map;

public final class UpgradeRulebase_12_2_17 {
	
	private UpgradeRulebase_12_2_17() {}	// not instantiable
	
	public static void upgradeRulebase(ExpandedRulebase rulebase) {
		rulebase.setReleaseVersion("12.2.17.0");
		upgradeInterview(rulebase);
	}
	
	private static void upgradeInterview(ExpandedRulebase rulebase) {
		if (rulebase.hasFile("rulebase-mapping.xml")) {
			XmlDocument mapXml = rulebase.getFileAsDocument("rulebase-mapping.xml");
			XmlElement el = mapXml.selectSingleElement("/opa-connector-mapping");
			if (el.getAttribute("endpoint-type").equals("RightNow")) {
				// Each screens document is written back after its root gains the attribute; any
				// other endpoint type leaves all files unchanged.
				for (Map.Entry<String,XmlDocument> entry : rulebase.getAllScreensDocuments().entrySet()) {
					XmlElement rootEl = entry.getValue().selectSingleElement("/interactive-components");
					rootEl.setAttribute("refresh-seed-data-resume", "true");
					rulebase.putFile(entry.getKey(),  entry.getValue());
				}
			}
		}
	}

}
