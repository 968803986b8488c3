/*
 * Starts a private log4j context from an inline XML configuration that uses the custom appender
 * plugin. It writes one line and checks that the line lands in servers/<name>/logs under the
 * working directory, where <name> is the value of the weblogic.Name system property. The test
 * makes that folder and sets the property before the context starts. It restores the property and
 * removes what it created afterwards, whether the assertions pass or fail.
 */
package com.oracle.determinations.util.logging;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.junit.jupiter.api.Test;

class WeblogicLogDirRollingFileAppenderTest {

    /** A log4j2 configuration naming the appender by its plugin name; packages= lets log4j find it without the plugin index. */
    private static final String CONFIG = "<Configuration packages='com.oracle.determinations.util.logging'>"
        + "<Appenders><WeblogicLogDirRollingFile name='server' fileName='determinations.log' filePattern='determinations-%i.log'>"
        + "<PatternLayout pattern='%p %m%n'/><SizeBasedTriggeringPolicy size='1 MB'/></WeblogicLogDirRollingFile></Appenders>"
        + "<Loggers><Root level='info'><AppenderRef ref='server'/></Root></Loggers></Configuration>";

    @Test
    void writesRelativeLogFilesUnderTheServersLogDirectory() throws Exception {
        // the server's folder layout relative to the working directory, as the application server has it
        String server = "test-" + UUID.randomUUID();
        Path servers = Paths.get("servers");
        // Records whether the servers folder existed beforehand. Cleanup then deletes the whole
        // tree only when this test made it, and otherwise deletes just this run's subfolder.
        boolean ownServers = !Files.exists(servers);
        Path logDir = Files.createDirectories(servers.resolve(server).resolve("logs"));
        // setProperty returns the old value, or null if there was none, so the finally block can
        // put it back or clear it.
        String previous = System.setProperty("weblogic.Name", server);
        LoggerContext context = new LoggerContext("weblogic-appender-test");
        try {
            context.start(new XmlConfiguration(context,
                new ConfigurationSource(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)))));
            // The plugin builds an ordinary RollingFileAppender, registered under the name server
            // from the configuration.
            assertInstanceOf(RollingFileAppender.class, context.getConfiguration().getAppender("server"));
            context.getLogger("determinations").info("written where the server keeps its logs");
            // Stopping the context flushes and closes the appender before the file is read. The
            // second stop in finally covers the path where an assertion or the start fails.
            context.stop();

            Path log = logDir.resolve("determinations.log");
            assertTrue(Files.readString(log).contains("INFO written where the server keeps its logs"));
        } finally {
            context.stop();
            if (previous == null) {
                System.clearProperty("weblogic.Name");
            } else {
                System.setProperty("weblogic.Name", previous);
            }
            try (Stream<Path> files = Files.walk(ownServers ? servers : servers.resolve(server))) {
                // Reverse path order visits files before their parent directories, because a
                // directory can only be deleted once it is empty.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
