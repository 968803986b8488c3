/*
 * Exercises two analytics outputs on the household rulebase: coverage files and the performance
 * profile CSV. The coverage test runs two sessions with different weekly incomes and records
 * is_eligible as each session's goal. It writes a CoverageSet to a JUnit temporary directory and
 * reads the first Coverage back. The profile test turns on the profiler before thinking, then asks
 * for a decision report so that its timing is recorded too.
 */
package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.analytics.Coverage;
import com.oracle.determinations.engine.analytics.CoverageSet;
import com.oracle.determinations.engine.analytics.EntityAttributeName;
import com.oracle.determinations.engine.analytics.MarkerCoverage;
import com.oracle.determinations.engine.analytics.SessionCoverage;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyticsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own loaded rulebase.
     */
    private final Rulebase rb = HouseholdRulebase.load();
    private final Attribute eligible = rb.getAttribute("is_eligible", "global");

    @Test
    void coverageFileIsReadBackAsWritten(@TempDir Path dir) throws Exception {
        Coverage coverage = new Coverage();
        // The two incomes are chosen so that the low-income marker is seen both true and false
        // across the sessions.
        for (double income : new double[] {450.5, 900}) {
            Session session = new Session(rb);
            session.getGlobalEntityInstance().setAttributeValue("weekly_income", income);
            session.think();
            SessionCoverage sessionCoverage = new SessionCoverage(session);
            sessionCoverage.addGoal(eligible);
            coverage.addSession(sessionCoverage);
        }
        CoverageSet set = new CoverageSet();
        set.add(coverage);
        String file = dir.resolve("household.cov").toString();

        set.write(file);
        Coverage read = CoverageSet.read(file).get(0);

        // Both sessions survive the file round trip, and goals come back as entity and attribute
        // names.
        assertEquals(2, read.getSessionCount());
        assertEquals(Set.of(new EntityAttributeName("global", "is_eligible")), read.getGoals());
        MarkerCoverage lowIncome = read.getCoverage("low-income");
        assertTrue(lowIncome.contains(Boolean.TRUE) && lowIncome.contains(Boolean.FALSE));
    }

    @Test
    void performanceProfileIsWrittenAsCsv() {
        Session session = new Session(rb);
        // Enabled before think, so the think time is measured.
        session.enablePerformanceProfiler();
        EntityInstance global = HouseholdRulebase.household(session);
        session.think();
        // Requesting the report adds a decision report row to the profile.
        eligible.getDecisionReport(global);

        String csv = session.getPerformance().toCSV();

        // (?s) lets .* cross line breaks, and the surrounding \n anchors make each pattern match
        // one whole row that starts with a numeric time.
        assertTrue(csv.matches("(?s).*\\n\\d+,session,<total think time>\\n.*"), csv);
        // one row per rule: time, kind, text, document, evaluation count
        assertTrue(csv.matches("(?s).*\\n\\d+,attribute,the applicant is eligible,,1\\n.*"), csv);
        // Decision report rows end after the text, with no document or count columns.
        assertTrue(csv.matches("(?s).*\\n\\d+,decision report,the applicant is eligible\\n.*"), csv);
    }
}
