package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

/**
 * The "items" definition is loaded at construction, so a missing or unrecognised item type fails
 * here rather than during validation.
 */
public class JSONSchemaArray implements JSONSchema {
  private JSONSchema itemSchema;
  private JSONObject config;
  
  public JSONSchemaArray(JSONObject config) {
    this.config = config;
    this.itemSchema = JSONSchemaLoader.loadSchema(config.getJSONObject("items"));
  }
  
  @Override
  public void validate(String field, Object v, JSONVisitor applier) {
    if (!(v instanceof JSONArray)) {
      throw new SchemaValidationException("The value for property \"" + (field != null ? field : "<root>") + "\" must be an array.");
    }

    JSONArray arr = (JSONArray) v;
    
    // Events nest as enterArray, then an enterArrayItem/leaveArrayItem pair per element, then
    // leaveArray. A failing element throws before its leave calls run.
    applier.enterArray(field, this);
    
    for (int idx = 0; idx < arr.length(); idx++) {
      applier.enterArrayItem(this);
      // Items get a null field name, so their error messages name "<root>".
      itemSchema.validate(null, arr.get(idx), applier);
      applier.leaveArrayItem(this);
    }
    applier.leaveArray(field, this);
  }

  @Override
  public JSONObject getDefinition() {
    return config;
  }
  
  public JSONSchema getItemSchema() {
    return itemSchema;
  }
  
  /**
   * Empty string when "opaRelationship" is absent.
   */
  public String getRelationship() {
    return config.optString("opaRelationship");
  }

  /**
   * Returns the definition with the items schema replaced by the one
   * dynamically generated for the sub-schema.
   *
   * @return the JSONObject to use in the Swagger documentation
   */
  @Override
  public JSONObject getSwaggerSchema() {
    return filterProps(config).put("items", itemSchema.getSwaggerSchema());
  }

  /**
   * Returns a copy of the original JSONObject that strips some entries which are either
   * invalid or not meaningful to the Swagger definition (i.e., the entry elements for other
   * schema types).
   *
   * @param config to be copied
   * @return a filtered copy of the original configuration object
   */
  static JSONObject filterProps(JSONObject config) {
    JSONObject schema = new JSONObject();

    for (String k: config.keySet()) {
      if (!isBlacklistedProp(k)) schema.put(k, config.get(k));
    }

    return schema;
  }

  /**
   * Drops keys used only by this code ("opaRelationship", "opaAttribute"), keys each schema type
   * rebuilds itself ("items", "properties", "required"), and "name", which belongs to the parent's
   * property list.
   */
  static boolean isBlacklistedProp(String name) {
    return name.equals("opaRelationship") ||
            name.equals("opaAttribute") ||
            name.equals("items") ||
            name.equals("properties") ||
            name.equals("name") ||
            name.equals("required");
  }
}
