package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.GenericField;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.NestedObject;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.ObjectList;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This defines the logic to build the save model for RightNow. This class separates 
 * the mapping concerns from the semantics specific to RightNow.
 *
 */
public class SaveModel {

	static final String EMAIL_ALREADY_IN_USE = "An email address supplied is already in use.";
	private final InterviewSession m_iSession;
	private final ConnectorContext m_Context;
	private final AdapterMapping m_IdentityOutputMapping;
	private final AdapterMapping m_OutputMapping;
	private final InterviewInstanceIdentifier m_GlobalInstIdentifier;
	private final RNObject m_IdentityRootObj;
	private final RNObject m_OutputRootObj;
	private final Set<String> m_ProcessedEntityInstances = new HashSet<String>();
	private final ArrayList<RNObject> m_DeletableObjects;
	private HashSet<String> m_AllContactEmailAddresses = null;
	private HashSet<String> m_NewContactEmailAddresses = null;
	private HashMap<String, EmailUpdateSet> m_UpdatedContactEmailsMap =  null;

	/**
	 * Constructs the model for saving
	 * @param context the connector context
	 * @param iSession the interview session
	 * @param files a list of file attachments on the interview. This collection maybe be modified with this method.
	 */
	public SaveModel(ConnectorContext context, InterviewSession iSession, List<InterviewAttachment> files) {
		m_iSession = iSession;
		m_Context = context;
		m_IdentityOutputMapping = this.m_Context.getConnectorMapping().getIdentityOutputMapping();
		m_OutputMapping = this.m_Context.getConnectorMapping().getOutputMapping();
		m_GlobalInstIdentifier = new InterviewInstanceIdentifier(iSession.getRuleSession().getGlobalEntityInstance());
		
		// Order matters. The output root takes the identity root as its parent for the foreign key
		// and for chained IDs, so the identity root is built first. The deletable list skips
		// instances recorded through addProcessedEntityInstance, so it is built after both root
		// objects, which are given this model.
		m_IdentityRootObj = buildIdentityObject(files);
		m_OutputRootObj = buildOutputRootObject(files);
		m_DeletableObjects = buildDeletableObjects();
		
	}
	
	/**
	 * Builds the identity object to set in RightNow
	 * @param files a list of attachments if any (the given list can be modified in this method)
	 * @return the root (parent) object 
	 */
	private RNObject buildIdentityObject(List<InterviewAttachment> files) {
		
		if (m_Context.getSaveTypeForIdentity() == ConnectorContext.SaveType.NONE) {
			return null;
		}
		EntityInstance globalInstance = m_iSession.getRuleSession().getGlobalEntityInstance();
		
		// With no identity database ID the contact is created. Otherwise that ID is updated.
		String identityDatabaseId = m_Context.getIdentityDatabaseId() == null ? null : m_Context.getIdentityDatabaseId().toString();
	
		return new RNObject(this, m_IdentityOutputMapping, globalInstance, m_IdentityOutputMapping.getGlobalEntityMapping(),
				(identityDatabaseId == null ? SoapWriter.BatchMessageType.CREATE : SoapWriter.BatchMessageType.UPDATE),
				   identityDatabaseId, Boolean.TRUE, null, null, files );
	}
	
