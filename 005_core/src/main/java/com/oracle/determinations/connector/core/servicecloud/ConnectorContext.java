package com.oracle.determinations.connector.core.servicecloud;

import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.core.servicecloud.exception.AlreadyAuthenticatedError;
import com.oracle.determinations.connector.core.servicecloud.exception.RNAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.hub.encoding.EncoderHelper;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the connector state of a conversation: the authenticated user, pre-seed IDs and
 * the save identifiers of entity instances.
 */
public class ConnectorContext {
	public final static String PARSED_CONTACT_ID = "parsed_id";
	private final static Logger log = LogManager.getLogger(ConnectorContext.class);
	public final static String USER_TOKEN_URL_PARAM = "user";
	final static String CONTACT_ID = "contact_id";
	public final static String PRESEED_ID = "initID";
	private final static String AGENT_ID = "agent_id";
	public final static String SSO_USER_TOKEN = "sso_user_token";
	public final static String INST_PREFIX = "__#RNINST#__";
	
	public final static char ENTITY_SEPARATOR = '#';
	public final static char ANOTHER_ENTITY_SEPARATOR = '@';

	private String contactIdToLinkTo;

	// maximum age in minutes of the timestamp added by the PHP side
	final private static long EXPIRY_MIN = 5;

	/**
	 * A map of the request parameters and entity instance IDs of this conversation.
	 * Some entries in this map could be secured data, so we have to protect this map.
	 * The entries in this map are: <br>
	 * user: <br>
	 * contact_id: <br>
	 * initID: <br>
	 * __#RNINST#__Entity#: <br>
	 * agent_id: the agent's ID; <br>
	 * sso_user_token:the agent's login;<br>
	 */
	private final Map<String, String> paramCache = new HashMap<>();

	private final ConnectorMapping mapping;
	private final InterviewRulebase rulebase;
	private final VelocityEngine velocityEngine;
	private final boolean allowDuplicateEmails;
	private final boolean doAsynchronousCheckpoints;
	private final RuntimeDataService dataService;
	private final SoapWriterConfig soapWriterConfig;

	public ConnectorContext(ConnectorMapping mapping, InterviewRulebase rb, VelocityEngine engine,
			RuntimeConfigurationProperties runtimeProps, RuntimeDataService dataService) {
		// This builds the SOAP writer config from runtime properties: the API version plus the
		// integer, attachment-name and file-name limits.
		this(mapping, rb, engine, runtimeProps.getOSvCAllowDuplicateEmails(),
				runtimeProps.getOSvCAsynchronousCheckpoints(), dataService,
				new SoapWriterConfig(APIVersion.getAPIVersionWithMinimumConnectVersion(rb, runtimeProps),
						new DataConstraints(runtimeProps.getOSvCIntegerMinimumValue(),
								runtimeProps.getOSvCIntegerMaximumValue(),
								runtimeProps.getAttachmentNameMaxChars(),
								runtimeProps.getOSvCFilenameInvalidChars()),
						dataService));
	}

	public ConnectorContext(ConnectorMapping mapping, InterviewRulebase rulebase, VelocityEngine engine,
			boolean allowDuplicateEmails, boolean doAsyncCheckpoints, RuntimeDataService dataService,
			SoapWriterConfig soapConfig) {
		this.mapping = mapping;
		this.rulebase = rulebase;
		this.velocityEngine = engine;
		this.allowDuplicateEmails = allowDuplicateEmails;
		this.doAsynchronousCheckpoints = doAsyncCheckpoints;
		this.dataService = dataService;
		this.soapWriterConfig = soapConfig;
	}

	public static String getUniqueEntInstName(String entityName, String entityInstanceName) {
		return getUniqueEntInstName(entityName, entityInstanceName, ENTITY_SEPARATOR);
	}
	
	public static String getUniqueEntInstName(String entityName, String entityInstanceName, char separator) {
		// For example ("Person", "p1") gives "__#RNINST#__Person#p1" with '#', or
		// "__#RNINST#__Person@p1" with '@'.
		return INST_PREFIX + entityName + separator + entityInstanceName;
	}

