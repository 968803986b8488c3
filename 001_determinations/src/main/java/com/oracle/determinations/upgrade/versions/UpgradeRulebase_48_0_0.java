package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

public class UpgradeRulebase_48_0_0
{    
    public static void upgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setComponentVersion("48.0.0.0");
    }
}
