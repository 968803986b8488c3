/*
 * Drives the whole web interview server end to end over HTTP. start runs once for all tests: it
 * boots the decision service, writes both zipped models into a temporary folder, and points the
 * server at them and at the scanner through system properties, which stop clears again. Each test
 * makes its own Browser, whose cookie store gives it a separate HTTP session. It starts an
 * interview, posts screen answers built by data, children and withFile in the JSON shape the
 * client sends, and reads the returned screens with value. The tests cover navigation, validation
 * errors, what-if, checkpoints, scanned attachments, generated documents, static files and
 * not-found handling.
 */
package com.oracle.determinations.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.oracle.determinations.antivirus.clamav.ClamAVScanner;
import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.engine.PropertiesDecisionServiceConfigurationProvider;
import com.oracle.determinations.interview.web.v2_0.controller.InterviewServlet;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.decisionservice.DecisionServiceServer;

/**
 * The web interview server in Jetty on 127.0.0.1, serving the household policy model (the
 * interview test model) and the decision model (its rule calls the decision service stand-in),
 * driven through HTTP. Uploads are scanned by clamd on 127.0.0.1:$CLAMD_PORT (default 3310,
 * started by .ci/clamd.sh) where it answers.
 */
class InterviewServerTest {

    /**
     * These are the goal states of the applicant and children screens as the server reports them.
     * The first test checks that startsession returns the applicant one, and both are used as the
     * path of later posts.
     */
    private static final String APPLICANT = "qs$s_applicant$global$global$Main";
    private static final String CHILDREN = "qs$s_children$global$global$Main";

    /**
     * JUnit creates this static folder once for the class; it holds the two zipped models the
     * server loads.
     */
    @TempDir
    static Path models;
    private static Server server;
    private static HttpServer decisionService;
    private static String base;
    private static final String CLAMD = "127.0.0.1:" + System.getenv().getOrDefault("CLAMD_PORT", "3310");
    /**
     * This records whether clamd answered at startup. Only then is the server given the scanner
     * location, and the threat test depends on it.
     */
    private static boolean clamd;

    @BeforeAll
    static void start() throws Exception {
        // Both models are zipped from test resources before any property points the server at the
        // folder.
        Files.write(models.resolve("household.zip"), HouseholdRulebase.zipFolder("interview/household"));
        Files.write(models.resolve("decision.zip"), HouseholdRulebase.zipFolder("rulebases/decision"));
        // Port 0 lets a free port be chosen; the bound port is read back from the server address
        // on the next line.
        decisionService = DecisionServiceServer.start(0, List.of("echo"));
        System.setProperty(PropertiesDecisionServiceConfigurationProvider.URL_SETTING, "http://127.0.0.1:" + decisionService.getAddress().getPort());
        System.setProperty(InterviewServlet.POLICY_MODELS_PROPERTY, models.toString());
        clamd = new ClamAVScanner(CLAMD).isServerAvailable();
        // With no reachable clamd the location property stays unset, so the server is never
        // pointed at a scanner that does not answer.
        if (clamd) {
            System.setProperty(InterviewServlet.CLAMD_LOCATION_PROPERTY, CLAMD);
        }
        // Every property above is set before this call. The base URL takes the port of the first
        // connector and ends in the /web path that all test paths are relative to.
        server = WebTestModel.startServer();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/web";
    }

    @AfterAll
    static void stop() throws Exception {
        // The properties are cleared after both servers stop, so later test classes in the same
        // JVM do not see this class's folder, URL or scanner.
        server.stop();
        decisionService.stop(0);
        System.clearProperty(InterviewServlet.POLICY_MODELS_PROPERTY);
        System.clearProperty(InterviewServlet.CLAMD_LOCATION_PROPERTY);
        System.clearProperty(PropertiesDecisionServiceConfigurationProvider.URL_SETTING);
    }

