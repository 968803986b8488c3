/*
 * Carries the logging level from a JSON object, falling back to "WARN" when the object has no
 * "level" entry.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

public class RuntimeLoggingConfiguration {
  public final String level;
  
  public RuntimeLoggingConfiguration(String level) {
    this.level = level;
  }
  
  public static RuntimeLoggingConfiguration fromJSONObject(JSONObject obj) {
    return new RuntimeLoggingConfiguration(obj.optString("level", "WARN"));
  }
}
