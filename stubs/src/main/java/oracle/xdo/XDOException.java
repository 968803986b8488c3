package oracle.xdo;

/**
 * Stand-in for the document renderer library's exception (the renderer is not served; see the
 * README). Thrown by the stand-in processors in oracle.xdo.template when a template or its data
 * can not be read or merged.
 */
public class XDOException extends Exception {

    private static final long serialVersionUID = 1L;

    public XDOException(String message) {
        super(message);
    }

    public XDOException(String message, Throwable cause) {
        super(message, cause);
    }
}