    /** One browser: an HTTP client with its own cookies, so its own HTTP session. */
    private static final class Browser {
        /**
         * The cookie manager keeps the session cookie between calls. Successive requests from one
         * Browser therefore continue one interview, while a new Browser starts clean.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        HttpResponse<byte[]> send(String method, String path, String body) throws IOException, InterruptedException {
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path));
            // A null body sends the request with no body, as the GET requests and startsession
            // use.
            req.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            return http.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        JSONObject json(String method, String path, String body) throws IOException, InterruptedException {
            // The response bytes are decoded as UTF-8 before being parsed as a JSON object.
            return new JSONObject(new String(send(method, path, body).body(), StandardCharsets.UTF_8));
        }

        JSONObject start() throws IOException, InterruptedException {
            // This starts the household model in the en-US locale. The answer is the first screen,
            // or the checkpoint dialog when a checkpoint has been saved.
            return json("POST", "/startsession/household/en-US", null);
        }

        JSONObject post(String goalState, JSONObject body) throws IOException, InterruptedException {
            // The goal state goes in the path with each dollar sign percent-encoded, the same
            // encoding the GET requests below use.
            return json("POST", "/JSONInvestigate/household/en-US/" + goalState.replace("$", "%24"), body.toString());
        }
    }

    /** The answers of one instance, as the client sends them in "data". */
    private static JSONArray data(String entity, String instance, JSONObject parent, Object... attrValues) {
        // parentId is only added for a contained instance; the global instance passes null and
        // gets none.
        JSONObject inst = new JSONObject().put("entityId", entity).put("instanceId", instance);
        if (parent != null) {
            inst.put("parentId", parent);
        }
        // attrValues holds id, value pairs, so the loop steps by two; an odd count reads past its
        // end at i + 1.
        for (int i = 0; i < attrValues.length; i += 2) {
            inst.append("attributes", new JSONObject().put("attributeId", attrValues[i]).put("value", attrValues[i + 1]));
        }
        // The instance is wrapped in an entity entry inside a one-element array, the shape of the
        // request data field. For example, the applicant call gives one global entity holding one
        // global instance with two attributes.
        return new JSONArray().put(new JSONObject().put("entityId", entity).append("instances", inst));
    }

    private static JSONObject submit(JSONArray data) {
        // A submit request; the tests show it moves to the next screen when the answers are
        // complete and returns the same screen with errors otherwise.
        return new JSONObject().put("operation", "submit").put("data", data);
    }

    /** The children screen's answers: the child Bo, aged 7. */
    private static JSONArray children() {
        JSONObject global = new JSONObject().put("entityId", "global").put("instanceId", "global");
        JSONArray data = data("child", "c1", global, "child_name", "Bo", "child_age", 7);
        // The global entry is a copy because the original object is also the child's parentId, and
        // appending relationships to it would change that parent reference too. The children
        // relationship lists c1 as its only target.
        data.put(new JSONObject().put("entityId", "global").append("instances", new JSONObject(global.toString())
                .append("relationships", new JSONObject().put("relationshipId", "children").put("targets", new JSONArray().put("c1")))));
        return data;
    }

    /** The applicant screen's answers with a file attached. */
    private static JSONArray withFile(String fileName, byte[] content) {
        JSONArray data = data("global", "global", null, "applicant_name", "Ann", "weekly_income", 450);
        // The file goes on the global instance under a documents group, with its content
        // base64-encoded inside the JSON.
        data.getJSONObject(0).getJSONArray("instances").getJSONObject(0).put("attachments", new JSONObject().append("documents",
                new JSONObject().put("fileName", fileName).put("data", Base64.getEncoder().encodeToString(content))));
        return data;
    }

    private static Object value(JSONObject screenData, String attribute) {
        // This searches every entity and instance of the screen data and returns the value of the
        // first attribute with this id, or null when none has it. A JSON null value comes back as
        // JSONObject.NULL, which the what-if test relies on.
        for (Object ent : screenData.getJSONArray("data")) {
            for (Object inst : ((JSONObject) ent).getJSONArray("instances")) {
                for (Object attr : ((JSONObject) inst).getJSONArray("attributes")) {
                    if (((JSONObject) attr).getString("attributeId").equals(attribute)) {
                        return ((JSONObject) attr).get("value");
                    }
                }
            }
        }
        return null;
    }

