/*
 * Checks JSONSessionData.load, which reads the client's data JSON into interview user data for a
 * session and screen template. The main test writes a session's values out with JSONDataWriter and
 * loads that same JSON back, so writer and reader must agree on every value type. The other tests
 * load hand-made JSON. One checks that a child left out of its containment is deleted, and the
 * other checks that a date-time that does not exist in the rulebase time zone is rejected.
 * householdSession builds the shared session with known values.
 */
package com.oracle.determinations.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceStatus;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.web.v2_0.exceptions.JSONDateTimeNotExistError;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONSessionData;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONSessionDataTest {

    /** Global attributes of every value type: text, date, date-time, time of day, currency, number, boolean, a temporal boolean and an unknown text. */
    private static final String[] GLOBAL_ATTRS = { "applicant_name", "date_of_birth", "application_time", "appointment_time",
            "weekly_income", "household_size", "is_eligible", "is_adult", "greeting" };

    /**
     * This is a shortcut for the global instance identifier, used as the child's parent and in the
     * containment checks.
     */
    private static final InterviewInstanceIdentifier GLOBAL = InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;

    /** A session with a value of every type, written as extension data so the data writer writes them all. */
    private static InterviewSession householdSession() {
        // The extension data file is a JSON string array joined from GLOBAL_ATTRS with
        // child_support appended, such as ["applicant_name", …, "greeting", "child_support"].
        InterviewRulebase rb = WebTestModel.rulebase(Map.of("interview-theme/resources/opm.extension.data.json",
                "[\"" + String.join("\",\"", GLOBAL_ATTRS) + "\",\"child_support\"]"));
        InterviewUserData data = new InterviewUserData();
        InterviewEntityInstance global = data.getGlobalInstance();
        global.setAttribute("applicant_name", "Ann Lee");
        global.setAttribute("date_of_birth", new YearMonthDay(1980, 2, 29));
        // The value is parsed in the rulebase's own time zone, so the ISO string written later
        // matches the text checked at the end.
        global.setAttribute("application_time", DateTimeFormatter.parseISO(rb.getTimeZone(), "2024-03-10T10:30:00"));
        global.setAttribute("appointment_time", new TimeOfDay(9, 5, 0));
        global.setAttribute("weekly_income", 450.5);
        // The child is created with ADD status and an uncertain child_support value.
        data.createInstance(new InterviewInstanceIdentifier("child", "c1"), GLOBAL, InterviewInstanceStatus.ADD)
                .setAttribute("child_support", Uncertain.INSTANCE);
        // Attributes not set here are compared against whatever the rule session holds for them.
        return new InterviewSession(rb, WebTestModel.LOCALE, new PluginRegistry(), null, data, null);
    }

    @Test
    void readsBackEveryValueTypeTheDataWriterWrites() {
        InterviewSession session = householdSession();
        InterviewGoal goal = session.getDefaultGoal();

        // The writer puts the data of the default goal's screen into the empty object it is given.
        JSONObject json = JSONDataWriter.write(new JSONObject(), goal);
        // Loading uses the same session and that screen's template, so the read data can be
        // compared with the rule session value by value.
        InterviewUserData read = JSONSessionData.load(json, session, goal.getScreen().getTemplate()).getUserData();

        EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
        for (String name : GLOBAL_ATTRS) {
            // The attribute name is the failure message, so a mismatch names the value that did
            // not survive the round trip.
            assertEquals(global.getEntity().getAttribute(name).getValue(global), read.getGlobalInstance().getValue(name), name);
        }
        assertInstanceOf(TemporalValue.class, read.getGlobalInstance().getValue("is_adult"));
        assertNull(read.getGlobalInstance().getValue("greeting"));
        InterviewEntityInstance child = read.findInstance("child", "c1");
        assertSame(Uncertain.INSTANCE, child.getValue("child_support"));
        // c1 is already known to the session, so the read copy has UPDATE status, not a second
        // ADD.
        assertEquals(InterviewInstanceStatus.UPDATE, child.getStatus());
        assertEquals(Boolean.TRUE, read.isContainmentComplete(GLOBAL, "child"));

        String text = json.toString();
        // The JSON text keeps dates, date-times and times as ISO strings with no zone offset, and
        // writes at least one value as an empty object.
        assertTrue(text.contains("\"1980-02-29\"") && text.contains("\"2024-03-10T10:30:00\"") && text.contains("\"09:05:00\"")
                && text.contains("\"value\":{}"), text);
    }

    @Test
    void aChildLeftOutOfItsContainmentIsDeleted() {
        InterviewSession session = householdSession();
        InterviewGoal goal = session.getDefaultGoal();
        // Only the relationship is sent: its target list names c2 and leaves out the c1 that the
        // session holds.
        JSONObject json = new JSONObject("{\"data\":[{\"entityId\":\"global\",\"instances\":[{\"entityId\":\"global\",\"instanceId\":\"global\","
                + "\"relationships\":[{\"relationshipId\":\"children\",\"targets\":[\"c2\"]}]}]}]}");

        InterviewUserData read = JSONSessionData.load(json, session, goal.getScreen().getTemplate()).getUserData();

        // c1, absent from the full target list, is marked for deletion, and c2, unknown to the
        // session, is added.
        assertEquals(InterviewInstanceStatus.DELETE, read.findInstance("child", "c1").getStatus());
        assertEquals(InterviewInstanceStatus.ADD, read.findInstance("child", "c2").getStatus());
        assertEquals(Boolean.TRUE, read.isContainmentComplete(GLOBAL, "child"));
    }

    @Test
    void rejectsADateTimeThatTheTimeZoneSkips() {
        InterviewSession session = WebTestModel.newSession(WebTestModel.rulebase(Map.of()));
        // 2:30 on 10 March 2024 falls in New York's daylight saving gap.
        JSONObject json = new JSONObject("{\"data\":[{\"entityId\":\"global\",\"instances\":[{\"entityId\":\"global\",\"instanceId\":\"global\","
                + "\"attributes\":[{\"attributeId\":\"application_time\",\"value\":\"2024-03-10T02:30:00\"}]}]}]}");

        // load throws here rather than collecting the error, and the exception names both the
        // attribute and the instance it came from.
        JSONDateTimeNotExistError ex = assertThrows(JSONDateTimeNotExistError.class,
                () -> JSONSessionData.load(json, session, session.getDefaultGoal().getScreen().getTemplate()));
        assertEquals("application_time", ex.getAttributeId());
        assertEquals(GLOBAL, ex.getEntityInstanceIdentifier());
    }
}
