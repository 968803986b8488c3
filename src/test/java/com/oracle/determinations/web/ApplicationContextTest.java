/*
 * Round-trips an interview checkpoint through the application context. The first test fills the
 * global instance of a new session, writes a checkpoint for its default goal together with a small
 * app-data object, then loads those bytes back through loadCheckpoint against the same rulebase
 * and locale. It checks that the goal state, the app data and a stored answer all come back. The
 * second test feeds bytes that are no checkpoint and expects the failure inside the returned
 * result rather than as a thrown exception.
 */
package com.oracle.determinations.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ApplicationContextTest {

    @Test
    void aCheckpointIsRestoredOnItsScreenWithItsAppData() {
        // An empty map adds no resources to the test model rulebase.
        InterviewRulebase rb = WebTestModel.rulebase(Map.of());
        ApplicationContext app = WebTestModel.appContext(Map.of());
        InterviewUserData data = new InterviewUserData();
        data.getGlobalInstance().setAttribute("applicant_name", "Ann Lee");
        data.getGlobalInstance().setAttribute("weekly_income", 450.5);
        InterviewSession session = new InterviewSession(rb, WebTestModel.LOCALE, new PluginRegistry(), null, data, null);
        InterviewGoal goal = session.getDefaultGoal();
        // The app data is stored in the checkpoint bytes next to the goal, so it can be compared
        // after loading.
        byte[] checkpoint = session.createCheckpoint(goal, new JSONObject().put("InterviewFence", "s_applicant"));

        RestoredSession restored = app.loadCheckpoint(rb, WebTestModel.LOCALE, new ByteArrayInputStream(checkpoint));

        // An empty error list is the success signal here, since restore problems are collected in
        // the result and not thrown.
        assertEquals(0, restored.getErrors().size());
        assertEquals(goal.getGoalState(), restored.getGoal().getGoalState());
        assertEquals("s_applicant", restored.getAppData().getString("InterviewFence"));
        InterviewSession back = restored.getSession();
        assertEquals("Ann Lee", back.getRuleSession().getGlobalEntityInstance().getEntity().getAttribute("applicant_name")
                .getValue(back.getRuleSession().getGlobalEntityInstance()));
    }

    @Test
    void aCheckpointThatCanNotBeReadGivesAnError() {
        RestoredSession restored = WebTestModel.appContext(Map.of()).loadCheckpoint(WebTestModel.rulebase(Map.of()), WebTestModel.LOCALE,
                new ByteArrayInputStream("not a checkpoint".getBytes(StandardCharsets.UTF_8)));

        // The read failure is reported as the first collected error, and no session is built.
        assertInstanceOf(SessionRestoreException.class, restored.getErrors().get(0));
        assertNull(restored.getSession());
    }
}
