package com.oracle.determinations.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class JSONTextTest {

    @Test
    void parsesTypedValuesAndWritesThemBackUnchanged() {
        String text = "{\"i\":7,\"l\":3000000000,\"d\":2.5,\"s\":\"caf\\u00e9 \\\"q\\\"\\n\",\"n\":null,\"b\":true,"
            + "\"a\":[1,{\"x\":[]},\"<\\/b>\"]}";
        JSONObject json = new JSONObject(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));

        assertEquals(Integer.valueOf(7), json.get("i"));
        assertEquals(Long.valueOf(3000000000L), json.get("l"));
        assertEquals(Double.valueOf(2.5), json.get("d"));
        assertEquals("caf\u00e9 \"q\"\n", json.getString("s"));
        assertTrue(JSONObject.NULL.equals(json.get("n")) && json.isNull("n") && json.isNull("missing"));
        assertEquals(0, json.getJSONArray("a").getJSONObject(1).getJSONArray("x").length());
        assertEquals("fallback", json.optString("n", "fallback"));
        assertThrows(JSONException.class, () -> json.getString("i"));
        assertThrows(JSONException.class, () -> json.get("missing"));
        assertEquals(text.replace("\\u00e9", "\u00e9"), json.toString());
    }

    @Test
    void malformedTextIsRejectedWithItsPosition() {
        String[][] cases = {
            {"{\"a\":1,}", "Expected a quoted key at line 1, column 8"},
            {"{\"a\" 1}", "Expected ':' after the key \"a\" at line 1, column 6"},
            {"{\"a\":\n  tru}", "Unexpected value 'tru' at line 2, column 3"},
            {"{\"a\":\"open", "Unterminated string at line 1, column 11"},
            {"{\"a\":[1 2]}", "Expected ',' or ']' at line 1, column 9"},
            {"{} {}", "Unexpected text after the end of the JSON object at line 1, column 4"},
        };
        for (String[] c : cases) {
            JSONException ex = assertThrows(JSONException.class, () -> new JSONObject(c[0]), c[0]);
            assertEquals(c[1] + " (offset", ex.getMessage().substring(0, c[1].length() + 8), c[0]);
        }
        assertThrows(JSONParseException.class, () -> new JSONArray(new ByteArrayInputStream("[1,]".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void writerNestsEscapesAndWritesNulls() {
        JSONStringer stringer = new JSONStringer();
        stringer.object()
            .key("text").value("say \"hi\"\\</script>\n\t\u0001")
            .key("none").nullValue()
            .key("list").array()
                .value(1).value(2.0).value(0.25).value(false).value(null)
                .object().key("deep").array().endArray().endObject()
            .endArray()
            .key("tree").value(new JSONObject().put("k", new JSONArray().put("v")))
            .endObject();
        assertEquals("{\"text\":\"say \\\"hi\\\"\\\\<\\/script>\\n\\t\\u0001\",\"none\":null,"
            + "\"list\":[1,2,0.25,false,null,{\"deep\":[]}],\"tree\":{\"k\":[\"v\"]}}", stringer.toString());

        StringBuffer buffer = new StringBuffer();
        JSONWriter writer = new JSONWriter(buffer).array().value("x");
        assertThrows(JSONException.class, () -> writer.key("k"));
        assertThrows(JSONException.class, writer::endObject);
        writer.endArray();
        assertThrows(JSONException.class, () -> writer.value("after the end"));
        assertEquals("[\"x\"]", buffer.toString());
    }
}
