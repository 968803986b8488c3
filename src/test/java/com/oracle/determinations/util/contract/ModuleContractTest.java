/*
 * Checks that a ModuleContract read from JSON gives an interface whose input schema walks a JSON
 * object, reporting each structure and value to a JSONVisitor in document order. A wrong type or a
 * missing required property throws SchemaValidationException with a message naming the property or
 * the object. The visitor is a dynamic proxy that records each call as text, so the test sees the
 * exact order of visits.
 */
package com.oracle.determinations.util.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModuleContractTest {

    /**
     * The input has a required integer, a date-formatted string and an array of objects holding a
     * number; the output schema is not used here.
     */
    private static final String CONTRACT = "{\"version\":\"1.0\",\"interfaces\":[{\"name\":\"assess\","
        + "\"input\":{\"properties\":["
        + "{\"name\":\"age\",\"type\":\"integer\",\"required\":true},"
        + "{\"name\":\"dob\",\"type\":\"string\",\"format\":\"date\"},"
        + "{\"name\":\"claims\",\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":["
        + "{\"name\":\"amount\",\"type\":\"number\"}]}}]},"
        + "\"output\":{\"properties\":[{\"name\":\"eligible\",\"type\":\"boolean\"}]}}]}";

    @Test
    void inputIsValidatedAgainstTheContractSchema() {
        ModuleContract contract = new ModuleContract(new ByteArrayInputStream(CONTRACT.getBytes(StandardCharsets.UTF_8)));
        JSONSchema input = contract.getInterface("assess").getInputSchema();

        List<String> events = new ArrayList<>();
        // The proxy records every JSONVisitor method without a hand-written class, each call
        // becoming one event named after the method.
        JSONVisitor recorder = (JSONVisitor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {JSONVisitor.class},
            (proxy, method, args) -> {
                // The second argument is appended as =value unless it is a schema, so value calls
                // show their value and structure calls only their name.
                events.add(method.getName() + (args.length > 1 && !(args[1] instanceof JSONSchema) ? "=" + args[1] : ""));
                return null;
            });
        // Each array item is framed by enterArrayItem and leaveArrayItem inside enterArray and
        // leaveArray, and nested objects get their own enter and leave.
        input.validate(null, new JSONObject("{\"age\":42,\"dob\":\"1980-02-29\",\"claims\":[{\"amount\":12.5}]}"), recorder);
        assertEquals(List.of("enterObject", "numberValue=42", "stringValue=1980-02-29", "enterArray", "enterArrayItem",
            "enterObject", "numberValue=12.5", "leaveObject", "leaveArrayItem", "leaveArray", "leaveObject"), events);

        SchemaValidationException notInteger = assertThrows(SchemaValidationException.class,
            () -> input.validate(null, new JSONObject("{\"age\":42.5}"), recorder));
        assertEquals("The value for property \"age\" is not an integer", notInteger.getMessage());
        SchemaValidationException missing = assertThrows(SchemaValidationException.class,
            () -> input.validate(null, new JSONObject("{\"dob\":\"1980-02-29\"}"), recorder));
        assertEquals("Missing required property \"age\" in object: <root>", missing.getMessage());
    }
}
