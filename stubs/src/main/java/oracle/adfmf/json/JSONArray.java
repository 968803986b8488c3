package oracle.adfmf.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mobile framework's JSON array (see JSONObject).
 */
public class JSONArray {
    final List<Object> values = new ArrayList<>();

    public JSONArray() {
    }

    public JSONArray put(Object value) {
        this.values.add(value == null ? JSONObject.NULL : value);
        return this;
    }

    public int length() {
        return this.values.size();
    }

    public String getString(int index) throws JSONException {
        Object value = index < 0 || index >= this.values.size() ? null : this.values.get(index);
        if (!(value instanceof String)) {
            throw new JSONException("JSONArray[" + index + "] is not a string");
        }
        return (String) value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < this.values.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JSONObject.write(sb, this.values.get(i));
        }
        return sb.append(']').toString();
    }
}
