/*
 * Models one Service Cloud record for a batch save and writes it as SOAP. The main constructor
 * sorts an entity instance's mapped attributes into plain fields, nested objects, custom field
 * objects and list entries, adds a foreign key to the parent record, moves the instance's file
 * attachments into a list field, and recurses into contained instances to build child records. A
 * second constructor builds a bare record to destroy. write sends a root record as its own batch
 * item and then its children, so a parent always comes before the children whose foreign key names
 * its chain variable.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SaveModel;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A record to create, update or destroy in Service Cloud, written as a GenericObject: the values
 * of one entity instance's mapped attributes, a foreign key to its parent record, the entries of
 * its flattened list fields and file attachments, followed by the records of its contained
 * instances.
 * <p>
 * A record to create carries a ChainSourceID, so later items of the same batch (its children, and
 * the queries run after the submit) can refer to the ID it is given.
 */
public class RNObject implements IServiceCloudObject
{
    private static final String RN_OBJECTS = "RNObjects";
    /**
     * Prefix bound to the generic object namespace on the RNObjects element; the elements inside
     * the object use it.
     */
    private static final String GENERIC_PREFIX = "q1";
    private static final String CUSTOM_FIELDS = "CustomFields";

    private final HubTable table;
    private final BatchMessageType saveType;
    private final String databaseId;
    private final boolean rootObject;
    /**
     * Set only for a record to create; a child being saved with it refers to this variable as its
     * foreign key.
     */
    private final String chainingVariableName;

    private final List<GenericField> fields = new ArrayList<GenericField>();
    /**
     * Keyed by object name; the LinkedHashMaps keep the order in which objects were first added,
     * which is the order they are written in.
     */
    private final LinkedHashMap<String, NestedObject> nestedObjects = new LinkedHashMap<String, NestedObject>();
    /**
     * Keyed by custom field namespace, one object per namespace.
     */
    private final LinkedHashMap<String, NestedObject> customFieldObjects = new LinkedHashMap<String, NestedObject>();
    /**
     * Keyed by list field name, so the entries of one field gather in one list.
     */
    private final LinkedHashMap<String, ObjectList> nestedObjectLists = new LinkedHashMap<String, ObjectList>();
    /**
     * Records of contained instances, each written as an item of its own after this record.
     */
    private final List<RNObject> children = new ArrayList<RNObject>();

