/*
 * Drives a rule Session over the household rulebase. Each test sets inputs through
 * HouseholdRulebase.household and addChild or through setAttributeValue, and calls think to infer
 * outcomes. It then reads values, formatted values and decision or relevance reports back through
 * the Rulebase attributes. Transactions are tested by changing values and instances after
 * beginTransaction and checking what rollbackTransaction restores. householdWith loads variants of
 * the same rulebase by editing its rulebase.xml text, so a test can change one rule without
 * needing a separate model.
 */
package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SessionTest {

    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so every test
     * gets its own loaded rulebase and a fresh session, and no inferred values carry over.
     */
    private final Rulebase rb = HouseholdRulebase.load();
    private final Session session = new Session(rb);
    private final Relationship children = rb.getRelationship("children", "global");

    /**
     * Keeps the order of getKnownTargets, so the assertions below check the order of the children
     * as well as their names.
     */
    private static List<Object> names(List<EntityInstance> instances) {
        return instances.stream().map(i -> i.getAttributeValue("child_name")).collect(Collectors.toList());
    }

    @Test
    void thinkInfersOutcomesAndTheirFormattedForm() {
        EntityInstance global = HouseholdRulebase.household(session);

        session.think();

        // getAttributeValue returns Object, so numbers are compared as boxed Double; an Integer 3
        // would not equal 3.0.
        assertEquals(3.0, global.getAttributeValue("household_size"));
        assertEquals(50.0, global.getAttributeValue("total_child_support"));
        assertEquals(Boolean.TRUE, global.getAttributeValue("is_eligible"));
        assertEquals("Yes", rb.getAttribute("is_eligible", "global").getFormattedValue(global));
        // table rule, and a text rule formatting the currency operand
        assertEquals("$200.00", rb.getAttribute("benefit_rate", "global").getFormattedValue(global));
        // The summary joins the applicant name with the 450.5 weekly income set by household,
        // shown with the currency symbol and two decimals.
        assertEquals("Ann earns $450.50", global.getAttributeValue("summary"));
    }

    @Test
    void decisionReportExplainsAnOutcome() {
        EntityInstance global = HouseholdRulebase.household(session);
        session.think();

        DecisionReportNode root = rb.getAttribute("is_eligible", "global").getDecisionReport(global);

        assertEquals("the applicant is eligible", root.getAttributeText());
        assertEquals(List.of("the applicant's weekly income", "the size of the household"),
                root.getChildren().stream().map(DecisionReportNode::getAttributeText).collect(Collectors.toList()));
        // The root's second child is the household size node; its first child is reached through
        // the children relationship and carries that relationship's text.
        assertEquals("the applicant's children", root.getChildren().get(1).getChildren().get(0).getRelationshipText());
    }

    @Test
    void anInputMarkedInvisibleIfKnownIsLeftOutOfTheReport() {
        // String.replace swaps every occurrence of the plain attribute reference, so each use of
        // weekly_income in rulebase.xml gets the flag; the household size node is then the only
        // child left under the outcome.
        Rulebase hiding = householdWith("<attribute attr-id=\"weekly_income\"/>",
                "<attribute attr-id=\"weekly_income\" invisible-if-known=\"true\"/>");
        Session hidingSession = new Session(hiding);
        EntityInstance global = HouseholdRulebase.household(hidingSession);
        hidingSession.think();

        DecisionReportNode root = hiding.getAttribute("is_eligible", "global").getDecisionReport(global);

        assertEquals(List.of("the size of the household"),
                root.getChildren().stream().map(DecisionReportNode::getAttributeText).collect(Collectors.toList()));
    }

    @Test
    void aKnownCheckOnAnUnknownValueIsFalse() {
        // The income comparison is replaced by a known check, and weekly_income is never set in
        // this session, so the check is false and is_eligible is false too.
        Session knownSession = new Session(householdWith(
                "<less-than><attribute attr-id=\"weekly_income\"/><number-value>500</number-value></less-than>",
                "<known><attribute attr-id=\"weekly_income\"/></known>"));
        EntityInstance global = knownSession.getGlobalEntityInstance();
        HouseholdRulebase.addChild(knownSession, "Bob", 7);
        global.markContainmentComplete(true, knownSession.getRulebase().getEntity("child"));

        knownSession.think();

        assertEquals(Boolean.FALSE, global.getAttributeValue("is_eligible"));
    }

    @Test
    void relevanceReportMarksOnlyWhatDecidesTheOutcome() {
        EntityInstance global = session.getGlobalEntityInstance();
        // Only the income is given, and 600 settles is_eligible as false by itself, so the report
        // marks weekly_income relevant and household_size not.
        global.setAttributeValue("weekly_income", 600.0);
        session.think();

        RelevanceReport report = rb.getAttribute("is_eligible", "global").getRelevanceReport(global);

        assertEquals(Boolean.FALSE, global.getAttributeValue("is_eligible"));
        assertTrue(report.isAttributeRelevant(global, rb.getAttribute("weekly_income", "global")));
        assertFalse(report.isAttributeRelevant(global, rb.getAttribute("household_size", "global")));
    }

    @Test
    void temporalValuesAreEvaluatedPerPeriod() {
        EntityInstance global = HouseholdRulebase.household(session);
        YearMonthDay drop = new YearMonthDay(2024, 7, 1);
        // The income is 600 up to the day before drop and 450 from drop on, so eligibility is
        // false the day before the change and true from it, matching the 600 and 450.5 results in
        // the other tests.
        global.setAttributeValue("weekly_income", new TemporalValue(600.0, drop, 450.0));

        session.think();

        TemporalValue eligible = (TemporalValue) global.getAttributeValue("is_eligible");
        assertEquals(Boolean.FALSE, eligible.valueAtDate(new YearMonthDay(2024, 6, 30)));
        assertEquals(Boolean.TRUE, eligible.valueAtDate(drop));
        // date of birth 17/05/2010 plus 18 years
        assertEquals("No, Yes from 17/05/2028", rb.getAttribute("is_adult", "global").getFormattedValue(global));
    }

    @Test
    void rollbackRestoresValuesAndInstances() {
        EntityInstance global = HouseholdRulebase.household(session);
        session.think();
        // Index 0 is Bob, as the restored order Bob, Cat below shows.
        EntityInstance bob = children.getKnownTargets(global).get(0);

        // Everything up to rollbackTransaction is undone: the higher income, the new child Dan,
        // Bob's deletion and the values inferred by the think inside the transaction.
        session.beginTransaction();
        global.setAttributeValue("weekly_income", 900.0);
        HouseholdRulebase.addChild(session, "Dan", 3);
        session.deleteEntityInstance(bob);
        session.think();
        assertTrue(bob.isDeleted());
        assertEquals(Boolean.FALSE, global.getAttributeValue("is_eligible"));
        session.rollbackTransaction();

        assertFalse(bob.isDeleted());
        // Dan is gone and Bob is back ahead of Cat, so rollback restores instance order as well as
        // Bob's age, the original income and the outcome.
        assertEquals(List.of("Bob", "Cat"), names(children.getKnownTargets(global)));
        assertEquals(7.0, bob.getAttributeValue("child_age"));
        assertEquals(450.5, global.getAttributeValue("weekly_income"));
        assertEquals(Boolean.TRUE, global.getAttributeValue("is_eligible"));
    }

    @Test
    void inferredInstancesFollowTheInstancesThatInferThem() {
        EntityInstance global = HouseholdRulebase.household(session);
        Relationship benefits = rb.getRelationship("benefits", "global");
        session.think();

        // both children are minors and share the one inferred benefit
        assertEquals(List.of("Child allowance"), benefits.getKnownTargets(global).stream()
                .map(b -> b.getAttributeValue("benefit_name")).collect(Collectors.toList()));
        assertEquals(1.0, global.getAttributeValue("benefit_count"));

        for (EntityInstance child : children.getKnownTargets(global)) {
            // With every child at 20 no child is a minor, so the next think withdraws the inferred
            // benefit and the count drops to 0.
            child.setAttributeValue("child_age", 20.0);
        }
        session.think();

        assertEquals(List.of(), benefits.getKnownTargets(global));
        assertEquals(0.0, global.getAttributeValue("benefit_count"));
    }

    @Test
    void deletingTheInstancesThatInferOthersUpdatesTheirCount() {
        EntityInstance global = HouseholdRulebase.household(session);
        Relationship benefits = rb.getRelationship("benefits", "global");
        session.think();
        // the second think leaves no change of the first pending for the next one
        session.think();

        // The children are deleted inside an open transaction and think runs without a commit; the
        // benefit list and count must already reflect the deletion.
        session.beginTransaction();
        for (EntityInstance child : children.getKnownTargets(global)) {
            session.deleteEntityInstance(child);
        }
        session.think();

        assertEquals(List.of(), benefits.getKnownTargets(global));
        assertEquals(0.0, global.getAttributeValue("benefit_count"));
    }

    @Test
    void valuesOutsideTheAttributeRestrictionsAreRejected() {
        EntityInstance global = session.getGlobalEntityInstance();
        EntityInstance child = HouseholdRulebase.addChild(session, "Bob", 7);

        // The rejected values are a name containing a digit, a negative income and a fractional
        // age.
        assertThrows(ValidationException.class, () -> global.setAttributeValue("applicant_name", "Ann 2nd"));
        assertThrows(ValidationException.class, () -> global.setAttributeValue("weekly_income", -1.0));
        assertThrows(ValidationException.class, () -> child.setAttributeValue("child_age", 7.5));
        // Each rejected set leaves the earlier value in place: applicant_name was never set, so it
        // stays null, and child_age keeps the 7 given by addChild.
        assertNull(global.getAttributeValue("applicant_name"));
        assertEquals(7.0, child.getAttributeValue("child_age"));
    }

    /** The household rulebase, without its script, with one piece of its rulebase.xml replaced. */
    private static Rulebase householdWith(String target, String replacement) {
        // The returned map is edited in place: the script entry is removed, and rulebase.xml is
        // decoded as UTF-8, edited and re-encoded. The map is then zipped again and loaded from a
        // stream rather than a file.
        Map<String, byte[]> files = HouseholdRulebase.files("rulebases/household");
        files.remove(HouseholdRulebase.SCRIPT);
        files.put("rulebase.xml", new String(files.get("rulebase.xml"), StandardCharsets.UTF_8)
                .replace(target, replacement).getBytes(StandardCharsets.UTF_8));
        return Rulebase.getRulebase(new ByteArrayInputStream(HouseholdRulebase.zip(files)));
    }
}
