package oracle.adfmf.java.beans;

/**
 * Stand-in for the mobile framework's property change listener; it is the JDK's.
 */
public interface PropertyChangeListener extends java.beans.PropertyChangeListener {
}
