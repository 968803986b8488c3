package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

public final class UpgradeRulebase_12_2_15 {

	private UpgradeRulebase_12_2_15() {}	// not instantiable
	
	public static void upgradeRulebase(ExpandedRulebase rulebase) {
		// Version change only; no rulebase content is altered at this step.
		rulebase.setReleaseVersion("12.2.15.0");
	}
	
}
