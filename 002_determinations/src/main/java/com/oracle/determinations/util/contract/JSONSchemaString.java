/*
 * Checks string values against an optional enum set and an optional format of "date", "date-time"
 * or "time", then reports accepted strings to the visitor's stringValue callback. The enum values
 * are read once in the constructor, and the format checks match only the shape of the text.
 */
package com.oracle.determinations.util.contract;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JSONSchemaString implements JSONSchema {
  /**
   * Null when the definition has no "enum" entry, so any string passes that check; an empty enum
   * array rejects every string.
   */
  private Set<String> validEnums;
  private String format;
  private JSONObject config;
  
  private static Pattern DATE_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
  private static Pattern TIME_PATTERN = Pattern.compile("^\\d{2}:\\d{2}:\\d{2}$");

  
  public JSONSchemaString(JSONObject config) {
    this.config = config;
    // The switch in validate treats an empty format as unconstrained.
    format = config.optString("format");
    if (config.has("enum")) {
      validEnums = new HashSet<>();
      JSONArray enums = config.getJSONArray("enum");
      for (int idx = 0; idx < enums.length(); idx++) {
        validEnums.add(enums.getString(idx));
      }
    }
  }
  
  public String getFormat() {
    return format;
  }
  
  
  @Override
  public void validate(String field, Object v, JSONVisitor applier) {
    if (!(v instanceof String)) {
      throw new SchemaValidationException("The value for property \"" + (field != null ? field : "<root>") + "\" is not a string");
    }
    
    String str = (String) v;
    
    // The enum check runs before the format check, so an allowed enum value must still match the
    // format.
    if (validEnums != null && !validEnums.contains(str)) {
      throw new SchemaValidationException("The value for property \"" + (field != null ? field : "<root>") + "\" is not one of the allowable enumerated values: " + str);
    }
    
    switch (format) {
      case "":
        break;
      case "date":
        // Only the shape is checked, so 9999-99-99 passes even though its month and day are out of
        // range.
        if (!DATE_PATTERN.matcher(str).matches()) {
          throw new SchemaValidationException("Invalid date value for property \"" + (field != null ? field : "<root>") + "\": " + str);
        }
        break;
      case "date-time":
        if (!DateTimeFormatter.RFC3339_DATETIME_PATTERN.matcher(str).matches()) {
          throw new SchemaValidationException("Invalid date time value for property \"" + (field != null ? field : "<root>") + "\": " + str);
        }
        break;
      case "time":
        // Likewise 99:99:99 passes, since no range is checked.
        if (!TIME_PATTERN.matcher(str).matches()) {
          throw new SchemaValidationException("Invalid time value for property \"" + (field != null ? field : "<root>") + "\": " + str);
        }
        break;
      // An unknown format is caught only when a value is validated, not when the schema loads, and
      // then every string fails.
      default:
        throw new SchemaValidationException("Unrecognised format: " + format);
    }
    applier.stringValue(field, str, this);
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
