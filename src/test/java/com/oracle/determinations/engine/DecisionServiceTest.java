/*
 * Checks rules that call an external decision service through DecisionServiceInvoker during think.
 * The rulebase in rulebases/decision sends the applicant's inputs to the service echo. Each test
 * starts a local HTTP server on a free port that knows some services, then points the static
 * invoker at it through a properties provider. The invoker is global, so stop shuts it down, and
 * the server too, after every test. The tests cover a round trip, the cache for a repeated
 * request, an unknown service name and a port where nothing listens.
 */
package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.util.datetime.YearMonthDay;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.decisionservice.DecisionServiceServer;

/** A conclude-module rule calling the service "echo", against the stand-in (stubs.decisionservice). */
class DecisionServiceTest {

    /**
     * The rule folder is zipped in memory and loaded from those bytes.
     */
    private final Rulebase rb = Rulebase.getRulebase(new ByteArrayInputStream(HouseholdRulebase.zipFolder("rulebases/decision")));
    private HttpServer server;

    /** Starts the stand-in with the given services and hands the invoker a provider pointing at it. */
    private void serve(String... services) throws Exception {
        // Port 0 lets the system pick a free port, and the real port is then read from the server
        // address.
        this.server = DecisionServiceServer.start(0, List.of(services));
        initialise("http://127.0.0.1:" + this.server.getAddress().getPort());
    }

    /**
     * The invoker is configured statically, so each test must call this before it thinks.
     */
    private static void initialise(String url) {
        Properties settings = new Properties();
        settings.setProperty(PropertiesDecisionServiceConfigurationProvider.URL_SETTING, url);
        DecisionServiceInvoker.initialise(new PropertiesDecisionServiceConfigurationProvider(settings));
    }

    @AfterEach
    void stop() {
        DecisionServiceInvoker.shutdown();
        // The server is null when a test never started one or has already stopped it.
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    private Session applicant(double weeklyIncome) {
        Session session = new Session(this.rb);
        EntityInstance global = session.getGlobalEntityInstance();
        global.setAttributeValue("applicant_name", "Ann");
        global.setAttributeValue("weekly_income", weeklyIncome);
        // Three inputs of different types (text, number and date) all travel to the service and
        // back.
        global.setAttributeValue("date_of_birth", new YearMonthDay(2010, 5, 17));
        return session;
    }

    @Test
    void thinkSendsTheInputsAndConcludesTheServiceAnswer() throws Exception {
        serve("echo");
        Session session = applicant(450.5);

        session.think();

        EntityInstance global = session.getGlobalEntityInstance();
        // The echo service returns its inputs, so each checked_ attribute equals the matching
        // input.
        assertEquals("Ann", global.getAttributeValue("checked_name"));
        assertEquals(450.5, global.getAttributeValue("checked_income"));
        assertEquals(new YearMonthDay(2010, 5, 17), global.getAttributeValue("checked_date_of_birth"));
    }

    @Test
    void aSecondIdenticalRequestIsAnsweredFromTheCache() throws Exception {
        serve("echo");
        applicant(450.5).think();
        this.server.stop(0);
        // Nulled so stop does not stop the server a second time.
        this.server = null;

        Session again = applicant(450.5);
        // With the server down, this same request can only succeed from the cache.
        again.think();

        assertEquals(450.5, again.getGlobalEntityInstance().getAttributeValue("checked_income"));
        // a different request is not in the cache, so it needs the stopped service
        assertThrows(RuleScriptException.class, () -> applicant(600).think());
    }

    @Test
    void anUnknownServiceIsReportedAsNotFound() throws Exception {
        // The server only knows the service other, so the rule's call to echo is not found.
        serve("other");

        RuleScriptException ex = assertThrows(RuleScriptException.class, () -> applicant(450.5).think());

        // The message names the service and the reason. The exception's source is checked as well.
        assertEquals("Error while invoking decision service 'echo' (decision service not found)", ex.getMessage());
        assertEquals("Check with the echo service", ex.getSource());
    }

    @Test
    void anUnreachableServiceCannotBeConnectedTo() throws Exception {
        int closedPort;
        // Binding port 0 on loopback and then closing the socket leaves a port number with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        initialise("http://127.0.0.1:" + closedPort);

        RuleScriptException ex = assertThrows(RuleScriptException.class, () -> applicant(450.5).think());

        // A refused connection gives a different message from a service that was not found.
        assertEquals("Unable to connect to decision service 'echo'", ex.getMessage());
    }
}