    @Test
    void goesThroughTheScreensAndBack() throws Exception {
        Browser browser = new Browser();
        JSONObject first = browser.start();
        assertEquals("s_applicant", first.getJSONObject("screen").getString("name"));
        assertEquals(APPLICANT, first.getString("goalState"));
        assertEquals("household", first.getJSONObject("interviewProperties").getString("rulebase"));

        // Answering both applicant questions lets the server move on to the children screen.
        JSONObject next = browser.post(APPLICANT, submit(data("global", "global", null, "applicant_name", "Ann", "weekly_income", 450)));
        assertTrue(next.getBoolean("displayNextScreen"));
        assertEquals("s_children", next.getJSONObject("screen").getString("name"));

        JSONObject summary = browser.post(CHILDREN, submit(children()));
        assertEquals("s_summary", summary.getJSONObject("screen").getString("name"));
        // The household size counts the applicant plus the one child: 1 + 1 = 2.
        assertEquals("Ann, your household has 2 people.", summary.getJSONObject("screen").getJSONArray("controls").getJSONObject(0).getString("text"));

        // navigate jumps to the given goal state instead of submitting, and the children screen
        // comes back with the answer given before.
        JSONObject back = browser.post(summary.getString("goalState"), new JSONObject().put("operation", "navigate").put("goalState", CHILDREN));
        assertEquals("s_children", back.getJSONObject("screen").getString("name"));
        assertEquals("Bo", value(back, "child_name"));
    }

    @Test
    void summaryShowsTheDecisionServiceAnswer() throws Exception {
        Browser browser = new Browser();
        browser.json("POST", "/startsession/decision/en-US", null);
        // The decision model also accepts APPLICANT as the goal state of its first screen, so the
        // summary follows a single submit.
        JSONObject summary = browser.json("POST", "/JSONInvestigate/decision/en-US/" + APPLICANT.replace("$", "%24"), submit(data("global", "global", null,
                "applicant_name", "Ann", "weekly_income", 450.5, "date_of_birth", "2010-05-17")).toString());
        assertEquals("s_summary", summary.getJSONObject("screen").getString("name"));
        // The income is shown as currency with two decimals, so 450.5 becomes $450.50, and the ISO
        // date of birth is shown in day, month, year order.
        assertEquals("Checked: Ann, $450.50, 17/05/2010.", summary.getJSONObject("screen").getJSONArray("controls").getJSONObject(0).getString("text"));
    }

    @Test
    void submitMissingAMandatoryValueGivesTheScreenBackWithItsError() throws Exception {
        Browser browser = new Browser();
        browser.start();
        // weekly_income is left out of the answers on purpose.
        JSONObject again = browser.post(APPLICANT, submit(data("global", "global", null, "applicant_name", "Ann")));
        assertFalse(again.getBoolean("displayNextScreen"));
        assertEquals("s_applicant", again.getJSONObject("screen").getString("name"));
        // The first error names the unanswered attribute and carries the mandatory-answer message.
        JSONObject error = again.getJSONArray("errors").getJSONObject(0);
        assertEquals("weekly_income", error.getString("attributeId"));
        assertEquals("This question needs an answer.", error.getString("message"));
    }

    @Test
    void whatIfEvaluatesWithoutKeepingTheValues() throws Exception {
        Browser browser = new Browser();
        browser.start();
        // whatif sends data like submit, but the GET below shows that the values are not kept in
        // the session.
        JSONObject whatIf = browser.post(APPLICANT, new JSONObject().put("operation", "whatif")
                .put("data", data("global", "global", null, "applicant_name", "Ann", "weekly_income", 450)));
        // The number may come back as an integer or a decimal type, so it is compared through
        // Number.intValue.
        assertEquals(450, ((Number) value(whatIf, "weekly_income")).intValue());
        JSONObject screen = browser.json("GET", "/JSONInvestigate/household/en-US/" + APPLICANT.replace("$", "%24"), null);
        // Reloading the screen shows the income unanswered again.
        assertEquals(JSONObject.NULL, value(screen, "weekly_income"));
    }

