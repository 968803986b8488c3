package oracle.adfmf.framework.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the mobile framework's event source: a named source whose listeners get each
 * message the container stand-in dispatches to it (for example a URL the app is opened with, on
 * source "OpenURL").
 */
public class EventSource {
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(EventListener listener) {
        this.listeners.add(listener);
    }

    public void dispatchMessage(String payload) {
        Event event = new Event(payload);
        for (EventListener listener : this.listeners) {
            listener.onMessage(event);
        }
    }
}
