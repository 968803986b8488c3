/*
 * Supplies runtime configuration for an embedded engine from rulebase files on disk. The
 * constructors check that each directory exists and fix the configuration objects. getDeployments
 * and loadPolicyModel each rescan the directories, so files added, removed or rewritten are seen
 * on the next call without refresh. A deployment's identifier is its file name plus modification
 * time, and loadPolicyModel strips the time again to find the file, so the two methods must agree
 * on that scheme. The backplane client returned here reads policy models from the files and
 * otherwise returns fixed values, nulls, or does nothing.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.antivirus.clamav.ClamAVScanner;
import com.oracle.determinations.file.FileStore;
import com.oracle.determinations.file.fas.FASFileStore;
import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.authentication.AuthenticationStatus;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A {@link RuntimeConfigurationProvider} for the Determinations Engine embedded in a Java application that uses file-based
 * system configuration. Supports .zip and .json rulebase file formats.
 */
public class FileRuntimeConfigProvider implements RuntimeConfigurationProvider{
    
    /**
     * Checked in the constructor to exist and be directories; their order matters because the
     * first file found for a name wins in getDeployments.
     */
    private final File[] rbDirs;
    private final RuntimeConfigurationProperties runtimeConfig;
    private final RuntimeACSConfiguration acsConfig;
    private final RuntimeDataServices dataServices;
    private final RuntimeAuthorizationProviders authProviders = new RuntimeAuthorizationProviders();
    /**
     * Created per provider; its service location is set from the configuration properties in the
     * constructor.
     */
    private final VirusScanner virusScanner = new ClamAVScanner();
    private final FileStore fileStore = new FASFileStore();

    /**
     * Create a new RuntimeConfigProvider instance with default runtime configuration parameters.
     * 
     * @param rbDirs the directories containing rulebase files to be deployed.
     * @throws IllegalArgumentException if any of the rbDirs parameter elements are either non existent or not a
     * directory.
     */
    public FileRuntimeConfigProvider(String ...rbDirs) {
        this(new RuntimeConfigurationProperties(), rbDirs);
    }
 
    /**
     * Creates a new RuntimeConfigProvider which uses the specified configuration properties
     * 
     * @param configProps the run-time configuration properties
     * @param rbDirs the rulebase directories
     * @throws IllegalArgumentException if any of the rbDirs parameter elements are either non existent or not a
     * directory.
     */
    public FileRuntimeConfigProvider(RuntimeConfigurationProperties configProps, String ...rbDirs) {
        // Defaults to an ACS configuration with every field unset and data services built from an
        // empty list.
        this(configProps, new RuntimeACSConfiguration(), new RuntimeDataServices(new ArrayList<>(0)), 
                rbDirs);
    }

    /**
     * Creates a new RuntimeConfigProvider which uses the specified configuration properties
     * 
     * @param configProps the run-time configuration properties
     * @param acsConfig the ACS configuration
     * @param dataServices the data services
     * @param rbDirs the rulebase directories
     * @throws IllegalArgumentException if any of the rbDirs parameter elements are either non existent or not a
     * directory.
     */    
    public FileRuntimeConfigProvider(RuntimeConfigurationProperties configProps, RuntimeACSConfiguration acsConfig, 
            RuntimeDataServices dataServices, String ...rbDirs) {
        // Any invalid entry aborts construction with IllegalArgumentException; an empty array is
        // accepted and yields no deployments.
        this.rbDirs = new File[rbDirs.length];
        for (int i = 0; i < rbDirs.length; i++) {
            File dir = new File(rbDirs[i]);
            if (!dir.exists() || !dir.isDirectory()) {
                throw new IllegalArgumentException(dir.getAbsolutePath() + " does not exist or is not a directory.");
            }
            this.rbDirs[i] = dir;
        }
        this.runtimeConfig = configProps;
        // The clamd location comes from the supplied properties, so configProps must not be null
        // here.
        this.virusScanner.updateServiceLocation(configProps.getClamdLocation());
        this.acsConfig = acsConfig;
        this.dataServices = dataServices;
    }

    @Override
    public RuntimeConfigurationProperties getRuntimeConfiguration() {
        return runtimeConfig;
    }

