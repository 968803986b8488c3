/*
 * Tests an interview session on the household model loaded once for the class. Each test makes a
 * fresh session, so answers do not carry over. The tests walk the three screens, restore a goal
 * from its state string, refuse a submit that lacks a mandatory value, and send a linear interview
 * back to its first incomplete screen. Others load an edited model with an image control, check
 * that unknown screen ids and malformed goal states are refused, and check that a plugin which
 * cannot be loaded does not stop the plugins listed after it.
 */
package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.MissingValueError;
import com.oracle.determinations.interview.engine.exceptions.InvalidGoalStateException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InterviewSessionTest {

    @TempDir
    static Path dir;
    private static InterviewRulebase rb;

    @BeforeAll
    static void load() {
        rb = HouseholdInterview.load(dir);
    }

    /**
     * Reads the value of a global attribute through the rule session; unknown values come back as
     * null.
     */
    private static Object global(InterviewSession session, String attr) {
        Session s = session.getRuleSession();
        return s.getRulebase().getGlobalEntity().getAttribute(attr).getValue(s.getGlobalEntityInstance());
    }

    @Test
    void walksTheScreensAndAGoalStateRestoresThePlace() {
        InterviewSession session = HouseholdInterview.newSession(rb, null);

        InterviewGoal goal = session.getDefaultGoal();
        // Screen ids have the form qs$, the screen name, then $global$global.
        assertEquals("qs$s_applicant$global$global", goal.getScreen().getId());
        assertFalse(goal.isKnown());

        assertTrue(HouseholdInterview.submit(goal, HouseholdInterview.applicant("Ann", 450.5)).isSuccess());
        goal = session.next(goal);
        assertEquals("qs$s_children$global$global", goal.getScreen().getId());

        // A goal state is the screen id followed by $ and the goal id, so it can be kept as a
        // string and turned back into the same goal.
        InterviewGoal restored = InterviewGoal.getGoalFromState(session, goal.getGoalState());
        assertEquals(goal.getScreen().getId(), restored.getScreen().getId());
        assertEquals(goal.getGoalState(), restored.getGoalState());
        assertEquals("Main", restored.getId());

        assertTrue(HouseholdInterview.submit(goal, HouseholdInterview.children("Bob", 7.0, "Cat", 12.0)).isSuccess());
        goal = session.next(goal);
        assertEquals("qs$s_summary$global$global", goal.getScreen().getId());
        // The goal becomes known only once both screens are answered.
        assertTrue(goal.isKnown());
        assertEquals(Boolean.TRUE, global(session, "is_eligible"));
        // With one applicant screen and two children submitted, the rules give 3.0.
        assertEquals(3.0, ((Number) global(session, "household_size")).doubleValue());
        EntityInstance bob = rb.getRulebase().getEntity("child").getEntityInstance(session.getRuleSession(), "Bob");
        assertEquals(7.0, ((Number) bob.getEntity().getAttribute("child_age").getValue(bob)).doubleValue());
    }

    @Test
    void aMissingMandatoryValueIsRefusedAndTheInterviewStays() {
        InterviewSession session = HouseholdInterview.newSession(rb, null);
        InterviewGoal goal = session.getDefaultGoal();

        TransactionResult result = HouseholdInterview.submit(goal, HouseholdInterview.applicant("Ann", null));

        assertFalse(result.isSuccess());
        assertInstanceOf(MissingValueError.class, result.getErrors().get(0));
        // The applicant name was also sent, but the rollback left it unknown.
        assertNull(global(session, "applicant_name"));
        // Because the submit was refused, next returns the same applicant screen.
        assertEquals(goal.getScreen().getId(), session.next(goal).getScreen().getId());
    }

    @Test
    void aLinearInterviewGoesBackToTheFirstIncompleteScreen() {
        InterviewSession session = HouseholdInterview.newSession(rb, null);
        // investigateFrom starts the goal at the summary screen, and its state is that screen id
        // plus $Main.
        InterviewGoal summary = session.getDefaultGoal().investigateFrom("qs$s_summary$global$global");
        assertEquals("qs$s_summary$global$global$Main", summary.getGoalState());

        // next leaves the summary screen and goes back to the first screen without answers.
        assertEquals("qs$s_applicant$global$global", session.next(summary).getScreen().getId());
    }

    @Test
    void aScreenWithAnImageOfNoSetHeightIsShown() {
        // Adds an Image control right after the summary screen's show-screen element, with only a
        // url property and no height.
        byte[] zip = HouseholdInterview.zip("rulebase.exs", "<show-screen condition=\"Always\"/>", "<show-screen condition=\"Always\"/>"
                + "<control type=\"Image\"><internal-properties><property name=\"url\" type=\"string\">logo.png</property></internal-properties>"
                + "<state-condition default=\"enabled\"/></control>");
        InterviewSession session = HouseholdInterview.newSession(new InterviewRulebase("household#2", "household", new ByteArrayInputStream(zip)), null);

        // The image is taken as the first control of the summary screen, and the cast fails if it
        // is any other kind.
        ImageInterviewControl image = (ImageInterviewControl) session.getScreenService().getScreen("qs$s_summary$global$global").getAllControls().get(0);

        assertEquals("logo.png", image.getImageUrl());
    }

    @Test
    void anUnknownScreenOrAMalformedGoalStateIsRefused() {
        InterviewSession session = HouseholdInterview.newSession(rb, null);

        assertThrows(ScreenNotFoundException.class, () -> session.getScreenService().getScreen("qs$nosuch$global$global"));
        // A goal state naming an unknown screen fails the screen lookup before the goal id is
        // checked.
        assertThrows(ScreenNotFoundException.class, () -> InterviewGoal.getGoalFromState(session, "qs$nosuch$global$global$Main"));
        // A known screen with any goal id but Main, or a string without the expected $ parts, is
        // an invalid goal state.
        assertThrows(InvalidGoalStateException.class, () -> InterviewGoal.getGoalFromState(session, "qs$s_applicant$global$global$Other"));
        assertThrows(InvalidGoalStateException.class, () -> InterviewGoal.getGoalFromState(session, "s_applicant"));
    }

    /**
     * Public with a public no-argument constructor, so that the service loader can create it. made
     * counts instances across the whole JVM.
     */
    public static class CountingPlugin implements InterviewSessionPlugin {
        static int made;

        public CountingPlugin() {
            made++;
        }
    }

    @Test
    void aPluginThatFailsToLoadLeavesTheLaterPluginsInPlace() throws Exception {
        Path services = Files.createDirectories(dir.resolve("plugins/META-INF/services"));
        // The service file lists a class that does not exist first and CountingPlugin second.
        Files.writeString(services.resolve(InterviewSessionPlugin.class.getName()), "no.such.Plugin\n" + CountingPlugin.class.getName() + "\n");
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // The new loader's parent is the previous context loader, so engine and test classes still
        // resolve through it. Only the service file comes from the plugins folder.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.resolve("plugins").toUri().toURL()}, before)) {
            Thread.currentThread().setContextClassLoader(loader);
            // The session is created while the new loader is the context loader, because plugin
            // discovery is expected to look there.
            HouseholdInterview.newSession(rb, null);
        } finally {
            // Restored in finally, so that a failure here does not leave the other tests on this
            // thread with the plugin loader.
            Thread.currentThread().setContextClassLoader(before);
        }
        // Exactly one instance shows that the missing first entry did not stop the second, and
        // that the plugin was made once.
        assertEquals(1, CountingPlugin.made);
    }
}
