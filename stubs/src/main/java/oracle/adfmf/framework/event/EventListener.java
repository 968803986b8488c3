package oracle.adfmf.framework.event;

/**
 * Stand-in for the mobile framework's event listener: the container stand-in delivers each
 * message of an event source to it.
 */
public interface EventListener {
    void onMessage(Event event);
}
