/*
 * Resolves deployments and projects from the runtime configuration to loaded policy models, and
 * caches those models by identifier. Lookups match names without regard to case and namespaces
 * exactly. When a lookup finds nothing, it may refresh the configuration once and try again. Every
 * successful lookup ends in getPolicyModel(identifier, name). Under the instance lock, that method
 * returns a softly cached model, or joins or starts a background loader for the identifier. The
 * loader fetches a zip from the backplane client and compiles definition.json when present. When
 * it finishes it deregisters itself and caches any non-null result.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.compile.AsessorCompileResult;
import com.oracle.determinations.compile.AssessorRulebase;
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

public class PolicyModelManager {
	
	/**
	 * Used as milliseconds by Future.get. When a caller times out it gets a
	 * RulebaseLoadingException, but the loader keeps running and stays registered until its task
	 * ends.
	 */
	static final int LOAD_POLICY_MODEL_TIMEOUT = 240000; // four minutes
	/**
	 * Keyed by model identifier, not by deployment name, and guarded by this. Soft references may
	 * be cleared under memory pressure, so a found entry can still hold no model.
	 */
	final Map<String, SoftReference<InterviewRulebase>> rulebaseCache = new HashMap<String, SoftReference<InterviewRulebase>>();
	/**
	 * Pending loads, so that concurrent callers for one identifier share a single Future. An entry
	 * is removed by onResolveLoader when its task ends, whether or not it succeeded.
	 */
	final Map<String, Future<InterviewRulebase>> rulebaseLoaders = new HashMap<>();
	private final RuntimeConfigurationProvider configProvider;
	private static final Logger logger = LogManager.getLogger(PolicyModelManager.class);
	
	/**
	 * When set, it is returned for a matching deployment name ahead of any lookup. The match is
	 * exact and case sensitive, and namespace and services are ignored.
	 */
	private InterviewRulebase debuggingRulebase = null;
	
	public PolicyModelManager(RuntimeConfigurationProvider configProvider) {
		this.configProvider = configProvider;
	}
	
	
	public List<RuntimeActiveDeployment> getActiveDeployments(DeploymentService service) {
		return getActiveDeployments(EnumSet.of(service));
	}
	
	public void refresh() {
		configProvider.refresh();
	}
	
	/**
	 * A deployment is added once for each requested service it offers, so one that offers two
	 * requested services appears twice.
	 */
	public List<RuntimeActiveDeployment> getActiveDeployments(EnumSet<DeploymentService> services) {
		List<RuntimeActiveDeployment> deployments = new ArrayList<>();
		for (RuntimeActiveDeployment d : this.configProvider.getDeployments().getActivations()) {
			for (DeploymentService s : d.getServices()) {
				if (services.contains(s)) {
					deployments.add(d);
				}
			}
		}
		return deployments;
	}
	
	public RuntimeActiveDeployment getDeploymentInfo(String namespace, String deploymentName, DeploymentService service) {
		return getDeploymentInfo(namespace, deploymentName, EnumSet.of(service));
	}
	
	public RuntimeActiveDeployment getDeploymentInfo(String namespace, String deploymentName, EnumSet<DeploymentService> services) {
		// There are two passes. If the first finds no deployment offering a requested service, the
		// configuration is refreshed and the lookup runs once more, and a second miss returns
		// null.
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
	
	public RuntimeActiveDeployment getDeploymentInfoForDsEndpoint(String namespace, String dsEndpointName, EnumSet<DeploymentService> services) {
		// An unknown endpoint name returns null without refreshing the configuration.
		String deployName = this.configProvider.getDeployments().lookupDSDeploymentName(dsEndpointName);
		if (deployName != null) {
			return getDeploymentInfo(namespace, deployName, services);
		}
		return null;
	}
	
	public InterviewRulebase getPolicyModel(String namespace, String deploymentName, DeploymentService service, boolean refreshIfNotFound) {
		return getPolicyModel(namespace, deploymentName, EnumSet.of(service), refreshIfNotFound);
	}
	
	public InterviewRulebase getPolicyModel(String namespace, String deploymentName, EnumSet<DeploymentService> services, boolean refreshIfNotFound) {
		// Only the name is lower-cased. The namespace is compared exactly, and the debugging check
		// uses the name as given.
		final String name = deploymentName.toLowerCase();
		if (this.debuggingRulebase != null && this.debuggingRulebase.getName().equals(deploymentName)) {
			return this.debuggingRulebase;
		}
		
		// Pass 0 searches the current deployments. With refreshIfNotFound, the configuration is
		// refreshed and pass 1 repeats the search; without it, the loop stops after one pass. A
		// miss throws RulebaseNotFoundException instead of returning null.
		for (int retryCount = 0; retryCount < 2; retryCount++) {
			for (RuntimeActiveDeployment d : getActiveDeployments(services)) {
				if (d.getName().toLowerCase().equals(name) && d.getNamespace().equals(namespace)) {
					// The deployment identifier is the cache key, so deployments that share an
					// identifier share one loaded model.
					return getPolicyModel(d.getIdentifier(), d.getName());
				}
			}
			if (! refreshIfNotFound) {
				break;
			}
			if (retryCount == 0) {
				this.configProvider.refresh();
			}
		}
		throw new RulebaseNotFoundException(namespace, deploymentName, services);
	}
	
	public InterviewRulebase getProjectPolicyModel(String namespace, String projectNme, String projectVersion, DeploymentService service, boolean refreshIfNotFound) {
		return getProjectPolicyModel(namespace, projectNme, projectVersion, EnumSet.of(service), refreshIfNotFound);
	}
	
	public InterviewRulebase getProjectPolicyModel(String namespace, String projectName, String projectVersion, EnumSet<DeploymentService> services, boolean refreshIfNotFound) {
		
		final String name = projectName.toLowerCase();
		
		for (int retryCount = 0; retryCount < 2; retryCount++) {
			for (RuntimeProject project : this.configProvider.getProjects()) {
				if (project.getName().toLowerCase().equals(name) && project.getNamespace().equals(namespace)) {
					// projectVersion must not be null, since a switch on a null String throws
					// NullPointerException. "latest" and "draftOrLatest" are resolved to a
					// concrete identifier through the backplane client.
					switch (projectVersion) {
					case "draftOrLatest":
					case "latest":
						{
							// Up to 10 attempts, with no delay between them. Each attempt asks for
							// the version identifier again and retries only after a
							// RulebaseLoadingException, which getPolicyModel throws for failed or
							// timed-out loads.
							for (int dynamicRetryCount = 0; dynamicRetryCount < 10; dynamicRetryCount++) {
								try {
									String identifier = this.configProvider.getBackplaneClient().getProjectVersionIdentifier(project.getIdentifier(), projectVersion);
									if (identifier == null) {
										throw new RulebaseNotFoundException(namespace, projectName, services);
									}
									return getPolicyModel(identifier, projectName);
								} catch (RulebaseLoadingException ex) {
									logger.info("Failure loading dynamic project " + project.getIdentifier() + "/" + projectVersion + " attempt " + dynamicRetryCount, ex);
								}
							}
							throw new RulebaseLoadingException("Rulebase '" + projectName + "' cannot be loaded. Failed to retrieve dynamic project version after 10 tries");
						}
						default:
							// A fixed version is appended to the project identifier, e.g. project
							// "abc" with version "3" gives the key "abc:3".
							return getPolicyModel(project.getIdentifier() + ":" + projectVersion, projectName);
					}
				}
			}
			if (! refreshIfNotFound) {
				break;
			}
			if (retryCount == 0) {
				this.configProvider.refresh();
			}
		}
		throw new RulebaseNotFoundException(namespace, projectName, services);
	}
	
	private InterviewRulebase loadPolicyModel(String identifier, String deploymentName) throws IOException {
		// The backplane stream is closed when this method returns or throws.
		try (InputStream zipStream = this.configProvider.getBackplaneClient().loadPolicyModel(identifier)) {
			if (zipStream == null) {
				throw new RulebaseLoadingException("Unable to load policy model");
			}
			FilesContainer zip = new FilesContainerWithZip(zipStream);
			
			// A zip holding definition.json is compiled from its UTF-8 text, with the runtime
			// feature flags, into an assessor rulebase. Any other zip is passed to
			// InterviewRulebase as it is.
			if (zip.hasFile("definition.json")) {
				byte[] definition = zip.getFile("definition.json", false);
				AsessorCompileResult result = RulebaseCompiler.compileAssessorProject(StreamUtils.fromUTF8(definition), this.configProvider.getRuntimeConfiguration().getFeatureFlags());
				// Errors alone do not fail the load. A rulebase compiled with errors is still
				// used, and only errors with no rulebase throw, reporting the first error's
				// message.
				if (result.errors.isEmpty() == false && result.rulebase == null) {
					logger.error("Couldn't compile project: " + result.errors.get(0).message);
					throw new RulebaseLoadingException("Couldn't compile project: " + result.errors.get(0).message);
				}
				return new InterviewRulebase(identifier, deploymentName, new AssessorRulebase(result.rulebase, result.contract));
			} else {
				return new InterviewRulebase(identifier, deploymentName, zip);
			}
		}
	}
	
	public InterviewRulebase getPolicyModel(final String identifier, final String deploymentName) {
		Future<InterviewRulebase> loader;
		// The cache check and loader registration share the lock used by onResolveLoader. A caller
		// therefore sees the cached model, joins the pending loader, or starts one, and the wait
		// on the future happens outside the lock.
		synchronized (this) {
			SoftReference<InterviewRulebase> ref = this.rulebaseCache.get(identifier);
			loader = this.rulebaseLoaders.get(identifier);
			
			if (ref != null) {
				InterviewRulebase cached = ref.get();
				if (cached != null) {
					return cached;
				} else {
					// One cleared reference starts a sweep that drops every cleared entry in the
					// cache.
					Iterator<Map.Entry<String, SoftReference<InterviewRulebase>>> itr = this.rulebaseCache.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry<String, SoftReference<InterviewRulebase>> entry = itr.next();
						if (entry.getValue().get() == null) {
							itr.remove();
						}
					}
				}
			}
				
			if (loader == null) {
				loader = StaticExecutor.getJobExecutor().submit(new Callable<InterviewRulebase>() {
					@Override
					public InterviewRulebase call() throws Exception {
						// rb stays null on any failure. The finally block passes it to
						// onResolveLoader, and the caller turns the null into a
						// RulebaseLoadingException.
						InterviewRulebase rb = null;
						try {
							rb = loadPolicyModel(identifier, deploymentName);
							return rb;
						} catch (RulebaseLoadingException e) {
							// a null result is reported to the caller as a loading failure
							return rb;
						} catch (Exception ex) {
							logger.error("Exception loading policy model", ex);
							return rb;
						} finally {
							onResolveLoader(identifier, rb);
						}
					}
				});
				this.rulebaseLoaders.put(identifier, loader);
			}
		}
		
		// Every exception here is wrapped in a new RulebaseLoadingException. This includes
		// timeout, interruption and the null-result exception thrown just below.
		try {
			InterviewRulebase rb = loader.get(LOAD_POLICY_MODEL_TIMEOUT, TimeUnit.MILLISECONDS);
			if (rb == null) {
				throw new RulebaseLoadingException("Unable to load policy model");
			} else {
				return rb;
			}
		} catch (Exception ex) {
			throw new RulebaseLoadingException(ex);
		}
	}
	
	/**
	 * Runs on the executor thread inside call(), before its result reaches the future. By the time
	 * get() returns, the identifier is no longer pending and a successful load is already cached.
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
	 * Passing null turns the override off.
	 */
	public void setDebuggingRulebase(InterviewRulebase debuggingRulebase) {
		this.debuggingRulebase = debuggingRulebase;
	}
}
