package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

public final class UpgradeRulebase_12_2_11 {

	private UpgradeRulebase_12_2_11() {}	// not instantiable
	
	/**
	 * Version change only; no rulebase content is altered at this step.
	 */
	public static void upgradeRulebase(ExpandedRulebase rulebase) {
		rulebase.setReleaseVersion("12.2.11.0");
	}
}
