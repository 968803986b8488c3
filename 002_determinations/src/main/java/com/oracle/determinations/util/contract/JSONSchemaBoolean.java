/*
 * Checks that a value is a Boolean and passes it to the visitor's booleanValue callback. Its
 * Swagger schema is the definition without the entries filterProps drops, and getAttribute reads
 * the optional "opaAttribute" entry.
 */
package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONObject;

public class JSONSchemaBoolean implements JSONSchema {
  private JSONObject config;
  
  public JSONSchemaBoolean(JSONObject config) {
    this.config = config;
  }

  
  @Override
  public void validate(String field, Object v, JSONVisitor applier) {
    // A null field name shows as "<root>" in the message, and the visitor is not called when the
    // check fails.
    if (!(v instanceof Boolean)) {
      throw new SchemaValidationException("The value for property \"" + (field != null ? field : "<root>") + "\" is not a boolean");
    }
    
    Boolean val = (Boolean)v;

    applier.booleanValue(field, val, this);
  }

  @Override
  public JSONObject getDefinition() {
    return config;
  }
  
  public String getAttribute() {
    return config.optString("opaAttribute");
  }

  @Override
  public JSONObject getSwaggerSchema() {
    return JSONSchemaArray.filterProps(config);
  }
}
