/*
 * Checks two ways of checking JSON. JSONValidator reads a stream through typed require and opt
 * calls, and its done call rejects any property that no call read, naming its path.
 * JSONSchemaValidator checks a parsed object against a schema that uses $ref, oneOf, enum and
 * additionalProperties, and names the place of the first mismatch.
 */
package com.oracle.determinations.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.util.json.stream.JSONStreamReader;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class JSONValidatorTest {

    /**
     * Each call gets its own stream reader, so a validator reads its text once, front to back.
     */
    private static JSONObjectValidator request(String json) {
        return JSONValidator.requireObject(new JSONStreamReader(new StringReader(json)));
    }

    @Test
    void readsATypedRequestAndRejectsWhatWasNotRead() {
        JSONObjectValidator root = request("{\"goal\":\"eligible\",\"limit\":5,\"audit\":true,\"mode\":\"fast\","
            + "\"cases\":[{\"id\":\"c1\"},null,[\"x\"]]}");
        assertEquals("eligible", root.requireString("goal"));
        // Integers come back as long, so the expected value is 5L.
        assertEquals(5L, root.requireInteger("limit"));
        assertEquals(Boolean.TRUE, root.optBoolean("audit"));
        // requireOneOf gives the index of the matching choice: fast is the second, so 1.
        assertEquals(1, root.requireOneOf("mode", "slow", "fast"));

        JSONArrayValidator cases = root.requireArray("cases");
        // Array items are read in order; optString gives null when the next item is not a string
        // and leaves it for the next call.
        assertNull(cases.optString());
        assertEquals("c1", cases.requireObject().requireString("id"));
        // optNull takes the null item and gives true.
        assertTrue(cases.optNull());
        assertEquals("x", cases.optArray().optString());
        // Both done calls pass because every item and property was read.
        cases.done();
        root.done();

        JSONObjectValidator extra = request("{\"goal\":\"eligible\",\"items\":[{\"name\":1}],\"debug\":true}");
        extra.requireString("goal");
        JSONObjectValidator item = extra.requireArray("items").requireObject();
        // The error path joins property names and array indexes, as in items[0].name.
        JSONValidatorException wrongType = assertThrows(JSONValidatorException.class, () -> item.requireString("name"));
        assertEquals("string value required at items[0].name", wrongType.getMessage());
        // A property whose read failed still counts as unread, so done on the item reports it.
        assertEquals("invalid property at items[0].name", assertThrows(JSONValidatorException.class, item::done).getMessage());
        // debug was never asked for, so done on the root rejects it.
        assertEquals("invalid property at debug", assertThrows(JSONValidatorException.class, extra::done).getMessage());
    }

    @Test
    void schemaValidationFollowsReferencesAndReportsTheFirstMismatch() {
        JSONObject schema = new JSONObject("{\"type\":\"object\",\"required\":[\"steps\"],\"properties\":{"
            + "\"steps\":{\"type\":\"array\",\"items\":{\"$ref\":\"#/definitions/step\"}}},"
            + "\"definitions\":{\"step\":{\"oneOf\":[{\"type\":\"string\",\"enum\":[\"ask\",\"decide\"]},"
            + "{\"type\":\"object\",\"properties\":{\"screen\":{\"type\":\"string\"}},\"additionalProperties\":false}]}}}");

        // The same schema is passed twice and the path starts empty; this input passes because ask
        // is in the enum and the object holds only screen.
        JSONSchemaValidator.validate(new JSONObject("{\"steps\":[\"ask\",{\"screen\":\"s1\"}]}"), schema, schema, "");
        JSONValidatorException bad = assertThrows(JSONValidatorException.class, () -> JSONSchemaValidator.validate(
            new JSONObject("{\"steps\":[\"ask\",\"guess\"]}"), schema, schema, ""));
        // guess matches neither oneOf branch, and the message names item [1].
        assertTrue(bad.getMessage().contains("[1]"), bad.getMessage());
        // An empty object lacks the required steps property.
        assertThrows(JSONValidatorException.class, () -> JSONSchemaValidator.validate(new JSONObject("{}"), schema, schema, ""));
    }
}
