/*
 * Checks a JSON object against a list of named properties, each with its own schema loaded
 * recursively through JSONSchemaLoader. The constructor fills parallel arrays indexed by property
 * position, plus a name set for lookup. validate calls enterObject, rejects unknown keys and
 * missing required ones, validates each present property in definition order, then calls
 * leaveObject. getSwaggerSchema rebuilds "properties" as an object keyed by name.
 */
package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class JSONSchemaObject implements JSONSchema {
  /**
   * fieldNames, fieldSchemas and fieldRequired share an index, one slot per entry in the
   * "properties" array.
   */
  private int fieldCount;
  private JSONSchema[] fieldSchemas;
  private String[] fieldNames;
  private boolean[] fieldRequired;
  private Set<String> fieldNameSet;
  private final JSONObject config;
  
  public JSONSchemaObject(JSONObject config) {
    this.config = config;
    JSONArray props = config.getJSONArray("properties");
    fieldCount = props.length();
    fieldNames = new String[fieldCount];
    fieldSchemas = new JSONSchema[fieldCount];
    fieldRequired = new boolean[fieldCount];
    // A repeated name takes two array slots but one set entry, so its value is then validated
    // against both schemas.
    fieldNameSet = new HashSet<>(fieldCount);
    
    for (int i = 0; i < fieldCount; i++) {
      JSONObject fieldConfig = props.getJSONObject(i);
      fieldNames[i] = fieldConfig.getString("name");
      fieldNameSet.add(fieldNames[i]);
      fieldSchemas[i] = JSONSchemaLoader.loadSchema(fieldConfig);
      // A property is optional unless its definition has "required" set to true.
      fieldRequired[i] = fieldConfig.optBoolean("required", false);
    }
  }
  
  @Override
  public void validate(String field, Object v, JSONVisitor applier) {
    if (!(v instanceof JSONObject)) {
      throw new SchemaValidationException("The value for property \"" + (field != null ? field : "<root>") + "\" is not a JSON object");
    }
    
    JSONObject obj = (JSONObject) v;
    
    // enterObject runs before the key checks, so a visitor can receive enterObject with no
    // matching leaveObject when an exception follows.
    applier.enterObject(field, this);

    // Sanity check to make sure there are no unexpected fields
    for (String key : obj.keySet()) {
      if (!fieldNameSet.contains(key)) {
        throw new SchemaValidationException("Invalid property \"" + key + "\" in object: " + (field != null ? field : "<root>"));
      }
    }
    
    // Properties are visited in the order of the "properties" array, not the key order of the
    // input object.
    for (int idx = 0; idx < fieldCount; idx++) {
      boolean has = obj.has(fieldNames[idx]);
      if (fieldRequired[idx] && !has) {
        throw new SchemaValidationException("Missing required property \"" + fieldNames[idx] + "\" in object: " + (field != null ? field : "<root>"));
      }
      
      if (has) {
        fieldSchemas[idx].validate(fieldNames[idx], obj.get(fieldNames[idx]), applier);
      }
    }
    applier.leaveObject(field, this);
  }

  @Override
  public JSONObject getDefinition() {
    return config;
  }
  
  public JSONSchema[] getFieldSchemas() {
    return fieldSchemas;
  }
  
  public String[] getFieldNames() {
    return fieldNames;
  }

  @Override
  public JSONObject getSwaggerSchema() {
    JSONObject props = new JSONObject();
    // filterProps drops the definition's own "properties" and "required" entries so both can be
    // rebuilt from the parsed fields.
    JSONObject schema = JSONSchemaArray.filterProps(config).put("properties", props);

    for (int i = 0; i < fieldCount; i++) {
      String name = fieldNames[i];
      props.put(name, fieldSchemas[i].getSwaggerSchema());
      // Required names are appended in definition order.
      if (fieldRequired[i]) schema.append("required", name);
    }

    return schema;
  }
}
