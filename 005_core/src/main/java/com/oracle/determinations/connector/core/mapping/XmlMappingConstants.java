/*
 * String constants for the element names, attribute names and fixed text values of mapping and hub
 * data model XML. Within the mapping reader only OPA_CONNECTOR_MAPPING, DATA_SOURCE_TYPE and
 * DATA_SOURCE_NAME are used through this class; its other names are typed there as literals, so a
 * value changed here is not picked up by that parser.
 */
package com.oracle.determinations.connector.core.mapping;

public class XmlMappingConstants
{
	// data source types
	public static final String DATA_SOURCE_TYPE_SC = "RightNow";
	/**
	 * Mixed-case values, unlike the hyphenated XML names below; Java string comparison is
	 * case-sensitive, so each must match the source text exactly.
	 */
	public static final String DATA_SOURCE_TYPE_WEB_SERVICE = "WebService";
	public static final String DATA_SOURCE_TYPE_METADATA_ONLY = "MetadataOnlyService";
	public static final String DATA_SOURCE_TYPE_ENGAGEMENT_CLOUD = "EngagementCloud";
	public static final String DATA_SOURCE_TYPE_ENGAGEMENT_CLOUD_V2 = "EngagementCloudV2";
	public static final String DATA_SOURCE_TYPE_EXCEL = "Excel";
	public static final String DATA_SOURCE_TYPE_GENERIC_PROVIDER = "GenericProvider";

	// data source elements
	public static final String OPA_CONNECTOR_MAPPING = "opa-connector-mapping";
	/**
	 * getDataSourceSummary reads this attribute from the root element into DataSourceSummary.name.
	 */
	public static final String DATA_SOURCE_NAME = "data-source-name";
	/**
	 * The constant is called DATA_SOURCE_TYPE but selects the endpoint-type attribute on the root
	 * element, which both getDataSourceType and getDataSourceSummary read.
	 */
	public static final String DATA_SOURCE_TYPE = "endpoint-type";

	public static final String SUPPORTS_CONTACT_CHECKPOINTS = "supports-contact-checkpoints";
	public static final String SUPPORTS_AGENT_CHECKPOINTS = "supports-agent-checkpoints";
	public static final String DELETE_CHECKPOINT_AFTER_SUBMIT = "delete-checkpoint-after-submit";
	public static final String LINK_TO_EXISTING_CONTACT = "link-to-existing-contact";
	
	public static final String ALLOWED_USER_TYPES = "allowed-user-types";
	public static final String ALLOWED_USER = "user";
	public static final String ALLOWED_TYPE = "type";
	public static final String ALLOWED_USER_ANONYMOUS = "Anonymous";
	public static final String ALLOWED_USER_CONTACT = "Contact";
	public static final String ALLOWED_USER_ACCOUNT = "Account";
	public static final String ALLOWED_USER_MOBILE = "Mobile";
	
	// connection property elements
	public static final String CONNECTION_PROPERTY_MAPPINGS = "connection-property-mappings";
	public static final String PROPERTY_MAPPINGS = "property-mappings";
	public static final String PROPERTY_NAME = "property-name";
	public static final String PROP_NAME_USER_TYPE = "UserType";

	public static final String OPM_ID = "opm-id";
			

	/** Attribute to store audit mappings. */
	public static final String AUDIT_MAPPINGS = "audit-mappings";

	/** Attribute of the audit mappings. */
	public static final String ATTR = "attr";
	/**
	 * AUDIT_MAPPINGS, ATTR and ENT hold the same text as the literals in parseAuditMappings, so
	 * renaming one side alone makes them disagree.
	 */
	public static final String ENT = "ent";
	
	// hub data model elements
	public static final String OPA_HUB_DATA_MODEL = "opa-hub-data-model";
	public static final String HUB_TABLES = "hub-tables";
	public static final String HUB_TABLE = "hub-table";
	/**
	 * NAME equals the literal parseQuery uses for the name attribute of field elements.
	 */
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String IS_ROOT_MAPPABLE = "is-root-mappable";
	public static final String IS_CUSTOM = "is-custom";
	public static final String IS_REQUIRED = "is-required";
	public static final String CAN_BE_INPUT = "can-be-input";
	public static final String CAN_BE_OUTPUT = "can-be-output";
	public static final String ON_CREATE_ONLY = "on-create-only";
	
	public static final String TYPENAME = "type-name";
	public static final String NAMESPACE = "name-space";
	public static final String HUB_PRIMARY_KEYS = "hub-primary-keys";
	public static final String HUB_FIELD = "hub-field";
	public static final String IS_PRIMARY_KEY = "is-primary-key";
	/**
	 * TYPE, ALLOWED_TYPE and FLATTENED_TYPE all hold "type", so matching by value cannot tell
	 * which constant was meant.
	 */
	public static final String TYPE = "type";
	public static final String HUB_LIST_FIELDS = "hub-list-fields";
	public static final String HUB_FIELDS = "hub-fields";
	
	public static final String HUB_ATTACHMENTS_LINKS = "hub-attachments-links";
	
	public static final String HUB_RELATIONSHIPS = "hub-relationships";
	public static final String HUB_RELATIONSHIP = "hub-relationship";
	public static final String SOURCE = "source";
	public static final String TARGET = "target";

	public static final String SOURCE_KEY = "source-key";
	public static final String TARGET_KEY = "target-key";
	
	public static final String IS_DIRECT = "is-direct";

	public static final String FLATTENED = "flattened";
	public static final String IS_FLATTENED = "is-flattened";
	public static final String FLATTENED_OBJ = "obj";
	public static final String FLATTENED_RELN = "reln";
	public static final String FLATTENED_TYPE = "type";
	public static final String FLATTENED_VALUE_FIELD = "value-field";
	public static final String FLATTENED_VALUE = "value";
	
	/**
	 * Unlike SUPPORTS_CONTACT_CHECKPOINTS and SUPPORTS_AGENT_CHECKPOINTS, this name carries no
	 * user-kind prefix.
	 */
	public static final String SUPPORTS_CHECKPOINTS = "supports-checkpoints";
	public static final String OUTPUT_SENARIO = "output-scenario";
	/**
	 * INPUT and OUTPUT equal the texts that MappingType.fromString maps to MappingType.INPUT and
	 * MappingType.OUTPUT.
	 */
	public static final String INPUT = "Input";
	public static final String OUTPUT = "Output";
	
	

}
