/*
 * Stamps release 12.2.1.0. When rulebase-mapping.xml exists and its root endpoint-type is exactly
 * "WebService", it also sets checkpoint-type to "none" on that root.
 */
package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

public final class UpgradeRulebase_12_2_1 {

	/**
	 * Upgrades the rulebase to the 12.2.1 version
	 * 
	 * @param rulebase - the rulebase to upgrade
	 */
	public static void UpgradeRulebase(ExpandedRulebase rulebase) {
		rulebase.setReleaseVersion("12.2.1.0");
		upgradeDataMapping(rulebase);
	}

	private UpgradeRulebase_12_2_1() {}	// not instantiable

	private static void upgradeDataMapping(ExpandedRulebase rulebase) {
		XmlDocument mappingXml = rulebase.getFileAsDocument("rulebase-mapping.xml");
		if (mappingXml != null) {
			XmlElement root = mappingXml.getDocumentElement();
			// Any other endpoint type leaves the mapping file untouched.
			if (root.getAttribute("endpoint-type").equals("WebService")) {
				root.setAttribute("checkpoint-type", "none");
				// The mapping file is written back only when it has been changed.
				rulebase.putFile("rulebase-mapping.xml", mappingXml);
			}
		}
	}
}
