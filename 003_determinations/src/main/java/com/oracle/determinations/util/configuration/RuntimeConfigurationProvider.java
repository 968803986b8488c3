/*
 * Declares the one access point for runtime configuration: operation properties, ACS settings,
 * deployments, authorization providers, JWK sets, data services, projects, a virus scanner, a file
 * store and a backplane client. refresh() and keyed Runnable listeners, added and removed by
 * string key, let callers reload and react to updates.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.file.FileStore;

import java.util.List;

public interface RuntimeConfigurationProvider {
	
	public RuntimeConfigurationProperties getRuntimeConfiguration();

	public RuntimeACSConfiguration getACSConfiguration();
	
	public RuntimeDeployments getDeployments();
	
	public RuntimeAuthorizationProviders getAuthorizationProviders();
	
	public RuntimeJWKSets getJWKSets();
	
	public RuntimeDataServices getDataServices();

	public VirusScanner getVirusScanner();
	
	public FileStore getFileStore();
	
	public List<RuntimeProject> getProjects();
	
	public void refresh();
	
	public RuntimeBackplaneClient getBackplaneClient();
	
	public void addListener(String key, Runnable onUpdate);
	
	public void removeListener(String key, Runnable onUpdate);
}
