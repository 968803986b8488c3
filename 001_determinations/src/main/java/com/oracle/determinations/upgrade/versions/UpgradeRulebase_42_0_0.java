package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

public final class UpgradeRulebase_42_0_0
{
    private UpgradeRulebase_42_0_0()
    {}
     
    public static void upgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setComponentVersion("42.0.0.0");
    }
    
}