    /**
     * Builds the record of an entity instance and, recursively, those of its contained instances.
     *
     * @param model the save model; instances that already have a record are marked processed in it
     * @param adapterMapping the output or identity output mapping
     * @param instance the entity instance
     * @param entityMapping the mapping of the instance's entity
     * @param saveType CREATE or UPDATE
     * @param databaseId the ID of the record to update, or null to create one
     * @param isRootObject true if the record is written as an item of its own, false if it is an
     *        entry of a list field of its parent
     * @param relToParent the relationship whose foreign key links this record to its parent, or null
     * @param parent the parent record, or null when the foreign key takes the identity record's ID
     * @param files the interview's attachments; those owned by this instance are written to the
     *        mapped attachment field and taken out of the list
     */
    public RNObject(SaveModel model, AdapterMapping adapterMapping, EntityInstance instance, EntityMapping entityMapping, BatchMessageType saveType,
                    String databaseId, Boolean isRootObject, HubRelationship relToParent, RNObject parent, List<InterviewAttachment> files)
    {
        ConnectorContext context = model.getContext();
        ConnectorMapping mapping = context.getConnectorMapping();
        Entity entity = instance.getEntity();
        InterviewInstanceIdentifier identifier = new InterviewInstanceIdentifier(instance);

        this.table = MappingUtilities.getTableForMapping(mapping, entityMapping);
        this.saveType = saveType;
        this.databaseId = databaseId;
        // A null flag counts as false.
        this.rootObject = Boolean.TRUE.equals(isRootObject);
        this.chainingVariableName = (saveType == BatchMessageType.CREATE) ? getChainingVariableName(adapterMapping, identifier) : null;

        // a loaded instance that is saved again must not be destroyed
        String instanceKey = ConnectorContext.getUniqueEntInstName(identifier.getEntityId(), identifier.getInstanceName());
        if (context.getParamCache().containsKey(instanceKey))
        {
            model.addProcessedEntityInstance(instanceKey);
        }

        // Holds every mapped field name, the primary key included, so the check below can tell
        // whether the foreign key is already mapped.
        List<String> mappedFields = new ArrayList<String>();
        for (AttributeMapping attrMapping : entityMapping.getAttributes())
        {
            HubField field = MappingUtilities.getFieldForMapping(mapping, attrMapping);
            Attribute attr = entity.getAttribute(attrMapping.getAttributeId());
            // An attribute the mapping names but the entity lacks stops the whole build with an
            // error.
            if (attr == null)
            {
                throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find attribute '" + attrMapping.getAttributeId() + "' of entity '" + entity.getName() + "'.");
            }
            mappedFields.add(field.getName());
            if (field.isPrimaryKey())
            {
                // the record's ID is written as its ID, never as a field
                continue;
            }
            if (field.isFlattened())
            {
                // Each flattened attribute becomes one entry of the list its field belongs to.
                DeflattenedObject entry = new DeflattenedObject(context, table, entity, instance, attrMapping);
                // an entry without a value is only written to remove an existing one
                if (entry.getSaveType() != BatchMessageType.CREATE || entry.getValue() != null)
                {
                    getObjectList(field.getFlattenedObj(), field.getObjectTypeName()).addObject(entry);
                }
            }
            else
            {
                // A plain attribute becomes a field, placed by addField among the record's fields
                // or inside a nested or custom field object.
                addField(new GenericField(attr, instance, field));
            }
        }

        // The foreign key is added only when no attribute is mapped to it, so a mapped value takes
        // precedence.
        if (relToParent != null && !mappedFields.contains(relToParent.getForeignKeyField()))
        {
            HubField foreignKey = table.getField(relToParent.getForeignKeyField());
            if (foreignKey == null)
            {
                throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub field mapping for foreign key '" + relToParent.getForeignKeyField() + "' of table '" + table.getTypeName() + "'.");
            }
            // A parent still to be created has no ID yet, so the foreign key takes the parent's
            // chain variable instead.
            if (parent != null && parent.getSaveType() == BatchMessageType.CREATE)
            {
                addField(new GenericField(parent.getChainingVariableName(), true, foreignKey));
            }
            else
            {
                // Without a parent record the key takes the identity record's ID; with a parent it
                // takes the parent's database ID. Example: no parent and identity ID 42 give a
                // foreign key of "42". When no ID is found, no foreign key is written at all.
                Long identityId = (parent == null) ? context.getIdentityDatabaseId() : null;
                String parentId = (parent != null) ? parent.getDatabaseID() : (identityId != null ? identityId.toString() : null);
                if (parentId != null)
                {
                    addField(new GenericField(parentId, false, foreignKey));
                }
            }
        }

        if (entityMapping.getFileAttachmentsFieldName() != null && files != null)
        {
            Iterator<InterviewAttachment> itr = files.iterator();
            while (itr.hasNext())
            {
                InterviewAttachment file = itr.next();
                InterviewInstanceIdentifier owner = file.getOwnerInstanceIdentifier();
                // A file without an owner belongs to the instance of the global entity; a file
                // with an owner belongs only to the instance it names.
                boolean owned = (owner == null) ? entity.isGlobal() : owner.equals(identifier);
                // attach() is called only for owned files, and an owned file for which it returns
                // false stays in the list.
                if (owned && file.attach())
                {
                    getObjectList(entityMapping.getFileAttachmentsFieldName(), entityMapping.getFileAttachmentsTypeName())
                        .addObject(new RNFileObject(file.getFileName(), file.getContent(), file.getDescription()));
                    // Children get the same list, so removing the file keeps any later record from
                    // writing it again.
                    itr.remove();
                }
            }
        }

        for (RelationshipMapping relMapping : entityMapping.getRelationships())
        {
            Relationship rel = relMapping.getRelationshipForMapping(entity.getRulebase());
            EntityMapping targetMapping = relMapping.getTargetEntityMapping();
            // only contained instances are saved with their parent
            if (rel == null || !rel.isContainmentRelationship() || !rel.isPrimaryDirection() || targetMapping == null)
            {
                continue;
            }
            HubRelationship hubRel = MappingUtilities.getRelForMapping(mapping, relMapping);
            // Each known target becomes a child record; with no targets the relationship adds
            // nothing.
            for (EntityInstance child : rel.getKnownTargets(instance))
            {
                InterviewInstanceIdentifier childIdentifier = new InterviewInstanceIdentifier(child);
                // An instance with a known database ID is updated under that ID, and one without
                // is created.
                String childId = context.getEntityInstanceID(childIdentifier.getEntityId(), childIdentifier.getInstanceName());
                // This record is passed as the parent, so the child's foreign key chains to this
                // record when it is being created; children are always root objects.
                children.add(new RNObject(model, adapterMapping, child, targetMapping,
                        (childId == null) ? BatchMessageType.CREATE : BatchMessageType.UPDATE, childId, Boolean.TRUE, hubRel, this, files));
            }
        }
    }