	/**
	 * Builds the load/save model for the output object
	 * @param files a list of attachments if any (the given list can be modified in this method)
	 * @return the root (parent) object 
	 */
	private RNObject buildOutputRootObject(List<InterviewAttachment> files) {
		
		if (m_Context.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.NONE) {
			return null;
		}
		
		EntityInstance globalInstance = m_iSession.getRuleSession().getGlobalEntityInstance();
		// Only the UPDATE save type reuses the preseed ID. Every other type creates a new record.
		String outputDatabaseId = m_Context.getSaveTypeForGlobalOutput() == ConnectorContext.SaveType.UPDATE ? m_Context.getPreseedId().toString() : null;
		HubRelationship relToIdentity = m_Context.getConnectorMapping().getGlobalOutputRelationship();
		// Agent connections, and contact connections for contact-context interviews, write the foreign key even if the identity save type is none
		boolean writeForeignKey = relToIdentity != null && (m_Context.getSaveTypeForIdentity() != ConnectorContext.SaveType.NONE ||
				m_Context.isAgentConnection() || (m_Context.isContactConnection() && m_Context.getConnectorMapping().isContactContextInterview()));
		// Clearing the relationship also means no identity parent is passed to the output root
		// below.
		if (!writeForeignKey) {
			relToIdentity = null;
	    }
		RNObject outputRootObject = new RNObject(this, m_OutputMapping, globalInstance, m_OutputMapping.getGlobalEntityMapping(),
				(outputDatabaseId == null ? SoapWriter.BatchMessageType.CREATE : SoapWriter.BatchMessageType.UPDATE),
				   outputDatabaseId, Boolean.TRUE, relToIdentity, (relToIdentity == null ? null : m_IdentityRootObj), files  );
		
		
		if (outputRootObject != null) {	
				// output object might have fields which will aggregate the contact's ID when the contact is created
			if (m_IdentityOutputMapping != null && m_IdentityRootObj.getSaveType() == SoapWriter.BatchMessageType.CREATE) {
				this.setIdentityChainedIdAttributes(m_IdentityRootObj.getChainingVariableName(), outputRootObject);
			}
		}
		return outputRootObject;
	}
	

	/**
	 *
	 * Identifies the ID attribute in the identity object that got mapped to the RN database ID
	 * (via 'after submit' mapping). Once identified, the ID attribute will be used to create
	 * a chained values with the identity object. The output object may have fields that will
	 * be linked to the newly created contact's ID.
	 * 
	 * @param chainVarName chained variable name for the contact's database ID
	 * @param outputRootObj root object of the output model
	 *
	 */
	public void setIdentityChainedIdAttributes(String chainVarName, RNObject outputRootObj) {
		
		// Example: an after-submit mapping puts field "ID" into attribute "contact_id", and the
		// output maps "contact_id" to field "Contact". Every output field named "Contact" then
		// receives the chained contact ID instead of a literal value.
		List<String> mappedInIdAttrs = new ArrayList<String>();
		for (AttributeMapping afterSubmitAttr : m_IdentityOutputMapping.getGlobalEntityMapping().getAfterSubmitAttributes()) {
			if (afterSubmitAttr.getFieldName().equals("ID")) {
				mappedInIdAttrs.add(afterSubmitAttr.getAttributeId());
			}
		}
		
		List<String> mappedOutHubIds = new ArrayList<String>();
		// Go through output attributes to identify ones that were mapped to the ID.
		for (AttributeMapping saveAttr : m_OutputMapping.getGlobalEntityMapping().getAttributes()) {
			if (mappedInIdAttrs.contains(saveAttr.getAttributeId())) {
				mappedOutHubIds.add(saveAttr.getFieldName());
			}
		}
		
		// With no output attribute fed from the contact ID, there is nothing to chain, so the
		// object walk is skipped.
		if (mappedOutHubIds.isEmpty())
			return;
		
		// Fields are matched only by hub field name. This is repeated for the root, nested,
		// custom-field and flattened list objects.
		for (GenericField field : outputRootObj.getFields()) {
			if (mappedOutHubIds.contains(field.getHubField().getName())) {
				field.setChainedValue(chainVarName);
			}
		}
		
		for (NestedObject obj : outputRootObj.getNestedObjects()) {
			for (GenericField field : obj.getFields()) {
				if (mappedOutHubIds.contains(field.getHubField().getName())) {
					field.setChainedValue(chainVarName);
				}
			}
		}
		
		for (NestedObject customObj : outputRootObj.getCustomFieldObjects()) {
			for (GenericField field  : customObj.getFields()) {
				if (mappedOutHubIds.contains(field.getHubField().getName())) {
					field.setChainedValue(chainVarName);
				}
			}
		}
		
		for (ObjectList objList : outputRootObj.getNestedObjectLists()) {
			for (RNObject flattenedObj : objList.getFlattenedObjects()) {
				for (GenericField field  : flattenedObj.getFields()) {
					if (mappedOutHubIds.contains(field.getHubField().getName())) {
						field.setChainedValue(chainVarName);
					}
				}
			}
		}
	}

