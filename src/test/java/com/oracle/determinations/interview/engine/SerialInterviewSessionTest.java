/*
 * Checks that an interview session survives Java serialisation through SerialInterviewSession. The
 * session answers the applicant screen and marks it visited. It is written with
 * ObjectOutputStream, read back, and rebuilt against the same rulebase. The copy must keep the
 * answer and the visited screen, and go on to the children screen. Serialising is refused while a
 * transaction is open.
 */
package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.exceptions.InterviewSerialisationException;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerialInterviewSessionTest {

    @Test
    void aSessionSurvivesJavaSerialisationWithItsVisitedScreens(@TempDir Path dir) throws Exception {
        InterviewRulebase rb = HouseholdInterview.load(dir);
        InterviewSession session = HouseholdInterview.newSession(rb, null);
        InterviewGoal goal = session.getDefaultGoal();
        HouseholdInterview.submit(goal, HouseholdInterview.applicant("Ann", 450.5));
        // Submitting does not mark a screen visited, so the test marks it explicitly.
        session.markScreenVisited(goal.getScreen().getId());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new SerialInterviewSession(session));
        }
        SerialInterviewSession serial;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            serial = (SerialInterviewSession) in.readObject();
        }
        // The copy is rebuilt against the same rulebase with a new plugin registry and no
        // configuration.
        InterviewSession copy = serial.create(new PluginRegistry(), null, rb, null);

        Session s = copy.getRuleSession();
        assertEquals("Ann", s.getRulebase().getGlobalEntity().getAttribute("applicant_name").getValue(s.getGlobalEntityInstance()));
        assertEquals(Set.of("qs$s_applicant$global$global"), copy.getVisitedScreens());
        // Since the applicant screen is answered, the copy's default goal moves on to the children
        // screen.
        assertEquals("qs$s_children$global$global", copy.getDefaultGoal().getScreen().getId());

        // A transaction left open makes the SerialInterviewSession constructor throw.
        session.beginTransaction();
        assertThrows(InterviewSerialisationException.class, () -> new SerialInterviewSession(session));
    }
}
