package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.engine.exceptions.InvalidFileExtensionException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class SessionDataTest {

    private final Rulebase rb = HouseholdRulebase.load();
    private final Session session = new Session(rb);

    @Test
    void exportedSessionDataImportsIntoANewSessionWithTheSameValues() throws Exception {
        EntityInstance global = HouseholdRulebase.household(session);
        global.setAttributeValue("application_time", new Date(1709820300000L));
        global.setAttributeValue("appointment_time", new TimeOfDay(9, 30, 0));
        global.setAttributeValue("weekly_income", new TemporalValue(600.0, new YearMonthDay(2024, 7, 1), 450.0));
        session.think();
        StringWriter xml = new StringWriter();
        SessionUtils.exportSession(session, xml);

        Session copy = new Session(rb);
        SessionUtils.importSession(copy, new StringReader(xml.toString()));
        copy.think();

        EntityInstance copyGlobal = copy.getGlobalEntityInstance();
        for (Attribute attr : rb.getGlobalEntity().getAttributes()) {
            assertEquals(attr.getValue(global), attr.getValue(copyGlobal), attr.getName());
        }
        Relationship children = rb.getRelationship("children", "global");
        assertEquals(2, children.getKnownTargets(copyGlobal).size());
        assertEquals(12.0, children.getKnownTargets(copyGlobal).get(1).getAttributeValue("child_age"));
    }

    @Test
    void jsonExportHoldsValuesChildrenAndUploads() {
        EntityInstance global = HouseholdRulebase.household(session);
        byte[] payslip = "net 450.50".getBytes(StandardCharsets.UTF_8);
        global.setUploads("documents", List.of(new UploadFile(payslip, "payslip.txt")));
        session.think();
        StringBuilder out = new StringBuilder();

        SessionUtils.exportSessionJSON(new JSONWriter(out), session, rb.getTimeZone(), false, true);

        JSONObject json = new JSONObject(out.toString());
        assertEquals(Boolean.TRUE, json.get("is_eligible"));
        assertEquals("2010-05-17", json.getString("date_of_birth"));
        assertEquals("Cat", json.getJSONArray("children").getJSONObject(1).getString("child_name"));
        assertEquals(Base64.getEncoder().encodeToString(payslip),
                json.getJSONArray("documents").getJSONObject(0).getString("data"));
    }

    @Test
    void localUploadStorageGivesBackTheStoredFile() {
        UploadStorageHandlerLocal storage = new UploadStorageHandlerLocal();
        UploadFile file = new UploadFile(new byte[] {1, 2, 3}, "Scan.PDF");

        UploadRef ref = storage.addFile(file);

        assertEquals("pdf", ref.getFileExtension());
        assertSame(file, storage.getFile(ref));
        // the upload group only takes txt and pdf files
        EntityInstance global = session.getGlobalEntityInstance();
        assertThrows(InvalidFileExtensionException.class,
                () -> global.setUploads("documents", List.of(new UploadFile(new byte[1], "run.exe"))));
    }
}
