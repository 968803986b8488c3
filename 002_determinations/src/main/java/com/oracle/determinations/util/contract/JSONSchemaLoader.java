/*
 * Picks the schema node class from a definition's "type" entry. "integer" and "number" share
 * JSONSchemaNumber and differ only in the integer-only flag.
 */
package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONObject;

public class JSONSchemaLoader {

  public static JSONSchema loadSchema(JSONObject schema) {
    switch (schema.getString("type")) {
      case "object":
        return new JSONSchemaObject(schema);
      case "array":
        return new JSONSchemaArray(schema);
      case "string":
        return new JSONSchemaString(schema);
      case "integer":
        return new JSONSchemaNumber(schema, true);
      case "number":
        return new JSONSchemaNumber(schema, false);
      case "boolean":
        return new JSONSchemaBoolean(schema);
    }
    // Any other type string ends here with an IllegalArgumentException that carries no message.
    throw new IllegalArgumentException();
  }

}