	private static boolean verifyRNSharedSecret(String phpHash, String authUserID, String ts, String sharedsecret)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		try {
			log.debug("Decode RN shared secret");
			String decodedSharedSecret = EncoderHelper.getDecoded(sharedsecret);
			log.debug("Validate hash");
			// The hashed text is "<user>;<ts>;<secret>", and both sides must build it byte for
			// byte the same way.
			String plainText = String.format("%s;%s;%s", authUserID, ts, decodedSharedSecret);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// if you don't use UTF-8 and one of your users has a multibyte character in his
			// last name, then it can produce a different hash than the PHP code. So, we use
			// UTF-8.
			byte[] plainTextAsBytes = plainText.getBytes("UTF-8");
			byte[] hashedBytes = md.digest(plainTextAsBytes);
			String hashed = Hex.bytesToHex(hashedBytes);
			// String.equals is exact and case-sensitive, so the sender's hex digits must have the
			// same case as Hex.bytesToHex output.
			return phpHash.equals(hashed);
		} catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
			throw new ServiceCloudConnectorError("OPA-RN-101", "Could not decode service password");
		}
	}

	private static boolean verifySharedSecret(String phpHash, String authUserID, String ts, String sharedsecret)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		try {
			log.debug("Decode shared secret");
			String decodedSharedSecret = EncoderHelper.getDecoded(sharedsecret);

			String plainText = String.format("%s;%s;%s", authUserID, ts, decodedSharedSecret);
			log.debug("Validate hash");
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// if you don't use UTF-8 and one of your users has a multibyte character in his
			// last name, then it can produce a different hash than the OSvC code. So, we
			// use UTF-8.
			byte[] plainTextAsBytes = plainText.getBytes("UTF-8");
			byte[] hashedBytes = md.digest(plainTextAsBytes);
			String hashed = Hex.bytesToHex(hashedBytes);
			return phpHash.equals(hashed);
		} catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
			throw new ServiceCloudConnectorError("OPA-RN-101", "Could not decode service password");
		}
	}

	/**
	 * This method determines whether an entry must not be persisted.
	 * @param stateKey
	 *            The stateKey to check.
	 * @param persistType
	 *            The kind of persistence.
	 * @return true if this stateKey must not be persisted for the given persistence type.
	 */
	public boolean blockFromPersisting(String stateKey, PersistenceContext persistType) {
		// Checkpoints never store any identity key, so a resumed checkpoint cannot carry over who
		// the user was. "cpfid" is blocked only here.
		if (persistType == PersistenceContext.Checkpoint) {
			return stateKey.equals(PRESEED_ID) || stateKey.equals(CONTACT_ID) || stateKey.equals(AGENT_ID)
					|| stateKey.equals(USER_TOKEN_URL_PARAM) || stateKey.equals(SSO_USER_TOKEN)
					|| stateKey.equals(PARSED_CONTACT_ID)
					|| stateKey.equals("cpfid");
		} else if (persistType == PersistenceContext.Mobile) {
			// Mobile persistence keeps contact_id, parsed_id and "cpfid" but drops the tokens, the
			// agent ID and the preseed ID.
			return stateKey.equals(PRESEED_ID) || stateKey.equals(AGENT_ID) || stateKey.equals(USER_TOKEN_URL_PARAM)
					|| stateKey.equals(SSO_USER_TOKEN);
		}
		// Any other persistence context persists every key.
		return false;
	}

	/**
	 * @param persistType
	 *            Whether we are going to persist data for a mobile device or standard/cloud/browser sessions.
	 * @return A map containing all of the variables that we want to persist.
	 */
	public Map<String, String> getPersistedState(PersistenceContext persistType) {
		// The blocked keys are filtered here, so the result never holds keys that
		// blockFromPersisting rejects for this context.
		HashMap<String, String> params = new HashMap<>(paramCache.size() + 1);
		for (Map.Entry<String, String> entry : paramCache.entrySet()) {
			if (blockFromPersisting(entry.getKey(), persistType)) {
				continue;
			}
			params.put(entry.getKey(), entry.getValue());
		}
		return params;
	}

	/**
	 * Take in a stored state that was just loaded from persistent storage. Wipe the current contents of param cache, throw out any stored parameters that are not needed,
	 * and then put in the loaded state.
	 * 
	 * @param rulebase
	 *            The runtime rulebase.
	 * @param lostDataEntities
	 *            Entity instances referenced by this Set have permanently lost their entity instance save identifier.
	 * @param state
	 *            A map of the state to restore.
	 * @param persist
	 *            Whether we are restoring state from a mobile device currently, or from a Browser/JavaScript session.
	 */
	public void restoreState(InterviewRulebase rulebase, Set<Entity> lostDataEntities, Map<String, String> state,
			PersistenceContext persist) {
		// Everything is wiped, including the authentication keys. Blocked keys in the stored state
		// are never copied back, so identity has to be set again after a restore.
		this.paramCache.clear();
		// Stale data is dropped only for checkpoint restores, and only when the rulebase asks for
		// it. Mobile and other restores copy every entry that is not blocked.
		boolean filterInvalidData = rulebase.getIgnoreStaleCheckpointData() && persist == PersistenceContext.Checkpoint;

		// Keep handling orphaned data until we detect that no children remain ...
		List<String> lostInstances = new ArrayList<>();

		// Initial copy plus record orphaned data to release
		for (Map.Entry<String, String> entry : state.entrySet()) {
			String key = entry.getKey();
			// If entity instance data has persisted and identifies an entity that is
			// marked as being lost, then ignore that data
			if (filterInvalidData && entry.getKey().startsWith(INST_PREFIX)) {
				// The search starts after the prefix, so a hit is never at index 0. It gives -1
				// for '#' save-ID keys, and only '@' parent-reference keys are checked against the
				// rulebase here.
				int atIdx = key.indexOf(ANOTHER_ENTITY_SEPARATOR, INST_PREFIX.length());
				if (atIdx > 0) {
					String entityName = key.substring(INST_PREFIX.length(), atIdx);
					Entity ent = rulebase.getRulebase().getEntity(entityName);
					// An entity that no longer exists in the rulebase is treated the same as one
					// listed as lost.
					if (ent == null || (lostDataEntities != null && lostDataEntities.contains(ent))) {
						lostInstances.add(key);
						continue;
					}
				}
			}
			if (!blockFromPersisting(key, persist)) {
				this.paramCache.put(key, entry.getValue());
			}
		}

		// Release orphaned data and find their children
		while (lostInstances.size() > 0) {
			List<String> affectedChildren = new ArrayList<>();
			// Identify all children of the current data to be lost
			for (String instance : lostInstances) {
				// Remove the save ID of the lost instance itself
				paramCache.remove(instance.replace(ANOTHER_ENTITY_SEPARATOR, ENTITY_SEPARATOR));
				for (Map.Entry<String, String> entry : paramCache.entrySet()) {
					// If the value of this instance is us AND it is a reference to a new
					// child entity, then schedule it for removal
					if (entry.getValue().equals(instance) && entry.getKey().indexOf(ANOTHER_ENTITY_SEPARATOR, INST_PREFIX.length()) > 0) {
						affectedChildren.add(entry.getKey());
					}
				}
			}
			// For children identified, last clean of their trace. Could be more children
			// so iterate
			for (String orphan : affectedChildren) {
				paramCache.remove(orphan);
			}
			// The children become the next round's lost instances, so their own save IDs and
			// grandchildren go next. The loop ends because each round's children are already gone
			// from paramCache and cannot be found again.
			lostInstances = affectedChildren;
		}
	}

	public RuntimeDataService getDataService() {
		return dataService;
	}

	/**
	 * @return the connector mapping.
	 */
	public ConnectorMapping getConnectorMapping() {
		return mapping;
	}

	/**
	 * Get the InterviewRulebase for this mapping.
	 * @return The rulebase.
	 */
	public InterviewRulebase getRulebase() {
		return rulebase;
	}

	public String getPolicyModelName() {
		return rulebase.getName();
	}
	
	public String getVersionedPolicyModelName() {
		return rulebase.getVersionedName();
	}

	public Long getContactIdAsLong() {
		try {
			// A missing contact_id also ends up here, because Long.parseLong(null) throws
			// NumberFormatException. The message then reads "Unable to parse null".
			return Long.parseLong(paramCache.get(CONTACT_ID));
		} catch (NumberFormatException e) {
			throw new ServiceCloudConnectorError("OPA-RN-114",
					"Unable to parse " + paramCache.get(CONTACT_ID) + " as long", e);
		}
	}

	/**
	 * @return the pre-seed ID
	 */
	public Long getPreseedId() {
		try {
			return Long.parseLong(paramCache.get(PRESEED_ID));
		} catch (NumberFormatException e) {
			throw new ServiceCloudConnectorError("OPA-RN-114",
					"Unable to parse " + paramCache.get(PRESEED_ID) + " as long", e);
		}
	}

	/**
	 * @param preseedId
	 *            the pre-seed ID to set
	 */
	public void setPreseedId(String preseedId) {
		paramCache.put(PRESEED_ID, preseedId);
	}

	public boolean hasPreseedId() {
		// paramCache will contain a preseed ID or not, depending on entry point and
		// connection type
		return paramCache.get(PRESEED_ID) != null && getPreseedId() >= 0;
	}

	/**
	 * Returns the SSO token, escaped in preparation for use in building a SQL query.
	 * @return the SQL-escaped SSO token.
	 */
	public String getAgentLoginAsEscapedString() {
		if (!this.isAgentConnection()) {
			throw new ServiceCloudConnectorError("OPA-RN-108", "An illegal request to get the Agent Login was made");
		}
		// Reads the same key as SSO_USER_TOKEN.
		return DataSourceUtil.sqlEscape(paramCache.get("sso_user_token"));
	}

	/**
	 * Return the ID of an associated Contact in the parsed document. Throws an exception if this is not configured.
	 * @return The ID of the Contact.
	 */
	public Long getParsedContactId() {
		if (this.isAgentConnection() && mapping.isContactContextInterview()) {
			String id = paramCache.get(PARSED_CONTACT_ID);
			try {
				// Returns null rather than throwing when no parsed Contact ID was stored.
				return id == null ? null : Long.valueOf(Long.parseLong(id));
			} catch (NumberFormatException e) {
				throw new ServiceCloudConnectorError("OPA-RN-114",
						"Unable to parse Contact ID '" + id + "' as long", e);
			}
		}
		throw new ServiceCloudConnectorError("OPA-RN-108", "An illegal request to get the Contact ID was made");
	}

	/**
	 * Store the Contact ID that was extracted from a document. Only allowed for an agent
	 * connection on a contact context interview with an input mapping.
	 * @param id
	 *            The Contact ID extracted from the document.
	 */
	public void setParsedContactId(String id) {
		// Setting needs an input mapping, while getParsedContactId does not check for one.
		if (this.isAgentConnection() && mapping.isContactContextInterview() && mapping.getInputMapping() != null) {
			paramCache.put(PARSED_CONTACT_ID, id);
		} else {
			throw new ServiceCloudConnectorError("OPA-RN-108", "An illegal request to set the Contact ID was made");
		}
	}

	/**
	 * Reports on whether this instance has the Agent ID set.
	 * @return True if an Agent ID is set, False otherwise.
	 */
	public boolean hasAgentId() {
		return paramCache.get(AGENT_ID) != null;
	}

	/**
	 * Returns the associated Agent ID as a long.
	 * @return The associated Agent ID.
	 */
	public Long getAgentId() {
		if (!this.isAgentConnection()) {
			throw new ServiceCloudConnectorError("OPA-RN-108", "An illegal request to get the Agent ID was made");
		}
		String id = paramCache.get(AGENT_ID);
		if (id == null) {
			throw new ServiceCloudConnectorError("OPA-RN-108", "Agent ID was not collected");
		}
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			throw new ServiceCloudConnectorError("OPA-RN-114", "Unable to parse Agent ID '" + id + "' as long", e);
		}
	}

	/**
	 * Specify an Agent ID associated with this conversation, a long.
	 * @param id
	 *            The agent ID.
	 */
	public void setAgentId(String id) {
		// Beyond being an agent connection, the mapping must allow agent identity or account
		// users.
		if (!this.isAgentConnection() || !(mapping.isAgentIdentity() || mapping.isAllowedForAccountUser())) {
			throw new ServiceCloudConnectorError("OPA-RN-108", "An illegal request to set the Agent ID was made");
		}
		paramCache.put(AGENT_ID, id);
	}

	/**
	 * @param login
	 *            The Agent login to set
	 */
	public void setAgentLogin(String login) {
		// A null login is a no-op, even on an authenticated context.
		if (login == null) {
			return;
		}
		// A login can be set only on an anonymous context. Setting the same login a second time
		// also throws.
		if (!isAnonymousConnection()) {
			throw new AlreadyAuthenticatedError(
					"Adapter is already authenticated to " + (isContactConnection() ? "a valid Contact" : "an Agent") + " user");
		}
		if (login != null) {
			paramCache.put("sso_user_token", login);
		}
	}

	/**
	 * @return the ID of the record that should be used to store identity information (which can be either Contact or Agent identities).
	 */
	public Long getIdentityDatabaseId() {
		// Check for special case of anonymous conversation associated with existing Contact
		if (isAnonymousConnection() && getLinkToExistingContactId() != null) {
			return Long.parseLong(getLinkToExistingContactId());
		}

		// Cases of no identity
		if (isAnonymousConnection() || mapping.getIdentityMapping() == null
				|| (isContactConnection() && !mapping.isContactContextInterview())) {
			return null;
		}
		// There will be an identity, either as a user (Agent) an external (Contact) or
		// through a provided ID

		if (isAgentConnection()) {
			// For a contact-context interview run by an agent, the identity comes from the preseed
			// ID when there is no input mapping, and from the parsed document otherwise.
			if (this.getConnectorMapping().isContactContextInterview()) {
				if (this.getConnectorMapping().getInputMapping() == null) {
					// preseed a single object that stores both agent and "contact" identities
					return this.getPreseedId();
				} else {
					// object created that holds the Contact as a separate object
					return this.getParsedContactId();
				}
			}
			return this.hasAgentId() ? this.getAgentId() : null;
		}
		// Contact identity
		return this.getContactIdAsLong();
	}
	
	public Map<String, String> getParamCache() {
		// Returns the live map, so changes made by callers affect the connection type and what
		// gets persisted.
		return paramCache;
	}

	public boolean isAnonymousConnection() {
		return !isContactConnection() && !isAgentConnection();
	}

	public boolean isContactConnection() {
		// Only the presence of the key counts, not whether the token was valid.
		return getParamCache().containsKey(USER_TOKEN_URL_PARAM);
	}

	public boolean isAgentConnection() {
		return getParamCache().containsKey(SSO_USER_TOKEN);
	}

	public boolean supportsCheckpointsForCurrentUser() {
		return (getConnectorMapping().getSupportsContactCheckpoints() && isContactConnection())
				|| (getConnectorMapping().getSupportsAgentCheckpoints() && isAgentConnection());
	}

	public void authenticateContact(String userToken) {
		// A null token leaves the context unchanged. The agent check comes before the token is
		// stored, so a context never holds both user and sso_user_token from this path.
		if (userToken == null) {
			return;
		}

		if (this.isAgentConnection()) {
			throw new AlreadyAuthenticatedError("Adapter is already authenticated to an Agent user");
		}

		paramCache.put(USER_TOKEN_URL_PARAM, userToken);
		// String.split drops trailing empty strings, so "42;ts;" yields two parts and is rejected,
		// just like a token with too few or too many ';'-separated parts.
		String[] tokenParts = userToken.split(";");
		if (3 != tokenParts.length) {
			throw new RNAuthenticationError("OPA-RN-201",
					String.format("Invalid token: expected user;ts;hash, received %s", userToken));
		}
		String authUserID = tokenParts[0];
		String ts = tokenParts[1];
		String phpHash = tokenParts[2];

		// Once a Contact ID is stored, repeating authentication for the same user returns here
		// without checking the age or the hash again. A different user is refused.
		if (getParamCache().get(CONTACT_ID) != null) {
			if (getParamCache().get(CONTACT_ID).equals(authUserID.toString())) {
				return;
			} else {
				throw new AlreadyAuthenticatedError("Adapter is already authenticated to a different Contact user");
			}
		}

		long currentTs = new Date().getTime();
		long phpTs = Long.parseLong(ts);
		// Integer division truncates, so an age of 299,999 ms is 4 minutes and accepted, while
		// 300,000 ms is 5 minutes and rejected. ts must be epoch milliseconds, matching
		// Date.getTime().
		long diffInMinutes = ((currentTs - phpTs) / 1000) / 60;
		if (diffInMinutes >= EXPIRY_MIN) {
			throw new RNAuthenticationError("OPA-RN-202",
					String.format("Token is %d min old, must be less than %d min", diffInMinutes, EXPIRY_MIN));
		}

		try {

			// try RN scheme
			boolean verfiySS = false;
			String sharedSecret = getDataService().getRNSharedSecret();
			if (sharedSecret != null && sharedSecret.length() > 0) {
				verfiySS = verifyRNSharedSecret(phpHash, authUserID, ts, sharedSecret);
			}

			// The SHA-1 legacy scheme is tried only when the SHA-256 scheme is not configured or
			// its hash did not match. OPA-RN-203 means neither secret is configured.
			if (!verfiySS) {
				// try legacy scheme
				String legacySharedSecret = getDataService().getSharedSecret();
				if (legacySharedSecret != null && legacySharedSecret.length() > 0) {
					log.info("checking legacy shared secret");
					verfiySS = verifySharedSecret(phpHash, authUserID, ts, legacySharedSecret);
				} else if (sharedSecret == null || sharedSecret.length() == 0) {
					throw new RNAuthenticationError("OPA-RN-203",
							"Shared secret must not be empty. Need to configure shared secret in Intelligent Advisor Hub.");
				}
			}

			if (!verfiySS) {
				throw new RNAuthenticationError("OPA-RN-204",
						"Received hash does not match expected hash. Ensure shared secret is configured in Intelligent Advisor Hub and Customer Portal.");
			}

			try {
				Long cid = Long.parseLong(authUserID);
				// Long.toString stores a normalised value, so "007" is kept as "7".
				getParamCache().put(CONTACT_ID, cid.toString());
			} catch (NumberFormatException e) {
				throw new ServiceCloudConnectorError("OPA-RN-114", "Unable to parse Contact ID '" + authUserID + "' as long", e);
			}
		} catch (UnsupportedEncodingException e) {
			throw new RNAuthenticationError(e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new RNAuthenticationError("Cannot do SHA-1", e);
		}
	}

	public void purgeInstanceIDs() {
		// The iterator's remove is used so entries can be dropped during the walk. Both '#' save
		// IDs and '@' parent references share the prefix and are all removed.
		Iterator<Map.Entry<String, String>> itr = paramCache.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> entry = itr.next();
			if (entry.getKey().startsWith(INST_PREFIX)) {
				itr.remove();
			}
		}
	}

	public String getEntityInstanceID(String entityName, String entityInstanceName) {
		return paramCache.get(getUniqueEntInstName(entityName, entityInstanceName));
	}

	public void setEntityInstanceID(String entityName, String entityInstanceName, String id) {
		paramCache.put(getUniqueEntInstName(entityName, entityInstanceName), id);
	}

	// The '@' separator marks both key and value as a child-to-parent entity reference.
	public void setChildEntityInstanceParent(String childEntityName, String childEntityInstName, String parentEntityName, String parentEntityInstName) {
		// Both key and value use '@', which is the form restoreState matches when it removes
		// orphaned children.
		String key = getUniqueEntInstName(childEntityName, childEntityInstName, ANOTHER_ENTITY_SEPARATOR);
		String value = getUniqueEntInstName(parentEntityName, parentEntityInstName, ANOTHER_ENTITY_SEPARATOR);
		paramCache.put(key, value);
	}

	public String getChildEntityInstanceParent(String childEntityName, String childEntityInstName) {
		String key = getUniqueEntInstName(childEntityName, childEntityInstName, ANOTHER_ENTITY_SEPARATOR);
		if (paramCache.containsKey(key)) {
			return paramCache.get(key);
		} else {
			// Returns null when no parent was recorded for the child.
			return null;
		}
	}

	/**
	 * Determine if we want to create, update, or skip the identity output.
	 * NONE is returned when there is no identity output mapping; UPDATE when an identity record already exists.
	 * @return the save type for the identity output.
	 */
	public SaveType getSaveTypeForIdentity() {
		if (this.getConnectorMapping().getIdentityOutputMapping() == null) {
			return SaveType.NONE;
		}
		// An existing identity record is updated instead of created
		if (this.getConnectorMapping().getIdentityMapping() != null && this.getIdentityDatabaseId() != null) {
			return SaveType.UPDATE;
		}
		return SaveType.CREATE;
	}

	/**
	 * Determine if we want to create, update, or skip the primary output. The only difference between this method and
	 * getSaveTypeForIdentity is that we have additional rules for the case where the output table has a relationship
	 * whose foreign key is missing on its target table.
	 * @return the save type for the global output.
	 */
	public SaveType getSaveTypeForGlobalOutput() {
		if (this.getConnectorMapping().getOutputMapping() == null) {
			return SaveType.NONE;
		}
		
		// We have a preseed ID and we plan to save to the same table, ergo, update
		if (this.getConnectorMapping().getInputMapping() != null && this.hasPreseedId()
				&& this.getConnectorMapping().getInputMapping().getGlobalEntityMapping().getTableName()
						.equals(this.getConnectorMapping().getOutputMapping().getGlobalEntityMapping().getTableName())) {
			return SaveType.UPDATE;
		}
		
		HubRelationship relToIdentity = this.getConnectorMapping().getGlobalOutputRelationship();
		if (relToIdentity != null) {
			// the output table is related to another table ...
			// we cannot save if the target table lacks the foreign key
			String foreignKeyName = relToIdentity.getForeignKeyField();
			HubTable target = this.getConnectorMapping().getHubTable(relToIdentity.getTargetTable());
			// A relationship whose foreign key field is missing on the target table means nothing
			// is saved.
			if (target.getField(foreignKeyName) == null) {
				return SaveType.NONE;
			}
		}
		return SaveType.CREATE; 
	}

	/**
	 * Whether or not the identity will be saved as a CREATE.
	 * @return True if this is a CREATE save, False otherwise.
	 */
	public boolean isCreateForIdentity() {
		return this.getSaveTypeForIdentity() == SaveType.CREATE;
	}
	
	/**
	 * Whether or not the output will be saved as a CREATE.
	 * @return True if this is a CREATE save, False otherwise.
	 */
	public boolean isCreateForOutput() {
		return this.getSaveTypeForGlobalOutput() == SaveType.CREATE;
	}
	
	public VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}
	
	/**
	 * This method is high level only and states what has been confirmed - both the identity output and the
	 * global output will be saved.
	 * @return True if neither save type is NONE.
	 */
	public boolean hasTwoGlobalOutputTables() {
		return this.getSaveTypeForIdentity() != SaveType.NONE && this.getSaveTypeForGlobalOutput() != SaveType.NONE; 
	}

	public static enum SaveType {
		NONE, CREATE, UPDATE
	};

	public boolean getAllowDuplicateEmails() {
		return allowDuplicateEmails;
	}

	public boolean getAsynchronousCheckpoints() {
		return doAsynchronousCheckpoints;
	}

	public String getContextSummary() {
		boolean hasInputMapping = getConnectorMapping().getInputMapping() != null;
		StringBuilder sb = new StringBuilder(200);
		sb.append("Deployment '").append(getPolicyModelName());
		sb.append("' via Connection '").append(getConnectorMapping().getDataSourceName());
		if (isAnonymousConnection()) {
			sb.append("' for an Anonymous user");
			return sb.toString();
		}
		sb.append("', ");
		if (isAgentConnection()) {
			sb.append("Agent '").append(getAgentLoginAsEscapedString()).append("', ");
		}
		if (isContactConnection() || (getConnectorMapping().isContactContextInterview() && !hasInputMapping)) {
			sb.append("Contact ID: ");
			// normally, the Contact ID unless the Agent is using it to pre-seed a business
			// object for some other purpose
			sb.append(isAgentConnection() ? getPreseedId() : getIdentityDatabaseId());
			sb.append(", ");
		}
		if (hasInputMapping && hasPreseedId()) {
			sb.append("Object ID: ").append(getPreseedId()).append(", ");
		}
		// Every appended part ends in ", " (the non-anonymous path always appends "', "), so
		// cutting the last two characters gives, for example, "Deployment 'X' via Connection 'Y',
		// Agent 'a'".
		return sb.substring(0, sb.length() - 2);
	}

	public void setLinkToExistingContact(String existingContactId) {
		this.contactIdToLinkTo = existingContactId;
	}

	public String getLinkToExistingContactId() {
		return contactIdToLinkTo;
	}

	public SoapWriterConfig getSoapWriterConfig() {
		return soapWriterConfig;
	}

}