    @Override
    public RuntimeACSConfiguration getACSConfiguration() {
        return acsConfig;
    }

    @Override
    public RuntimeDeployments getDeployments() {
        // The directories are rescanned on every call; nothing is kept between calls.
        List<File> rbList = new ArrayList<>();
        for (File d : rbDirs) {
            gatherRulebaseFiles(d, rbList);
        }

        // Deploy only one rulebase per file name (without extension); the first one found is used.
        HashSet<String> filenames = new HashSet<>();
        List<RuntimeActiveDeployment> deployments = new ArrayList<>(rbList.size());
        for (File f : rbList) {
            String fullName = f.getName();
            int extensionPos = fullName.lastIndexOf('.');
            fullName = fullName.substring(0, extensionPos);
            // Deduplication is by base name across all directories, so Benefits.zip and
            // Benefits.json yield one deployment, taken from whichever file was gathered first.
            if (!filenames.add(fullName)) {
                continue;
            }
            final String env; 
            final String name;
            // Text before the first @ becomes the namespace and the rest the name: prod@Benefits
            // gives namespace prod and name Benefits, while Benefits alone gives an empty
            // namespace.
            int idx = fullName.indexOf('@');
            if (idx > -1) {
                env = fullName.substring(0, idx);
                name = fullName.substring(idx + 1);
            } else {
                env = "";
                name = fullName;
            }
            deployments.add(RuntimeActiveDeployment.builder()
                    .setName(name)
                    .setNamespace(env)
                    .setCollections(new ArrayList<>(0))
                    .setIdentifier(f.getName() + '#' + f.lastModified())
                    .setReleaseVersionCompat("12.2.25.295")
                    .setLiveProject(false)
                    .setServices(EnumSet.allOf(DeploymentService.class))
                    .build());
        }
        return new RuntimeDeployments(deployments);
    }
    
    @Override
    public RuntimeAuthorizationProviders getAuthorizationProviders() {
        return authProviders;
    }

    @Override
    public RuntimeJWKSets getJWKSets() {
        // A new empty set is built on each call.
        return new RuntimeJWKSets(new HashMap<>(0));
    }
    
    @Override
    public RuntimeDataServices getDataServices() {
        return dataServices;
    }
    
    @Override
    public List<RuntimeProject> getProjects() {
        return new ArrayList<>();
    }

    /**
     * Nothing to reload, because the rulebase methods read the directories on each call.
     */
    @Override
    public void refresh() {
        // NOOP
    }

    @Override
    public RuntimeBackplaneClient getBackplaneClient() {
        // Captured so the anonymous client can delegate policy loading to this provider.
        FileRuntimeConfigProvider configProvider = this;
        return new RuntimeBackplaneClient() {

            @Override
            public InputStream loadPolicyModel(String identifier) {
                return configProvider.loadPolicyModel(identifier);
            }

            @Override
            public JSONObject loadModuleDeployment(ModuleIdentity moduleIdentity) {
                // Only loadPolicyModel is backed by files; module deployments, project versions
                // and integration configuration are always null here.
                return null;
            }

            @Override
            public String getProjectVersionIdentifier(String projectIdentifier, String version) {
                return null;
            }

            @Override
            public RuntimeIntegrationConfiguration getIntegrationConfiguration(String identifier) {
                return null;
            }

            @Override
            public void sendEvents(JSONArray items) {

            }

            @Override
            public AuthenticationResult authenticateCookie(String cookieValue, String deploymentIdentifier,
                    DeploymentService service) {
                // Each authenticate method returns status OK for the user TestUser whatever
                // arguments it is given, and generateBearerToken likewise returns a fixed string.
                return new AuthenticationResult(AuthenticationStatus.OK, "TestUser");
            }

            public String makeAuthFingerprintDeployId(String deploymentName, String projectSha,
                    String schemaSha) {
                return null;
            }

            @Override
            public AuthenticationResult authenticateBasic(String username, String password, String deploymentIdentifier,
                    DeploymentService service) {
                return new AuthenticationResult(AuthenticationStatus.OK, "TestUser");
            }

            @Override
            public AuthenticationResult authenticateBearerToken(String securityToken, String deploymentIdentifier,
                    DeploymentService service) {
                return new AuthenticationResult(AuthenticationStatus.OK, "TestUser");
            }

            @Override
            public String generateBearerToken(String clientId, String clientSecret,
                    DeploymentService service) {
                return "BearerToken";
            }

            @Override
            public void clearAuthenticationCache() {

            }

            @Override
            public RuntimeConfiguration requestUpdatedConfiguration(RuntimeConfiguration existingConfiguration, 
                    boolean refresh, int connectTimeoutMS, int readTimeoutMS) {
                // The existing configuration is returned unchanged whatever the refresh flag and
                // timeouts.
                return existingConfiguration; 
            }

            @Override
            public String getHubURL() {
                // File-based configuration has no hub, so callers must not ask for its URL.
                throw new UnsupportedOperationException();
            }

        };
    }
    
