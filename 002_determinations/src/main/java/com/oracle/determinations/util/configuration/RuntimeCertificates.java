/*
 * Carries certificates as a map from alias to certificate text and converts that map to and from a
 * JSON array of objects with alias and cert fields.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RuntimeCertificates {

    private Map<String, String> certificates;


    public RuntimeCertificates(Map<String, String> certificates) {
        this.certificates = certificates;
    }

    public Map<String, String> getCertificates() {
        return certificates;
    }

    /**
     * Expects a non-null array in which every item has string alias and cert fields; when an alias
     * repeats, the last item's certificate is kept.
     */
    public static RuntimeCertificates fromJSONArray(JSONArray items) {
        Map<String, String> certs = new HashMap<>(items.length());
        for (int idx = 0; idx < items.length(); idx++) {
            JSONObject pk = items.getJSONObject(idx);
            certs.put(pk.getString("alias"), pk.getString("cert"));
        }
        return new RuntimeCertificates(certs);
    }

    public static JSONArray toJSONArray(RuntimeCertificates ks) {
        JSONArray arr = new JSONArray();
        // A null map serialises as an empty array; entry order follows the map's iteration.
        if (ks.certificates != null) {
            for (Map.Entry<String, String> entry : ks.certificates.entrySet()) {
                JSONObject k = new JSONObject()
                        .put("alias", entry.getKey())
                        .put("cert", entry.getValue());
                arr.put(k);
            }
        }
        return arr;
    }
}
