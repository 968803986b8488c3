/*
 * Holds string constants for the authentication code in this package: property key names with
 * MAF_PROP_ and OM_PROP_ prefixes, plus groups of value strings. The class has no state or
 * methods. Each constant is a compile-time string that Java copies into the classes that use it,
 * so changing a value requires recompiling those classes.
 */
package oracle.maf.impl.authentication.idm;

public class IdmConstants {

    public static final String MAF_APPLICATION_LOGIN = "ApplicationLogin";
    public static final String MAF_PROP_CUSTOM_KBA_PAGE_PATH = "CustomKnowledgeBasedAuthenticationPagePath";
    public static final String MAF_PROP_CUSTOM_LOGIN_PAGE_PATH = "CustomLoginPagePath";
    public static final String MAF_PROP_INJECT_BASIC_AUTH_HEADER = "InjectBasicAuthHeader";
    public static final String MAF_PROP_REALM = "Realm";

    public static final String OM_PROP_CONNECTIVITY_MODE = "ConnectivityMode";

    /**
     * These three mode strings are distinct and case-sensitive, so code that matches them must
     * compare exactly; for example, "online" does not equal OM_AUTH_MODE_ONLINE under
     * String.equals.
     */
    public static final String OM_AUTH_MODE_ONLINE = "Online";
    public static final String OM_AUTH_MODE_OFFLINE = "Offline";
    public static final String OM_AUTH_MODE_AUTO = "Auto";

    public static final String CRYPTO_SCHEME_AES = "AES";

    public static final String BROWSER_MODE_EMBEDDED = "Embedded";
    public static final String BROWSER_MODE_EXTERNAL = "External";

    /**
     * Every grant-type value starts with "OAuth" even though the constant names do not, so callers
     * compare against the value rather than the name.
     */
    public static final String OAUTH_GRANT_TYPE_IMPLICIT = "OAuthImplicit";
    public static final String OAUTH_GRANT_TYPE_AUTHORIZATION_CODE = "OAuthAuthorizationCode";
    public static final String OAUTH_GRANT_TYPE_RESOURCE_OWNER = "OAuthResourceOwner";
    public static final String OAUTH_GRANT_TYPE_CLIENT_CREDENITALS = "OAuthClientCredentials";
    /**
     * The value "PresentClientCertificate" differs from this constant's name, and any code that
     * stores or looks up this property uses the value.
     */
    public static final String OM_PROP_PRESENT_CLIENT_IDENTITY_ON_DEMAND = "PresentClientCertificate";
    public static final String OM_PROP_CREDENTIAL_STORAGE_PREFERENCE_FOR_CBA = "CredentialStoragePreferenceForCBA";

    public static final String PARSE_TOKEN_RELAY_RESPONSE = "ParseTokenRelayResponse";

    // Constants for server certificate issue handling
    public static final String SERVER_CERTIFICATE_ISSUE_SHOW_WARNING = "SHOW_WARNING";
    public static final String SERVER_CERTIFICATE_ISSUE_ALWAYS_REJECT = "ALWAYS_REJECT";

    // Constants for Hostname Verification
    public static final String HOSTNAME_VERIFICATION_STRICT = "STRICT";
    public static final String HOSTNAME_VERIFICATION_ALLOW_ALL = "ALLOW_ALL";

    public static final String MAF_PROP_IS_ACS_CALLED_AUTOMATICALLY = "IsAcsCalledAutomatically";
    public static final String MAF_PROP_NAME = "Name";
    public static final String MAF_PROP_INJECT_COOKIES = "InjectCookiesToRestHttpHeader";
    /**
     * This constant and MAF_PROP_CONFIGURATION_URL_PARAM hold different keys, "ConfigURLParam" and
     * "ConfigurationURLParam", so swapping one for the other changes which key is used.
     */
    public static final String MAF_PROP_CONFIG_URL_PARAM = "ConfigURLParam";
    public static final String MAF_PROP_MULTI_TENANT_SCHEME = "MultiTenantScheme";
    public static final String MAF_PROP_ACCESS_CONTROL = "AccessControl";
    public static final String MAF_PROP_CONFIGURATION_URL_PARAM = "ConfigurationURLParam";
    public static final String MAF_PROP_CREDENTIAL_STORE_KEY = "CredentialStoreKey";
    public static final String MAF_PROP_EMBEDDED_BROWSER = "EmbeddedBrowser";
    public static final String MAF_PROP_OAMMS_LOCATION_UPDATE_ENABLED = "LocationUpdateEnabled";
    public static final String MAF_PROP_PRIVILEGE_FILTER = "PrivilegeFilter";
    public static final String MAF_PROP_ROLE_FILTER = "RoleFilter";
}