	/**
	 * This method determines which objects need to be deleted and then populates an array of those objects.
	 * @return a list of objects that will be deleted; otherwise null
	 */
	private ArrayList<RNObject> buildDeletableObjects() {
		
		ArrayList<RNObject> deletableObjects = null;
		
		for (String loadedInstName : m_Context.getParamCache().keySet()) {
			// Cache keys look like "__#RNINST#__<entity>#...". For "__#RNINST#__child#3" the
			// prefix is 12 characters long, the next '#' is at index 17, and the entity name is
			// "child". Keys with no '#' after the prefix return -1 and are skipped.
			int hashIndex = loadedInstName.indexOf("#", "__#RNINST#__".length());
			if (hashIndex > 0) { 
				
				String entityName = loadedInstName.substring("__#RNINST#__".length(), hashIndex);

				EntityMapping mapping = null;

				// An entity name found in the identity mapping takes precedence. The output
				// mapping is consulted only when the identity mapping has no match.
				if (m_IdentityOutputMapping != null) {
					mapping = m_IdentityOutputMapping.getEntity(entityName);
				}
				if (mapping == null && m_OutputMapping != null) {
					mapping = m_OutputMapping.getEntity(entityName);
				}
				
				if (mapping != null) {
					// See if the table is root mappable
					HubTable hubTable = m_Context.getConnectorMapping().getHubTable(mapping.getTableName());
					// Only instances of root-mappable tables are ever deleted.
					if (hubTable.isRootMappable()) {
						
						// A loaded instance not recorded as processed in this save is deleted,
						// using the ID cached for it when it was loaded.
						if (!this.getProcessedEntityInstances().contains(loadedInstName)) {
							String idToDelete = m_Context.getParamCache().get(loadedInstName);
							// Found one to delete!
							if (deletableObjects == null) {
								deletableObjects = new ArrayList<RNObject>();
							}
							RNObject deletableObject = new RNObject(this, mapping, idToDelete, Boolean.TRUE);
							deletableObjects.add(deletableObject);
						}
					}
				}
			}
		}
		// This returns null, not an empty list, when nothing is to be deleted.
		return deletableObjects;
	}

	public ConnectorContext getContext() {
		return m_Context;
	}
	
	public InterviewInstanceIdentifier getGlobalInstanceIdentifier() {
		return m_GlobalInstIdentifier;
	}

	public List<RNObject> getIdentityObjectsToWrite() {
		
		List<RNObject> identityObjects = new ArrayList<RNObject>();
		if (m_IdentityRootObj != null) {
			// When linking to an existing contact, the identity root itself is not written, only
			// its children.
			if(m_Context.getLinkToExistingContactId() == null) {
				identityObjects.add(m_IdentityRootObj);
			} else {
				identityObjects.addAll(m_IdentityRootObj.getChildren());
			}
		}
		return identityObjects;
	}

	public RNObject  getOutputRootObject() {
		return m_OutputRootObj;
	}
	
	public List<RNObject> getDeletableObjects() {
		return m_DeletableObjects;
	}



	/**
	 * Adds an entity instance to the list of processed entity instances
	 * @param entityInstanceName the instance ID to add
	 */
	public void addProcessedEntityInstance(String entityInstanceName) {
		m_ProcessedEntityInstances.add(entityInstanceName);
	}
	
	/**
	 * @return a set of entity instances to exclude from the delete
	 */
	public Set<String> getProcessedEntityInstances() {
		return m_ProcessedEntityInstances;
	}

