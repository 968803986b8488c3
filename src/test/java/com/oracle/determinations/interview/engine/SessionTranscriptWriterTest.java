/*
 * Tests the session transcript, the JSON record of the visited screens. The first test answers and
 * visits the applicant screen, writes the transcript, and checks its deployment and screens. It
 * then checks that the summary screen's submit attaches the transcript as a file, and that an
 * older transcript version is refused. The second test adds an explanation control on
 * household_size to the summary screen, answers both screens, and checks the decision report
 * written for that control.
 */
package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.interview.InterviewAttachmentType;
import com.oracle.determinations.interview.engine.exceptions.InvalidTranscriptVersion;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONStringer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTranscriptWriterTest {

    @Test
    void theTranscriptListsTheVisitedScreensAndIsAttachedOnSubmit(@TempDir Path dir) {
        InterviewSession session = HouseholdInterview.newSession(HouseholdInterview.load(dir), null);
        InterviewGoal goal = session.getDefaultGoal();
        HouseholdInterview.submit(goal, HouseholdInterview.applicant("Ann", 450.5));
        session.markScreenVisited(goal.getScreen().getId());

        JSONStringer jw = new JSONStringer();
        // The empty list and version 12.2.21 are passed straight through; the same call with
        // 12.2.20 throws InvalidTranscriptVersion.
        SessionTranscriptWriter.writeTranscript(jw, session, new ArrayList<>(0), "12.2.21");
        JSONObject transcript = new JSONObject(jw.toString());

        assertEquals("household", transcript.getString("deployment"));
        JSONArray screens = transcript.getJSONArray("screens");
        // Only the one screen marked visited is written, and its JSON includes the applicant
        // screen's text About you.
        assertEquals(1, screens.length());
        assertTrue(screens.get(0).toString().contains("About you"), screens.get(0).toString());

        // The summary screen attaches the transcript to the global instance.
        List<InterviewAttachment> files = session.generateScreenSubmitFiles(
                session.getScreenService().getScreen("qs$s_summary$global$global"));
        // One attachment for the summary screen.
        assertEquals(1, files.size());
        // The attachment is named by the deployment name followed by transcript.json, and typed
        // Transcript.
        assertEquals("household transcript.json", files.get(0).getFileName());
        assertEquals(InterviewAttachmentType.Transcript, files.get(0).getType());
        // The attached bytes are the transcript JSON in UTF-8.
        assertEquals("household", new JSONObject(new String(files.get(0).getContent(), StandardCharsets.UTF_8)).getString("deployment"));

        assertThrows(InvalidTranscriptVersion.class, () -> SessionTranscriptWriter.writeTranscript(new JSONStringer(), session, new ArrayList<>(0), "12.2.20"));
    }

    @Test
    void anExplanationWhoseReportListsTheChildrenIsWritten() {
        // Puts an explanation control on household_size in front of the document attachment list.
        byte[] zip = HouseholdInterview.zip("rulebase.exs", "<document-attachment-list>",
                "<explanation-control attr=\"household_size\"><state-condition default=\"enabled\"/></explanation-control><document-attachment-list>");
        InterviewSession session = HouseholdInterview.newSession(
                new InterviewRulebase("household#2", "household", new ByteArrayInputStream(zip)), null);
        InterviewGoal goal = session.getDefaultGoal();
        HouseholdInterview.submit(goal, HouseholdInterview.applicant("Ann", 450.5));
        // The second submit goes to the goal that next returns, which is the children screen, so
        // one child, Bob, is known.
        HouseholdInterview.submit(session.next(goal), HouseholdInterview.children("Bob", 7.0));
        // Only the summary screen is marked visited, so it is screen 0 of the transcript.
        session.markScreenVisited("qs$s_summary$global$global");

        JSONStringer jw = new JSONStringer();
        SessionTranscriptWriter.writeTranscript(jw, session, new ArrayList<>(0), "12.2.21");

        // The test expects the explanation control as the summary screen's second control, index
        // 1.
        JSONObject report = new JSONObject(jw.toString()).getJSONArray("screens").getJSONObject(0)
                .getJSONArray("controls").getJSONObject(1).getJSONObject("decisionReport");
        // The report lists its children relationship with one target, which follows from the
        // single child submitted.
        assertEquals("children", report.getJSONArray("children").getJSONObject(0).getString("relationshipId"));
        assertEquals(1, report.getJSONArray("children").getJSONObject(0).getJSONArray("targets").length());
    }
}
