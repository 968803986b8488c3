package oracle.adfmf.java.beans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the mobile framework's provider change support: it keeps the registered listeners.
 */
public class ProviderChangeSupport {
    private final List<ProviderChangeListener> listeners = new CopyOnWriteArrayList<>();

    public ProviderChangeSupport(Object source) {
    }

    public void addProviderChangeListener(ProviderChangeListener listener) {
        this.listeners.add(listener);
    }

    public void removeProviderChangeListener(ProviderChangeListener listener) {
        this.listeners.remove(listener);
    }
}
