package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

/*
 * Internal class responsible for upgrading a rulebase from an older version of Oracle Policy Modeling to 12.2.7.
 */
public final class UpgradeRulebase_12_2_7 {

	private UpgradeRulebase_12_2_7() {
		// all static methods
	}
	
	/**
	 * Only the release version changes; no rulebase file is altered.
	 */
	public static void upgradeRulebase(ExpandedRulebase rulebase) {
		rulebase.setReleaseVersion("12.2.7.0");
	}
}
