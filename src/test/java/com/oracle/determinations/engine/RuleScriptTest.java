package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class RuleScriptTest {

    @Test
    void ruleScriptInfersAValueThroughGraalJs() {
        Rulebase rb = Rulebase.getRulebase(new ByteArrayInputStream(HouseholdRulebase.zip()));
        Session session = new Session(rb);
        EntityInstance global = session.getGlobalEntityInstance();

        global.setAttributeValue("applicant_name", "Ann");
        session.think();
        assertEquals("Hello, Ann", global.getAttributeValue("greeting"));

        global.setAttributeValue("applicant_name", null);
        session.think();
        assertNull(global.getAttributeValue("greeting"));
    }
}
