package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

public final class UpgradeRulebase_12_2 {

	/**
	 * Upgrades the rulebase to the 12.2.0 version
	 * 
	 * @param rulebase - the rulebase to upgrade
	 */
	public static void UpgradeRulebase(ExpandedRulebase rulebase) {
		rulebase.setReleaseVersion("12.2.0.0");
		XmlDocument xd = rulebase.getFileAsDocument("rulebase-enumerations.xml");
		// A rulebase without an enumerations file only gets the version change.
		if (xd != null) {
			// Every enumeration-list is tagged with PRE_12_2_ENUM, so later code can tell which
			// enumerations were once lists.
			for (Object el : xd.selectElements("/enumerations/enumeration-list")) {
				((XmlElement)el).setAttribute(PRE_12_2_ENUM, "true");
			}
			rulebase.putFile("rulebase-enumerations.xml", xd);
		}
	}

	private UpgradeRulebase_12_2() {}	// not instantiable

	// An attribute we use to remember which enums were once enum-lists:
	public static String PRE_12_2_ENUM = "__pre-12_2_enum";
}
