/*
 * Tests document generation from one interview shared by the class. The @BeforeAll method loads
 * the household model, answers the applicant screen and then the children screen, and keeps the
 * global entity instance. Each test then asks the session for a document by id and format, and
 * searches the output as text. Two tests build their own sessions from a model zip with one text
 * edited. One checks that a model with internal properties still loads and renders. The other
 * checks that a bad field marker and an unknown document id are refused.
 */
package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Documents of the household interview: the XML data without a renderer, and RTF, HTML and PDF
 * documents and a filled PDF form through the renderer stand-in (stubs/oracle/xdo).
 */
class DocumentGenerationTest {

    @TempDir
    static Path dir;
    /**
     * Shared by every test and already answered, so a test that submitted more data here would
     * change what the other tests see, and JUnit does not fix their order.
     */
    private static InterviewSession session;
    private static EntityInstance global;

    @BeforeAll
    static void interview() {
        // Writes household.zip into the folder and loads it back through a policy model manager.
        InterviewRulebase rb = HouseholdInterview.load(dir);
        session = HouseholdInterview.newSession(rb, null);
        InterviewGoal goal = session.getDefaultGoal();
        HouseholdInterview.submit(goal, HouseholdInterview.applicant("Ann", 450.5));
        // The children answers must go to the goal that next returns after the applicant submit,
        // not to the first goal, or they would be applied to the applicant screen.
        HouseholdInterview.submit(session.next(goal), HouseholdInterview.children("Bob", 7.0));
        global = session.getRuleSession().getGlobalEntityInstance();
    }

    private static String text(BufferedResource doc) {
        // ISO-8859-1 maps each byte to exactly one char, so binary PDF bytes come through
        // unchanged and plain ASCII markers can still be found with contains.
        return new String(StreamUtils.readAll(doc.getContent()), StandardCharsets.ISO_8859_1);
    }

    @Test
    void theDataOfADocumentIsWrittenAsXml() {
        // The xml format gives the document's data with no template applied, so the check is on
        // element names and value states.
        BufferedResource doc = session.generateDocument("letter", "xml", global);

        String xml = text(doc);
        // The answered name is written with the state known inside an element named after the
        // attribute, applicant_name plus _value.
        assertTrue(xml.contains("<applicant_name_value><value state=\"known\">Ann</value></applicant_name_value>"), xml);
        assertTrue(xml.contains("<child id=\"Bob\">"), xml);
    }

    @Test
    void anRtfTemplateIsFilledAsRtfHtmlAndPdf() {
        String rtf = text(session.generateDocument("letter", "rtf", global));
        assertTrue(rtf.contains("Dear Ann,\\par"), rtf);
        // The submitted 450.5 is formatted as currency with two decimals, $450.50.
        assertTrue(rtf.contains("your weekly income is $450.50"), rtf);
        // In the Java string, \\par and \\tab stand for the RTF control words, and the age 7.0
        // comes out as 7.
        assertTrue(rtf.contains("Child: Bob\\tab 7\\par"), rtf);
        assertTrue(rtf.contains("Eligible: Yes"), rtf);

        String html = text(session.generateDocument("letter", "html", global));
        assertTrue(html.contains("<p>Dear Ann,</p>"), html);

        BufferedResource pdf = session.generateDocument("letter", "pdf", global);
        assertEquals("application/pdf", pdf.getMimeType());
        // Checks the PDF header and that the greeting appears as a string operand followed by the
        // ' text operator.
        assertTrue(text(pdf).startsWith("%PDF-1.4") && text(pdf).contains("(Dear Ann,) '"));
    }

    @Test
    void aPdfFormIsFilledFieldByField() {
        String pdf = text(session.generateDocument("form", "pdf", global));

        // Each form field receives its answer as a /V entry; NeedAppearances true asks a PDF
        // viewer to redraw the field appearances from those values.
        assertTrue(pdf.contains("/V (Ann) /Type /Annot"), pdf);
        assertTrue(pdf.contains("/V ($450.50)"), pdf);
        assertTrue(pdf.contains("/NeedAppearances true"), pdf);
    }

    @Test
    void aDocumentWithInternalPropertiesIsLoadedAndGenerated() {
        // Replaces every empty attributes element in rulebase.exs with one followed by an internal
        // property x of type string.
        byte[] zip = HouseholdInterview.zip("rulebase.exs", "<attributes/>",
                "<attributes/><internal-properties><property name=\"x\" type=\"string\">y</property></internal-properties>");

        // The timeout runs the load on another thread and fails it after 10 seconds, so a model
        // that hangs while loading fails the test rather than stalling the run.
        InterviewSession withProps = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> HouseholdInterview.newSession(
                new InterviewRulebase("household#3", "household", new ByteArrayInputStream(zip)), null));

        String rtf = text(withProps.generateDocument("letter", "rtf", withProps.getRuleSession().getGlobalEntityInstance()));
        assertTrue(rtf.contains("Dear"), rtf);
    }

    @Test
    void aBadRepeatingFieldMarkerOrAnUnknownDocumentIsRefused() {
        // Replaces the tooltip text in the form template with a rep_field marker whose value the
        // generator refuses.
        byte[] zip = HouseholdInterview.zip("templates/en-US/form.pdf", "/TU (Your name)", "/TU (<?rep_field=\"T1_Gx\"?>)");
        InterviewSession marked = HouseholdInterview.newSession(
                new InterviewRulebase("household#2", "household", new ByteArrayInputStream(zip)), null);

        DocumentGenerationException ex = assertThrows(DocumentGenerationException.class,
                () -> marked.generateDocument("form", "pdf", marked.getRuleSession().getGlobalEntityInstance()));
        // The message names the field the marker was put on, applicant_name_value.
        assertTrue(ex.getMessage().contains("Invalid value for rep_field in field 'applicant_name_value'"), ex.getMessage());

        // An unknown document id is refused with the same exception type, here through the shared
        // session.
        assertThrows(DocumentGenerationException.class, () -> session.generateDocument("nosuch", "pdf", global));
    }
}
