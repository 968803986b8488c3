package com.oracle.determinations.interview.engine;

import com.oracle.determinations.compile.AsessorCompileResult;
import com.oracle.determinations.compile.RulebaseCompiler;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeProject;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Policy model manager class - responsible for loading and caching rulebases for the interview
 * engine.
 *
 */
public class PolicyModelManager {

    /**
     * Time limit in milliseconds for a caller waiting on a load: 240000 ms is 4 minutes.
     */
    final static int LOAD_POLICY_MODEL_TIMEOUT = 240000; // 4 Minutes
    /**
     * Both maps are keyed by rulebase identifier and read and written only under the lock on this.
     */
    final Map<String, SoftReference<InterviewRulebase>> rulebaseCache =
            new HashMap<String, SoftReference<InterviewRulebase>>();
    /**
     * Holds at most one in-flight load per identifier, so concurrent requests share a single load.
     */
    final Map<String, Future<InterviewRulebase>> rulebaseLoaders =
            new HashMap<String, Future<InterviewRulebase>>();
    private final RuntimeConfigurationProvider configProvider;
    private final static Logger logger = LogManager.getLogger(PolicyModelManager.class);
    /**
     * When set, it is returned for any request whose deployment name matches its name exactly.
     */
    private InterviewRulebase debuggingRulebase = null;

    /**
     * Creates a new PolicyModelManager
     */
    public PolicyModelManager(RuntimeConfigurationProvider configProvider) {
        this.configProvider = configProvider;
    }

    /**
     * Returns the list of active deployments for the given service
     *
     * @param service Deployment service
     * @return List of active deployments
     */
    public List<RuntimeActiveDeployment> getActiveDeployments(DeploymentService service) {
        return this.getActiveDeployments(EnumSet.of(service));
    }

    /**
     * Forces the policy model manager to refresh its cached information from the runtime
     * configuration provider.
     */
    public void refresh() {
        this.configProvider.refresh();
    }

    /**
     * Returns the list of active deployments for a set of services. A deployment will be included
     * in the list if <i>any</i> of its services is included in the list provided.
     *
     * @param services Deployment services
     * @return List of active deployments offering the services provided
     */
    public List<RuntimeActiveDeployment> getActiveDeployments(EnumSet<DeploymentService> services) {
        List<RuntimeActiveDeployment> deployments = new ArrayList<RuntimeActiveDeployment>();

        // The break adds each deployment at most once, even when several of its services match.
        for (RuntimeActiveDeployment d : this.configProvider.getDeployments().getActivations()) {
            for (DeploymentService s : d.getServices()) {
                if (services.contains(s)) {
                    deployments.add(d);
                    break;
                }
            }
        }

        return deployments;
    }

    /**
     * Returns the active deployment with the given name offering a given service.
     *
     * @param deploymentName Name of the deployment
     * @param service Deployment service
     * @return Active deployment object, or <i>null</i> if not found
     */
    public RuntimeActiveDeployment getDeploymentInfo(String namespace, String deploymentName, DeploymentService service) {
        return this.getDeploymentInfo(namespace, deploymentName, EnumSet.of(service));
    }

    /**
     * Returns the active deployment with the given name offering any of a set of services.
     *
     * @param deploymentName Name of the deployment
     * @param services Deployment services
     * @return Active deployment object, or <i>null</i> if not found
     */
    public RuntimeActiveDeployment getDeploymentInfo(String namespace, String deploymentName, EnumSet<DeploymentService> services) {
        // At most two lookups. The configuration is refreshed after the first miss, including the
        // case where the deployment exists but offers none of the services.
        for (int retryCount = 0; retryCount < 2; retryCount++) {
            RuntimeActiveDeployment info = this.configProvider.getDeployments().getDeployment(deploymentName, namespace);

            if (info != null) {
                for (DeploymentService s : services) {
                    if (info.getServices().contains(s)) {
                        return info;
                    }
                }
            }

            if (retryCount == 0) {
                this.configProvider.refresh();
            }
        }

        return null;
    }

    public RuntimeActiveDeployment getDeploymentInfoForDsEndpoint(String namespace, String dsEndpointName, EnumSet<DeploymentService> services){
        // Returns null when no deployment is mapped to the endpoint name, without refreshing.
        String deployName = this.configProvider.getDeployments().lookupDSDeploymentName(dsEndpointName);
        if (null != deployName){
            return getDeploymentInfo(namespace, deployName, services);
        }
        else
            return null;
    }

