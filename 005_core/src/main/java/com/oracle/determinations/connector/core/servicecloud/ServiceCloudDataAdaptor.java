/*
 * Answers the interview engine's data adaptor calls with the Service Cloud services, all sharing
 * one ConnectorContext that holds the mapping, the signed-in user and the connector state.
 * forPolicyModel builds that context and signs in. seedData looks up the contact, then loads
 * records into the session; submitData saves through SaveService and submits the values read back.
 * Checkpoints go through one CheckpointService and queried entities through one QueryService, both
 * made in the constructor. The seed, submit and checkpoint operations start a metrics context
 * named after the operation and observe their result before returning.
 */
package com.oracle.determinations.connector.core.servicecloud;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.mapping.RulebaseMappingReader;
import com.oracle.determinations.connector.core.mapping.XmlMappingConstants;
import com.oracle.determinations.connector.core.metrics.DataAdaptorMetricsCollector;
import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.core.servicecloud.exception.RNAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint.CheckpointService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.AgentIdLookupService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ContactLookupService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.LoadService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryService;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SaveService;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionInstrumentationDispatchContainer;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data adaptor of an interview on a Service Cloud connection: it loads the interview's data
 * from the records the mapping names, saves it back on submit, keeps the user's checkpoint as a
 * checkpoint record and answers the queries of the dynamically queried entities. One adaptor
 * serves one interview session, with the connector state of that conversation.
 */
public class ServiceCloudDataAdaptor implements DataAdaptor {
	/**
	 * The type tag on every metrics context that startMetrics begins.
	 */
	private static final String METRICS_TYPE = "ServiceCloud";

	private final ConnectorContext context;
	private final CheckpointService checkpointService;
	private final QueryService queryService;

	/**
	 * The checkpoint and query services are built once over this same context, so they and the
	 * adaptor see the same connector state.
	 */
	public ServiceCloudDataAdaptor(ConnectorContext context, InterviewSessionInstrumentationDispatchContainer instContainer) {
		this.context = context;
		this.checkpointService = new CheckpointService(context, instContainer);
		this.queryService = new QueryService(context);
	}

	/**
	 * The adaptor for a policy model whose mapping names a Service Cloud endpoint, on the single
	 * Service Cloud connection of the runtime configuration, signed in as the portal contact of
	 * the "user" token or as the agent with the given login, with the pre-seed ID of "initID".
	 *
	 * @return null if the policy model has no Service Cloud mapping
	 */
	public static ServiceCloudDataAdaptor forPolicyModel(InterviewRulebase rb, RuntimeConfigurationProvider config, Map<String, String> params,
			String agentLogin, InterviewSessionInstrumentationDispatchContainer instContainer) {
		// A policy model with no mapping file, or whose mapping names another data source type,
		// gets null rather than an error.
		if (rb.getMappingFile() == null
				|| !XmlMappingConstants.DATA_SOURCE_TYPE_SC.equals(RulebaseMappingReader.getDataSourceType(rb.getMappingFile()))) {
			return null;
		}
		// Null here is the case the error text describes: the runtime configuration does not have
		// exactly one Service Cloud service.
		RuntimeDataService dataService = config.getDataServices().getSingleServiceCloudService();
		if (dataService == null) {
			throw new ServiceCloudConnectorError("OPA-RN-110",
					"Policy model '" + rb.getName() + "' needs a Service Cloud connection, but the runtime configuration does not have exactly one");
		}
		RuntimeConfigurationProperties props = config.getRuntimeConfiguration();
		// The mapping is read against the API version that is chosen from the rulebase and the
		// runtime properties.
		ConnectorMapping mapping = MappingReader.importMapping(rb.getMappingFile(), rb.getRulebase(),
				APIVersion.getAPIVersionWithMinimumConnectVersion(rb, props));
		ConnectorContext context = new ConnectorContext(mapping, rb, new VelocityEngine(), props, dataService);

		// A null params map is treated as empty, so a missing user token or pre-seed ID simply
		// reads as null.
		Map<String, String> startParams = (params != null) ? params : new HashMap<String, String>();
		// The agent login and the contact sign-in are both applied before the anonymous check
		// below is made.
		context.setAgentLogin(agentLogin);
		context.authenticateContact(startParams.get(ConnectorContext.USER_TOKEN_URL_PARAM));
		if (startParams.get(ConnectorContext.PRESEED_ID) != null) {
			context.setPreseedId(startParams.get(ConnectorContext.PRESEED_ID));
		}
		// Anonymous use is refused only when the mapping does not allow it, and then the context
		// built above is discarded.
		if (context.isAnonymousConnection() && !mapping.isAllowedForAnonymousUser()) {
			throw new RNAuthenticationError("OPA-RN-201",
					"Policy model '" + rb.getName() + "' is not open to anonymous users: a contact token is needed");
		}
		return new ServiceCloudDataAdaptor(context, instContainer);
	}

	/**
	 * For example, an agent without a pre-seed ID gets false even when the current user supports
	 * checkpoints.
	 */
	@Override
	public boolean hasCheckpoints() {
		// CheckpointService writes no checkpoint for an agent without a pre-seed ID
		return this.context.supportsCheckpointsForCurrentUser() && (!this.context.isAgentConnection() || this.context.hasPreseedId());
	}

