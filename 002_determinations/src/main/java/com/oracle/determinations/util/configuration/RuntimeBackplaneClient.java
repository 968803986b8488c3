/*
 * Declares what a runtime needs from its backplane. That covers fetching updated configuration,
 * loading policy model streams by path or by project and deployment, and looking up project
 * version identifiers and integration configuration. It also covers sending event batches and
 * authenticating by cookie, basic credentials or bearer token, plus generating tokens and clearing
 * the authentication cache. The string constants name configuration sections;
 * RuntimeConfigurationCompatibility matches DATASERVICES_KEY to convert data services for a target
 * runtime version and passes data for other keys through unchanged.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.json.JSONArray;

import java.io.InputStream;

public interface RuntimeBackplaneClient {
    /**
     * Changing any of these values changes the section name that every user of the constant reads
     * or writes.
     */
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
    public static final String AUTHENTICATION_PROVIDERS_KEY = "authProviders";
    public static final String USERS_KEY = "users";

    public RuntimeConfiguration requestUpdatedConfiguration(
            RuntimeConfiguration currentConfiguration,
            boolean currentOnly,
            int disconnectSeconds,
            int retrySeconds);

    public InputStream loadPolicyModel(String binPath);

    public InputStream loadPolicyModel(String projectName, String deploymentName, String runtimeVersion);

    public String getProjectVersionIdentifier(String project, String projectVersion);

    public RuntimeIntegrationConfiguration getIntegrationConfiguration(String deployId);

    public void sendEvents(JSONArray events);

    public String makeAuthFingerprintDeployId(String deployId, String username, String productCloudClaimReviewer);

    /**
     * The three authenticate methods take the same claim string and DeploymentService, differ only
     * in the credential form, and each returns an AuthenticationResult.
     */
    public AuthenticationResult authenticateCookie(String cookie, String productCloudClaimReviewer, DeploymentService reviewer);

    public AuthenticationResult authenticateBasic(String cookie, String password, String productCloudClaimReviewer, DeploymentService reviewer);

    public AuthenticationResult authenticateBearerToken(String cookie, String productCloudClaimReviewer, DeploymentService reviewer);

    public String generateBearerToken(String username, String productCloudClaimReviewer, DeploymentService reviewer);

    public void clearAuthenticationCache();

    public String getHubURL();
}
