/*
 * Checks the web templating engine against an application context whose files live in a map rather
 * than on disk. The first test merges a page template that pulls in a second template named by one
 * of its properties. The second test turns two errors into JSON through JSONDataWriter.writeError,
 * with message texts that are themselves templates and read fields of the error.
 */
package com.oracle.determinations.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.interview.web.common.exceptions.error.CaptchaValidationError;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.error.InterviewNotCompleteError;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplatingEngineTest {

    @Test
    void mergesATemplateWithTheTemplatesItParses() {
        // Only the templates folder is filled, so any other template name reaches the loader in
        // WebTestModel.appContext with no entry and fails there.
        TemplatingEngine engine = WebTestModel.appContext(Map.of(
                "templates/page.vm", "<h1>$page-title</h1>#parse($content-template)",
                "templates/content.vm", "<p>$encoder.htmlEncode($text)</p>")).getDefaultResourceManager().getTemplateEngine();
        OPAExtendedProperties props = new OPAExtendedProperties();
        props.put("page-title", "Household");
        // $content-template resolves to content.vm, so #parse renders templates/content.vm with
        // the same properties, and its output follows the </h1> with nothing between them.
        props.put("content-template", "content.vm");
        props.put("text", "a<b & 'c'");
        props.put("encoder", new EncodingUtils());

        // htmlEncode turns the three special characters of "a<b & 'c'" into &lt;, &amp; and &#39;,
        // while the letters and spaces stay as they are.
        assertEquals("<h1>Household</h1><p>a&lt;b &amp; &#39;c&#39;</p>", engine.mergeTemplate("page.vm", props));
        // nosuch.vm has no entry in the map, so the loader's MissingResourceError reaches the
        // caller.
        assertThrows(MissingResourceError.class, () -> engine.mergeTemplate("nosuch.vm", props));
    }

    @Test
    void errorMessagesAreEvaluatedWithTheErrorAsE() {
        TemplatingEngine engine = WebTestModel.appContext(Map.of()).getDefaultResourceManager().getTemplateEngine();
        JSONObject messages = new JSONObject().put("CaptchaValidationError", "Wrong answer for $e.controlId")
                .put("GenericErrorMessage", "Error: $e.message");

        // CaptchaValidationError has its own key in messages, so that text is used, and
        // $e.controlId is filled with global_global_g_3; the class written to the JSON is
        // ControlError.
        JSONObject captcha = JSONDataWriter.writeError(messages, false, new CaptchaValidationError("global_global_g_3"), engine);
        // InterviewNotCompleteError has no key of its own in messages, so writeError falls back to
        // GenericErrorMessage, and $e.message becomes the error's getMessage().
        JSONObject other = JSONDataWriter.writeError(messages, false, new InterviewNotCompleteError(), engine);

        assertEquals("Wrong answer for global_global_g_3", captcha.getString("message"));
        assertEquals("ControlError", captcha.getString("class"));
        assertEquals("Error: " + new InterviewNotCompleteError().getMessage(), other.getString("message"));
    }
}
