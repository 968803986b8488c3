/*
 * Holds a project's name, workspace, identifier, namespace, service set and latest version, and
 * converts lists of these projects to and from JSON arrays. The nested builder's setters write
 * straight into one instance, which build() returns after checking the required fields.
 * fromJSONArray passes each array element through that builder. toJSONArray writes the same six
 * keys back out.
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
	/**
	 * Must be non-null by the time build() runs. setServices stores the caller's set without
	 * copying it, so later changes to that set show through getServices.
	 */
	private EnumSet<DeploymentService> services;
	/**
	 * build() does not check the namespace, so a project whose namespace was never set reads as an
	 * empty string rather than null.
	 */
	private String namespace = "";
	private String workspace;
	private String identifier;
	private int latestVersion;
	
	public static RuntimeProjectBuilder builder() {
		return new RuntimeProjectBuilder();
	}
	
	public String getName() {
		return name;
	}
	public EnumSet<DeploymentService> getServices() {
		return services;
	}
	public String getNamespace() {
		return namespace;
	}
	public String getWorkspace() {
		return workspace;
	}
	public String getIdentifier() {
		return identifier;
	}
	public int getLatestVersion() {
		return latestVersion;
	}
	
	public static class RuntimeProjectBuilder {
		/**
		 * The one instance being filled. build() returns this object itself, so setter calls made
		 * after build() change the project that was already returned.
		 */
		RuntimeProject result;
		
		public RuntimeProjectBuilder() {
			result = new RuntimeProject();
		}
		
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
		 * A missing name, workspace, services set or identifier makes requireNonNull throw
		 * NullPointerException, so a project with these fields unset is never returned.
		 */
		public RuntimeProject build() {
			Objects.requireNonNull(result.name);
			Objects.requireNonNull(result.workspace);
			Objects.requireNonNull(result.services);
			Objects.requireNonNull(result.identifier);
			return result;
		}
	}
	
	/**
	 * Reads one project per array element; a missing latestVersion becomes 0. Duplicate service
	 * names collapse into one entry, and an empty services array yields an empty service set.
	 */
	public static List<RuntimeProject> fromJSONArray (JSONArray items) {
		ArrayList<RuntimeProject> result = new ArrayList<>();
		for (int idx = 0; idx < items.length(); idx++) {
			JSONObject item = items.getJSONObject(idx);
			// An EnumSet holds each service once, which is why repeated names in the array leave a
			// single entry.
			Set<DeploymentService> services = EnumSet.noneOf(DeploymentService.class);
			JSONArray arr = item.getJSONArray("services");
			for (int i = 0; i < arr.length(); i++) {
				services.add(DeploymentService.fromString(arr.getString(i)));
			}
			// EnumSet.copyOf works even on an empty set here because the runtime type is EnumSet;
			// given an empty plain Set, it would throw IllegalArgumentException.
			result.add(builder()
					.setName(item.getString("name"))
					.setLatestVersion(item.optInt("latestVersion", 0))
					.setNamespace(item.getString("namespace"))
					.setWorkspace(item.getString("workspace"))
					.setIdentifier(item.getString("identifier"))
					.setServices(EnumSet.copyOf(services)).build());
		}
		return result;
	}
	
	public static JSONArray toJSONArray (List<RuntimeProject> projects) {
		JSONArray result = new JSONArray();
		for (RuntimeProject project : projects) {
			JSONObject item = new JSONObject();
			result.put(item);
			item.put("name", project.name);
			item.put("identifier", project.identifier);
			item.put("latestVersion", project.latestVersion);
			item.put("namespace", project.namespace);
			item.put("workspace", project.workspace);
			// The empty array is put first, so the key is present even when the project has no
			// services. Each service is then appended in enum declaration order, which is
			// EnumSet's iteration order.
			item.put("services", new JSONArray());
			for (DeploymentService service : project.services) {
				item.append("services", service.toString());
			}
		}
		return result;
	}

}
