package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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

    @Test
    void anArrayGivenToAnAttributeMakesItUncertain() {
        Map<String, byte[]> files = HouseholdRulebase.files("rulebases/household");
        files.put(HouseholdRulebase.SCRIPT, new String(files.get(HouseholdRulebase.SCRIPT), StandardCharsets.UTF_8)
                .replace("\"Hello, \" + global.applicant_name", "[global.applicant_name]").getBytes(StandardCharsets.UTF_8));
        Session session = new Session(Rulebase.getRulebase(new ByteArrayInputStream(HouseholdRulebase.zip(files))));
        EntityInstance global = session.getGlobalEntityInstance();

        global.setAttributeValue("applicant_name", "Ann");
        session.think();
        assertSame(Uncertain.INSTANCE, global.getAttributeValue("greeting"));
    }
}
