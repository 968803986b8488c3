package oracle.adfmf.framework.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the mobile framework's event source factory: one event source per name.
 */
public class EventSourceFactory {
    private static final Map<String, EventSource> SOURCES = new HashMap<>();

    public static synchronized EventSource getEventSource(String name) {
        return SOURCES.computeIfAbsent(name, n -> new EventSource());
    }
}
