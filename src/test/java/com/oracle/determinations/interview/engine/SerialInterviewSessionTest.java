/*
 * Checks that an interview session survives Java serialisation. roundTrip wraps the session in a
 * SerialInterviewSession, writes and reads it with object streams, and rebuilds a live session
 * with create against the same InterviewRulebase. The first test checks restored answers, visited
 * screens and the next default screen, and that wrapping is refused during an open transaction.
 * The second checks a temporal income whose change point holds a number.
 */
package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.interview.engine.exceptions.InterviewSerialisationException;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.List;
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
        // Submitting the applicant answers and marking the applicant screen visited moves the
        // default goal on, and the copy must show the children screen as the next goal.
        session.markScreenVisited(goal.getScreen().getId());

        InterviewSession copy = roundTrip(session, rb);

        Session s = copy.getRuleSession();
        assertEquals("Ann", s.getRulebase().getGlobalEntity().getAttribute("applicant_name").getValue(s.getGlobalEntityInstance()));
        assertEquals(Set.of("qs$s_applicant$global$global"), copy.getVisitedScreens());
        assertEquals("qs$s_children$global$global", copy.getDefaultGoal().getScreen().getId());

        // This comes after the round trip, while the session above could still be serialised; once
        // a transaction is open, the SerialInterviewSession constructor throws.
        session.beginTransaction();
        assertThrows(InterviewSerialisationException.class, () -> new SerialInterviewSession(session));
    }

    @Test
    void aSessionWithATemporalIncomeThatChangesToANumberSurvivesJavaSerialisation(@TempDir Path dir) throws Exception {
        InterviewRulebase rb = HouseholdInterview.load(dir);
        InterviewSession session = HouseholdInterview.newSession(rb, null);
        YearMonthDay drop = new YearMonthDay(2024, 7, 1);
        session.getRuleSession().getGlobalEntityInstance()
                .setAttributeValue("weekly_income", new TemporalValue(600.0, List.of(new ChangePoint(drop, 450.0))));

        Session s = roundTrip(session, rb).getRuleSession();

        TemporalValue income = (TemporalValue) s.getGlobalEntityInstance().getAttributeValue("weekly_income");
        // The value from the change point, read at its own date, must come back as 450.0 after the
        // round trip.
        assertEquals(450.0, income.valueAtDate(drop));
    }

    private static InterviewSession roundTrip(InterviewSession session, InterviewRulebase rb) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new SerialInterviewSession(session));
        }
        SerialInterviewSession serial;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            serial = (SerialInterviewSession) in.readObject();
        }
        // The restored session is built with a new PluginRegistry and the rulebase passed in; the
        // other arguments are null.
        return serial.create(new PluginRegistry(), null, rb, null);
    }
}
