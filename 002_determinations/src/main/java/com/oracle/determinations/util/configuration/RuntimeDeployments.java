/*
 * Indexes the active deployments three ways at construction: the set of non-empty namespaces, a
 * map from "name@namespace" to deployment, and a map from decision-service endpoint names back to
 * deployment names. All three indexes are built once in the constructor, and this class does not
 * change them afterwards. toJSONArray and fromJSONArray convert deployment lists to and from JSON
 * using the same keys.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.EndpointNames;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuntimeDeployments
{
    private final List<RuntimeActiveDeployment> deployments;
    private final Set<String> namespaces;
    private final Map<String, String> dsDeploymentNameLookup;
    private final Map<String, RuntimeActiveDeployment> deploymentByQualifiedName;

    public RuntimeDeployments(List<RuntimeActiveDeployment> deployments)
    {
        this.namespaces = new HashSet<>();
        this.dsDeploymentNameLookup = new HashMap<>();
        // The list is copied, so later changes to the caller's list do not reach getActivations.
        this.deployments = new ArrayList<>(deployments);
        this.deploymentByQualifiedName = new HashMap<>();
        for (RuntimeActiveDeployment deployment : deployments)
        {
            // An empty namespace still takes part in the qualified-name map but is left out of
            // getNamespaces. getNamespace must not return null here, because length() is called on
            // it.
            if (deployment.getNamespace().length() > 0)
            {
                namespaces.add(deployment.getNamespace());
            }
            // Deployments that share a name and namespace overwrite one another, and the last one
            // in the list wins.
            deploymentByQualifiedName.put(makeQualifiedName(deployment.getName(),
                                                            deployment.getNamespace()),
                                          deployment);
            // Each deployment is registered under two endpoint spellings, the DS form and the
            // DS112 form, so lookupDSDeploymentName resolves either one back to the plain name.
            dsDeploymentNameLookup.put(EndpointNames.getRulebaseEndpointNameForDS(deployment.getName()),
                                       deployment.getName());
            dsDeploymentNameLookup.put(EndpointNames.getRulebaseEndpointNameForDS112(deployment.getName()), deployment.getName());
        }
    }

    /**
     * Returns the internal copy itself, so callers share it.
     */
    public List<RuntimeActiveDeployment> getActivations()
    {
        return deployments;
    }

    public Set<String> getNamespaces()
    {
        return namespaces;
    }
    
    /**
     * @param dsEndpointDeploymentName the deployment name as it appears on the decision service endpoint path
     * @return the real deployment name or null if one isnt found
     */
    public String lookupDSDeploymentName (String dsEndpointDeploymentName)
    {
        return dsDeploymentNameLookup.get(dsEndpointDeploymentName);
    }

    public RuntimeActiveDeployment getDeployment(String deployment, String deploymentNamespace)
    {
        return deploymentByQualifiedName.get(makeQualifiedName(deployment, deploymentNamespace));
    }

    /**
     * Joins the parts with "@": name "Benefits" in namespace "" gives "Benefits@", and in
     * namespace "hr" gives "Benefits@hr". The constructor and getDeployment both build keys
     * through this method.
     */
    private static String makeQualifiedName(String deploymentName, String deploymentNamespace)
    {
        return deploymentName + "@" + deploymentNamespace;
    }

    public static JSONArray toJSONArray(List<RuntimeActiveDeployment> activations)
    {
        JSONArray result = new JSONArray();
        for (RuntimeActiveDeployment deployment : activations)
        {
            // "services" starts as an empty array so the key is present even when a deployment has
            // no services, and the collections are wrapped in a JSONArray. fromJSONArray reads
            // both keys unconditionally.
            JSONObject obj = new JSONObject().put("name", deployment.getName())
                                             .put("namespace", deployment.getNamespace())
                                             .put("identifier", deployment.getIdentifier())
                                             .put("sha256", deployment.getSHA256())
                                             .put("schemeSha256", deployment.getFlowSchemeSha256())
                                             .put("schemeRuntime", deployment.getFlowSchemeRuntime())
                                             .put("version", deployment.getVersion())
                                             .put("runtime", deployment.getReleaseVersionCompat())
                                             .put("liveProject", deployment.isLiveProject())
                                             .put("services", new JSONArray())
                                             .put("namespace", deployment.getNamespace())
                                             .put("collections", new JSONArray(deployment.getCollections()))
                                             .put("authProvider", deployment.getAuthenticationProvider());
            
            // The date is written as epoch milliseconds, and only when set, which matches the
            // has() check that turns it back into a Date on load.
            if (deployment.getDebugLoggingEndDate() != null)
            {
                obj.put("debugLoggingEndDate", deployment.getDebugLoggingEndDate().getTime());
            }
            // The tag is omitted when null; reading uses optString with a null default, so an
            // absent tag and a null tag round-trip alike.
            if (deployment.getMetricsTag() != null)
            {
                obj.put("metricsTag", deployment.getMetricsTag());
            }
            // Each service is stored in its toString form, which fromJSONArray parses back with
            // DeploymentService.fromString, so the two must stay in step.
            for (DeploymentService s : deployment.getServices())
            {
                obj.append("services", s.toString());
            }

            result.put(obj);
        }

        return result;
    }

    public static RuntimeDeployments fromJSONArray(JSONArray items)
    {
        ArrayList<RuntimeActiveDeployment> deployments = new ArrayList<>();

        for (int idx = 0; idx < items.length(); idx++)
        {
            JSONObject obj = items.getJSONObject(idx);
            // Services are gathered into a HashSet first, which drops repeats, and then turned
            // into an EnumSet below.
            Set<DeploymentService> services = new HashSet<>();
            {
                JSONArray arr = obj.getJSONArray("services");
                for (int i = 0; i < arr.length(); i++)
                {
                    services.add(DeploymentService.fromString(arr.getString(i)));
                }
            }

            // name, identifier, runtime, services and collections are read with get methods. The
            // remaining keys use opt methods or has() checks, with fallbacks of null, false or the
            // library's default.
            RuntimeActiveDeployment deployment =
                    new RuntimeActiveDeployment.RuntimeActiveDeploymentBuilder()
                            .setName(obj.getString("name"))
                            .setNamespace(obj.optString("namespace"))
                            .setIdentifier(obj.getString("identifier"))
                            .setSha256(obj.optString("sha256", null))
                            .setFlowSchemeSha256(obj.optString("schemeSha256", null))
                            .setFlowSchemeRuntime(obj.optString("schemeRuntime", null))
                            .setVersion(obj.optInt("version"))
                            .setReleaseVersionCompat(obj.getString("runtime"))
                            .setLiveProject(obj.optBoolean("liveProject", false))
                            // EnumSet.copyOf rejects an empty non-EnumSet collection
                            .setServices(services.isEmpty() ? EnumSet.noneOf(DeploymentService.class) : EnumSet.copyOf(services))
                            .setCollections(JSONSerialiser.parseJSONStringArray(obj.getJSONArray("collections")))
                            .setDebugLoggingEndDate(obj.has("debugLoggingEndDate") ? new Date(obj.getLong("debugLoggingEndDate")) : null)
                            .setAuthenticationProvider(obj.has("authProvider") ? obj.getString("authProvider") : null)
                            .setMetricsTag(obj.optString("metricsTag", null))
                            .build();

            deployments.add(deployment);
        }

        return new RuntimeDeployments(deployments);
    }
}