	/**
	 * The connector state to keep with the session. For a checkpoint of an agent's interview the
	 * agent's account is looked up first, and an agent without one is refused.
	 */
	@Override
	public Map<String, String> getDataAdaptorState(PersistenceContext ctx) {
		// A fresh result that only collects a lookup failure. Its first error is rethrown, so the
		// caller gets an exception rather than a result.
		TransactionResult result = new TransactionResult();
		String agentId = AgentIdLookupService.lookupAgentId(this.context, result, ctx);
		if (!result.isSuccess()) {
			throw (ServiceCloudConnectorError)result.getErrors().get(0);
		}
		// A null agent ID leaves the context's agent ID as it was.
		if (agentId != null) {
			this.context.setAgentId(agentId);
		}
		// Read only after any looked-up agent ID has been stored in the context.
		return this.context.getPersistedState(ctx);
	}

	/**
	 * Takes back the connector state kept with a restored session (the record IDs of the loaded
	 * instances). The user this adaptor is signed in as stays, since a state never holds one.
	 */
	public void restoreState(Map<String, String> state, PersistenceContext ctx) {
		// Keeps the cached entries that blockFromPersisting marks, so they outlast the restore
		// below.
		Map<String, String> signIn = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : this.context.getParamCache().entrySet()) {
			if (this.context.blockFromPersisting(entry.getKey(), ctx)) {
				signIn.put(entry.getKey(), entry.getValue());
			}
		}
		// Whatever restoreState leaves in the param cache, the kept entries are put back
		// afterwards and replace any restored value with the same key.
		this.context.restoreState(this.context.getRulebase(), null, state, ctx);
		this.context.getParamCache().putAll(signIn);
	}

	/**
	 * Saves the checkpoint as the user's checkpoint record. With asynchronous checkpoints the save
	 * is queued, and the result counts it as saved.
	 */
	@Override
	public TransactionResult saveCheckpoint(byte[] checkpointData, InterviewSessionInstrumentationDispatchContainer instrumentationCollectors) {
		DataAdaptorMetricsCollector.Context metrics = startMetrics("saveCheckpoint");
		// Final so the supplier passed to setCheckpoint can hand this same result to the service.
		final TransactionResult result = new TransactionResult();
		this.checkpointService.setCheckpoint(checkpointData, () -> result);
		// Marked saved only when no error has been recorded.
		if (result.isSuccess()) {
			result.markDataSaved();
		}
		// Observed on both success and failure before returning.
		metrics.observeResult(result);
		return result;
	}

	/**
	 * The user's newest checkpoint for this policy model, or null if there is none (or it could not
	 * be read, which the result tells).
	 */
	public byte[] getCheckpoint(TransactionResult result) {
		DataAdaptorMetricsCollector.Context metrics = startMetrics("getCheckpoint");
		// The checkpoint is read only when the existence check finds one, and both calls record
		// into the caller's result.
		byte[] checkpoint = this.checkpointService.hasExistingCheckpoint(result) ? this.checkpointService.getCheckpoint(result) : null;
		metrics.observeResult(result);
		return checkpoint;
	}

	/**
	 * Loads the records of a new session. Record IDs kept for the instances of an earlier session
	 * (one restarted) are dropped first, so they are not taken for instances of this one.
	 */
	@Override
	public TransactionResult seedData(InterviewSession session) {
		DataAdaptorMetricsCollector.Context metrics = startMetrics("seedData");
		TransactionResult result = new TransactionResult();
		this.context.purgeInstanceIDs();
		new ContactLookupService(this.context).lookupContactId(result);
		// Loading runs only if the contact lookup recorded no error. A null load result submits
		// nothing, and the result stays as the lookup and load left it.
		if (result.isSuccess()) {
			InterviewUserData data = new LoadService(this.context).loadData(result);
			if (data != null) {
				// Errors from submitting the loaded data into the session are merged into this
				// result.
				result.copyAllFrom(session.submit(data));
			}
		}
		metrics.observeResult(result);
		return result;
	}

	/**
	 * The dynamic data of a Service Cloud interview are the rows of its queried entities, which
	 * the rule session asks for through {@link #getExternalInstances} as it thinks, so there is
	 * nothing to push here.
	 */
	@Override
	public TransactionResult seedDynamicData(InterviewSession session) {
		// Always an empty result, with nothing read or written and no metrics recorded.
		return new TransactionResult();
	}

	/**
	 * Saves the interview's data, then sets the values read back from the saved records.
	 */
	@Override
	public TransactionResult submitData(InterviewSession session, List<InterviewAttachment> attachments) {
		DataAdaptorMetricsCollector.Context metrics = startMetrics("submitData");
		TransactionResult result = new TransactionResult();
		// the save adds the audit report to the attachments and takes out those it writes
		List<InterviewAttachment> files = (attachments != null) ? new ArrayList<InterviewAttachment>(attachments) : new ArrayList<InterviewAttachment>();
		// The save shares this adaptor's checkpoint service and returns the values read back after
		// saving.
		InterviewUserData data = new SaveService(this.context, this.checkpointService).saveData(session, files, result);
		// The session gets the read-back data only if the save recorded no error.
		if (result.isSuccess()) {
			result.markDataSaved();
			result.copyAllFrom(session.submit(data));
		}
		metrics.observeResult(result);
		return result;
	}

	@Override
	public List<ExternalEntitySet> getExternalInstances(String entityId, List<EntityInstance> objectsToPopulate, List<Object[]> key) {
		// Hands off to the single QueryService made in the constructor, with no metrics recorded.
		return this.queryService.getExternalInstances(entityId, objectsToPopulate, key);
	}

	@Override
	public void populateExternalInstances(EntityInstance[] instances) {
		// Hands off to the same QueryService used by getExternalInstances.
		this.queryService.populateQueryInstances(instances);
	}

	private static DataAdaptorMetricsCollector.Context startMetrics(String operation) {
		// Each call starts a new metrics context tagged with the ServiceCloud type and the given
		// operation name.
		return DataAdaptorMetricsCollector.getInstance().startContext().setType(METRICS_TYPE).setOperation(operation);
	}
}
