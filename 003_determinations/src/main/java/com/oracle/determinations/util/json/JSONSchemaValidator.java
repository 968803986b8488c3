/*
 * Checks a parsed JSON value against a subset of JSON Schema and throws JSONValidatorException,
 * carrying a context path, at the first mismatch it finds. validate is the entry point: it swaps a
 * "$ref" for its target, then dispatches on "type" to the scalar checks or to validateObject and
 * validateArray, which call validate again for each property or item. A "oneOf" schema first
 * filters its options through the cheaper matches pre-check, then fully validates each surviving
 * option. schemaRoot is passed unchanged through every call so references always resolve from the
 * document root, and all methods are static with no shared state.
 */
package com.oracle.determinations.util.json;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Basic JSON schema validator.
 */
public class JSONSchemaValidator {

    /** Lookup a schema object given a reference string */
    private static JSONObject lookupReference(JSONObject schemaRoot, String path) {
        // Only local pointers starting with "#/" are accepted; anything else is a fault in the
        // schema, not the value, so it raises a plain RuntimeException rather than a validation
        // error.
        if (!path.startsWith("#/")) {
            throw new RuntimeException("Invalid reference path in JSON schema");
        }
        // Example: "#/definitions/step" splits into ["#", "definitions", "step"]; the loop skips
        // index 0 and walks schemaRoot to definitions, then to step, and getJSONObject throws if a
        // segment is absent or is not an object.
        String[] pieces = path.split("/");
        JSONObject schema = schemaRoot;
        for (int idx = 1 ; idx < pieces.length; idx++) {
            schema = schema.getJSONObject(pieces[idx]);
        }
        return schema;
    }

    /**
     * Follows a single "$ref" one step; whatever the lookup returns is used as the schema, and a
     * schema without "$ref" is returned unchanged.
     */
    private static JSONObject resolve(JSONObject schemaRoot, JSONObject schema) {
        if (schema.has("$ref")) {
            return lookupReference(schemaRoot, schema.getString("$ref"));
        } else {
            return schema;
        }
    }

