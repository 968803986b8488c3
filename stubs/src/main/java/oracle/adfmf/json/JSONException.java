package oracle.adfmf.json;

/**
 * Stand-in for the mobile framework's JSON exception: text that is not JSON, or a missing or
 * mistyped member.
 */
public class JSONException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}
