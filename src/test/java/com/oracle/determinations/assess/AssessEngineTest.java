/*
 * Checks AssessEngine.assess against the household rulebase. A global instance with an income, a
 * name and one child goes in, and the test reads the outcomes the engine attaches back onto those
 * same data instances. config() names which attributes of each entity are outcomes and how each is
 * reported, and it builds a new config on every call. A rejected value is reported on the result
 * while the case is still assessed, but an attribute the rulebase does not know ends the whole
 * call with an exception.
 */
package com.oracle.determinations.assess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.assess.data.AssessAttributeDecisionNode;
import com.oracle.determinations.assess.data.AssessData;
import com.oracle.determinations.assess.data.AssessDecisionReport;
import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.assess.data.AssessOutcome;
import com.oracle.determinations.assess.data.AssessValueError;
import com.oracle.determinations.assess.data.AttributeOutcome;
import com.oracle.determinations.assess.data.DecisionReportConfig;
import com.oracle.determinations.assess.data.OutcomeStyle;
import com.oracle.determinations.assess.exception.UnknownAttributeException;
import com.oracle.determinations.engine.Rulebase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AssessEngineTest {

    /**
     * Loaded once and shared by both tests; each assess call works in its own session, read back
     * through result.getSession().
     */
    private static final Rulebase RULEBASE = TestRulebases.household();

    private static AssessConfig config() {
        AssessConfig config = new AssessConfig();
        // Only is_eligible asks for a decision report, which is what lets the first test walk its
        // nodes; benefit_rate and child_is_minor are values only.
        config.addAssessOutcomesForEntity("global", new ArrayList<AssessOutcome>(Arrays.asList(
            new AttributeOutcome("is_eligible", new DecisionReportConfig(OutcomeStyle.DECISION_REPORT, OutcomeStyle.VALUE_ONLY)),
            new AttributeOutcome("benefit_rate", DecisionReportConfig.VALUE_ONLY))));
        config.addAssessOutcomesForEntity("child", new ArrayList<AssessOutcome>(Arrays.asList(
            new AttributeOutcome("child_is_minor", DecisionReportConfig.VALUE_ONLY))));
        return config;
    }

    @Test
    void outcomesAreInferredAndBadValuesReported() {
        AssessEntityInstance global = new AssessEntityInstance("global", "case-1");
        global.addAttribute("weekly_income", 300.0);
        global.addAttribute("applicant_name", "R2 D2");
        AssessData data = new AssessData(global);
        // The child is attached through the global instance's identifier, so the data records it
        // as a child of that instance.
        AssessEntityInstance child = data.addEntityInstance(global.getIdentifier(), "child", "c1");
        child.addAttribute("child_age", 4.0);

        // The outcomes are written into the global and child objects above, which is why the test
        // reads them from those objects rather than from the result.
        AssessResult result = AssessEngine.assess(RULEBASE, "en-US", config(), data);

        // The rejected name is reported and the case still thinks: 1 child makes a household of 2.
        List<AssessValueError> errors = result.getValueErrors();
        assertEquals(1, errors.size());
        assertEquals("applicant_name", errors.get(0).getAttributeName());
        assertEquals("R2 D2", errors.get(0).getAttributeValue());
        // The message is passed as the failure text so a changed wording shows up in the report.
        assertTrue(errors.get(0).getMessage().contains("regular expression"), errors.get(0).getMessage());

        AssessDecisionReport eligible = global.getAttributeOutcomes().get("is_eligible").getResult();
        // The report's first child is the node for is_eligible itself; its own children are the
        // attributes it was decided from, in order.
        AssessAttributeDecisionNode top = (AssessAttributeDecisionNode) eligible.getChildren().get(0);
        assertEquals(Boolean.TRUE, top.getVal());
        assertEquals(List.of("weekly_income", "household_size"), top.getChildren().stream()
            .map(n -> ((AssessAttributeDecisionNode) n).getAttributeId()).toList());
        // benefit_rate is read from the session through the rulebase's attribute, and is compared
        // as a double whatever Number type it holds.
        assertEquals(200.0, ((Number) RULEBASE.getGlobalEntity().getAttribute("benefit_rate")
            .getValue(result.getSession().getGlobalEntityInstance())).doubleValue());
        // Child outcomes are added to the data for every child instance of the session.
        assertTrue(child.getAttributeOutcomes().containsKey("child_is_minor"));
        assertEquals(OutcomeStyle.VALUE_ONLY, child.getAttributeOutcomes().get("child_is_minor").getResult().getStyle());
    }

    @Test
    void unknownAttributeStopsTheAssessment() {
        AssessEntityInstance global = new AssessEntityInstance("global", "case-2");
        // Unlike the rejected name, which only becomes a value error, an attribute missing from
        // the rulebase throws before any outcome is produced.
        global.addAttribute("no_such_attribute", 1.0);
        assertThrows(UnknownAttributeException.class,
            () -> AssessEngine.assess(RULEBASE, "en-US", config(), new AssessData(global)));
    }
}
