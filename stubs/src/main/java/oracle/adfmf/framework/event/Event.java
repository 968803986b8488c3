package oracle.adfmf.framework.event;

/**
 * Stand-in for the mobile framework's event, as delivered to an event listener.
 */
public class Event {
    private final String payload;

    public Event(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return this.payload;
    }
}
