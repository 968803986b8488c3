package com.oracle.determinations.web;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The household interview of src/test/resources (the rules of rulebases/household and the files of
 * interview/household, which take precedence) as a policy model in the time zone America/New_York, with the
 * extra files a test adds; an application context over in-memory files; and a session context
 * for one session that answers what the JSON controller asks of it.
 */
final class WebTestModel {

    static final String LOCALE = "en-US";

    private static final String[] RULES = { "rulebase.xml", "rulebase.fmtr" };

    private WebTestModel() {
    }

    static InterviewRulebase rulebase(Map<String, String> extraFiles) {
        Map<String, byte[]> files = new TreeMap<>();
        try {
            for (String f : RULES) {
                files.put(f, Files.readAllBytes(resource("/rulebases/household/" + f)));
            }
            Path interview = resource("/interview/household");
            try (Stream<Path> walk = Files.walk(interview)) {
                for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                    files.put(interview.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
                }
            }
            for (String f : RULES) {
                String text = new String(files.get(f), StandardCharsets.UTF_8);
                files.put(f, text.replace("timezone=\"UTC\"", "timezone=\"America/New_York\"").getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, String> e : extraFiles.entrySet()) {
                files.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(zip)) {
                for (Map.Entry<String, byte[]> e : files.entrySet()) {
                    zos.putNextEntry(new ZipEntry(e.getKey()));
                    zos.write(e.getValue());
                    zos.closeEntry();
                }
            }
            return new InterviewRulebase("household#1", "household", new ByteArrayInputStream(zip.toByteArray()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static Path resource(String name) {
        try {
            return Paths.get(WebTestModel.class.getResource(name).toURI());
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** An application context whose configuration, resources and templates are the given files. */
    static ApplicationContext appContext(Map<String, String> files) {
        ApplicationResourceLoader loader = new ApplicationResourceLoader(false, "resources", "templates", "config") {
            @Override
            protected InputStream getFile(String path) {
                String text = files.get(path);
                if (text == null) {
                    throw new MissingResourceError("No such file: " + path);
                }
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            protected long getLastModified(String path) {
                return 0;
            }
        };
        return new ApplicationContext(null, loader, new PluginRegistry(), LOCALE) {
        };
    }

    static InterviewSession newSession(InterviewRulebase rb) {
        return new InterviewSession(rb, LOCALE, new PluginRegistry(), null, null, null);
    }

    /** A session context under the context path "/web" with no data adaptor, fence or dispatchers. */
    static SessionContext sessionContext(InterviewSession session, ApplicationContext appContext) {
        Set<String> visited = new HashSet<>();
        Map<String, String> captchaAnswers = new HashMap<>();
        return (SessionContext) Proxy.newProxyInstance(WebTestModel.class.getClassLoader(), new Class<?>[] { SessionContext.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getInterviewSession": return session;
                    case "hasActiveSession": return true;
                    case "getApplicationContext": return appContext;
                    case "getResourceManager": return appContext.getResourceManager(session.getRulebase());
                    case "getVirtualContextPath":
                    case "getContextPath": return "/web";
                    case "getStaticResourcesRoot": return "/web/staticresource";
                    case "getSessionAttributes": return Collections.emptyMap();
                    case "getCaptchaAnswers": return captchaAnswers;
                    case "hasVisitedScreen": return visited.contains(args[0]);
                    case "markVisitedScreen": visited.add((String) args[0]); return null;
                    case "isCaptchaComplete": return false;
                    case "doConnectorSubmit":
                    case "connectorCheckpointSession": return new TransactionResult();
                    case "getInterviewFence":
                    case "getDataAdaptor":
                    case "getInstrumentationDispatcher":
                    case "getEventDispatcher": return null;
                    default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