    /**
     * Retrieves the policy model with the given name which provides a given service.
     *
     * @param deploymentName Name of the deployment
     * @param service Deployment service
     * @param refreshIfNotFound Set to <i>true</i> to refresh runtime configuration if the
     * deployment is not found
     * @return Policy model
     */
    public InterviewRulebase getPolicyModel(String namespace, String deploymentName, DeploymentService service, boolean refreshIfNotFound) {
        return this.getPolicyModel(namespace, deploymentName, EnumSet.of(service), refreshIfNotFound);
    }

    /**
     * Retrieves the policy model with the given name which provides any one of a set of services.
     *
     * @param namespace Namespace of the deployment
     * @param deploymentName Name of the deployment
     * @param services Deployment services
     * @param refreshIfNotFound Set to <i>true</i> to refresh runtime configuration if the
     * deployment is not found
     * @return Policy model
     */
    public InterviewRulebase getPolicyModel(String namespace, String deploymentName, EnumSet<DeploymentService> services, boolean refreshIfNotFound) {
        // Deployment names are compared case-insensitively and namespaces exactly.
        String name = deploymentName.toLowerCase();
        // The debugging rulebase is checked by a case-sensitive name match only, ignoring
        // namespace and services.
        if (this.debuggingRulebase != null) {
            if (this.debuggingRulebase.getName().equals(deploymentName)) {
                return this.debuggingRulebase;
            }
        }

        for (int retryCount = 0; retryCount < 2; retryCount++) {
            for (RuntimeActiveDeployment d : this.getActiveDeployments(services)) {
                if (d.getName().toLowerCase().equals(name) && d.getNamespace().equals(namespace)) {
                    return this.getPolicyModel(d.getIdentifier(), d.getName());
                }
            }

            // Without refreshIfNotFound there is a single pass and no refresh before
            // RulebaseNotFoundException.
            if (!refreshIfNotFound) {
                break;
            }

            if (retryCount == 0) {
                this.configProvider.refresh();
            }
        }

        throw new RulebaseNotFoundException(namespace, deploymentName, services);
    }

    public InterviewRulebase getProjectPolicyModel(String namespace, String projectNme, String projectVersion, DeploymentService service, boolean refreshIfNotFound) {
        return this.getProjectPolicyModel(namespace, projectNme, projectVersion, EnumSet.of(service), refreshIfNotFound);
    }

    public InterviewRulebase getProjectPolicyModel(String namespace, String projectName, String projectVersion, EnumSet<DeploymentService> services, boolean refreshIfNotFound) {
        String name = projectName.toLowerCase();
        for (int retryCount = 0; retryCount < 2; retryCount++) {
            for (RuntimeProject project : this.configProvider.getProjects()) {
                if (project.getName().toLowerCase().equals(name) && project.getNamespace().equals(namespace)) {
                    // projectVersion must not be null, because a switch on a null String throws
                    // NullPointerException.
                    switch(projectVersion) {
                        case "draftOrLatest":
                        case "latest": {
                            // Dynamic versions are resolved to a concrete identifier first
                            int dynamicRetryCount = 0;
                            // A dynamic version is resolved to an identifier on each attempt. Only
                            // RulebaseLoadingException triggers another try, up to 10 in all.
                            while (dynamicRetryCount < 10) {
                                try {
                                    String identifier = this.configProvider.getBackplaneClient().getProjectVersionIdentifier(project.getIdentifier(), projectVersion);
                                    if (identifier == null) {
                                        throw new RulebaseNotFoundException(namespace, projectName, services);
                                    }
                                    return this.getPolicyModel(identifier, projectName);
                                } catch (RulebaseLoadingException ex) {
                                    logger.info("Failure loading dynamic project "+project.getIdentifier()+"/"+projectVersion+" attempt "+dynamicRetryCount, ex);
                                }
                                dynamicRetryCount++;
                            }
                            throw new RulebaseLoadingException("Rulebase '" + projectName + "' cannot be loaded. Failed to retrieve dynamic project version after 10 tries");
                        }
                        default:
                            // Other versions form the identifier directly: project identifier "p1"
                            // with version "3" gives "p1:3".
                            return this.getPolicyModel(project.getIdentifier() + ":" + projectVersion, projectName);
                    }
                }
            }

            if (!refreshIfNotFound) {
                break;
            }

            if (retryCount == 0) {
                this.configProvider.refresh();
            }
        }

        throw new RulebaseNotFoundException(namespace, projectName, services);
    }

