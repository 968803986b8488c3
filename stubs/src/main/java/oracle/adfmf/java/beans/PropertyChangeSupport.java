package oracle.adfmf.java.beans;

/**
 * Stand-in for the mobile framework's property change support; it is the JDK's, which tells each
 * registered listener of a changed bean property.
 */
public class PropertyChangeSupport extends java.beans.PropertyChangeSupport {
    private static final long serialVersionUID = 1L;

    public PropertyChangeSupport(Object source) {
        super(source);
    }
}
