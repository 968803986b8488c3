/*
 * Callbacks that schema nodes fire while validating: enter and leave pairs around objects, arrays
 * and each array item, and one call for each scalar with its property name, which is null for
 * array items.
 */
package com.oracle.determinations.util.contract;

public interface JSONVisitor {
  
  void enterObject(String field, JSONSchemaObject schema);
  
  void leaveObject(String field, JSONSchemaObject schema);
  
  void enterArray(String field, JSONSchemaArray schema);
  
  void leaveArray(String field, JSONSchemaArray schema);

  void enterArrayItem(JSONSchemaArray schema);
  
  void leaveArrayItem(JSONSchemaArray schema);
  
  void stringValue(String field, String value, JSONSchemaString schema);
  
  void numberValue(String field, Number value, JSONSchemaNumber schema);
  
  void booleanValue(String field, boolean value, JSONSchemaBoolean schema);
}
