/*
 * Runs full web interviews in Jetty against a local CRM server loaded with fixed records, and
 * checks that contacts' data is seeded, saved, checkpointed and refused as the connector should.
 * start() builds the model zip and a data-services file in a temporary folder, then points the
 * servlet at them through system properties before starting Jetty. Each Browser keeps its own
 * cookies and so its own session, and it posts JSON to goal states named by the screen constants.
 * Tests use separate contact ids, so records one test changes are never read by another.
 */
package com.oracle.determinations.connector.core.servicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.interview.web.v2_0.controller.InterviewServlet;
import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.WebTestModel;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.crm.CrmServer;

/**
 * Web interviews of the CRM household model (src/test/resources/crm) in Jetty on 127.0.0.1, on a
 * Service Cloud connection to the CRM replacement holding the records of crm/records.xml. Portal
 * contacts sign in with the token the portal gives them; each test has a contact of its own.
 */
class ServiceCloudInterviewTest {

    private static final String PORTAL_SECRET = "portal-secret";
    /**
     * Goal-state ids of the three screens; their $ signs are escaped when they are put into a
     * path.
     */
    private static final String APPLICANT = "qs$s_applicant$global$global$Main";
    private static final String CHILDREN = "qs$s_children$global$global$Main";
    private static final String SUMMARY = "qs$s_summary$global$global$Main";

    /**
     * Static, so one folder serves the whole class and outlives the individual tests.
     */
    @TempDir
    static Path dir;
    private static CrmServer crm;
    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the CRM server take any free port, which is later read through crm.port().
        crm = CrmServer.start(0, Path.of(ServiceCloudInterviewTest.class.getResource("/crm/records.xml").toURI()));
        Path models = Files.createDirectories(dir.resolve("models"));
        Map<String, byte[]> files = HouseholdRulebase.files("crm/crmhousehold");
        Map<String, byte[]> household = HouseholdRulebase.files("interview/household");
        // The CRM model lacks these three files, so they are copied from the interview household
        // model before it is zipped.
        for (String file : List.of("rulebase.fmtr", "rulebase-enumerations.en-US.xml", "interview-theme/configuration/appearance.json")) {
            files.put(file, household.get(file));
        }
        Files.write(models.resolve("crmhousehold.zip"), HouseholdRulebase.zip(files));
        // The passwords are stored encoded, as a deployed data-services file keeps them;
        // RNSharedSecret must match PORTAL_SECRET or every contact token fails.
        JSONObject connection = new JSONObject().put("name", "CRM").put("type", "ServiceCloud")
                .put("url", "http://127.0.0.1:" + crm.port() + "/services/soap").put("serviceUser", "opa")
                .put("servicePassword", EncoderFactory.getDecodingEncoderPBE().encodeToString("opa-secret"))
                .put("RNSharedSecret", EncoderFactory.getDecodingEncoderPBE().encodeToString(PORTAL_SECRET));
        Files.writeString(dir.resolve("dataservices.json"), new JSONArray().put(connection).toString());
        // The servlet reads these properties, so they are set before the server starts.
        System.setProperty(InterviewServlet.POLICY_MODELS_PROPERTY, models.toString());
        System.setProperty(InterviewServlet.DATA_SERVICES_PROPERTY, dir.resolve("dataservices.json").toString());

