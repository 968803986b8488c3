/*
 * Describes one integration operation: its mapping type, name, invoke URL, parameter names,
 * registration flag and an optional query target entity. It can be built from values or from a
 * JSON object and writes itself back with the same keys. fromJSONArray reads a whole array in
 * order.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RuntimeIntegrationOperation
{
    private final String mappingType;
    private final String name;
    private final String invokeUrl;
    private final Set<String> operationParamNames;
    private final boolean registered;
	  private final String executeQueryTargetEntityId;

    public RuntimeIntegrationOperation (String mappingType, String name, String invokeUrl, Collection<String> paramNames, String executeQueryTargetEntityId, boolean isRegistered)
    {
        this.mappingType = mappingType;
        this.name = name;
        this.invokeUrl = invokeUrl;
        // Parameter names are copied into a new set, so duplicates collapse and a null collection
        // gives an empty set.
        if (paramNames != null)
        {
            this.operationParamNames = new HashSet<>(paramNames);
        }
        else
        {
          this.operationParamNames = new HashSet<>();
        }
        this.registered = isRegistered;
		    this.executeQueryTargetEntityId = executeQueryTargetEntityId;
    }

    /**
     * This package-visible reader takes "type", "name", "url" and "params" with get methods.
     * "registered" falls back through optBoolean, and the target entity id defaults to null when
     * absent.
     */
    RuntimeIntegrationOperation (JSONObject op)
    {
        this.mappingType = op.getString("type");
        this.name = op.getString("name");
        this.invokeUrl = op.getString("url");

        this.registered = op.optBoolean("registered");
        this.operationParamNames = new HashSet<>();

        this.executeQueryTargetEntityId = op.optString("executeQueryTargetEntityId", null);
        JSONArray params = op.getJSONArray("params");
        for (int idx = 0; idx < params.length(); idx++)
            this.operationParamNames.add(params.getString(idx));
    }

    JSONObject toJSON()
    {
        JSONObject obj = new JSONObject();
        obj.put("type", this.mappingType);
        obj.put("name", this.name);
        obj.put("url", this.invokeUrl);
        obj.put("params", this.operationParamNames);
        obj.put("registered", this.registered);
        obj.put("executeQueryTargetEntityId", this.executeQueryTargetEntityId);
        return obj;
    }

    public String getMappingType ()
    {
        return mappingType;
    }

    public String getName ()
    {
        return this.name;
    }

    public String getInvokeUrl ()
    {
        return this.invokeUrl;
    }

    /**
     * Returns the internal set itself, so changes made by callers affect this operation.
     */
    public Set<String> getOperationParamNames ()
    {
        return operationParamNames;
    }

    public String getExecuteQueryTargetEntityId()
    {
      return executeQueryTargetEntityId;
    }

    public boolean isRegistered ()
    {
        return registered;
    }

    public static List<RuntimeIntegrationOperation> fromJSONArray (JSONArray arr)
    {
        // A null array yields the immutable list from Collections.emptyList, while a non-null
        // array yields a new mutable list in array order.
        if (arr == null) return Collections.emptyList();
        ArrayList<RuntimeIntegrationOperation> result = new ArrayList<>();
        for (int idx = 0; idx < arr.length(); idx++)
            result.add(new RuntimeIntegrationOperation(arr.getJSONObject(idx)));
        return result;
    }
}
