/*
 * Holds the parsed mapping configuration for one connector: hub tables, enumeration mappings,
 * connection property mappings and one adapter mapping per mapping type. Each of these sits in a
 * map keyed by a name taken from the stored object, so adding a second object with the same key
 * replaces the first. Alongside them it keeps the data source name, the user kinds allowed to run
 * it, audit attributes and checkpoint and contact-linking flags. The derived queries, such as
 * identity kind and the global input and output relationships, combine the identity mapping with
 * the hub tables, so they give useful answers only after both have been added.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.engine.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConnectorMapping
{
    private final HashMap<String, EnumMapping> enumMappings = new HashMap<String, EnumMapping>();

    /**
     * Keyed by each table's type name; getHubTable looks up by that same name and returns null
     * when the table is absent.
     */
    private HashMap<String, HubTable> hubTablesMapByName = new HashMap<String, HubTable>();

    // Context Mappings, keyed by the text of their mapping type
    private HashMap<String, AdapterMapping> contextMap = new HashMap<String, AdapterMapping>(4);

    /**
     * Keyed by ConnectionPropertyMapping.getPropertyType(), which returns the property name given
     * at construction.
     */
    private HashMap<String, ConnectionPropertyMapping> connPropMap = new HashMap<String, ConnectionPropertyMapping>(1);

    private String dataSourceName;

    private boolean allowAnonymousUser;
    private boolean allowContactUser;
    private boolean allowAccountUser;
    private boolean allowMobileUser;

    // the set of attributes that the user has chosen to audit
    private List<Attribute> auditAttrs = new ArrayList<>();

    // Whether Contact Checkpoints are supported
    private boolean supportsContactCheckpoints = false;

    // Whether Agent Checkpoints are supported
    private boolean supportsAgentCheckpoints = false;

    // Whether the checkpoint is deleted after submit
    private boolean deleteCheckpointAfterSubmit = false;

    // Whether to link to existing contact
    private boolean linkToExistingContact = false;

    /**
     * Returns the stored list itself, so a caller's changes are seen here; setAuditAttrs likewise
     * keeps the caller's list rather than copying it.
     */
    public List<Attribute> getAuditAttrs()
    {
        return auditAttrs;
    }

    public void setAuditAttrs(List<Attribute> auditAttrs)
    {
        this.auditAttrs = auditAttrs;
    }

    public HubTable getHubTable(String tableName)
    {
        return hubTablesMapByName.get(tableName);
    }

    public void addHubTable(HubTable hubTable)
    {
        hubTablesMapByName.put(hubTable.getTypeName(), hubTable);
    }

    public void addConnectionPropertyMapping(ConnectionPropertyMapping connPropMapping)
    {
        connPropMap.put(connPropMapping.getPropertyType(), connPropMapping);
    }

    public ConnectionPropertyMapping getConnectionPropertyMapping(String propertyName)
    {
        return connPropMap.get(propertyName);
    }

    public void addAdapterMappping(AdapterMapping opaMappingObj)
    {
        // The key is the mapping type's text, the same key getAdapterMapping builds from its
        // MappingType argument, so at most one mapping is held per type.
        contextMap.put(opaMappingObj.getType().getText(), opaMappingObj);
    }

    public AdapterMapping getAdapterMapping(MappingType direction)
    {
        return contextMap.get(direction.getText());
    }

    public AdapterMapping getIdentityMapping()
    {
        return getAdapterMapping(MappingType.IDENTITY);
    }

    public AdapterMapping getIdentityOutputMapping()
    {
        return getAdapterMapping(MappingType.IDENTITY_OUTPUT);
    }

    public AdapterMapping getQueryMapping()
    {
        return getAdapterMapping(MappingType.QUERY);
    }

    public AdapterMapping getInputMapping()
    {
        return getAdapterMapping(MappingType.INPUT);
    }

    public AdapterMapping getOutputMapping()
    {
        return getAdapterMapping(MappingType.OUTPUT);
    }

    /**
     * True only when an identity mapping exists and its root table id is exactly "Contact"; the
     * match is case-sensitive.
     */
    public boolean isContactIdentity()
    {
        return (getIdentityMapping() != null && getIdentityMapping().getRootTableId().equals("Contact"));
    }

    /**
     * Same test as isContactIdentity but against "Account"; both are false when no identity
     * mapping has been added.
     */
    public boolean isAgentIdentity()
    {
        return (getIdentityMapping() != null && getIdentityMapping().getRootTableId().equals("Account"));
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName)
    {
        this.dataSourceName = dataSourceName;
    }

    /**
     * Overwrites all four flags at once; the contact flag has no direct getter and is read only
     * through isContactContextInterview.
     */
    public void setAllowedUsers(boolean anonymous, boolean contact, boolean account, boolean mobile)
    {
        allowAnonymousUser = anonymous;
        allowContactUser = contact;
        allowAccountUser = account;
        allowMobileUser = mobile;
    }

    public boolean isAllowedForAnonymousUser()
    {
        return allowAnonymousUser;
    }

    public boolean isAllowedForAccountUser()
    {
        return allowAccountUser;
    }

    public boolean isAllowedForMobileUser()
    {
        return allowMobileUser;
    }

    /**
     * Needs contact users to be allowed and an identity mapping to be present; unlike
     * isContactIdentity, the identity's root table is not checked here.
     */
    public boolean isContactContextInterview()
    {
        return (allowContactUser && (getIdentityMapping() != null));
    }

    public void addEnumMapping(EnumMapping em)
    {
        enumMappings.put(em.getId(), em);
    }

    public EnumMapping getEnumMapping(String enumMappingId)
    {
        return enumMappings.get(enumMappingId);
    }

    public void setSupportsContactCheckpoints(boolean supportsCheckpoints)
    {
        this.supportsContactCheckpoints = supportsCheckpoints;

    }

    public boolean getSupportsContactCheckpoints()
    {
        return supportsContactCheckpoints;
    }

    public void setSupportsAgentCheckpoints(boolean supportsAgentCheckpoints)
    {
        this.supportsAgentCheckpoints = supportsAgentCheckpoints;
    }

    public boolean getSupportsAgentCheckpoints()
    {
        return this.supportsAgentCheckpoints;
    }

    public void setDeleteCheckpointAfterSubmit(boolean deleteCheckpointAfterSubmit)
    {
        this.deleteCheckpointAfterSubmit = deleteCheckpointAfterSubmit;
    }

    public boolean isDeleteCheckpointAfterSubmit()
    {
        return this.deleteCheckpointAfterSubmit;
    }

    public void setLinkToExistingContact(boolean linkToExistingContact)
    {
        this.linkToExistingContact = linkToExistingContact;
    }

    public boolean isLinkToExistingContact()
    {
        return this.linkToExistingContact;
    }

    /**
     * Finds the relationship named by the input mapping on the table behind the identity mapping's
     * global entity, and returns null when either mapping is missing. The identity table must have
     * been added with addHubTable, because the table found here is dereferenced without a check.
     */
    public HubRelationship getGlobalInputRelationship()
    {
        if (getIdentityMapping() != null && getInputMapping() != null)
        {
            String relName = getInputMapping().getRelToIdentity();
            HubTable identityTable = getHubTable(getIdentityMapping().getGlobalEntityMapping().getTableName());
            return identityTable.getRelByName(relName);
        }
        else
        {
            return null;
        }
    }

    /**
     * Checks only the output mapping and its relationship name, so an identity mapping and its hub
     * table are expected whenever the output mapping names a relationship.
     */
    public HubRelationship getGlobalOutputRelationship()
    {
        if (getOutputMapping() != null && getOutputMapping().getRelToIdentity() != null)
        {
            String relName = getOutputMapping().getRelToIdentity();
            HubTable identityTable = getHubTable(getIdentityMapping().getGlobalEntityMapping().getTableName());
            return identityTable.getRelByName(relName);
        }
        else
        {
            return null;
        }
    }
}