        server = WebTestModel.startServer();
        // The actual port is read from the first connector after start, since the server's port is
        // only known once it is running.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/web";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        crm.stop();
        // Cleared so these locations do not leak into other test classes run in the same JVM.
        System.clearProperty(InterviewServlet.POLICY_MODELS_PROPERTY);
        System.clearProperty(InterviewServlet.DATA_SERVICES_PROPERTY);
    }

    /** The portal's token for a contact: "id;epoch ms;SHA-256 hex of id;ms;shared secret". */
    private static String token(int contactId, String secret) throws Exception {
        // Stamped with the current time so the token is fresh when the session starts moments
        // later.
        String signed = contactId + ";" + System.currentTimeMillis();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((signed + ";" + secret).getBytes(StandardCharsets.UTF_8));
        return signed + ";" + Hex.bytesToHex(hash);
    }

    /** One browser of a contact: its own cookies, so its own HTTP session. */
    private static final class Browser {
        /**
         * A separate cookie store per browser keeps each browser's HTTP session apart.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        HttpResponse<String> send(String path, String body) throws Exception {
            // A null body sends an empty POST; start uses this.
            HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
            return http.send(HttpRequest.newBuilder(URI.create(base + path)).POST(publisher).build(), HttpResponse.BodyHandlers.ofString());
        }

        JSONObject start(int contactId, String query) throws Exception {
            // The token is URL-encoded so its semicolons stay inside the user value; any extra
            // query text must begin with &.
            String user = URLEncoder.encode(token(contactId, PORTAL_SECRET), StandardCharsets.UTF_8);
            return new JSONObject(send("/startsession/crmhousehold/en-US?user=" + user + query, null).body());
        }

        JSONObject post(String goalState, JSONObject body) throws Exception {
            // $ is replaced by %24 so the goal state reaches the server as a single path segment.
            return new JSONObject(send("/JSONInvestigate/crmhousehold/en-US/" + goalState.replace("$", "%24"), body.toString()).body());
        }
    }

    private static JSONObject submit(JSONArray data) {
        return new JSONObject().put("operation", "submit").put("data", data);
    }

    private static JSONArray applicant(String name, int weeklyIncome) {
        // append turns attributes into an array and adds to it, so the two calls give a
        // two-element list.
        JSONObject global = new JSONObject().put("entityId", "global").put("instanceId", "global")
                .append("attributes", new JSONObject().put("attributeId", "applicant_name").put("value", name))
                .append("attributes", new JSONObject().put("attributeId", "weekly_income").put("value", weeklyIncome));
        return new JSONArray().put(new JSONObject().put("entityId", "global").append("instances", global));
    }

    /** The children screen's answers: the children of the instance names, names and ages given. */
    private static JSONArray children(Object... instanceNameAge) {
        JSONObject parent = new JSONObject().put("entityId", "global").put("instanceId", "global");
        JSONObject childEntity = new JSONObject().put("entityId", "child").put("instances", new JSONArray());
        JSONArray targets = new JSONArray();
        for (int i = 0; i < instanceNameAge.length; i += 3) {
            targets.put(instanceNameAge[i]);
            childEntity.append("instances", new JSONObject().put("entityId", "child").put("instanceId", instanceNameAge[i]).put("parentId", parent)
                    .append("attributes", new JSONObject().put("attributeId", "child_name").put("value", instanceNameAge[i + 1]))
                    .append("attributes", new JSONObject().put("attributeId", "child_age").put("value", instanceNameAge[i + 2])));
        }
        // The parent is copied before the relationship is added, so the parentId objects already
        // placed in each child stay without it.
        JSONObject global = new JSONObject(parent.toString())
                .append("relationships", new JSONObject().put("relationshipId", "children").put("targets", targets));
        return new JSONArray().put(new JSONObject().put("entityId", "global").append("instances", global)).put(childEntity);
    }

    /** The values of an attribute in the screen's data, by instance. */
    private static JSONObject values(JSONObject screen, String attribute) {
        JSONObject values = new JSONObject();
        for (Object entity : screen.getJSONArray("data")) {
            for (Object inst : ((JSONObject) entity).getJSONArray("instances")) {
                for (Object attr : ((JSONObject) inst).getJSONArray("attributes")) {
                    if (((JSONObject) attr).getString("attributeId").equals(attribute)) {
                        values.put(((JSONObject) inst).getString("instanceId"), ((JSONObject) attr).get("value"));
                    }
                }
            }
        }
        return values;
    }

    private static String label(JSONObject screen, int control) {
        // control is the index of the control in the screen's controls array, not an id.
        return screen.getJSONObject("screen").getJSONArray("controls").getJSONObject(control).getString("text");
    }

    @Test
    void seedsTheContactsRecordsIntoTheScreensAndQueriesItsBenefits() throws Exception {
        Browser ann = new Browser();
        JSONObject first = ann.start(1, "");
        assertEquals("s_applicant", first.getJSONObject("screen").getString("name"));
        // Contact 1's records are seeded into the first screen before anything is submitted.
        assertEquals("Ann", values(first, "applicant_name").get("global"));
        // the household of Ann and her two children gets the benefits for 2 and for 3 people
        assertEquals("Benefits for a household of 3: Child allowance, Family bonus", label(first, 2));

        JSONObject kids = ann.post(APPLICANT, submit(applicant("Ann", 300)));
        assertEquals("s_children", kids.getJSONObject("screen").getString("name"));
        // The two child instances and their names come from the contact's child records.
        assertEquals("{\"child1\":\"Tom\",\"child2\":\"Sue\"}", values(kids, "child_name").toString());
    }

    @Test
    void submitUpdatesCreatesAndDeletesTheContactsRecords() throws Exception {
        Browser bob = new Browser();
        bob.start(2, "");
        // a restart seeds a new session: its instances take over the rows of the first one's
        bob.post(APPLICANT, new JSONObject().put("operation", "restart"));
        bob.post(APPLICANT, submit(applicant("Robert", 300)));
        // Kim (row 3) stays with a new age, Ned (row 4) goes, Lia is new
        JSONObject summary = bob.post(CHILDREN, submit(children("child3", "Kim", 10, "lia", "Lia", 1)));
        assertEquals("Robert, your household has 3 people.", label(summary, 0));

        // Only submitting the summary writes back to the CRM, so the rows are checked after this
        // step.
        JSONObject done = bob.post(SUMMARY, submit(new JSONArray()));
        assertTrue(done.getBoolean("displayNextScreen"), done.toString());
        assertEquals(List.of(List.of("Robert")), crm.query("SELECT Name.First FROM Contact WHERE ID = 2"));
        // Row 3 is kept with its new age, row 4 is deleted and the new child takes row 5.
        assertEquals(List.of(List.of("3", "Kim", "10"), List.of("5", "Lia", "1")),
                crm.query("SELECT ID, Name, Age FROM CO.Child WHERE Contact = 2 ORDER BY ID"));
    }

    @Test
    void checkpointIsSavedToTheCrmFoundAtTheNextStartAndResumed() throws Exception {
        // a service busy through every attempt: the save is not reported as done
        Browser busy = new Browser();
        busy.start(3, "");
        crm.unavailable(3, 1, "Batch");
        JSONObject refused = busy.post(APPLICANT, new JSONObject().put("operation", "exit").put("createCheckpoint", true)
                .put("data", applicant("Cathy", 200)));
        // optBoolean is used because the response need not contain dataSaved at all when the save
        // fails.
        assertFalse(refused.optBoolean("dataSaved"), refused.toString());

        Browser cat = new Browser();
        cat.start(3, "");
        // the service is busy at first: the checkpoint is saved once the wait it asks for is over
        crm.unavailable(1, 1);
        JSONObject saved = cat.post(APPLICANT, new JSONObject().put("operation", "exit").put("createCheckpoint", true)
                .put("data", applicant("Cathy", 200)));
        assertTrue(saved.getBoolean("dataSaved"), saved.toString());
        // The checkpoint is stored as a checkpoint.dat attachment on the contact's record for this
        // model.
        assertEquals(List.of(List.of("checkpoint.dat")),
                crm.query("SELECT FileAttachments.FileName FROM OPA.ContactCheckpoint WHERE Contact = 3 AND PolicyModel = 'crmhousehold'"));

        // another browser, another token: the contact's checkpoint is offered, then resumed
        Browser again = new Browser();
        // A new session for a contact with a saved checkpoint first returns the dialog rather than
        // a screen.
        assertTrue(again.start(3, "").getBoolean("isCheckpointDialog"));
        // The same browser starts again with a fresh token, this time asking to resume, and gets
        // the saved answers back.
        JSONObject resumed = again.start(3, "&__CHECKPOINT_ACTION=resume");
        assertEquals("s_applicant", resumed.getJSONObject("screen").getString("name"));
        assertEquals("Cathy", values(resumed, "applicant_name").get("global"));
    }

    @Test
    void forgedContactTokenIsRefused() throws Exception {
        Browser mallory = new Browser();
        String forged = URLEncoder.encode(token(1, "guessed-secret"), StandardCharsets.UTF_8);
        // The token is signed with a different secret, so the start is refused with the
        // hash-mismatch error in the response body.
        HttpResponse<String> response = mallory.send("/startsession/crmhousehold/en-US?user=" + forged, null);
        JSONObject error = new JSONObject(response.body()).getJSONArray("errors").getJSONObject(0);
        assertEquals("RNAuthenticationError", error.getString("class"));
        assertTrue(error.getString("message").contains("Received hash does not match expected hash"), error.toString());
    }

    @Test
    void constraintErrorOfTheServiceReachesTheScreen() throws Exception {
        Browser dan = new Browser();
        dan.start(4, "");
        dan.post(APPLICANT, submit(applicant("Dan", 300)));
        // The name is 26 characters long, more than the 20 the service allows for CO.Child.Name.
        dan.post(CHILDREN, submit(children("max", "Maximilian Alexander Green", 2)));
        JSONObject refused = dan.post(SUMMARY, submit(new JSONArray()));

        // The refusal keeps the interview on the summary screen and shows the service's message
        // there.
        assertEquals("s_summary", refused.getJSONObject("screen").getString("name"));
        JSONObject error = refused.getJSONArray("errors").getJSONObject(0);
        assertEquals("ServiceCloudConnectorError", error.getString("class"));
        assertEquals("INVALID_REQUEST Invalid request: CO.Child.Name is longer than 20 characters", error.getString("message"));
        // No child row exists for contact 4 afterwards, so nothing of the refused submit was
        // written.
        assertEquals(List.of(), crm.query("SELECT ID FROM CO.Child WHERE Contact = 4"));
    }
}
