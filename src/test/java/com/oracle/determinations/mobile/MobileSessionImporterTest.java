/*
 * Checks that session data round-trips through XML with its attachments: a session on the hub's
 * site inspection model gets a text value, one uploaded photo and a signature on its global
 * instance, the exporter writes that as XML, and the importer reads it into a second session built
 * on the same rulebase. The two sessions share only the rulebase, so everything the second holds
 * came through the XML, and file names and bytes must match exactly.
 */
package com.oracle.determinations.mobile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.mobile.platform.controller.local.AbstractMobileSessionContext;
import com.oracle.determinations.mobile.platform.util.MobileSessionExporter;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

/**
 * The session data an assessment is submitted and seeded with: what MobileSessionExporter writes,
 * attachments and signatures included, MobileSessionImporter reads back into a new session.
 */
class MobileSessionImporterTest {

    @Test
    void attachmentsAndSignatureComeBackWithTheValues() throws Exception {
        InterviewRulebase rulebase = siteInspection();
        InterviewSession before = new InterviewSession(rulebase, "en-US", new PluginRegistry(), null, null, null);
        EntityInstance applicant = before.getRuleSession().getGlobalEntityInstance();
        rulebase.getRulebase().getAttribute("site_name", "global").setValue(applicant, "North depot");
        // A list of uploads under the name photos, holding one file of four bytes.
        applicant.setUploads("photos", List.of(new UploadFile(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 }, "exit.jpg")));
        applicant.setSignature(new UploadFile(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, "signature.png"));

        StringWriter xml = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
        // Writes the data of the session's default goal into the string.
        MobileSessionExporter.writeSessionData(writer, before.getDefaultGoal(), true, true);
        // Closed before the text is read back.
        writer.close();

        InterviewSession after = new InterviewSession(rulebase, "en-US", new PluginRegistry(), null, null, null);
        // The second session starts empty, so the values below came from the XML.
        AbstractMobileSessionContext.importSessionDataXMLIntoSession(after, new StringReader(xml.toString()));
        EntityInstance imported = after.getRuleSession().getGlobalEntityInstance();
        assertEquals("North depot", rulebase.getRulebase().getAttribute("site_name", "global").getValue(imported));
        List<UploadFile> files = imported.getUploads("photos");
        assertEquals(1, files.size());
        assertEquals("exit.jpg", files.get(0).getFileName());
        // Compared by content, so the binary data must survive the XML unchanged.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 }, files.get(0).getData());
        assertEquals("signature.png", imported.getSignature().getFileName());
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, imported.getSignature().getData());
    }

    /** The policy model the local hub of the tests serves, zipped. */
    private static InterviewRulebase siteInspection() throws Exception {
        // Zips version 1 of the hub's deployment test folder and loads it under the same name.
        byte[] zip = HouseholdRulebase.zipFolder("mobile/hub/deployments/Site Inspection/1");
        return new InterviewRulebase("Site Inspection", "Site Inspection", new ByteArrayInputStream(zip));
    }
}
