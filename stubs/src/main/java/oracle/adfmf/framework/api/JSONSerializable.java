package oracle.adfmf.framework.api;

/**
 * Stand-in for the mobile framework's interface of objects that write themselves as JSON.
 */
public interface JSONSerializable {
    Object toJSON() throws Exception;
}