    private InterviewRulebase loadPolicyModel(String identifier, String deploymentName) throws IOException {
        // The stream is closed on every path by try-with-resources.
        try (InputStream zipStream = this.configProvider.getBackplaneClient().loadPolicyModel(identifier)) {
            if (zipStream == null) {
                throw new RulebaseLoadingException("Unable to load policy model");
            }

            FilesContainer zip = new FilesContainerWithZip(zipStream);

            // A package containing definition.json is compiled from source; any other package is
            // used as the rulebase as is.
            if (zip.hasFile("definition.json")) {
                byte[] definition = zip.getFile("definition.json", false);
                AsessorCompileResult result = RulebaseCompiler.compileAssessorProject(
                        StreamUtils.fromUTF8(definition),
                        this.configProvider.getRuntimeConfiguration().getFeatureFlags());

                // Compilation fails only when there are errors and no rulebase; errors alongside a
                // rulebase still load. Only the first error is reported.
                if (!result.errors.isEmpty() && result.rulebase == null) {
                    logger.error("Couldn't compile project: " + result.errors.get(0).message);
                    throw new RulebaseLoadingException("Couldn't compile project: " + result.errors.get(0).message);
                }

                return new InterviewRulebase(identifier, deploymentName, result.toRulebase());
            }

            return new InterviewRulebase(identifier, deploymentName, zip);
        }
    }

    /**
     * Retrieves the policy model with the given name and identifier.
     *
     * @param identifier Identifier of the deployed rulebase version
     * @param deploymentName Name of the deployment
     * @return Policy model
     */
    public InterviewRulebase getPolicyModel(String identifier, String deploymentName) {
        // The cache and loader checks run under one lock, so a second caller either gets the
        // cached rulebase or joins the running load.
        Future<InterviewRulebase> loader;
        synchronized (this) {
            SoftReference<InterviewRulebase> ref = this.rulebaseCache.get(identifier);

            // Read before the cache check, so a request for a collected rulebase reuses a load
            // that is already running.
            loader = this.rulebaseLoaders.get(identifier);

            if (ref != null) {
                InterviewRulebase cached = ref.get();
                if (cached != null) {
                    return cached;
                }

                // Drop cache entries whose rulebases have been garbage collected
                Iterator<Map.Entry<String, SoftReference<InterviewRulebase>>> itr = this.rulebaseCache.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, SoftReference<InterviewRulebase>> entry = itr.next();
                    if (entry.getValue().get() == null) {
                        itr.remove();
                    }
                }
            }

            if (loader == null) {
                loader = StaticExecutor.getJobExecutor().submit(new Callable<InterviewRulebase>() {
                    @Override
                    public InterviewRulebase call() throws Exception {
                        // If the load throws, rb stays null. The finally block still clears the
                        // loader, so a later request starts a new load.
                        InterviewRulebase rb = null;
                        try {
                            rb = loadPolicyModel(identifier, deploymentName);
                            return rb;
                        } catch (RulebaseLoadingException e) {
                        } catch (Exception ex) {
                            logger.error("Exception loading policy model", ex);
                        } finally {
                            onResolveLoader(identifier, rb);
                        }
                        return rb;
                    }
                });

                // Registered before the lock is released, so no second load starts for this
                // identifier.
                this.rulebaseLoaders.put(identifier, loader);
            }
        }

        try {
            // A timeout or any failure is rethrown as RulebaseLoadingException. A timed-out load
            // stays registered, and later callers wait on it.
            InterviewRulebase rb = loader.get(LOAD_POLICY_MODEL_TIMEOUT, TimeUnit.MILLISECONDS);
            if (rb == null) {
                throw new RulebaseLoadingException("Unable to load policy model");
            }
            return rb;
        } catch (Exception ex) {
            throw new RulebaseLoadingException(ex);
        }
    }

    /**
     * Runs once per load, whatever the outcome. It frees the identifier for new loads and caches
     * only a non-null result.
     */
    private void onResolveLoader(String identifier, InterviewRulebase rb) {
        synchronized (this) {
            this.rulebaseLoaders.remove(identifier);
            if (rb != null) {
                this.rulebaseCache.put(identifier, new SoftReference<InterviewRulebase>(rb));
            }
        }
    }

    /**
     * Sets a debugging rulebase to be used when requesting a rulebase with the same name as
     * used by this rulebase.
     *
     * @param debuggingRulebase Rulebase to use for debugging
     */
    public void setDebuggingRulebase(InterviewRulebase debuggingRulebase) {
        this.debuggingRulebase = debuggingRulebase;
    }
}
