/*
 * Checks the screen JSON that the controller builds for the household model, without HTTP. A
 * session and its session context come from WebTestModel, and getScreenData gives the first page.
 * Each following page comes from submitAndNext, fed the previous page's own data with its values
 * filled in. The goal for each submit is rebuilt from that page's goalState, so pages must be used
 * in order. The helpers describe, entity and instance read the page JSON and fail the test when
 * something is absent.
 */
package com.oracle.determinations.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONScreenWriterTest {

    @Test
    void theHouseholdScreensGoOutAsScreenJSON() {
        InterviewSession session = WebTestModel.newSession(WebTestModel.rulebase(Map.of()));
        SessionContext ctx = WebTestModel.sessionContext(session, WebTestModel.appContext(Map.of()));

        JSONObject page = JSONController.getScreenData(ctx, session.getDefaultGoal(), false, null);
        JSONObject screen = page.getJSONObject("screen");
        assertEquals("About you", screen.getString("title"));
        assertEquals("Next", screen.getString("action"));
        // Each control is described as type, attribute and data type. The attachment control has
        // neither of the last two, so its entry ends in two spaces.
        assertEquals(List.of("TextInput applicant_name text", "CurrencyInput weekly_income currency", "Attachment  "),
                describe(screen.getJSONArray("controls")));
        // There are three stages with the first one current, and it points at this page's own goal
        // state.
        JSONArray stages = screen.getJSONArray("stages");
        assertEquals(3, stages.length());
        assertTrue(stages.getJSONObject(0).getBoolean("isCurrent"));
        assertEquals(page.getString("goalState"), stages.getJSONObject(0).getString("goalState"));

        // The client answers with the data it was given, its values filled in.
        instance(page, "global", "global").getJSONArray("attributes").getJSONObject(0).put("value", "Ann Lee");
        instance(page, "global", "global").getJSONArray("attributes").getJSONObject(1).put("value", 450.5);
        // Only the data part of the page is sent back, as the client sends it.
        JSONObject next = JSONController.submitAndNext(ctx, goal(session, page), new JSONObject().put("data", page.get("data")));

        JSONObject collect = next.getJSONObject("screen").getJSONArray("controls").getJSONObject(0);
        assertEquals("Your children", next.getJSONObject("screen").getString("title"));
        assertEquals("EntityCollect", collect.getString("type"));
        assertEquals("children", collect.getString("relationshipId"));
        // There are no children yet, so the collect control lists no instances and offers a
        // template for a new one.
        assertEquals(0, collect.getJSONArray("instances").length());
        assertEquals(List.of("TextInput child_name text", "NumberInput child_age number"),
                describe(collect.getJSONObject("templateInstance").getJSONArray("controls")));

        // A new child: listed under the containment relationship and given as an instance of its entity.
        instance(next, "global", "global").getJSONArray("relationships").getJSONObject(0).put("targets", new JSONArray().put("c1"));
        // The child entity must already be in the page data, even with no instances, or entity
        // fails the test. The new instance names global as its parent, matching the relationship
        // target just set.
        entity(next, "child").getJSONArray("instances").put(new JSONObject("{\"entityId\":\"child\",\"instanceId\":\"c1\","
                + "\"parentId\":{\"entityId\":\"global\",\"instanceId\":\"global\"},"
                + "\"attributes\":[{\"attributeId\":\"child_name\",\"value\":\"Bo\"},{\"attributeId\":\"child_age\",\"value\":7}]}"));
        JSONObject summary = JSONController.submitAndNext(ctx, goal(session, next), new JSONObject().put("data", next.get("data")))
                .getJSONObject("screen");

        assertEquals("Submit", summary.getString("action"));
        JSONArray controls = summary.getJSONArray("controls");
        // text is rawText with both placeholders filled in; the size 2 is the applicant plus the
        // one child.
        assertEquals("Ann Lee, your household has 2 people.", controls.getJSONObject(0).getString("text"));
        assertEquals("%applicant_name%, your household has %household_size% people.", controls.getJSONObject(0).getString("rawText"));
        JSONObject doc = controls.getJSONObject(1);
        assertEquals("Document", doc.getString("type"));
        // Only the prefix is checked, which names the letter in RTF; the rest of the URL varies.
        assertTrue(doc.getString("url").startsWith("/web/document/household/en-US/letter/rtf/"), doc.getString("url"));
    }

    private static InterviewGoal goal(InterviewSession session, JSONObject page) {
        // This rebuilds the goal the page was produced for from its goalState string.
        return InterviewGoal.getGoalFromState(session, page.getString("goalState"));
    }

    /** Each control as "type attribute dataType". */
    private static List<String> describe(JSONArray controls) {
        List<String> list = new ArrayList<>();
        for (Object c : controls) {
            JSONObject ctrl = (JSONObject) c;
            // optString keeps controls without attributeId or dataType in the list, with empty
            // parts.
            list.add(ctrl.getString("type") + " " + ctrl.optString("attributeId") + " " + ctrl.optString("dataType"));
        }
        return list;
    }

    private static JSONObject entity(JSONObject page, String entityId) {
        for (Object e : page.getJSONArray("data")) {
            if (((JSONObject) e).getString("entityId").equals(entityId)) {
                return (JSONObject) e;
            }
        }
        // Throwing AssertionError reports the missing entity as a test failure rather than a null
        // dereference.
        throw new AssertionError("No entity " + entityId);
    }

    private static JSONObject instance(JSONObject page, String entityId, String instanceId) {
        for (Object i : entity(page, entityId).getJSONArray("instances")) {
            if (((JSONObject) i).getString("instanceId").equals(instanceId)) {
                return (JSONObject) i;
            }
        }
        // Same as entity: an absent instance fails the test with its id.
        throw new AssertionError("No instance " + instanceId);
    }
}
