package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

public class UpgradeRulebase_47_0_0
{
    private UpgradeRulebase_47_0_0()
    {}
    
    public static void upgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setComponentVersion("47.0.0.0");
    }
}
