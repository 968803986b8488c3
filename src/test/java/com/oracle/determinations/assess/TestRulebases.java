/*
 * Builds a Rulebase from the household zip bytes held by HouseholdRulebase, read through the same
 * stream entry point a deployed model uses.
 */
package com.oracle.determinations.assess;

import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.engine.Rulebase;

import java.io.ByteArrayInputStream;

/**
 * The household rulebase of the test resources, as a policy model is shipped.
 */
public final class TestRulebases {

    private TestRulebases() {
    }

    public static Rulebase household() {
        return Rulebase.getRulebase(new ByteArrayInputStream(HouseholdRulebase.zip()));
    }
}
