package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

public class UpgradeRulebase_51_0_0
{
    public static void upgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setComponentVersion("51.0.0.0");
    }
}
