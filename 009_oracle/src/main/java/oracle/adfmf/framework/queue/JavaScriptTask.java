package oracle.adfmf.framework.queue;

import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONException;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.util.Utility;

/**
 * Abstract base class for Tasks that delegate to JavaScript.
 */
public abstract class JavaScriptTask extends Task {

    /**
     * The JavaScript snippet that composes the content of the JavaScript task.
     */
    protected String javascript;


    /**
     * Default constructor for the JavaScriptTask.
     * @param name the name of the JavaScriptTask
     */
    public JavaScriptTask(String name) {
        super(1, name);
    }


    /**
     * Constructor for the JavaScriptTask that takes in the actual code to snippet that needs to be executed.
     * @param name the name of the JavaScriptTask
     * @param javascript the JavaScript snippet that needs to be executed
     */
    public JavaScriptTask(String name, String javascript) {
        this(name);
        this.javascript = javascript;
    }


    /**
     * Constructor for the JavaScriptTask that takes in a JavaScript method invocation along with parameters as an array.
     * @param name the name of the JavaScriptTask
     * @param method the JavaScript method invocation that needs to be executed
     * @param parameters the parameters that are needed for the JavaScript method
     */
    public JavaScriptTask(String name, String method, JSONArray parameters) {
        this(name, createScriptForMethodInvocation(method, parameters));
    }


    /**
     * Builds the JavaScript code to invoke a method with the parameters that are passed in.
     * @param method the JavaScript method name to invoke
     * @param parameters the parameters that need to be passed in
     * @return String the script that should be invoked
     */
    private static String createScriptForMethodInvocation(String method, JSONArray parameters) {
        // A JSONException from reading the array surfaces as an unchecked AdfException, so the
        // constructors declare nothing.
        try {
            // Null parameters are treated as an empty array and give an empty argument list.
            int count = parameters != null ? parameters.length() : 0;
            String paramString = "";
            String listener = "";
            // build the comma separated parameter list
            for (int i = 0 ; i < count ; i++) {
                // Each value is JSON-encoded, so strings come out quoted and escaped. For example,
                // ["a", 2] gives "a",2.
                paramString += JSONObject.valueToString(parameters.get(i));
                paramString += i + 1 < count ? "," : "";
            }
            // The method name and the argument list fill a resource-bundle template, and that
            // template defines the shape of the resulting script.
            return Utility.getResourceString("oracle.adfmf.resource.SharedInfoBundle", "ADF-MF-40033", method, paramString);
        } catch (JSONException jsonExc) {
            // rethrows the exception as an AdfException
            throw new AdfException(jsonExc);
        }
    }
}
