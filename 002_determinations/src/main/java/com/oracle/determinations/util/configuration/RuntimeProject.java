/*
 * Describes a project by name, identifier, namespace, workspace, latest version and its set of
 * DeploymentService values. fromJSONArray turns each JSON item into a project through the builder.
 * The builder's build step insists on name, workspace, services and identifier. toJSONArray writes
 * the same keys back, with services as an array of their string forms.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class RuntimeProject {
  private String name;
  private EnumSet<DeploymentService> services;
  /**
   * Empty only when the builder never sets it; fromJSONArray always sets it from the JSON value.
   */
  private String namespace = "";
  private String workspace;
  private String identifier;
  private int latestVersion;

  public static RuntimeProjectBuilder builder() {
    return new RuntimeProjectBuilder();
  }

  public String getName() {
    return this.name;
  }

  public EnumSet<DeploymentService> getServices() {
    return this.services;
  }

  public String getNamespace() {
    return this.namespace;
  }

  public String getWorkspace() {
    return this.workspace;
  }

  public String getIdentifier() {
    return this.identifier;
  }

  public int getLatestVersion() {
    return this.latestVersion;
  }

  public static class RuntimeProjectBuilder {
    RuntimeProject result = new RuntimeProject();

    public RuntimeProjectBuilder setName(String name) {
      result.name = name;
      return this;
    }

    public RuntimeProjectBuilder setIdentifier(String identifier) {
      result.identifier = identifier;
      return this;
    }

    public RuntimeProjectBuilder setNamespace(String namespace) {
      result.namespace = namespace;
      return this;
    }

    public RuntimeProjectBuilder setServices(EnumSet<DeploymentService> channels) {
      result.services = channels;
      return this;
    }

    public RuntimeProjectBuilder setWorkspace(String workspace) {
      result.workspace = workspace;
      return this;
    }

    public RuntimeProjectBuilder setLatestVersion(int versionCount) {
      result.latestVersion = versionCount;
      return this;
    }

    /**
     * Throws NullPointerException for the first unset field in the order name, workspace,
     * services, identifier; namespace and latestVersion are not checked. The held instance itself
     * is returned, so reusing the builder changes it.
     */
    public RuntimeProject build() {
      Objects.requireNonNull(result.name);
      Objects.requireNonNull(result.workspace);
      Objects.requireNonNull(result.services);
      Objects.requireNonNull(result.identifier);
      return result;
    }
  }

  public static List<RuntimeProject> fromJSONArray(JSONArray items) {
    ArrayList<RuntimeProject> result = new ArrayList<>();
    for (int idx = 0; idx < items.length(); idx++) {
      JSONObject item = items.getJSONObject(idx);
      // An EnumSet here so that EnumSet.copyOf also works when the list is empty
      Set<DeploymentService> services = EnumSet.noneOf(DeploymentService.class);
      JSONArray arr = item.getJSONArray("services");
      for (int i = 0; i < arr.length(); i++) {
        // Duplicate service names collapse into one entry because the target is a set.
        services.add(DeploymentService.fromString(arr.getString(i)));
      }
      // latestVersion is optional and becomes 0 when absent, while the other keys are read with
      // getString.
      result.add(
              builder()
                      .setName(item.getString("name"))
                      .setLatestVersion(item.optInt("latestVersion", 0))
                      .setNamespace(item.getString("namespace"))
                      .setWorkspace(item.getString("workspace"))
                      .setIdentifier(item.getString("identifier"))
                      .setServices(EnumSet.copyOf(services))
                      .build());
    }
    return result;
  }

  public static JSONArray toJSONArray(List<RuntimeProject> projects) {
    JSONArray result = new JSONArray();
    for (RuntimeProject project: projects) {
      JSONObject item = new JSONObject();
      result.put(item);
      item.put("name", project.name);
      item.put("identifier", project.identifier);
      item.put("latestVersion", project.latestVersion);
      item.put("namespace", project.namespace);
      item.put("workspace", project.workspace);
      // The "services" array is written first, so a project with no services still writes an
      // empty "services" key.
      item.put("services", new JSONArray());
      // Services come out in enum declaration order, which is EnumSet's iteration order, not the
      // order they were read in.
      for (DeploymentService service : project.services) {
        item.append("services", service.toString());
      }

    }
    return result;
  }
}
