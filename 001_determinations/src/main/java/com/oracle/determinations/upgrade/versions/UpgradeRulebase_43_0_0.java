package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

public class UpgradeRulebase_43_0_0
{
    private UpgradeRulebase_43_0_0()
    {}
    
    public static void upgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setComponentVersion("43.0.0.0");
    }
}