    @Test
    void checkpointIsSavedAndResumed() throws Exception {
        Browser browser = new Browser();
        browser.start();
        browser.post(APPLICANT, submit(data("global", "global", null, "applicant_name", "Ann", "weekly_income", 450)));
        // exit with createCheckpoint saves the session, including the children answers sent with
        // it, instead of moving on.
        JSONObject saved = browser.post(CHILDREN, new JSONObject().put("operation", "exit").put("createCheckpoint", true).put("data", children()));
        assertTrue(saved.getBoolean("dataSaved"));

        // Starting again in the same browser offers the saved checkpoint instead of the first
        // screen. The ignore parameters are what the client would send to start fresh.
        JSONObject dialog = browser.start();
        assertTrue(dialog.getBoolean("isCheckpointDialog"));
        assertEquals("ignore", dialog.getJSONObject("startSessionParams").getJSONObject("ignoreCpParams").getString("__CHECKPOINT_ACTION"));

        // Resuming reopens the children screen where the exit happened, with the child's name and
        // age restored.
        JSONObject resumed = browser.json("POST", "/startsession/household/en-US?__CHECKPOINT_ACTION=resume", null);
        assertEquals("s_children", resumed.getJSONObject("screen").getString("name"));
        assertEquals("Bo", value(resumed, "child_name"));
        assertEquals(7, ((Number) value(resumed, "child_age")).intValue());
    }

    @Test
    void attachmentIsUploadedAndFetched() throws Exception {
        Browser browser = new Browser();
        browser.start();
        JSONArray data = data("global", "global", null, "applicant_name", "Ann", "weekly_income", 450);
        data.getJSONObject(0).getJSONArray("instances").getJSONObject(0).put("attachments", new JSONObject().append("documents",
                new JSONObject().put("fileName", "payslip.txt").put("data", Base64.getEncoder().encodeToString("weekly 450".getBytes(StandardCharsets.UTF_8)))));
        browser.post(APPLICANT, submit(data));

        JSONObject screen = browser.json("GET", "/JSONInvestigate/household/en-US/" + APPLICANT.replace("$", "%24"), null);
        // The third control of the applicant screen is the attachment control, matching the
        // control list checked in JSONScreenWriterTest. Its first file is the one just uploaded.
        JSONObject file = screen.getJSONObject("screen").getJSONArray("controls").getJSONObject(2).getJSONArray("files").getJSONObject(0);
        assertEquals("payslip.txt", file.getString("fileName"));
        // The file URL includes the /web context path, which base already ends with, so it is cut
        // off before sending.
        HttpResponse<byte[]> fetched = browser.send("GET", file.getString("url").substring("/web".length()), null);
        assertEquals(200, fetched.statusCode());
        assertEquals("weekly 450", new String(fetched.body(), StandardCharsets.UTF_8));
    }

    @Test
    void uploadWithAThreatIsRefusedAndACleanOneAccepted() throws Exception {
        // Under CI a missing clamd fails the test; elsewhere the assumption on the next line only
        // skips it.
        if ("true".equals(System.getenv("CI"))) {
            assertTrue(clamd, "clamd on " + CLAMD + " is not available");
        }
        assumeTrue(clamd, "clamd on " + CLAMD + " is not available");
        Browser browser = new Browser();
        browser.start();
        // The scanner is expected to report the signed sample file as a threat, so the screen
        // stays where it is with the rejection error.
        JSONObject refused = browser.post(APPLICANT, submit(withFile("sample.txt", Files.readAllBytes(Path.of("src/test/resources/clamav/signed-sample.txt")))));
        assertFalse(refused.getBoolean("displayNextScreen"));
        assertEquals("The file was rejected because a virus was found in it.", refused.getJSONArray("errors").getJSONObject(0).getString("message"));
        // A plain text file on the same screen passes the scan and moves on.
        assertTrue(browser.post(APPLICANT, submit(withFile("payslip.txt", "weekly 450".getBytes(StandardCharsets.UTF_8)))).getBoolean("displayNextScreen"));
    }

