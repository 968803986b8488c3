/*
 * Upgrades a rulebase to component version 44.0.0.0. When the theme has an appearance.json, it
 * then sets day-week-start to 0 and stores the file back as UTF-8 JSON. Rulebases without that
 * file get only the version change.
 */
package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class UpgradeRulebase_44_0_0
{
    private UpgradeRulebase_44_0_0()
    {}

    private final static String appearanceJSONFileName = "interview-theme/configuration/appearance.json";

    public static void upgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setComponentVersion("44.0.0.0");
        upgradeConfig(rulebase);
    }
    
    private static void upgradeConfig(ExpandedRulebase rulebase)
    {
        if (rulebase.hasFile(appearanceJSONFileName))
        {
            try
            {
                JSONObject json = new JSONObject(rulebase.getFileStream(appearanceJSONFileName));
                json.put("day-week-start", 0);
                rulebase.putFile(appearanceJSONFileName, json.toString().getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException ex)
            {
                // Java always supports UTF-8, so this wrap only turns the checked exception into
                // an unchecked one.
                throw new RuntimeException(ex);
            }
        }
    }
}