    /**
     * Load a determinations policy model.
     * 
     * Two alternative formats may apply: a compressed rulebase package and a decompressed JSON file
     * @param identifier the deployment identifier (file name, optionally followed by '#' and a suffix)
     * @return the zipped policy model content
     * @throws IllegalArgumentException if there is no rulebase corresponding to the specified identifier
     */
    public InputStream loadPolicyModel(String identifier) {
        List<File> rbList = new ArrayList<File>();
        for (File d : rbDirs) {
            gatherRulebaseFiles(d, rbList);
        }
        String name = identifier.lastIndexOf('#') > -1 ? identifier.substring(0, identifier.lastIndexOf('#')) : identifier;
        for (File f : rbList) {
            try {
                // Matching uses the whole file name including its extension, unlike the base-name
                // deduplication in getDeployments; the first match in scan order is returned.
                if (f.getName().equals(name)) {
                    // A JSON rulebase is wrapped in an in-memory zip with a single definition.json
                    // entry, so callers always receive zip content.
                    if (f.getName().endsWith(".json")) {
                        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                        ZipOutputStream output = new ZipOutputStream(ostream); 
                        output.putNextEntry(new ZipEntry("definition.json"));
                        try (FileInputStream fis = new FileInputStream(f)) {
                            StreamUtils.copyStream(fis, output);
                        }
                        // Closing the zip stream writes its closing records into the buffer;
                        // taking the bytes before this would give an incomplete archive.
                        output.close();
                        return new ByteArrayInputStream(ostream.toByteArray());
                    } else {
                        // A zip file is streamed directly from disk; the caller owns the returned
                        // stream and must close it.
                        return new FileInputStream(f);
                    }
                }
            } catch (Exception ex) {
                // Any I/O failure is rethrown unchecked with the original as its cause.
                throw new RuntimeException(ex.getMessage(), ex);
            }    
        }
        // Reached when no gathered file has the name, including a file deleted since
        // getDeployments ran.
        throw new IllegalArgumentException("Can not find rulebase: " + identifier);
    }

    @Override
    public void addListener(String configKey, Runnable listener) {
    }

    @Override
    public void removeListener(String configKey, Runnable listener) {
    }
    
    /**
     * Includes .json files at the top level of dir.
     */
    public static void gatherRulebaseFiles(File dir, List<File> rbFiles) {
        gatherRulebaseFiles(dir, rbFiles, true);
    }
    
    /**
     * Recurses into subdirectories with includeModules false, so .json files are gathered only
     * directly inside the given directory while .zip files are gathered at any depth; other files
     * are skipped. Results are appended in File.list order, which that method does not guarantee.
     */
    public static void gatherRulebaseFiles(File dir, List<File> rbFiles, boolean includeModules) {
        for (String name : dir.list()) {
            File f = new File(dir, name);
            if (f.isDirectory()) {
                gatherRulebaseFiles(f, rbFiles, false);
            } else if (f.isFile() && name.endsWith(".zip")) {
                rbFiles.add(f);
            }
            else if (f.isFile() && name.endsWith(".json") && includeModules) {
                rbFiles.add(f);
            }
        }
    }

    @Override
    public VirusScanner getVirusScanner() {
        return virusScanner;
    }

    @Override
    public FileStore getFileStore() {
        return fileStore;
    }

}
