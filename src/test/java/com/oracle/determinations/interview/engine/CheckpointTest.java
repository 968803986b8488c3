package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.checkpoints.AttributeMetadata;
import com.oracle.determinations.interview.engine.checkpoints.CheckpointInspector;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckpointTest {

    @TempDir
    static Path dir;
    private static InterviewRulebase rb;
    private static InterviewGoal goal;
    private static byte[] checkpoint;

    /** A session on the children screen, with the applicant's answers and one child, checkpointed. */
    @BeforeAll
    static void checkpoint() {
        rb = HouseholdInterview.load(dir);
        InterviewSession session = HouseholdInterview.newSession(rb, null);
        goal = session.getDefaultGoal();
        HouseholdInterview.submit(goal, HouseholdInterview.applicant("Ann", 450.5));
        goal = session.next(goal);
        HouseholdInterview.submit(goal, HouseholdInterview.children("Bob", 19.0));
        checkpoint = session.createCheckpoint(goal, new JSONObject().put("note", "back soon"));
    }

    @Test
    void aLoadedCheckpointRestoresTheValuesAndTheGoal() {
        LoadedCheckpoint cp = LoadedCheckpoint.load(new ByteArrayInputStream(checkpoint), rb.getRulebase(), false);
        assertFalse(cp.isRulebaseChanged());
        assertEquals("back soon", cp.getAppData().getString("note"));

        InterviewSession restored = new InterviewSession(rb, "en-US", new PluginRegistry(), null, cp.getSessionData(), null);
        InterviewGoal restoredGoal = InterviewGoal.getGoalFromState(restored, cp.getGoalState());

        assertEquals(goal.getGoalState(), restoredGoal.getGoalState());
        Session s = restored.getRuleSession();
        assertEquals(450.5, ((Number) s.getRulebase().getGlobalEntity().getAttribute("weekly_income").getValue(s.getGlobalEntityInstance())).doubleValue());
        assertNotNull(s.getRulebase().getEntity("child").getEntityInstance(s, "Bob"));
    }

    @Test
    void theInspectorReadsACheckpointWithoutThePolicyModel() {
        CheckpointInspector inspector = CheckpointInspector.load(new ByteArrayInputStream(checkpoint));

        assertEquals("household-2024-01-15", inspector.getRulebaseId());
        assertEquals(goal.getGoalState(), inspector.getGoalState());
        assertEquals("back soon", inspector.getAppData().getString("note"));
        assertEquals("global", inspector.getMetadata().getEntById("child").getParentEntity().getName());
        assertEquals("children", inspector.getMetadata().getEntById("child").getContainingRelationship().getName());
        AttributeMetadata income = inspector.getMetadata().getAttrById("weekly_income");
        assertEquals(AttributeType.CURRENCY, income.getValueType());
        assertEquals("the applicant's weekly income", income.getText());
        assertEquals("Ann", inspector.getSessionData().getGlobalInstance().getValue("applicant_name"));
        InterviewEntityInstance bob = inspector.getSessionData().findInstance("child", "Bob");
        assertEquals(19.0, ((Number) bob.getValue("child_age")).doubleValue());
        assertTrue(inspector.getAttachments().isEmpty());
    }

    @Test
    void aStaleCheckpointIsRefusedUnlessStaleDataMayBeDropped() throws IOException {
        // The checkpoint of an older model, whose attribute weekly_wage the current model lacks.
        byte[] stale = replaceInEntries(checkpoint, "weekly_income", "weekly_wage");

        SessionRestoreException ex = assertThrows(SessionRestoreException.class,
                () -> LoadedCheckpoint.load(new ByteArrayInputStream(stale), rb.getRulebase(), false));
        assertTrue(ex.getMessage().contains("weekly_wage"), ex.getMessage());

        LoadedCheckpoint cp = LoadedCheckpoint.load(new ByteArrayInputStream(stale), rb.getRulebase(), true);
        assertFalse(cp.getSessionData().getGlobalInstance().hasAttributeValue("weekly_wage"));
        assertEquals("Ann", cp.getSessionData().getGlobalInstance().getValue("applicant_name"));
    }

    private static byte[] replaceInEntries(byte[] zip, String from, String to) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream zos = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                zos.putNextEntry(new ZipEntry(e.getName()));
                zos.write(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