	/**
	 * Adds a contact email address to the model.
	 * Enforces unique email addresses for contacts, and tracks new and updated contact emails separately.
	 * @param contactId The contact ID, or null for a new contact
	 * @param type The type of email address
	 * @param address The email address
	 */
	public void addContactEmailAddress(String contactId, AddressType type, String address) {
		
		// A null address is ignored entirely.
		if (address == null)
			return;
		
		// The sets and map are created lazily, so their getters return null until an address is
		// added.
		if (m_AllContactEmailAddresses == null) {
			m_AllContactEmailAddresses = new HashSet<String>(3);
		}
		// An address may appear only once across all contacts, new or existing, including twice on
		// the same contact. Empty strings are never added, so they never trigger this.
		if (m_AllContactEmailAddresses.contains(address)) {
			throw new ContactSaveError(EMAIL_ALREADY_IN_USE);
		}
		if (!address.equals(""))
			m_AllContactEmailAddresses.add(address);
		
		
		// The new-contact set is created even for an empty address. Callers therefore test
		// hasNewContactEmails rather than null.
		if (contactId == null) {
			// Missing contact
			if (m_NewContactEmailAddresses == null) {
				m_NewContactEmailAddresses = new HashSet<String>(3);
			}
			if (!address.equals("")) {
				m_NewContactEmailAddresses.add(address);
			}
		}
		else {
			if (m_UpdatedContactEmailsMap == null) {
				m_UpdatedContactEmailsMap = new HashMap<String, EmailUpdateSet>(1);
			}
			EmailUpdateSet updateSet;
			// One EmailUpdateSet is kept per contact ID. A later address of the same type
			// overwrites the earlier one, and empty strings are stored so they can clear a field.
			if ((updateSet = m_UpdatedContactEmailsMap.get(contactId)) == null) {
				m_UpdatedContactEmailsMap.put(contactId, updateSet = new EmailUpdateSet() );
			}
			if (type == AddressType.Primary) {
				updateSet.primaryEmail = address;
			}
			else if (type == AddressType.Alternate1) {
				updateSet.altEmail1 = address;
			}
			else if (type == AddressType.Alternate2) {
				updateSet.altEmail2 = address;
			}
		}
	}
	
	public static enum AddressType {
		Primary,
		Alternate1,
		Alternate2,
		None
	}
	
	/**
	 * Determines if an attribute mapping is for an email address,
	 * and if so, returns the email type.
	 * @param attrMap The attribute mapping
	 * @return The email type, or None if it is not an email address
	 */
	public static AddressType getEmailAddressType(AttributeMapping attrMap) {

		// Matching is exact on the field name. Any other field gives None.
		if (attrMap.getFieldName().equals("Email-Primary"))
			return AddressType.Primary;
		else if (attrMap.getFieldName().equals("AlternateEmail1"))
			return AddressType.Alternate1;
		else if (attrMap.getFieldName().equals("AlternateEmail2"))
			return AddressType.Alternate2;
		else return AddressType.None;

	}
	/**
	 * Returns true if any non-empty contact email address has been mapped.
	 * @return True if there are any contact email addresses
	 */
	public boolean hasEmailMapped() {
		// This is true only for a non-empty address, because empty strings are never added to the
		// set.
		return (m_AllContactEmailAddresses != null && m_AllContactEmailAddresses.size() > 0);
	}
	
	/**
	 * Returns a set of all the contact email addresses mapped.
	 * @return
	 */
	protected HashSet<String> getAllContactEmailAddresses() {
		return m_AllContactEmailAddresses;
	}
	
	/**
	 * Returns true if there are email addresses associated with contacts where the contact is new.
	 * @return true if there are new contact emails
	 */
	protected boolean hasNewContactEmails() {
		return (m_NewContactEmailAddresses != null && m_NewContactEmailAddresses.size() > 0);
	}
	
	/**
	 * Gets a list of the new contact email addresses. These addresses must be unique in Service Cloud for good data.
	 * @return List of new contact emails
	 */
	protected Set<String> getNewContactEmailAddresses() {
		return m_NewContactEmailAddresses;
	}
	
	/**
	 * Returns true if there are email addresses associated with existing contacts.
	 * @return true if there are updated contact emails
	 */
	protected boolean hasUpdatedContactEmails() {
		return (m_UpdatedContactEmailsMap != null && m_UpdatedContactEmailsMap.size() > 0);
	}
	
	/**
	 * Gets the updated contact email addresses. These addresses must be unique in Service Cloud for good data.
	 * @return Map of contact ID to the updated emails of that contact
	 */
	protected Map<String, EmailUpdateSet> getUpdatedContactEmailAddresses() {
		return m_UpdatedContactEmailsMap;
	}
	
	
	protected static class EmailUpdateSet {
		String primaryEmail;
		String altEmail1;
		String altEmail2;
		
		/**
		 * This is true when at least one of the three addresses is non-null and non-empty.
		 */
		boolean containsEmails() {
			return ((primaryEmail != null && !primaryEmail.equals("")) ||
					(altEmail1 != null && !altEmail1.equals("")) ||
					(altEmail2 != null && !altEmail2.equals("")));
		}
	}
}
