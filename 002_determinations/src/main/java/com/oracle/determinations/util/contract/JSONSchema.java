package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONObject;

/**
 * Interface for a node in the JSON schema.
 */
public interface JSONSchema {

  /**
   * Throws SchemaValidationException on a mismatch and reports accepted values to the visitor.
   * field is null for the root and for array items.
   */
  public void validate(String field, Object value, JSONVisitor visitor);
  
  public JSONObject getDefinition();
  
  public JSONObject getSwaggerSchema();
}
