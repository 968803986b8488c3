/*
 * Holds the settings for one piece of feature content (a location, a navigation-button flag, a
 * parameter array and a list of included files) and turns them into JSON through a nested
 * JSONObject subclass. toJSON wraps the instance in JsonFeatureContent, whose constructor copies
 * the current values into JSON entries at once, so setter calls made afterwards do not change a
 * wrapper already built. toJSONString then writes those stored entries back out by hand in a fixed
 * key order.
 */
package oracle.adfmf.container;

import java.util.List;

import oracle.adfmf.framework.api.JSONSerializable;
import oracle.adfmf.framework.contract.adf.NameValuePair;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONException;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.json.JSONString;

/**
 * AMX ContentClass
 */
public class FeatureContent implements JSONSerializable {
    /**
     * Numeric codes 0 through 4 for the content kinds, each matched by an element-name constant
     * further down.
     */
    public static final int LOCAL_HTML_ID = 0;
    public static final int REMOTE_URL_ID = 1;
    public static final int NATIVE_VIEW_ID = 2;
    public static final int AMX_VIEW_ID = 3;
    public static final int AMX_TASKFLOW_ID = 4;
    public static final String FILE_ATTRIBUTE_NAME = "file";
    public static final String HTML_URL_ATTRIBUTE_NAME = "url";
    public static final String REMOTE_URL_ATTRIBUTE_NAME = "connection";
    public static final String SHOW_NAVIGATION_BUTTONS = "showNavButtons";
    public static final String LOCAL_HTML_ELEMENT_NAME = "localHTML";
    public static final String REMOTE_URL_ELEMENT_NAME = "remoteURL";
    public static final String NATIVE_VIEW_ELEMENT_NAME = "nativeview";
    public static final String AMX_VIEW_ELEMENT_NAME = "amx";
    public static final String AMX_TASKFLOW_ELEMENT_NAME = "amxtaskflow";
    public static final String ALLOW_NATIVE_ACCESS_ATTRIBUTE_NAME = "allowNativeAccess";
    /**
     * Left null unless set, in which case no "location" key is written.
     */
    protected String location = null;
    protected boolean showNavigationButtons = false;
    /**
     * Null or zero-length means no "parameters" key at all; otherwise element order is kept in the
     * JSON array.
     */
    protected NameValuePair[] parameters = null;
    protected List<NameValuePair> includesFiles = null;

    public String getLocation() {
        return location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public boolean isShowNavigationButtons() {
        return showNavigationButtons;
    }

    public void setShowNavigationButtons(final boolean showNavigationButtons) {
        this.showNavigationButtons = showNavigationButtons;
    }

    public NameValuePair[] getParameters() {
        return parameters;
    }

    public void setParameters(final NameValuePair[] parameters) {
        this.parameters = parameters;
    }

    public List<NameValuePair> getIncludesFiles() {
        return includesFiles;
    }

    public void setIncludesFiles(final List<NameValuePair> includesFiles) {
        this.includesFiles = includesFiles;
    }

    @Override
    public Object toJSON() throws Exception {
        // Returns a JSONObject snapshot rather than a string; it reflects the field values at the
        // moment of this call.
        return new FeatureContent.JsonFeatureContent(this);
    }

    /**
     * Holds the FeatureContent instance in a JSONObject.
     */
    protected static class JsonFeatureContent extends JSONObject implements JSONString {
        /**
         * showNavigationButtons and ".type" are always written. ".type" is the runtime class name,
         * so a subclass instance records its own name, while a plain instance records
         * "oracle.adfmf.container.FeatureContent".
         */
        public JsonFeatureContent(FeatureContent fc) throws Exception {
            put("showNavigationButtons", fc.isShowNavigationButtons());
            put(".type", fc.getClass().getName());
            if (fc.getLocation() != null) {
                put("location", fc.getLocation());
            }
            NameValuePair[] parameterArray = fc.getParameters();
            // An empty array is treated like null, and each pair is converted with its own toJSON
            // before being added.
            if ((parameterArray != null) && (parameterArray.length > 0)) {
                JSONArray parameters = new JSONArray(parameterArray.length);
                for (NameValuePair nvp : parameterArray) {
                    parameters.put(nvp.toJSON());
                }
                put("parameters", parameters);
            }
            List<NameValuePair> files = fc.getIncludesFiles();
            // As with parameters, an empty list adds no key, so readers must treat a missing
            // "includesFiles" as none.
            if ((files != null) && (files.size() > 0)) {
                JSONArray filesArray = new JSONArray(files.size());
                for (NameValuePair nvp : files) {
                    filesArray.put(nvp.toJSON());
                }
                put("includesFiles", filesArray);
            }
        }

        @Override
        public String toJSONString() {
            // Keys come out as showNavigationButtons, .type, location, parameters, includesFiles;
            // a fresh instance gives
            // {"showNavigationButtons":false,".type":"oracle.adfmf.container.FeatureContent"}.
            StringBuilder result = new StringBuilder("{");
            try {
                result.append("\"showNavigationButtons\":").append(get("showNavigationButtons").toString());
                // The class name goes between plain quotes, while location below goes through
                // JSONObject.quote so quotes or backslashes inside it are escaped.
                result.append(",\"").append(".type").append("\":").append("\"").append(get(".type")).append("\"");
                if (has("location")) {
                    // The cast holds because the constructor stores only a String under this key.
                    result.append(",\"location\":").append(JSONObject.quote((String)(get("location"))));
                }
                if (has("parameters")) {
                    JSONArray parameters = (JSONArray)get("parameters");
                    result.append(",\"parameters\":");
                    result.append(parameters.toString());
                }
                if (has("includesFiles")) {
                    JSONArray includesFiles = (JSONArray)get("includesFiles");
                    result.append(",\"includesFiles\":");
                    result.append(includesFiles.toString());
                }
            } catch (JSONException e) {
                // toJSONString declares no checked exceptions, so a JSONException from get is
                // rethrown wrapped in the unchecked AdfException.
                throw new AdfException(e);
            }
            result.append("}");
            return result.toString();
        }
    }
}
