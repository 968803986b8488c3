/*
 * Builds the fixtures the web tests share. rulebase loads the household files, rewrites their time
 * zone, adds the test's own files and zips the lot into an InterviewRulebase, which newSession
 * opens a session on. appContext serves configuration, resources and templates from a map.
 * sessionContext answers SessionContext calls through a dynamic proxy that closes over one session
 * and one such application context. Both the session and the application context use LOCALE.
 * startServer stands apart: it runs the real InterviewServlet in Jetty.
 */
package com.oracle.determinations.web;

import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.v2_0.controller.InterviewServlet;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The household interview of src/test/resources/interview/household as a policy model in the time
 * zone America/New_York, with the extra files a test adds; an application context over in-memory
 * files; a session context for one session that answers what the JSON controller asks of it; and
 * the web interview server.
 */
public final class WebTestModel {

    static final String LOCALE = "en-US";

    private WebTestModel() {
    }

    static InterviewRulebase rulebase(Map<String, String> extraFiles) {
        // The map is changed in place below, so it must accept put.
        Map<String, byte[]> files = HouseholdRulebase.files("interview/household");
        // replace matches only the exact text timezone="UTC", so any other spelling of the
        // attribute, such as single quotes, is left as it is.
        for (String f : new String[] { "rulebase.xml", "rulebase.fmtr" }) {
            // Both names must be in the map: a missing one gives null, and new String throws
            // NullPointerException.
            String text = new String(files.get(f), StandardCharsets.UTF_8);
            files.put(f, text.replace("timezone=\"UTC\"", "timezone=\"America/New_York\"").getBytes(StandardCharsets.UTF_8));
        }
        // Extra files go in after the rewrite, so an extra rulebase.xml replaces the household one
        // whole and keeps whatever time zone it states.
        for (Map.Entry<String, String> e : extraFiles.entrySet()) {
            files.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
        }
        return new InterviewRulebase("household#1", "household", new ByteArrayInputStream(HouseholdRulebase.zip(files)));
    }

    /** The web interview server in Jetty on 127.0.0.1 at a free port, under the context path "/web". */
    public static Server startServer() throws Exception {
        // Port 0 lets the system pick a free port; callers read the bound port from the server's
        // connector after start, since the address given here keeps 0.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // SESSIONS installs a session handler, so the servlet can keep state in an HTTP session
        // across requests.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/web");
        // The path is relative to the working directory, so the static webapp files are found only
        // when the tests run from the folder that holds 006_web.
        context.setResourceBase(Path.of("006_web/src/main/webapp").toAbsolutePath().toString());
        context.addServlet(new ServletHolder(new InterviewServlet()), "/*");
        server.setHandler(context);
        // start binds the port before returning; the caller owns the running server and has to
        // stop it.
        server.start();
        return server;
    }

    /** An application context whose configuration, resources and templates are the given files. */
    static ApplicationContext appContext(Map<String, String> files) {
        // Paths asked of getFile begin with these folder names, as templates/page.vm in
        // TemplatingEngineTest shows.
        ApplicationResourceLoader loader = new ApplicationResourceLoader(false, "resources", "templates", "config") {
            @Override
            protected InputStream getFile(String path) {
                String text = files.get(path);
                // A missing path throws MissingResourceError instead of returning null;
                // TemplatingEngineTest expects exactly this error for nosuch.vm.
                if (text == null) {
                    throw new MissingResourceError("No such file: " + path);
                }
                // Each call gets a fresh stream over the UTF-8 bytes, so a file can be read any
                // number of times.
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            protected long getLastModified(String path) {
                // Every file reports time 0, so no file ever looks newer than when it was first
                // read.
                return 0;
            }
        };
        return new ApplicationContext(null, loader, new PluginRegistry(), LOCALE) {
        };
    }

    static InterviewSession newSession(InterviewRulebase rb) {
        // Each call makes a separate session; sessions made from one rulebase share that rulebase.
        return new InterviewSession(rb, LOCALE, new PluginRegistry(), null, null, null);
    }

    /** A session context under the context path "/web" with no data adaptor, fence or dispatchers. */
    static SessionContext sessionContext(InterviewSession session, ApplicationContext appContext) {
        // These two collections are the only state the handler keeps; they live as long as the
        // proxy and start empty for each new context.
        Set<String> visited = new HashSet<>();
        Map<String, String> captchaAnswers = new HashMap<>();
        // The handler matches by method name only, so overloads of one name share an answer. Any
        // name not listed throws UnsupportedOperationException, which names the call a test still
        // lacks.
        return (SessionContext) Proxy.newProxyInstance(WebTestModel.class.getClassLoader(), new Class<?>[] { SessionContext.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getInterviewSession": return session;
                    case "hasActiveSession": return true;
                    case "getApplicationContext": return appContext;
                    // The resource manager is looked up again on every call, from the session's
                    // rulebase.
                    case "getResourceManager": return appContext.getResourceManager(session.getRulebase());
                    case "getVirtualContextPath":
                    case "getContextPath": return "/web";
                    case "getStaticResourcesRoot": return "/web/staticresource";
                    case "getSessionAttributes": return Collections.emptyMap();
                    case "getCaptchaAnswers": return captchaAnswers;
                    // args[0] is the screen the caller passes; it counts as visited once
                    // markVisitedScreen has added it, and marking it twice changes nothing because
                    // visited is a set.
                    case "hasVisitedScreen": return visited.contains(args[0]);
                    case "markVisitedScreen": visited.add((String) args[0]); return null;
                    // Always false, so code that checks this sees an unanswered captcha every
                    // time.
                    case "isCaptchaComplete": return false;
                    case "doConnectorSubmit":
                    // Both return a new TransactionResult made with its no-argument constructor;
                    // nothing is submitted or saved.
                    case "connectorCheckpointSession": return new TransactionResult();
                    case "getInterviewFence":
                    case "getDataAdaptor":
                    case "getInstrumentationDispatcher":
                    // Callers get null for all four and must cope with it.
                    case "getEventDispatcher": return null;
                    default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
