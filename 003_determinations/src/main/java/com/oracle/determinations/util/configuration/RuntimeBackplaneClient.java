/*
 * Declares the calls a runtime makes to a backing service: fetching a refreshed
 * RuntimeConfiguration from a previous one, policy models as streams, module deployment JSON,
 * project version identifiers and integration settings. It also covers sending event batches as a
 * JSON array, checking cookie, basic and bearer credentials per DeploymentService, issuing bearer
 * tokens and clearing the authentication cache. The string constants are fixed key names for kinds
 * of configuration data such as deployments, projects, keystores, users and auth providers.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.InputStream;

/**
 * Provides API to query for latest runtime configuration.
 */
public interface RuntimeBackplaneClient {
    
    public static final String CONFIG_PROPS_KEY = "configprops";
    
    public static final String ACSCONFIG_KEY = "acsconfig";
    
    public static final String LOGCONFIG_KEY = "logconfig";
        
    public static final String DEPLOYMENTS_KEY = "deployments";
    
    public static final String PROJECTS_KEY = "projects";
    
    public static final String DATASERVICES_KEY = "dataservices";
    
    public static final String KEYSTORES_KEY = "keystores";
    
    public static final String CERTIFICATES_KEY = "certificates";
    
    public static final String ANTIVIRUS = "antivirus";
    
    public static final String FASCONFIG_KEY = "fasconfig";
    
    public static final String JWKS_KEY = "jwks";
    
    public static final String AUTHORIZATION_PROVIDERS_KEY = "authProviders";
    
    public static final String USERS_KEY = "users";
    
    /**
     * The previous configuration is passed in together with a retry count and a delay in
     * milliseconds between attempts. How these are used, and what loadCertificates changes, is
     * left to each implementation.
     */
    public RuntimeConfiguration requestUpdatedConfiguration(RuntimeConfiguration previousRuntimeConfiguration, boolean loadCertificates, int retries, int sleepBetweenAttemptsInMilliseconds);
    
    public InputStream loadPolicyModel(String policyIdentityHash);            
    
    public JSONObject loadModuleDeployment(ModuleIdentity moduleIdentity);
    
    public String getProjectVersionIdentifier(String projectName, String version);
    
    public RuntimeIntegrationConfiguration getIntegrationConfiguration(String name);
    
    public void sendEvents(JSONArray array);
    
    public AuthenticationResult authenticateCookie(String cookieName, String cookieValue, DeploymentService service);
    
    public AuthenticationResult authenticateBasic(String username, String password, String deploymentName, DeploymentService service);
    
    public AuthenticationResult authenticateBearerToken(String token, String jwksURI, DeploymentService service);
    
    public String generateBearerToken(String userName, String secret, DeploymentService service);
    
    public void clearAuthenticationCache();
    
    public String getHubURL();
}
