/*
 * Indexes a list of data-service connections by name and separately tracks those of type
 * "ServiceCloud", so a caller can fetch the single such connection when exactly one is configured.
 * Static helpers convert connections to and from a JSON array. One helper strips "EngagementCloud"
 * entries for older target versions.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The configured data service connections, indexed by name.
 */

public class RuntimeDataServices
{
    private HashMap<String, RuntimeDataService> dataServiceByName;
    private HashMap<String, RuntimeDataService> serviceCloudByName;

    /**
     * A later entry with the same name replaces the earlier one in both maps. An entry with a null
     * type is skipped rather than compared.
     */
    public RuntimeDataServices(List<RuntimeDataService> dataServices)
    {
        dataServiceByName = new HashMap<>(dataServices.size());
        serviceCloudByName = new HashMap<>(1);
        for (RuntimeDataService d : dataServices)
        {
            dataServiceByName.put(d.getName(), d);
            if (d.getType() != null && d.getType().equals("ServiceCloud"))
                serviceCloudByName.put(d.getName(), d);
        }
    }

    /**
     * Returns a view of the map's values, in hash order rather than input order.
     */
    public Collection<RuntimeDataService> getAll()
    {
        return dataServiceByName.values();
    }

    public RuntimeDataService getByName(String name)
    {
        return dataServiceByName.get(name);
    }

    public static RuntimeDataServices fromJSONArray(JSONArray items)
    {
        ArrayList<RuntimeDataService> dataServices = new ArrayList<>(items.length());
        for (int idx = 0; idx < items.length(); idx++)
        {
            dataServices.add(RuntimeDataService.fromJSONObject(items.getJSONObject(idx)));
        }
        return new RuntimeDataServices(dataServices);
    }

    public static JSONArray getCompatibleSerialisedVersion(JSONArray items, String targetVersion)
    {
        // When VersionUtils.isVersionOrHigher accepts targetVersion against 12.2.17, the very same
        // array comes back. Otherwise a new array is built without EngagementCloud definitions, so
        // [ServiceCloud, EngagementCloud] becomes [ServiceCloud].
        if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.17"))
            return items;
        JSONArray transformed = new JSONArray();
        for (int idx = 0; idx < items.length(); idx++)
        {
            JSONObject defn = items.getJSONObject(idx);
            String connectionType = defn.getString("type");
            if (connectionType.equals("EngagementCloud"))
            {
                continue;
            }
            transformed.put(defn);
        }
        return transformed;
    }

    public static JSONArray toJSONArray(List<RuntimeDataService> dataservices)
    {
        JSONArray arr = new JSONArray();
        for (RuntimeDataService ds : dataservices)
        {
            arr.put(ds.toJSONObject());
        }
        return arr;
    }

    /**
     * Zero ServiceCloud connections and two or more both yield null.
     */
    public RuntimeDataService getSingleServiceCloudService()
    {
        if (serviceCloudByName.size() == 1)
            return serviceCloudByName.values().iterator().next();
        else
            return null;
    }

}
