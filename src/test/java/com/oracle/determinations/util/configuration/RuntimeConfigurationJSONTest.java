/*
 * Checks that data services read by RuntimeDataServices.fromJSONArray are written back by
 * toJSONArray with every field and value unchanged. The stored text sets every field, so a field
 * dropped or renamed on either side shows up as a mismatch. Both sides are turned into sorted maps
 * and lists before comparing, so only content counts, not key order.
 */
package com.oracle.determinations.util.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class RuntimeConfigurationJSONTest {

    /** Key order of the written object follows the getters, so objects are compared as sorted maps. */
    private static Object sorted(Object value) {
        // Recurses so nested objects, including those inside arrays, are normalized too; TreeMap
        // equality ignores the order keys were written in.
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Map<String, Object> map = new TreeMap<>();
            for (String key : obj.keySet()) {
                map.put(key, sorted(obj.get(key)));
            }
            return map;
        }
        // Arrays keep their order; only their items are normalized.
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(sorted(item));
            }
            return list;
        }
        // Strings, numbers, booleans and null are compared as they are.
        return value;
    }

    @Test
    void dataServicesReadFromJSONAreWrittenBackAsTheSameJSON() {
        JSONArray stored = new JSONArray(new ByteArrayInputStream(("[{\"id\":3,\"name\":\"crm\","
            + "\"url\":\"https://crm.invalid/soap\",\"type\":\"ServiceCloud\",\"CXSiteName\":\"site1\",\"version\":\"v1_4\","
            + "\"bearerTokenParam\":\"tok\",\"wssUseType\":1,\"useWSSecurity\":true,\"useWSSTimestamp\":true,"
            + "\"SOAPActionPattern\":\"urn:{0}\",\"serviceUser\":\"admin\",\"servicePassword\":\"secret\","
            + "\"sharedSecret\":\"s\",\"RNSharedSecret\":\"rn\",\"SSLPrivateKeyName\":\"key1\",\"useTrustStore\":true,"
            + "\"cookieParameterName\":\"sid\",\"collections\":[\"claims\"],\"anonymousEnabled\":false,"
            + "\"idcsUrl\":\"https://idcs.invalid\",\"idcsScope\":\"scope\",\"idcsClientId\":\"client\",\"idcsSecret\":\"x\"}]")
            .getBytes(StandardCharsets.UTF_8)));

        RuntimeDataServices services = RuntimeDataServices.fromJSONArray(stored);
        // The written array comes from the parsed services, not the stored array, so every field
        // must pass through the RuntimeDataService object and back.
        JSONArray written = RuntimeDataServices.toJSONArray(new ArrayList<>(services.getAll()));

        assertEquals(sorted(stored), sorted(written));
        // getByName finds the service by its name field, crm here.
        assertEquals("ServiceCloud", services.getByName("crm").getType());
    }
}