    @Test
    void documentIsGenerated() throws Exception {
        Browser browser = new Browser();
        browser.start();
        browser.post(APPLICANT, submit(data("global", "global", null, "applicant_name", "Ann", "weekly_income", 450)));
        JSONObject summary = browser.post(CHILDREN, submit(children()));
        // The second summary control is the document, and its URL is fetched the same way as the
        // attachment's.
        String url = summary.getJSONObject("screen").getJSONArray("controls").getJSONObject(1).getString("url");

        HttpResponse<byte[]> doc = browser.send("GET", url.substring("/web".length()), null);
        assertEquals(200, doc.statusCode());
        // The letter comes as an RTF download that contains the applicant's name in its body.
        assertEquals("application/rtf", doc.headers().firstValue("Content-Type").orElse(""));
        assertTrue(doc.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment;"));
        assertTrue(new String(doc.body(), StandardCharsets.UTF_8).contains("Dear Ann"));
    }

    @Test
    void servesThePageAndTheFilesOfThePolicyModelAndTheApplication() throws Exception {
        Browser browser = new Browser();
        // A GET of startsession returns the HTML page rather than JSON, with the first page's JSON
        // embedded in a script element.
        HttpResponse<byte[]> page = browser.send("GET", "/startsession/household/en-US", null);
        String html = new String(page.body(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<script id=\"opa-page-json\" type=\"application/json\">{"));
        // Script and stylesheet links carry an id query parameter.
        assertTrue(html.contains("/web/staticresource/interviews.js?id="));
        assertTrue(html.contains("/web/resource/household/en-US/household.css?id="));

        HttpResponse<byte[]> css = browser.send("GET", "/resource/household/en-US/household.css", null);
        assertEquals("text/css", css.headers().firstValue("Content-Type").orElse(""));
        assertEquals(200, browser.send("GET", "/staticresource/interviews.js", null).statusCode());
        // A percent-encoded path that climbs out of the static folder is expected to give 404,
        // like any unknown file.
        assertEquals(404, browser.send("GET", "/staticresource/..%2FWEB-INF%2Fweb.xml", null).statusCode());
    }

    @Test
    void unknownPolicyModelGivesTheFatalErrorAndNotFound() throws Exception {
        HttpResponse<byte[]> response = new Browser().send("POST", "/startsession/nosuch/en-US", null);
        // An unknown deployment gives 404 with a JSON error body instead of a page.
        assertEquals(404, response.statusCode());
        JSONObject json = new JSONObject(new String(response.body(), StandardCharsets.UTF_8));
        JSONObject error = json.getJSONArray("errors").getJSONObject(0);
        assertEquals("FourOhFourError", error.getString("class"));
        assertTrue(error.getString("message").startsWith("The page or policy model was not found. No deployment named 'nosuch'"));
        // The body also carries messageProperties beside the error list.
        assertTrue(json.has("messageProperties"));
    }

    @Test
    void unknownFileGoalStateOrScreenGivesNotFoundAndABodyThatIsNoCheckpointBadRequest() throws Exception {
        Browser browser = new Browser();
        browser.start();
        assertEquals(404, browser.send("GET", "/staticresource/nosuch.js", null).statusCode());
        // A goal state in the wrong shape and one naming a screen the model lacks both give 404.
        assertEquals(404, browser.send("GET", "/JSONInvestigate/household/en-US/nonsense", null).statusCode());
        assertEquals(404, browser.send("GET", "/JSONInvestigate/household/en-US/" + APPLICANT.replace("s_applicant", "s_nosuch").replace("$", "%24"), null).statusCode());
        // A body that is no checkpoint is a bad request (400), not a not-found.
        assertEquals(400, browser.send("POST", "/resumesession/household/en-US", "not a checkpoint").statusCode());
    }
}
