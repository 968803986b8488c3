/*
 * One named interface of a module contract, with object schemas for its "input" and "output"
 * entries. Both are built directly as JSONSchemaObject, so each needs a "properties" array
 * whatever its "type" says.
 */
package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONObject;

public class ModuleContractInterface {
  private final String name;
  private final JSONObject config;
  private final JSONSchema inputSchema;
  private final JSONSchema outputSchema;
  
  public ModuleContractInterface(JSONObject config) {
    this.config = config;
    this.name = config.getString("name");
    this.inputSchema = new JSONSchemaObject(config.getJSONObject("input"));
    this.outputSchema = new JSONSchemaObject(config.getJSONObject("output"));
  }

  public String getName() {
    return name;
  }
  
  public JSONSchema getInputSchema() {
    return inputSchema;
  }
  
  public JSONSchema getOutputSchema() {
    return outputSchema;
  }
}