    /**
     * Used to validate that the provided value matches the provided schema definition. The
     * method will throw an exception if the item in question does not match the schema
     * definition.
     *
     * @param value The value to check
     * @param schema The schema definition to validate against
     * @param context A path representing the entry being validated for error reporting
     */
    public static void validate(Object value, JSONObject schemaRoot, JSONObject schema, String context) {
        // If we are passed a reference to our schema, we want to swap the reference
        // for the actual schema definition.
        schema = resolve(schemaRoot, schema);

        // "type" is checked before "oneOf", so a schema holding both is validated only against its
        // type.
        if (schema.has("type")) {
            // With a type list, the value's Java class picks the first branch that applies;
            // objects and arrays have no branch here and end at "Invalid item".
            if (schema.get("type") instanceof JSONArray) {
                // Generic type test
                JSONArray types = schema.getJSONArray("type");
                if (value instanceof String && types.indexOf("string") >= 0) {
                    if (!matchesString(value, schema)) {
                        throw new JSONValidatorException(context, "Invalid value");
                    }
                } else if (value instanceof Number && types.indexOf("number") >= 0) {
                    if (!matchesNumber(value, schema)) {
                        throw new JSONValidatorException(context, "Invalid value");
                    }
                } else if (value instanceof Number && types.indexOf("integer") >= 0) {
                    if (!matchesInteger(value, schema)) {
                        throw new JSONValidatorException(context, "Invalid value");
                    }
                } else if ((value instanceof Boolean && types.indexOf("boolean") >= 0) ||
                            value == JSONObject.NULL && types.indexOf("null") >= 0) {
                    // Nothing to check here yet
                } else {
                    throw new JSONValidatorException(context, "Invalid item");
                }
            } else {
                switch (schema.getString("type")) {
                    case "string":
                        if (!matchesString(value, schema)) {
                            throw new JSONValidatorException(context, "Invalid value");
                        }
                        // String.length counts UTF-16 units, and a value of exactly maxLength
                        // passes. The cast cannot fail because matchesString already returned
                        // false for non-strings.
                        if (schema.has("maxLength")) {
                            int maxLength = schema.getInt("maxLength");
                            String strValue = (String) value;
                            if (strValue.length() > maxLength) {
                                throw new JSONValidatorException(context, "Value is more than " + maxLength + " characters");
                            }
                        }
                        break;
                    case "number":
                        if (!matchesNumber(value, schema)) {
                            throw new JSONValidatorException(context, "Invalid value");
                        }
                        break;
                    case "integer":
                        if (!matchesInteger(value, schema)) {
                            throw new JSONValidatorException(context, "Invalid value");
                        }
                        break;
                    case "boolean":
                        if (!(value instanceof Boolean)) {
                            throw new JSONValidatorException(context, "Expected boolean");
                        }
                        break;
                    case "null":
                        if (value != JSONObject.NULL) {
                            throw new JSONValidatorException(context, "Expected null");
                        }
                        break;
                    case "object":
                        if (!(value instanceof JSONObject)) {
                            throw new JSONValidatorException(context, "Expected object");
                        }
                        // Objects and arrays recurse with the same context; the helpers append
                        // ".key" or "[index]" for each child.
                        validateObject((JSONObject) value, schemaRoot, schema, context);
                        break;
                    case "array":
                        if (!(value instanceof JSONArray)) {
                            throw new JSONValidatorException(context, "Expected array");
                        }
                        validateArray((JSONArray) value, schemaRoot, schema, context);
                        break;
                    // An unknown type name is treated as a schema error and raises a plain
                    // RuntimeException.
                    default:
                        throw new RuntimeException("Unrecognized type in JSON schema");
                }
            }
        } else if (schema.has("oneOf")) {
            // The first option that passes both the pre-check and full validation is accepted;
            // later options are not tried, so overlapping options are not rejected.
            JSONArray options = schema.getJSONArray("oneOf");

            RuntimeException err = null;
            for (int idx = 0; idx < options.length(); idx++) {
                JSONObject option = options.getJSONObject(idx);
                // Options failing the pre-check are skipped without recording an error, so the
                // exception rethrown below comes from the last option that passed the pre-check
                // but failed full validation; if none passed, "Invalid item" is thrown.
                if (!matches(value, schemaRoot, option)) {
                    continue;
                }
                try {
                    validate(value, schemaRoot, option, context);
                    return;
                } catch(RuntimeException ex) {
                    err = ex;
                }
            }
            if (err != null) {
                throw err;
            } else {
                throw new JSONValidatorException(context, "Invalid item");
            }
        } else {
            // A schema with neither "type" nor "oneOf", such as an empty object, is rejected as a
            // schema error.
            throw new RuntimeException("Unrecognized element in JSON schema");
        }
    }

