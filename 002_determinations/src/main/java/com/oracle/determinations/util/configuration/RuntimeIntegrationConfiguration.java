/*
 * Ties one data-service name to its list of integration operations. An operation can be found
 * either by mapping type or, for Query operations, by target entity. toJSON and fromJSON convert
 * the whole configuration to and from JSON and hand each operation to RuntimeIntegrationOperation.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RuntimeIntegrationConfiguration
{
    private final String dataServiceName;
    private final List<RuntimeIntegrationOperation> operations;

    public RuntimeIntegrationConfiguration (String connectionName, List<RuntimeIntegrationOperation> operations)
    {
        this.dataServiceName = connectionName;
        // The list is copied so later changes to the caller's list do not reach it; a null list is
        // rejected by this copy.
        this.operations = new ArrayList<>(operations);
    }

    public String getDataServiceName ()
    {
        return this.dataServiceName;
    }

    /**
     * Returns the first operation in list order whose type equals mappingType, or null if none
     * matches.
     */
    public RuntimeIntegrationOperation getOperationByMappingType (String mappingType)
    {
        if (operations == null) return null;
        for (RuntimeIntegrationOperation op : this.operations)
            if (op.getMappingType().equals(mappingType))
                return op;
        return null;
    }

    public RuntimeIntegrationOperation getQueryOperationByTargetEntity (String entityId)
    {
        if (operations == null) return null;
    	for (RuntimeIntegrationOperation op : this.operations)
    	{
    		if (op.getMappingType().equals("Query"))
    		{
    			// Query operations with no target entity are skipped rather than compared.
    			if (op.getExecuteQueryTargetEntityId() != null && op.getExecuteQueryTargetEntityId().equals(entityId))
    			{
    				return op;
    			}
    		}
    	}
    	return null;
    }

    public JSONObject toJSON()
    {
        JSONObject obj = new JSONObject();
        obj.put("dataService", this.dataServiceName);
        // With no operations, no "operations" key is written. fromJSON then gets null from
        // optJSONArray, and fromJSONArray turns that null into an empty list.
        for (RuntimeIntegrationOperation op : this.operations)
            obj.append("operations", op.toJSON());
        return obj;
    }

    public static RuntimeIntegrationConfiguration fromJSON(JSONObject obj)
    {
        String dataServiceName = obj.optString("dataService");
        List<RuntimeIntegrationOperation> operations = RuntimeIntegrationOperation.fromJSONArray(obj.optJSONArray("operations"));
        return new RuntimeIntegrationConfiguration(dataServiceName, operations);
    }
}
