package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

public class UpgradeRulebase_45_0_0
{
    private UpgradeRulebase_45_0_0()
    {}
    
    public static void upgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setComponentVersion("45.0.0.0");
    }
}