    private static boolean matchesString(Object v, JSONObject schema) {
        if (!(v instanceof String)) {
            return false;
        }

        String value = (String) v;

        // "const" takes precedence over "enum", and getString requires the const to be a string;
        // enum entries are compared with equals, so non-string entries never match.
        if (schema.has("const")) {
            return value.equals(schema.getString("const"));
        } else if (schema.has("enum")) {
            JSONArray enumItems = schema.getJSONArray("enum");

            for (int idx = 0; idx < enumItems.length(); idx++) {
                if (value.equals(enumItems.get(idx))) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    private static boolean matchesNumber(Object v, JSONObject schema) {
        if (!(v instanceof Number)) {
            return false;
        }

        Number value = (Number) v;
        if (schema.has("const")) {
            // Both sides are compared as ints, so the fraction is truncated: 3.7 against a const
            // of 3 gives intValue 3 and matches.
            return value.intValue() == schema.getInt("const");
        } else {
            return true;
        }
    }

    private static boolean matchesInteger(Object v, JSONObject schema) {
        if (!(v instanceof Number)) {
            return false;
        }

        Number value = (Number) v;
        // A value is integral when its int and double forms agree: 4.0 gives 4 and 4.0 and passes,
        // 4.5 gives 4 and fails. A Long of 3000000000 wraps to a negative int, so it also fails.
        double dv = value.doubleValue();
        int iv = value.intValue();
        if (iv != dv) {
            return false;
        }

        if (schema.has("const")) {
            return value.intValue() == schema.getInt("const");
        } else {
            return true;
        }
    }

    /**
     * A shallow check used only by the oneOf pre-filter: required keys must be present, and
     * properties typed as a single "number" or "string" must pass their const or enum test. This
     * lets a discriminating const field steer the value to the right option, while nested
     * structure is left to full validation.
     */
    private static boolean matchesObject(JSONObject value, JSONObject schemaRoot, JSONObject schema) {
        JSONObject properties = schema.has("properties") ? schema.getJSONObject("properties") : new JSONObject();

        JSONArray required = schema.optJSONArray("required");

        if (required != null) {
            // Make sure all of the required properties are there
            for (int idx = 0; idx < required.length(); idx++) {
                if (!value.has(required.getString(idx))) {
                    return false;
                }
            }
        }

        for (String key : properties.keySet()) {
            if (!value.has(key)) {
                // This was a not a required property, not an error condition
                continue;
            }
            // Property schemas are resolved here so a const held behind a reference still takes
            // part in matching.
            JSONObject fieldSchema = resolve(schemaRoot, properties.getJSONObject(key));
            if (!fieldSchema.has("type") || fieldSchema.get("type") instanceof JSONArray) {
                continue;
            }

            switch (fieldSchema.getString("type")) {
                case "number":
                    if (!matchesNumber(value.get(key), fieldSchema)) {
                        return false;
                    }
                    break;
                case "string":
                    if (!matchesString(value.get(key), fieldSchema)) {
                        return false;
                    }
                    break;
                default:
                    // Other types are not checked when matching
            }
        }
        return true;
    }

    /**
     * Pre-check for oneOf options. A schema without type never matches, and a type list is left to
     * full validation.
     */
    private static boolean matches(Object value, JSONObject schemaRoot, JSONObject schema) {
        // If we are passed a reference to our schema, we want to swap the reference
        // for the actual schema definition.
        if (schema.has("$ref")) {
            // Same one-step resolution as resolve.
            schema = lookupReference(schemaRoot, schema.getString("$ref"));
        }

        if (schema.has("type")) {
            if (schema.get("type") instanceof JSONArray) {
                // A type list cannot be decided cheaply, so the option is kept and full validation
                // decides.
                return true;
            }
            switch (schema.getString("type")) {
                case "string":
                    if (!(value instanceof String)) {
                        return false;
                    }
                    return matchesString((String) value, schema);
                case "number":
                    if (!(value instanceof Number)) {
                        return false;
                    }
                    return matchesNumber((Number) value, schema);
                case "boolean":
                    if (!(value instanceof Boolean)) {
                        return false;
                    }
                    return true;
                case "null":
                    return value == JSONObject.NULL;
                case "object":
                    if (!(value instanceof JSONObject)) {
                        return false;
                    }
                    return matchesObject((JSONObject) value, schemaRoot, schema);
                // Only the container type is checked; items are left to validateArray during full
                // validation.
                case "array":
                    if (!(value instanceof JSONArray)) {
                        return false;
                    }
                    return true;
                case "integer":
                    return matchesInteger(value, schema);
                default:
                    throw new RuntimeException("Unrecognized type in JSON schema");
            }
        } else {
            return false;
        }
    }

    /**
     * Steps run in a fixed order: named properties, then required keys, then patternProperties
     * over keys not yet matched, then additionalProperties over whatever is still unmatched. The
     * matched set is what passes each key from one step to the next.
     */
    private static void validateObject(JSONObject value, JSONObject schemaRoot, JSONObject schema, String context) {
        HashSet<String> matched = new HashSet<String>();
        // First see if we have all of the properties and that they match
        JSONObject properties;
        if (schema.has("properties")) {
            properties = schema.getJSONObject("properties");
        } else {
            properties = new JSONObject();
        }

        for (String key : properties.keySet()) {
            if (value.has(key)) {
                // validate resolves any "$ref" in the property schema. From a root context of "",
                // nested keys give paths like ".steps[0].id".
                validate(value.get(key), schemaRoot, properties.getJSONObject(key), context + "." + key);
                matched.add(key);
            }
        }

        // Required keys are checked after named properties, so a present but invalid property is
        // reported before a missing one.
        if (schema.has("required")) {
            JSONArray required = schema.getJSONArray("required");
            for (int idx = 0; idx < required.length(); idx++) {
                String requiredField = required.getString(idx);
                if (!value.has(required.getString(idx))) {
                    throw new JSONValidatorException(context, "Field '" + requiredField + "' missing");
                }
            }
        }

        if (schema.has("patternProperties")) {
            JSONObject patternProperties = schema.getJSONObject("patternProperties");
            // Search for all of the properties that match the pattern.
            for (String pattern: patternProperties.keySet()) {
                // find searches anywhere in the key, so a pattern must use "^" or "$" to anchor.
                // Patterns are compiled on every call.
                Pattern p = Pattern.compile(pattern);
                JSONObject patternSchema = patternProperties.getJSONObject(pattern);

                for (String key : value.keySet()) {
                    // Because matched is checked first, a key claimed by one pattern is not
                    // validated against later patterns.
                    if (!matched.contains(key)) {
                        Matcher m = p.matcher(key);
                        if (m.find()) {
                            validate(value.get(key), schemaRoot, patternSchema, context + "." + key);
                            matched.add(key);
                        }
                    }
                }
            }
        }

        if (schema.has("additionalProperties")) {
            Object additionalProperties = schema.get("additionalProperties");

            // Only a literal false rejects extra keys; true, or no "additionalProperties" at all,
            // accepts them.
            if (additionalProperties instanceof Boolean && !((Boolean) additionalProperties)) {
                // Verify that we have no additional properties
                for (String key : value.keySet()) {
                    if (!matched.contains(key)) {
                        throw new JSONValidatorException(context, "Unexpected field '" + key);
                    }
                }
            } else if (additionalProperties instanceof JSONObject) {
                // Each unmatched key is validated against this schema; the keys are not added to
                // matched since no later step reads the set.
                JSONObject additionaPropertiesSchema = resolve(schemaRoot, (JSONObject) additionalProperties);

                for (String key : value.keySet()) {
                    if (!matched.contains(key)) {
                        validate(value.get(key), schemaRoot, additionaPropertiesSchema, context + "." + key);
                    }
                }
            }
        }
    }


    private static void validateArray(JSONArray value, JSONObject schemaRoot, JSONObject schema, String context) {
        // With no "items", the array contents are not checked at all.
        if (!schema.has("items")) {
            // Nothing to check, every item is satisfied
            return;
        }

        // "items" must be a single schema object applied to every element, and each element's
        // context adds its index, such as ".steps[2]".
        JSONObject itemsSchema = schema.getJSONObject("items");

        for (int idx = 0; idx < value.length(); idx++) {
            String itemContext = context + "[" + idx + "]";
            validate(value.get(idx), schemaRoot, itemsSchema, itemContext);
        }
    }

    /**
     * Development entry point: reads a schema file and a document file from fixed local paths and
     * validates the document, using the schema as both root and starting schema with an empty
     * context.
     */
    public static void main(String[] args) {
        JSONObject schema = new JSONObject(new ByteArrayInputStream(StreamUtils.readAll("C:\\code\\YellowBrickRoad\\source\\runtime\\rule-compiler-js\\schema\\FlowScheme.v1.json")));
        JSONObject scheme = new JSONObject(new ByteArrayInputStream(StreamUtils.readAll("C:\\code\\YellowBrickRoad\\source\\runtime\\flow-api-js\\test-schemes\\control-only-scheme.json")));

        validate(scheme, schema, schema, "");
    }
}