    /**
     * Builds a record to destroy.
     */
    public RNObject(SaveModel model, EntityMapping entityMapping, String databaseId, Boolean isRootObject)
    {
        // Only the table, type and ID are set, and the field and object collections stay empty,
        // because write sends only the ID and object type for a destroy.
        this.table = MappingUtilities.getTableForMapping(model.getContext().getConnectorMapping(), entityMapping);
        this.saveType = BatchMessageType.DESTROY;
        this.databaseId = databaseId;
        this.rootObject = Boolean.TRUE.equals(isRootObject);
        this.chainingVariableName = null;
    }

    /**
     * The chain variable of the record created for an instance by a mapping. Letters and digits
     * of the instance name are kept, other characters are written as their hex code between
     * underscores, so different instances get different names.
     */
    public static String getChainingVariableName(AdapterMapping adapterMapping, InterviewInstanceIdentifier identifier)
    {
        // Example: with type text T, entity ID "person" and instance name "p 1", the result is
        // "T_person_p_20_1", since the space is written as its hex code between underscores.
        StringBuilder sb = new StringBuilder();
        sb.append(adapterMapping.getType().getText()).append('_');
        appendName(sb, identifier.getEntityId());
        sb.append('_');
        appendName(sb, identifier.getInstanceName());
        return sb.toString();
    }

