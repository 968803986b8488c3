/*
 * Drives the mobile app end to end as its pages would, reading and writing EL expressions and
 * invoking page handlers through the container, against a local hub served from a writable copy of
 * test data. The tests run in a fixed order and share one device and one hub, so each starts from
 * the state the earlier ones left: seeded samples, local assessments, then hub login, sync, deep
 * links, upload, logout, removals, a classic interview and a change of user. Tests edit hub files
 * in place to change what the next sync sees. Every helper settles the container after acting, and
 * awaitSync waits for background hub sync threads before anything is asserted.
 */
package com.oracle.determinations.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.platform.app.IntegrationBean;
import com.oracle.determinations.util.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.event.EventSourceFactory;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.stub.Container;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mobile app's jobs, page by page as the container calls them, in the order a person does
 * them: the app in the container stand-in (one per JVM) on a fresh data folder, and a local hub
 * (stubs.hub.HubServer) on a copy of the test data folder mobile/hub.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MobileAppTest {

    /**
     * Static, so one folder serves the whole ordered run; the device folder and the hub copy both
     * live under it, so every run starts on an empty device.
     */
    @TempDir
    static Path dir;

    /**
     * Got and started once in start and used by every helper; its recorded JavaScript calls and
     * messages pile up across tests, so tests compare counts or read the last entry.
     */
    static Container container;
    /**
     * The hub the app logs into from the order 8 test on; it listens on a port the system picks,
     * read back through getAddress.
     */
    static HttpServer hub;
    /**
     * The hub's data folder: tests rewrite files here to change the statuses, deployments and
     * users the next sync sees.
     */
    static Path hubData;

    @BeforeAll
    static void start() throws IOException, URISyntaxException {
        // Set before Container.get() and start, so the app keeps its data in the fresh device
        // folder and the first test sees a first start.
        System.setProperty(Container.DIR_PROPERTY, dir.resolve("device").toString());
        // The resource folder is copied because later tests rewrite hub files; copy returns the
        // target, which becomes hubData.
        hubData = copy(Paths.get(MobileAppTest.class.getResource("/mobile/hub").toURI()), dir.resolve("hub"));
        // Port 0 lets the system choose a free port.
        hub = stubs.hub.HubServer.start(0, hubData);
        container = Container.get();
        container.start();
    }

    @AfterAll
    static void stop() {
        container.stop();
        hub.stop(0);
    }

    @Test
    @Order(1)
    void firstStartSeedsSampleModelsAndAssessments() {
        // The four sample models come in Java's case-sensitive string order, where capital letters
        // sort before small ones, so myBenefits is last.
        assertEquals(List.of("KnowYourCustomer", "My Store App", "Travel Compensation", "myBenefits"),
                     persistence().getPolicyModelIds());
        // The ids are sorted here, so only the set of ids is checked, not the order the store
        // returns them in.
        assertEquals(List.of("0", "1", "2", "3"), persistence().getAssessmentIds().stream().sorted().collect(Collectors.toList()));
        assertEquals(Assessment.Status.NOT_STARTED, persistence().getAssessmentById("2").getStatus());
    }

    @Test
    @Order(2)
    void listsAssessmentsNewestFirstAndFilters() {
        // With the default filter (1) all four samples are listed.
        List<Assessment> shown = assessments();
        assertEquals(4, shown.size());
        // Each neighbouring pair must be non-increasing in last-modified time; equal times pass.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i - 1).getInterviewLastModified() >= shown.get(i).getInterviewLastModified());
        }
        set("#{assessmentsPage.filterSelection}", 2);
        assertTrue(assessments().isEmpty(), "only queued, submitted and complete ones");
        set("#{assessmentsPage.filterSelection}", 1);
    }

    @Test
    @Order(3)
    void newAssessmentIsAnsweredSavedOnReturnAndResumed() {
        set("#{assessmentsPage.newAssessmentName}", "Trip to Leeds");
        set("#{assessmentsPage.selectedPolicyModelName}", "Travel Compensation");
        // Starts an interview of the model and name set just before; its first screen is s1.
        call("#{assessmentsPage.handleLaunchNewAssessment}", null);
        assertEquals("s1", screen().getJSONObject("screen").getString("name"));

        // Answers travel as JSON entity data on the global instance: a distance of 100 with an
        // overnight stay gives the compensation of 150 the screen shows.
        call("#{interview.submit}", "{\"data\":[{\"entityId\":\"global\",\"instances\":[{\"entityId\":\"global\","
             + "\"instanceId\":\"global\",\"attributes\":[{\"attributeId\":\"trip_distance\",\"value\":100},"
             + "{\"attributeId\":\"trip_overnight\",\"value\":true}]}]}]}");
        assertTrue(screen().getJSONObject("screen").toString().contains("Compensation: 150"));
        // Returning from the interview stores the snapshot and status checked below.
        call("#{assessmentsPage.handleReturnFromInterview}", null);

        // Found by description because the app, not the test, chose its id; get() fails the test
        // if nothing was saved.
        Assessment saved = persistence().getAllAssessments().stream()
            .filter(a -> a.getDescription().equals("Trip to Leeds")).findFirst().get();
        assertNotNull(saved.getInterviewSnapshot());
        // Its last screen stops the interview: a model without a hub connection is then complete.
        assertEquals(Assessment.Status.COMPLETE, saved.getStatus());

        set("#{assessmentsPage.selectedAssessment}", saved);
        // Resuming from the snapshot lands on the last screen reached, s2, with the computed 150
        // still shown, rather than on s1.
        call("#{assessmentsPage.handleLaunchInterview}", null);
        JSONObject resumed = screen();
        assertEquals("s2", resumed.getJSONObject("screen").getString("name"));
        assertTrue(resumed.getJSONObject("screen").toString().contains("Compensation: 150"));
        call("#{assessmentsPage.handleReturnFromInterview}", null);
    }

    @Test
    @Order(4)
    void markForUploadQueuesTheAssessment() {
        // Selects sample assessment 1 through the same EL value the list page sets.
        select("1");
        call("#{assessmentsPage.handleMarkAssessmentForUpload}", null);
        assertEquals(Assessment.Status.QUEUED_FOR_SUBMISSION, persistence().getAssessmentById("1").getStatus());
        // Once queued it leaves the default list and shows under filter 2 instead.
        assertTrue(assessments().stream().noneMatch(a -> a.getId().equals("1")));
        set("#{assessmentsPage.filterSelection}", 2);
        assertTrue(assessments().stream().anyMatch(a -> a.getId().equals("1")));
        set("#{assessmentsPage.filterSelection}", 1);
    }

    @Test
    @Order(5)
    void deleteRemovesTheAssessment() {
        select("3");
        call("#{assessmentsPage.handleDeleteAssessment}", null);
        // Deleting removes it both from the store and from the page's list.
        assertNull(persistence().getAssessmentById("3"));
        assertTrue(assessments().stream().noneMatch(a -> a.getId().equals("3")));
    }

    /**
     * Shares order 5 with the delete test, so neither may rely on the other having run.
     */
    @Test
    @Order(5)
    void anAssessmentOfAModelNotOnTheDeviceIsNotStored() {
        // A model id that is not on the device makes createAssessment throw.
        assertThrows(IllegalArgumentException.class, () -> persistence().createAssessment("9", "Lost", "No Such Model", null, 0,
                Assessment.Status.NOT_STARTED, null, null, null, null));
        // The metadata-only listing is checked too, so the failed create left no partial record.
        assertTrue(persistence().getAllAssessmentsMetadataOnly().stream().noneMatch(a -> a.getId().equals("9")));
    }

    @Test
    @Order(6)
    void aboutLinkOpensInTheSystemBrowser() {
        call("#{aboutPage.handleLaunchForum}", null);
        // The link is opened by a JavaScript call the container records; the last one recorded is
        // the one this handler made.
        Container.Call last = lastCall();
        assertEquals("cordova.InAppBrowser.open", last.function());
        // The _system target with an empty options string opens the link outside the app.
        assertEquals(List.of("https://forums.example/forums/forum.jspa?forumID=1", "_system", ""), last.args());
    }

    @Test
    @Order(7)
    void hubOlderThan12_2_26IsRefused() throws IOException {
        // A second hub whose only file declares version 12.2.20, below the 12.2.26 the app needs.
        Path oldHubData = Files.createDirectories(dir.resolve("old-hub"));
        Files.writeString(oldHubData.resolve("hub.properties"), "version=12.2.20\n");
        HttpServer oldHub = stubs.hub.HubServer.start(0, oldHubData);
        try {
            set("#{settingsPage.newHubUrl}", "http://127.0.0.1:" + oldHub.getAddress().getPort());
            // The call count before the attempt; an unchanged count afterwards shows no login page
            // was opened.
            int calls = container.getJavaScriptCalls().size();
            // The refusal comes as an AdfException out of the handler; call still settles the
            // container in its finally block.
            AdfException ex = assertThrows(AdfException.class, () -> call("#{settingsPage.handleSettingsEdit}", null));
            assertEquals("The hub version 12.2.20 does not work with this app version 12.2.27.", ex.getMessage());
            assertEquals(calls, container.getJavaScriptCalls().size(), "no login page");
        } finally {
            // Stopped in finally so the extra server never outlives the test; the main hub keeps
            // running.
            oldHub.stop(0);
        }
    }

    @Test
    @Order(8)
    void settingsLogInThroughTheHubAndSyncDownloadsModelAndAssignedAssessment() throws IOException {
        set("#{settingsPage.newHubUrl}", "http://127.0.0.1:" + hub.getAddress().getPort());
        // Changing the hub opens the login page through an externalLogin call whose second
        // argument is the EL method called on success.
        call("#{settingsPage.handleSettingsEdit}", null);
        assertEquals("externalLogin", lastCall().function());
        assertEquals("#{applicationScope.settingsPage.handleReLoginSuccess}", lastCall().args().get(1));
        // The container answers the open login page with these credentials, and the sync that
        // follows is waited for.
        container.login("anna", "secret1");
        awaitSync();

        assertTrue(integrationBean().isLoggedIntoHub());
        // After the first hub login the four samples are gone; only the hub's mobile model
        // remains, with a data connection.
        assertEquals(List.of("Site Inspection"), persistence().getPolicyModelIds(), "the samples go with the first hub");
        assertTrue(persistence().getPolicyModelById("Site Inspection").isDataConnected());
        // The hub's assigned assessment arrives not started, with its seed data and connection
        // context.
        Assessment assigned = persistence().getAssessmentById("SITE|42");
        assertEquals(Assessment.Status.NOT_STARTED, assigned.getStatus());
        assertTrue(assigned.getSeedData().contains("North depot"));
        assertEquals("{\"site\":42}", assigned.getDataConnectionContext());
        // Downloading it moves the hub's record of the assessment to IN_PROGRESS.
        assertEquals("IN_PROGRESS", hubAssessment().getProperty("status"));
        assertTrue(((String) el("#{logs.log}")).contains("policy model Site Inspection  v1 ADD"));
    }

    @Test
    @Order(9)
    void deepLinkOpensThatAssessmentAndAWrongOneGivesTheMessage() {
        // The link's path assessments/SITE/42 selects the stored assessment SITE|42 and opens its
        // classic page, prefilled from the seed data.
        openUrl("x://12.2.14/assessments/SITE/42");
        assertEquals("SITE|42", ((Assessment) el("#{assessmentsPage.selectedAssessment}")).getId());
        assertTrue(html().contains("value=\"North depot\""));

        // An id with no stored assessment gives a SEVERE message, the last one the container
        // recorded.
        openUrl("x://12.2.14/assessments/SITE/43");
        List<String> messages = container.getMessages();
        assertEquals("SEVERE: The link names an assessment that is not on this device.", messages.get(messages.size() - 1));
    }

    @Test
    @Order(10)
    void submittedAssessmentIsUploadedBySync() throws IOException {
        openUrl("x://12.2.14/assessments/SITE/42");
        // A post argument is the form's URI, the answers as JSON keyed global_global_a_ plus the
        // attribute id, and a further JSON object, separated by spaces.
        call("#{august2016Interview.post}", postUri() + " {\"global_global_a_site_fire_exits_clear\":\"true\"} {}");
        assertTrue(html().contains("Submit the inspection of North depot."));
        // Posting the final page with no answers ends the interview; this data-connected model's
        // assessment then waits as PENDING_SUBMIT, unlike the complete one of the order 3 test.
        call("#{august2016Interview.post}", postUri() + " {} {}");
        assertEquals(Assessment.Status.PENDING_SUBMIT, persistence().getAssessmentById("SITE|42").getStatus());
        call("#{assessmentsPage.handleReturnFromInterview}", null);

        // Queued and then synced, the assessment is uploaded: the app marks it SUBMITTED, and the
        // hub marks a1 COMPLETED and stores the data as XML.
        select("SITE|42");
        call("#{assessmentsPage.handleMarkAssessmentForUpload}", null);
        call("#{assessmentsPage.handleSync}", null);
        awaitSync();

        assertEquals(Assessment.Status.SUBMITTED, persistence().getAssessmentById("SITE|42").getStatus());
        assertEquals("COMPLETED", hubAssessment().getProperty("status"));
        String uploaded = Files.readString(hubData.resolve("assessments/a1/submit-data.xml"));
        // The answer given in the interview appears as a non-inferred boolean attribute in the
        // uploaded XML.
        assertTrue(uploaded.contains("<attribute id=\"site_fire_exits_clear\" type=\"boolean\" inferred=\"false\""));
    }

    @Test
    @Order(11)
    void logoutForgetsTokensAndSyncThenAsksForLoginAgain() {
        // Logging out drops the hub login and the refresh token.
        call("#{settingsPage.handleLogout}", null);
        assertFalse(integrationBean().isLoggedIntoHub());
        assertNull(integrationBean().getUpdateService().getRefreshToken());

        // The login page opens; the container signs in again as the user it signed in last.
        int calls = container.getJavaScriptCalls().size();
        call("#{assessmentsPage.handleSync}", null);
        // The first JavaScript call after the saved count is the login page, with the assessments
        // page's success handler as its callback.
        Container.Call login = container.getJavaScriptCalls().get(calls);
        assertEquals("externalLogin", login.function());
        assertEquals("#{applicationScope.assessmentsPage.handleLoginSuccess}", login.args().get(1));
        // The container's repeated login lets the sync finish, leaving a new refresh token.
        awaitSync();
        assertTrue(integrationBean().isLoggedIntoHub());
        assertNotNull(integrationBean().getUpdateService().getRefreshToken());
    }

    @Test
    @Order(12)
    void syncRemovesModelsTheHubNoLongerOffersAndCancelledAssessments() throws IOException {
        // On the hub, a1 becomes CANCELLED and the model's deployment is no longer offered to
        // mobile, so the next sync removes both.
        Path assessment = hubData.resolve("assessments/a1/assessment.properties");
        Files.writeString(assessment, Files.readString(assessment).replace("status=COMPLETED", "status=CANCELLED"));
        Path deployment = hubData.resolve("deployments/Site Inspection/deployment.properties");
        Files.writeString(deployment, Files.readString(deployment).replace("mobile=true", "mobile=false"));

        call("#{assessmentsPage.handleSync}", null);
        awaitSync();
        String log = (String) el("#{logs.log}");
        // The sync log is the failure message, to show what the sync did.
        assertTrue(persistence().getAssessmentIds().isEmpty(), log);
        assertTrue(persistence().getPolicyModelIds().isEmpty());
        // The log names each removal.
        assertTrue(log.contains("(Site Inspection SITE|42) CANCEL"));
        assertTrue(log.contains("policy model Site Inspection REMOVE"));
    }

    @Test
    @Order(13)
    void classicEntityCollectAddsASecondMemberAndRemovesOne() throws IOException {
        // The household interview as a classic one: appearance properties instead of appearance.json.
        Map<String, byte[]> files = HouseholdRulebase.files("interview/household");
        files.remove("interview-theme/configuration/appearance.json");
        files.put("interview-theme/configuration/appearance.properties", "allow-random-access=false".getBytes());
        Path household = Files.createDirectories(hubData.resolve("deployments/Household"));
        // Deployed as version 1 with mobile on, so the next sync downloads it as the Household
        // model.
        Files.write(household.resolve("1.zip"), HouseholdRulebase.zip(files));
        Files.writeString(household.resolve("deployment.properties"), "activeVersion=1\nmobile=true\n");
        call("#{assessmentsPage.handleSync}", null);
        awaitSync();
        set("#{assessmentsPage.newAssessmentName}", "Smiths");
        set("#{assessmentsPage.selectedPolicyModelName}", "Household");
        call("#{assessmentsPage.handleLaunchNewAssessment}", null);
        // Answers the applicant's name and weekly income on the first page.
        call("#{august2016Interview.post}", postUri() + " {\"global_global_a_applicant_name\":\"Ann\","
             + "\"global_global_a_weekly_income\":\"300\"} {}");

        // The page sends the button's control id with the form's fields, as its script does.
        call("#{august2016Interview.addEntityInstance}", postUri() + " " + button("data-collect") + " " + form() + " {}");
        call("#{august2016Interview.addEntityInstance}", postUri() + " " + button("data-collect") + " " + form() + " {}");
        // Markers are counted by splitting: a page with the marker twice splits into three parts,
        // so two members are shown.
        assertEquals(2, html().split("opa-remove-instance").length - 1);
        // Deletes the instance of the first data-instance button, leaving one.
        call("#{august2016Interview.deleteEntityInstance}", postUri() + " " + button("data-instance") + " " + form() + " {}");
        assertEquals(1, html().split("opa-remove-instance").length - 1);
    }

    @Test
    @Order(14)
    void aUserWhoComesBackGetsTheirAssessmentsBack() throws IOException {
        // Appends two more users with their passwords to the hub's user file.
        Files.writeString(hubData.resolve("users.properties"), "ben=b1\ncarl=c1\n", StandardOpenOption.APPEND);
        for (String assessment : List.of("ben B|1", "ben B|2", "carl C|1")) {
            // Folder names drop non-word characters, so an entry such as "u B|1" gets the folder
            // uB1.
            Path folder = Files.createDirectories(hubData.resolve("assessments/" + assessment.replaceAll("\\W", "")));
            // The second word is the assessment id and the first its user; each is assigned on the
            // Household model, version 1.
            Files.writeString(folder.resolve("assessment.properties"), "id=" + assessment.split(" ")[1]
                + "\npolicyModel=Household\npolicyModelVersion=1\nstatus=ASSIGNED\nuser=" + assessment.split(" ")[0]);
        }
        // Each change of user replaces the device's assessments with that user's, and the first
        // user's come back after the other's.
        logInAs("ben", "b1");
        assertEquals(List.of("B|1", "B|2"), persistence().getAssessmentIds().stream().sorted().collect(Collectors.toList()));
        logInAs("carl", "c1");
        assertEquals(List.of("C|1"), persistence().getAssessmentIds());
        logInAs("ben", "b1");
        assertEquals(List.of("B|1", "B|2"), persistence().getAssessmentIds().stream().sorted().collect(Collectors.toList()));
    }

    // How the page side drives the app

    private static Object el(String expression) {
        return AdfmfJavaUtilities.getELValue(expression);
    }

    private static void set(String expression, Object value) {
        // Every change is followed by settle, so work the change starts is done before the next
        // step reads anything.
        AdfmfJavaUtilities.setELValue(expression, value);
        container.settle();
    }

    private static void call(String expression, String argument) {
        try {
            container.call(expression, argument);
        } finally {
            // In finally, so even a handler that throws, as in the old hub test, leaves the
            // container settled for the next step.
            container.settle();
        }
    }

    /**
     * The feature starts its automatic sync again, whose first run starts at once on a thread of
     * its own: it is given a moment to begin, then waited for.
     */
    private static void openUrl(String url) {
        EventSourceFactory.getEventSource("OpenURL").dispatchMessage(url);
        // Without this allowance for the sync thread to start, awaitSync could find no thread yet
        // and return early.
        pause(300);
        awaitSync();
    }

    /**
     * Selects the stored assessment with the id, or null if there is none.
     */
    private static void select(String assessmentId) {
        set("#{assessmentsPage.selectedAssessment}", persistence().getAssessmentById(assessmentId));
    }

    @SuppressWarnings("unchecked")
    private static List<Assessment> assessments() {
        return (List<Assessment>) el("#{assessmentsPage.assessments}");
    }

    private static JSONObject screen() {
        return new JSONObject((String) el("#{interview.screenData}"));
    }

    private static String html() {
        return (String) el("#{august2016Interview.html}");
    }

    /** The URI the classic page's form posts to. */
    private static String postUri() {
        // Takes the first action attribute and fails the test if the page has none.
        Matcher m = Pattern.compile("action=\"([^\"]+)\"").matcher(html());
        assertTrue(m.find());
        return m.group(1);
    }

    /** The control id of the first button of the classic page with the attribute, as its script sends it. */
    private static String button(String attribute) {
        Matcher m = Pattern.compile(attribute + "=\"([^\"]+)\"").matcher(html());
        assertTrue(m.find(), attribute);
        // Spaces become %20 as the script sends them, so the id stays one space-free piece of the
        // space-separated argument.
        return m.group(1).replace(" ", "%20");
    }

    /** The fields of the classic page's form as a JSON object, as its script sends them. */
    private static JSONObject form() {
        JSONObject fields = new JSONObject();
        // Only inputs written with name directly before value, one space apart, are collected;
        // empty values are kept as empty strings.
        Matcher m = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html());
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        return fields;
    }

    /**
     * Logs in to the hub set as another user (the container signs in when the login page opens),
     * confirms the change of user, and waits for the sync.
     */
    private static void logInAs(String user, String password) {
        // The credentials come first because the login page opens inside handleLogin and is
        // answered there; the change of user is then confirmed.
        container.login(user, password);
        call("#{settingsPage.handleLogin}", null);
        call("#{settingsPage.handleNewUserReLoginConfirmation}", null);
        awaitSync();
    }

    private static Container.Call lastCall() {
        List<Container.Call> calls = container.getJavaScriptCalls();
        return calls.get(calls.size() - 1);
    }

    private static IntegrationBean integrationBean() {
        return (IntegrationBean) el("#{applicationScope.integrationBean}");
    }

    private static DatabasePersistenceService persistence() {
        // Persistence comes from the application-scope bean, so tests see the app's own store.
        return integrationBean().getPersistenceService();
    }

    private static Properties hubAssessment() throws IOException {
        Properties props = new Properties();
        // Read anew on each call, so it reflects what the hub last wrote.
        try (var in = Files.newBufferedReader(hubData.resolve("assessments/a1/assessment.properties"))) {
            props.load(in);
        }
        return props;
    }

    /** Waits for the app's hub sync threads (login, automatic and on request) to end. */
    private static void awaitSync() {
        // Settles first so any sync thread the last step started is running before the search for
        // it.
        container.settle();
        // At most 30 seconds, checked every 50 ms.
        long end = System.currentTimeMillis() + 30000;
        while (Thread.getAllStackTraces().keySet().stream()
                   .anyMatch(t -> t.isAlive() && t.getName().endsWith("HubSyncRunner"))) {
            assertTrue(System.currentTimeMillis() < end, "hub sync did not end");
            pause(50);
        }
        // Settles again to run work the ended syncs left for the container.
        container.settle();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // An interrupt ends the test with an unchecked exception.
            throw new IllegalStateException(ex);
        }
    }

    private static Path copy(Path from, Path to) throws IOException {
        // Files.walk yields each folder before its contents, the start folder first, so every
        // directory exists before files are copied into it.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative path is resolved as a string, which also works when the source
                // folder lies on another file system, such as inside a jar.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy without options fails if the target exists; here the target
                    // folder is new.
                    Files.copy(file, target);
                }
            }
        }
        return to;
    }
}
