/*
 * Describes one Service Cloud field within a hub table: its type, input/output and key flags,
 * optional enumeration mapping id, named constraints and, for flattened fields, the object,
 * relation and value parts it was flattened from. Setters fill in the raw name, type name and
 * flattening data, and finaliseField then derives the custom-field namespace, the object and
 * sub-field parts of dotted names, and the query aliases. Those derived values stay null until
 * finaliseField has run, so it must be called after typeName and every flattening setter.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.util.HashMap;

public class HubField extends HubObject
{

    private RNFieldType rnFieldType;    // Field type according to Rightnow
    private boolean canBeInput;
    private boolean canBeOutput;
    private boolean isRequired;
    private boolean isPrimaryKey;
    private boolean onCreateOnly;
    private String typeName;
    private HubTable containingTable;

    private Boolean isCustomField = false;

    // Check to see if a field has a sub-field.
    // For example, fields like Incident.Asset.Id or Incident.Custom.value 
    // slurp into it as high-level object and sub-field.
    private Boolean isNestedObjectField = false;

    private String objectName = null;              // For Incident.Asset.Id, objectName is "Asset"
    private String customFieldNamespace = null;    // For Incident.CustomFields.namespace.field, customFieldNamespace is "namespace".

    private String subFieldName = null;            // For Incident.Asset.Id, subFieldName is "Id"
    private String objectTypeName = null;          // For Incident.Asset.Id, objectTypeName is the rightnow type of Asset.
    private String subFieldTypeName = null;        // For Incident.Asset.Id, subFieldTypeName is the typeName of Id.

    // Check if a field has been flattened into a single attribute.
    private Boolean isFlattened = false;

    // For example, for Incident.Threads.EntryType.Name, flattenedObj is "Threads"
    private String flattenedObj = null;

    // For example, for Incident.Threads.EntryType.Name, flattenedReln is "EntryType".
    private String flattenedReln = null;

    // For example, for Incident.Threads.EntryType.Name, flattenedType is "Name".
    private String flattenedType = null;

    // For example, for Incident.Action_History.Action_Type.ID, flattenedValueField is "ID".
    private String flattenedValueField = null;

    // The attribute value to be mapped to vis-a-vis the field.
    // For example, for Incident.1559.Action_History.Action_Type.ID, flattenedValue is "1559".
    private String flattenedValue = null;

    // Checks if this field is an enumerated Value and the id of the mapping
    private String enumMappingId = null;

    /**
     * Set by finaliseField from the field name; null before that.
     */
    private String queryAlias = null;

    /**
     * Set only by finaliseField and only for flattened fields; otherwise these stay null.
     */
    private String queryFlattenedTypeAlias = null;
    private String queryFlattenedValueAlias = null;

    private HashMap<String, HubFieldConstraint> constraints = new HashMap<String, HubFieldConstraint>();

    public HubField(HubTable containingTable)
    {
        this.containingTable = containingTable;
    }

    /**
     * Underscores are doubled before dots become underscores so aliases stay distinct: "a_b"
     * becomes "a__b" while "a.b" becomes "a_b"; doing the dot step first would turn both into
     * "a__b".
     */
    private static String generateFieldAlias(String fieldName)
    {
        // Double the underscores, then turn the dots into single underscores
        return (fieldName.replace("_", "__").replace(".", "_"));
    }

    public void finaliseField()
    {

        // Custom Field
        if (getName().startsWith("CustomFields."))
        {
            isCustomField = true;
            customFieldNamespace = getName().substring("CustomFields.".length(), getName().lastIndexOf("."));
        }

        // Object-Fields
        if (getName().contains(".") && getTypeName().contains("."))
        {
            isNestedObjectField = true;
            objectName = getName().substring(0, getName().indexOf("."));
            subFieldName = getName().substring(getName().lastIndexOf(".") + 1);

            objectTypeName = getTypeName().substring(0, getTypeName().indexOf("."));
            subFieldTypeName = getTypeName().substring(getTypeName().lastIndexOf(".") + 1);
        }

        // Fields that are not nested fall back to the whole name and type name, so these three
        // values are non-null after finalising whenever the name and type name are.
        if (subFieldName == null)
        {
            subFieldName = getName();
        }

        if (objectTypeName == null)
        {
            objectTypeName = getTypeName();
        }

        if (subFieldTypeName == null)
        {
            subFieldTypeName = getTypeName();
        }

        // For example, a name "Asset.Serial_No" gives the alias "Asset_Serial__No".
        queryAlias = generateFieldAlias(getName());

        if (isFlattened)
        {
            // Flattened aliases join the relation with the type and with the value field, so
            // relation "EntryType" and type "Name" give "EntryType_Name".
            queryFlattenedTypeAlias = generateFieldAlias(flattenedReln + "." + getFlattenedType());
            queryFlattenedValueAlias = generateFieldAlias(flattenedReln + "." + getFlattenedValueField());
        }
    }

    public String getEnumMappingId()
    {
        return enumMappingId;
    }

    public void setEnumMappingId(String id)
    {
        enumMappingId = id;
    }

    /**
     * Any non-null id counts, even one with no matching entry in ConnectorMapping's enumeration
     * map.
     */
    public boolean hasEnumeration()
    {
        return (enumMappingId != null);
    }

    public boolean isNestedObjectField()
    {
        return isNestedObjectField;
    }

    public boolean isCustomField()
    {
        return isCustomField;
    }

    public boolean isFlattened()
    {
        return isFlattened;
    }

    public void setFlattened(boolean flattened)
    {
        isFlattened = flattened;
    }

    public String getFlattenedObj()
    {
        return flattenedObj;
    }

    public void setFlattenedObj(String flattenedObj)
    {
        this.flattenedObj = flattenedObj;
    }

    public String getFlattenedReln()
    {
        return flattenedReln;
    }

    public void setFlattenedReln(String flattenedReln)
    {
        this.flattenedReln = flattenedReln;
    }

    public String getFlattenedType()
    {
        return flattenedType;
    }

    public void setFlattenedType(String flattenedType)
    {
        this.flattenedType = flattenedType;
    }

    public String getFlattenedValueField()
    {
        return flattenedValueField;
    }

    public void setFlattenedValueField(String flattenedValueField)
    {
        this.flattenedValueField = flattenedValueField;
    }

    public String getFlattenedValue()
    {
        return flattenedValue;
    }

    public void setFlattenedValue(String flattenedValue)
    {
        this.flattenedValue = flattenedValue;
    }

    public String getObjectName()
    {
        return objectName;
    }

    public String getSubFieldName()
    {
        return subFieldName;
    }

    public String getObjectTypeName()
    {
        return objectTypeName;
    }

    public String getSubFieldTypeName()
    {
        return subFieldTypeName;
    }

    public String getCustomFieldNamespace()
    {
        return customFieldNamespace;
    }

    public RNFieldType getRnFieldType()
    {
        return rnFieldType;
    }

    /**
     * Parses the string through RNFieldType, so an unrecognised type name throws
     * IllegalArgumentException before assignment and leaves the previous type in place.
     */
    public void setRnFieldType(String rnFieldTypeStr)
    {
        this.rnFieldType = new RNFieldType(rnFieldTypeStr);
    }

    public boolean isCanBeInput()
    {
        return canBeInput;
    }

    public void setCanBeInput(boolean canBeInput)
    {
        this.canBeInput = canBeInput;
    }

    public boolean isCanBeOutput()
    {
        return canBeOutput;
    }

    public void setCanBeOutput(boolean canBeOutput)
    {
        this.canBeOutput = canBeOutput;
    }

    public boolean onCreateOnly()
    {
        return onCreateOnly;
    }

    public void setOnCreateOnly(boolean onCreateOnly)
    {
        this.onCreateOnly = onCreateOnly;
    }

    public boolean isRequired()
    {
        return isRequired;
    }

    public void setRequired(boolean isRequired)
    {
        this.isRequired = isRequired;
    }

    public boolean isPrimaryKey()
    {
        return isPrimaryKey;
    }

    public void setPrimaryKey(boolean isPrimaryKey)
    {
        this.isPrimaryKey = isPrimaryKey;
    }

    public HubTable getTable()
    {
        return containingTable;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    public String getQueryAlias()
    {
        return queryAlias;
    }

    public String getQueryFlattenedTypeAlias()
    {
        return queryFlattenedTypeAlias;
    }

    public String getQueryFlattenedValueAlias()
    {
        return queryFlattenedValueAlias;
    }

    /**
     * Constraints are keyed by name, so adding the same name again replaces the earlier value.
     */
    public void addConstraint(String name, String value)
    {
        constraints.put(name, new HubFieldConstraint(name, value));
    }

    /**
     * Returns the live map, so callers can change this field's constraints through it.
     */
    public HashMap<String, HubFieldConstraint> getConstraints()
    {
        return constraints;
    }

    /**
     * A non-static inner class, so each constraint instance is tied to an enclosing HubField; it
     * only pairs a constraint name with its string value.
     */
    public class HubFieldConstraint
    {
        public static final String CONSTRAINT_INDICATOR = "constraint-";
        public static final String SCALE_CONSTRAINT = "scale";

        private final String name;
        private final String value;

        public HubFieldConstraint(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }
    }
}
