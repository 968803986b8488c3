/*
 * Checks values for both the "number" and "integer" schema types. The flag decides whether only
 * Integer instances pass, and accepted values go to the visitor's numberValue callback.
 */
package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONObject;

public class JSONSchemaNumber implements JSONSchema {
  private final JSONObject config;
  private final boolean isIntegerOnly;

  public JSONSchemaNumber(JSONObject config, boolean isIntegerOnly) {
    this.config = config;
    this.isIntegerOnly =isIntegerOnly;
  }

  public boolean isIntegerOnly() {
    return isIntegerOnly;
  }

  @Override
  public void validate(String field, Object v, JSONVisitor applier) {
    if (!(v instanceof Number)) {
      throw new SchemaValidationException("The value for property \"" + (field != null ? field : "<root>") + "\" is not a number");
    }
    // Only Integer instances count, so a Long, or a Double such as 3.0, fails here even when its
    // value is whole.
    if (isIntegerOnly && !(v instanceof Integer)) {
      throw new SchemaValidationException("The value for property \"" + (field != null ? field : "<root>") + "\" is not an integer");
    }
    
    applier.numberValue(field, (Number)v, this);
  }

  @Override
  public JSONObject getDefinition() {
    return config;
  }

  @Override
  public JSONObject getSwaggerSchema() {
    // "int32" is written for integer schemas and "double" otherwise, replacing any "format" left
    // in the filtered definition.
    return JSONSchemaArray.filterProps(config).put("format", isIntegerOnly ? "int32" : "double");
  }

  public String getAttribute() {
    return config.optString("opaAttribute");
  }
}
