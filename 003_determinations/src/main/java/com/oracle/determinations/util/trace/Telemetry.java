/*
 * Measures how long nested named blocks of work take and logs them as an indented tree. Each
 * instance records its start time and makes itself the calling thread's current span, keeping the
 * previous current span as its parent; close puts that parent back. Spans must therefore be closed
 * in the reverse order they were opened, or the thread context will point at the wrong span. Lines
 * from nested spans collect in their parent and are only written when the outermost span closes.
 */
package com.oracle.determinations.util.trace;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Telemetry implements Closeable {

    /**
     * Holds the current open span per thread, so spans opened on different threads never nest
     * under each other.
     */
    private static final ThreadLocal<Telemetry> telemetryContext = new ThreadLocal<>();
    private static final Logger LOGGER = LogManager.getLogger(Telemetry.class);

    private final String name;
    private final long startTime;
    private final Telemetry parent;
    private final int depth;
    private final ArrayList<String> log = new ArrayList<>();
    private final Map<String, String> params = new HashMap<>();

    /**
     * Only the outermost span's level is used for logging; a nested span's lines are handed to its
     * parent and logged at the parent's level.
     */
    private Level logLevel = Level.DEBUG;

    public Telemetry(String name) {
        this.name = name;
        this.startTime = System.nanoTime();
        this.parent = telemetryContext.get();
        if (parent != null) {
            this.depth = parent.depth + 1;
        } else {
            this.depth = 0;
        }
        telemetryContext.set(this);
    }

    public static Telemetry span(String name) {
        return new Telemetry(name);
    }

    public Telemetry withParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    public Telemetry withLogLevel(Level logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    @Override
    public void close() {
        telemetryContext.set(parent);
        // The context is restored before this check, so spans still unwind correctly when logging
        // at this level is disabled.
        if (!LOGGER.isEnabled(logLevel)) return;

        long duration = System.nanoTime() - startTime;
        StringBuilder msg = new StringBuilder();
        // Four spaces per nesting level, e.g. depth 2 gives eight spaces of indent.
        for (int idx = 0; idx < depth; idx++) msg.append("    ");
        // Converts nanoseconds to milliseconds, e.g. 2,500,000 ns prints as 2.5ms.
        msg.append(name + " " + (duration / 1000000.0) + "ms");
        if (params.size() > 0) {
            msg.append(' ');
            msg.append('[');
            for (Map.Entry<String, String> e : params.entrySet()) {
                msg.append(e.getKey());
                msg.append('=');
                msg.append(e.getValue());
                msg.append(';');
            }
            msg.append(']');
        }
        // nested spans hand their lines up to the parent; the outermost span writes them all out
        if (parent != null) {
            // The span's own line is added after its children's lines were already merged into its
            // own list, so in the output each line comes before the lines of the spans nested
            // inside it.
            parent.log.add(msg.toString());
            for (String subtrace : log) {
                parent.log.add(subtrace);
            }
        } else {
            LOGGER.log(logLevel, msg.toString());
            for (String subtrace : log) {
                LOGGER.log(logLevel, subtrace);
            }
        }
    }
}