    private static void appendName(StringBuilder sb, String name)
    {
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // Only ASCII letters and digits are kept; every other character, other letters
            // included, is escaped.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
            {
                sb.append(c);
            }
            else
            {
                // Integer.toHexString gives lower-case hex without leading zeros, so '-' becomes
                // "_2d_".
                sb.append('_').append(Integer.toHexString(c)).append('_');
            }
        }
    }

    /**
     * Places a field: into the object of its custom field namespace, into the object it is a
     * sub-field of, or among the record's own fields.
     */
    private void addField(GenericField field)
    {
        HubField hubField = field.getHubField();
        // A custom field is checked first, so a field that is both custom and nested goes into its
        // namespace's object.
        if (hubField.isCustomField())
        {
            String namespace = hubField.getCustomFieldNamespace();
            NestedObject obj = customFieldObjects.get(namespace);
            if (obj == null)
            {
                // Each namespace's object is created on first use, and later fields of that
                // namespace join it.
                customFieldObjects.put(namespace, obj = new NestedObject(namespace, hubField.getObjectTypeName(), true));
            }
            obj.addField(field);
        }
        else if (hubField.isNestedObjectField())
        {
            NestedObject obj = nestedObjects.get(hubField.getObjectName());
            if (obj == null)
            {
                nestedObjects.put(hubField.getObjectName(), obj = new NestedObject(hubField.getObjectName(), hubField.getObjectTypeName(), true));
            }
            obj.addField(field);
        }
        else
        {
            fields.add(field);
        }
    }

    private ObjectList getObjectList(String name, String typeName)
    {
        ObjectList list = nestedObjectLists.get(name);
        if (list == null)
        {
            // Created on first request; later calls return the same list.
            nestedObjectLists.put(name, list = new ObjectList(null, null, name, typeName));
        }
        return list;
    }

    /**
     * Writes the record. A root object is written as RNObjects of a batch item of its save type,
     * followed by the records of its children; any other object writes only its fields, as the
     * content of a list entry.
     */
    @Override
    public void write(SoapWriterConfig soapConfig, XMLStringBufferWriter writer, SentMessages sentMessages)
    {
        // A list entry writes only its content into whatever element the caller has open, with no
        // ID or object type.
        if (!rootObject)
        {
            writeContent(soapConfig, writer, sentMessages);
            return;
        }

        // Opens a batch item of this record's save type through sentMessages, inside which
        // RNObjects is written.
        sentMessages.addSentMessageAndOpen(saveType, writer);
        // RNObjects and ID carry no prefix; the generic namespace is bound on RNObjects itself.
        writer.setCurrentPrefix(null);
        writer.openElement(RN_OBJECTS, new String[] { "xsi:type", "xmlns:" + GENERIC_PREFIX },
                                       new String[] { GENERIC_PREFIX + ":GenericObject", soapConfig.xmlNsGeneric() });
        // A new record's ID is a ChainSourceID naming its chain variable, while an existing
        // record's ID is its database ID.
        if (saveType == BatchMessageType.CREATE)
        {
            writer.writeElement("ID", new String[] { "xmlns", "xsi:type", "variableName" },
                                      new String[] { soapConfig.xmlNsBase(), "ChainSourceID", chainingVariableName });
        }
        else
        {
            writer.writeElement("ID", new String[] { "xmlns", "id" }, new String[] { soapConfig.xmlNsBase(), databaseId });
        }
        // The elements that follow use the generic prefix until closeObject clears it.
        writer.setCurrentPrefix(GENERIC_PREFIX);
        writeObjectType(table.getNamespace(), table.getName(), writer);
        // A record to destroy sends only its ID and object type.
        if (saveType != BatchMessageType.DESTROY)
        {
            writeContent(soapConfig, writer, sentMessages);
        }
        closeObject(writer);

        // Children are written after this record's object is closed, so each one follows its
        // parent in the batch.
        for (RNObject child : children)
        {
            child.write(soapConfig, writer, sentMessages);
        }
    }

    private void writeContent(SoapWriterConfig soapConfig, XMLStringBufferWriter writer, SentMessages sentMessages)
    {
        for (GenericField field : fields)
        {
            // On update, create-only fields are left out, so an update never overwrites them.
            if (saveType == BatchMessageType.UPDATE && field.onCreateOnly())
            {
                continue;
            }
            field.write(soapConfig, writer);
        }
        for (NestedObject obj : nestedObjects.values())
        {
            obj.write(soapConfig, writer, saveType);
        }
        if (!customFieldObjects.isEmpty())
        {
            // CustomFields holds one object per namespace, each holding that namespace's fields
            NestedObject.openTypedObjectValue(CUSTOM_FIELDS, soapConfig.xmlNsObjects(), table.getName() + CUSTOM_FIELDS, writer);
            for (NestedObject obj : customFieldObjects.values())
            {
                obj.write(soapConfig, writer, saveType);
            }
            NestedObject.closeObjectValue(writer);
        }
        // Lists come last, after the plain fields, nested objects and custom fields.
        for (ObjectList list : nestedObjectLists.values())
        {
            list.write(soapConfig, writer, sentMessages);
        }
    }

    /**
     * Writes the type of a generic object: its namespace, when it has one, and its type name.
     */
    public static void writeObjectType(String namespace, String typeName, XMLStringBufferWriter writer)
    {
        writer.openElement("ObjectType");
        // A table without a namespace writes only its type name.
        if (namespace != null)
        {
            writer.writeElement("Namespace", namespace);
        }
        writer.writeElement("TypeName", typeName);
        writer.closeElement("ObjectType");
    }

    /**
     * Closes the RNObjects element of a generic object, which is written without a prefix.
     */
    public static void closeObject(XMLStringBufferWriter writer)
    {
        writer.setCurrentPrefix(null);
        writer.closeElement(RN_OBJECTS);
    }

    /**
     * @return the element of a batch request item of the given type
     */
    public static String getMessageForBatchType(BatchMessageType type)
    {
        // SUBMIT_QUERY maps to a CSV query item; any other type outside the four listed is
        // rejected.
        switch (type)
        {
            case CREATE:
                return "CreateMsg";
            case UPDATE:
                return "UpdateMsg";
            case DESTROY:
                return "DestroyMsg";
            case SUBMIT_QUERY:
                return "QueryCSVMsg";
            default:
                throw new IllegalArgumentException("Unknown batch message type: " + type);
        }
    }

    @Override
    public BatchMessageType getSaveType()
    {
        return saveType;
    }

    /**
     * @return the chain variable of a record to create, or null
     */
    public String getChainingVariableName()
    {
        return chainingVariableName;
    }

    @Override
    public boolean hasFieldsToUpdate()
    {
        // True as soon as one field would also be written on update. A record whose fields are all
        // create-only and that has no objects or lists returns false.
        for (GenericField field : fields)
        {
            if (!field.onCreateOnly())
            {
                return true;
            }
        }
        return !nestedObjects.isEmpty() || !customFieldObjects.isEmpty() || !nestedObjectLists.isEmpty();
    }

    @Override
    public String getDatabaseID()
    {
        return databaseId;
    }

    @Override
    public HubField getPrimaryKey()
    {
        return table.getPrimaryKey();
    }

    public List<RNObject> getChildren()
    {
        // Returns the record's own list, so changes to it change the record.
        return children;
    }

    public List<GenericField> getFields()
    {
        return fields;
    }

    public List<NestedObject> getNestedObjects()
    {
        // Returns a copy in insertion order, so changing it leaves the record unchanged; the same
        // holds for the two getters below.
        return new ArrayList<NestedObject>(nestedObjects.values());
    }

    public List<NestedObject> getCustomFieldObjects()
    {
        return new ArrayList<NestedObject>(customFieldObjects.values());
    }

    public List<ObjectList> getNestedObjectLists()
    {
        return new ArrayList<ObjectList>(nestedObjectLists.values());
    }
}
