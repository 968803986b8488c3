/*
 * Converts operation mapping models to and from JSON. Load/save models carry an optional request
 * entity tree and an optional response entity tree. Query models carry a table name, a flat array
 * of query parameters as the request, and a response entity tree. Writing walks each entity's
 * properties and picks a writer by the property's runtime class; each writer tags its JSON object
 * with a "type" value. Reading walks the "properties" object, picks the matching reader by that
 * tag and recurses into nested entities. Each property's name is the key it sits under in
 * "properties", so it is not stored inside the property's own JSON. All methods are static and
 * share no state.
 */
package com.oracle.determinations.connector.core.integration.mapping;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OperationParser {
    /**
     * Name given to the root request and response entities read from load/save JSON, because the
     * JSON stores no name for a root entity.
     */
    private static final String GLOBAL_TABLE_NAME = "Global";

    private static final String JSON_KEY_REQUEST = "request";
    private static final String JSON_KEY_RESPONSE = "response";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_TYPE = "type";

    /**
     * Tags written under the "type" key. readJsonEntity's switch uses them to choose a reader, and
     * a property whose tag is not one of these five is skipped on read.
     */
    private static final String JSON_VALUE_TYPE_ENTITY = "entity";
    private static final String JSON_VALUE_TYPE_ATTRIBUTE = "attribute";
    private static final String JSON_VALUE_TYPE_REFERENCE = "reference";
    private static final String JSON_VALUE_TYPE_ATTACHMENT_GROUP = "attachmentGroup";
    private static final String JSON_VALUE_TYPE_AUDIT_REPORT = "auditReport";

    private static final String JSON_KEY_CONTAINMENT_RELATIONSHIP_NAME = "containmentRelationshipName";
    private static final String JSON_KEY_CONTAINMENT_RELATIONSHIP_ID = "containmentRelationshipId";
    private static final String JSON_KEY_PROPERTIES = "properties";
    private static final String JSON_KEY_TARGET_ENTITY_NAME = "targetEntityName";
    private static final String JSON_KEY_TARGET_CONTAINMENT_NAME = "targetContainmentName";
    private static final String JSON_KEY_ATTRIBUTE_TYPE = "attributeType";
    private static final String JSON_KEY_IS_GENERATED_FORMS = "isGeneratedForms";
    private static final String JSON_KEY_IS_SIGNATURES = "isSignatures";
    private static final String JSON_KEY_IS_TRANSCRIPTS = "isTranscripts";

    private static final String JSON_KEY_QUERY = "query";
    /**
     * Top-level key that holds the query's table name. It sits beside the request array and the
     * response entity, not inside them.
     */
    private static final String JSON_KEY_TABLE_NAME = "tableName";

    public static final String loadSaveToJsonString(LoadSaveOperationModel operationModel) {
        return loadSaveToJson(operationModel).toString();
    }

    /**
     * Each entity is written only when the model reports it present, so an absent request or
     * response leaves no key at all. loadSaveFromJson reads that absence back as null.
     */
    public static final JSONObject loadSaveToJson(final LoadSaveOperationModel operationModel) {
        JSONObject jsonModel = new JSONObject();

        if (operationModel.hasRequest()) {
            jsonModel.put(JSON_KEY_REQUEST, writeJsonEntity(operationModel.getRequest()));
        }

        if (operationModel.hasResponse()) {
            jsonModel.put(JSON_KEY_RESPONSE, writeJsonEntity(operationModel.getResponse()));
        }

        return jsonModel;
    }

    public static final LoadSaveOperationModel loadSaveFromJsonString(String jsonModel) {
        return loadSaveFromJson(new JSONObject(jsonModel));
    }

    /**
     * A missing request or response key gives a null entity. Both roots are named "Global"
     * whatever name they had when written, so a root's name survives a round trip only if it was
     * already "Global".
     */
    public static final LoadSaveOperationModel loadSaveFromJson(JSONObject jsonModel) {
        OperationEntity request = null;
        if (jsonModel.has(JSON_KEY_REQUEST)) {
            request = readJsonEntity(GLOBAL_TABLE_NAME, jsonModel.getJSONObject(JSON_KEY_REQUEST));
        }

        OperationEntity response = null;
        if (jsonModel.has(JSON_KEY_RESPONSE)) {
            response = readJsonEntity(GLOBAL_TABLE_NAME, jsonModel.getJSONObject(JSON_KEY_RESPONSE));
        }

        return new LoadSaveOperationModel(request, response);
    }

    public static final String queryToJsonString(QueryOperationModel operationModel) {
        return queryToJson(operationModel).toString();
    }

    /**
     * Unlike load/save, both sides are always written here. The request is an array of parameters
     * rather than an entity, and the response must be non-null for writeJsonEntity.
     */
    public static final JSONObject queryToJson(final QueryOperationModel operationModel) {
        JSONObject jsonModel = new JSONObject();

        jsonModel.put(JSON_KEY_TABLE_NAME, operationModel.getTableName());
        // include request and response
        jsonModel.put(JSON_KEY_REQUEST, writeJsonQuery(operationModel));
        jsonModel.put(JSON_KEY_RESPONSE, writeJsonEntity(operationModel.getResponse()));

        return jsonModel;
    }

    public static final QueryOperationModel queryFromJsonString(String jsonModel) {
        return queryFromJson(new JSONObject((jsonModel)));
    }

    /**
     * The response entity is named after the table, and its id becomes the model's entityId. The
     * request query's own name is not stored in the JSON; the QueryOperationModel constructor
     * rebuilds it from the table name.
     */
    public static final QueryOperationModel queryFromJson(final JSONObject jsonModel) {
        String tableName = jsonModel.getString(JSON_KEY_TABLE_NAME);

        List<OperationQueryParameter> queryParams = readOperationQuery(jsonModel.getJSONArray(JSON_KEY_REQUEST));
        OperationEntity response = readJsonEntity(tableName, jsonModel.getJSONObject(JSON_KEY_RESPONSE));

        return new QueryOperationModel(response.getEntityId(), tableName, queryParams, response);
    }

    /**
     * The containment name and id are written only when non-empty, so an empty string and null
     * both read back as null. The properties object is always written, even when it is empty. Any
     * property of another class, such as OperationQuery, is dropped because none of the five
     * branches matches it.
     */
    private static final JSONObject writeJsonEntity(OperationEntity operationEntity) {
        JSONObject jsonEntity = new JSONObject();
        jsonEntity.put(JSON_KEY_TYPE, JSON_VALUE_TYPE_ENTITY);
        jsonEntity.put(JSON_KEY_ID, operationEntity.getEntityId());

        if (!StringUtils.isEmpty(operationEntity.getContainmentRelationshipName())) {
            jsonEntity.put(JSON_KEY_CONTAINMENT_RELATIONSHIP_NAME, operationEntity.getContainmentRelationshipName());
        }

        if (!StringUtils.isEmpty(operationEntity.getContainmentRelationshipId())) {
            jsonEntity.put(JSON_KEY_CONTAINMENT_RELATIONSHIP_ID, operationEntity.getContainmentRelationshipId());
        }

        JSONObject jsonProperties = new JSONObject();
        // The check order matters only if these classes overlap. Each property goes to the first
        // branch whose class it matches, and its name becomes its key in jsonProperties.
        for (OperationProperty operationProperty : operationEntity.getProperties()) {
            if (operationProperty instanceof OperationAttribute) {
                jsonProperties.put(operationProperty.getName(), writeJsonAttribute((OperationAttribute) operationProperty));
            } else if (operationProperty instanceof OperationEntity) {
                jsonProperties.put(operationProperty.getName(), writeJsonEntity((OperationEntity) operationProperty));
            } else if (operationProperty instanceof OperationReference) {
                jsonProperties.put(operationProperty.getName(), writeJsonReference((OperationReference) operationProperty));
            } else if (operationProperty instanceof OperationAttachmentGroup) {
                jsonProperties.put(operationProperty.getName(), writeJsonAttachmentGroup((OperationAttachmentGroup) operationProperty));
            } else if (operationProperty instanceof OperationAuditReports) {
                jsonProperties.put(operationProperty.getName(), writeJsonAuditReports((OperationAuditReports) operationProperty));
            }
        }
        jsonEntity.put(JSON_KEY_PROPERTIES, jsonProperties);

        return jsonEntity;
    }

    /**
     * The caller supplies the name. It is the property key for a nested entity, "Global" for a
     * load/save root, or the table name for a query response. There is no default case, so an
     * unknown type tag adds nothing. Properties are added in the order of keySet iteration over
     * the JSON object.
     */
    private static final OperationEntity readJsonEntity(String name, JSONObject jsonEntity) {
        String entityId = jsonEntity.getString(JSON_KEY_ID);
        String containmentRelName = jsonEntity.has(JSON_KEY_CONTAINMENT_RELATIONSHIP_NAME) ? jsonEntity.getString(JSON_KEY_CONTAINMENT_RELATIONSHIP_NAME) : null;
        String containmentRelId = jsonEntity.has(JSON_KEY_CONTAINMENT_RELATIONSHIP_ID) ? jsonEntity.getString(JSON_KEY_CONTAINMENT_RELATIONSHIP_ID) : null;
        List<OperationProperty> properties = new ArrayList<>();
        JSONObject jsonProperties = jsonEntity.getJSONObject(JSON_KEY_PROPERTIES);
        for (String propertyName : jsonProperties.keySet()) {
            JSONObject jsonProperty = jsonProperties.getJSONObject(propertyName);
            String propertyType = jsonProperty.getString(JSON_KEY_TYPE);

            switch (propertyType) {
                case JSON_VALUE_TYPE_ENTITY:
                    properties.add(readJsonEntity(propertyName, jsonProperty));
                    break;

                case JSON_VALUE_TYPE_ATTRIBUTE:
                    properties.add(readJsonAttribute(propertyName, jsonProperty));
                    break;

                case JSON_VALUE_TYPE_REFERENCE:
                    properties.add(readJsonReference(propertyName, jsonProperty));
                    break;

                case JSON_VALUE_TYPE_ATTACHMENT_GROUP:
                    // Attachment groups and audit reports take their name from their "id" value,
                    // not from the property key. The two agree on a round trip, because their
                    // writers store getName() under "id" and writeJsonEntity uses getName() as the
                    // key.
                    properties.add(readJsonAttachmentGroup(jsonProperty));
                    break;

                case JSON_VALUE_TYPE_AUDIT_REPORT:
                    properties.add(readJsonAuditReports(jsonProperty));
                    break;
            }
        }

        return new OperationEntity(name, entityId, containmentRelName, containmentRelId, properties);
    }

    /**
     * The relationship id goes under the generic "id" key. All three fields are written every
     * time, because readJsonReference reads each of them with getString.
     */
    private static final JSONObject writeJsonReference(OperationReference operationReference) {
        JSONObject jsonReference = new JSONObject();
        jsonReference.put(JSON_KEY_TYPE, JSON_VALUE_TYPE_REFERENCE);
        jsonReference.put(JSON_KEY_ID, operationReference.getRelationshipId());
        jsonReference.put(JSON_KEY_TARGET_ENTITY_NAME, operationReference.getTargetEntityName());
        jsonReference.put(JSON_KEY_TARGET_CONTAINMENT_NAME, operationReference.getTargetContainmentName());

        return jsonReference;
    }

    private static final OperationReference readJsonReference(String name, JSONObject jsonReference) {
        String relationshipId = jsonReference.getString(JSON_KEY_ID);
        String targetEntityName = jsonReference.getString(JSON_KEY_TARGET_ENTITY_NAME);
        String targetContainmentName = jsonReference.getString(JSON_KEY_TARGET_CONTAINMENT_NAME);

        return new OperationReference(name, relationshipId, targetEntityName, targetContainmentName);
    }

    /**
     * The attribute id is stored under "id", and its name is the enclosing property key. Both
     * fields are written every time, because readJsonAttribute reads both back with getString.
     */
    private static final JSONObject writeJsonAttribute(OperationAttribute operationAttribute) {
        JSONObject jsonAttribute = new JSONObject();
        jsonAttribute.put(JSON_KEY_TYPE, JSON_VALUE_TYPE_ATTRIBUTE);
        jsonAttribute.put(JSON_KEY_ID, operationAttribute.getAttributeId());
        jsonAttribute.put(JSON_KEY_ATTRIBUTE_TYPE, operationAttribute.getAttributeType());

        return jsonAttribute;
    }

    private static final OperationAttribute readJsonAttribute(String name, JSONObject jsonAttribute) {
        String attributeId = jsonAttribute.getString(JSON_KEY_ID);
        String attributeType = jsonAttribute.getString(JSON_KEY_ATTRIBUTE_TYPE);

        return new OperationAttribute(name, attributeId, attributeType);
    }

    /**
     * The group name is stored under "id". The generated-forms and signatures flags are always
     * written, so the reader can read them with getBoolean.
     */
    private static final JSONObject writeJsonAttachmentGroup(OperationAttachmentGroup operationAttachmentGroup) {
        JSONObject jsonAttachmentGroup = new JSONObject();
        jsonAttachmentGroup.put(JSON_KEY_TYPE, JSON_VALUE_TYPE_ATTACHMENT_GROUP);
        jsonAttachmentGroup.put(JSON_KEY_ID, operationAttachmentGroup.getName());
        jsonAttachmentGroup.put(JSON_KEY_IS_GENERATED_FORMS, operationAttachmentGroup.isGeneratedForms());
        jsonAttachmentGroup.put(JSON_KEY_IS_SIGNATURES, operationAttachmentGroup.isSignatures());

        if (operationAttachmentGroup.isTranscript()) {
            // persist transcript only when it is a transcript group, otherwise leave unset
            jsonAttachmentGroup.put(JSON_KEY_IS_TRANSCRIPTS, operationAttachmentGroup.isTranscript());
        }

        return jsonAttachmentGroup;
    }

    private static final OperationAttachmentGroup readJsonAttachmentGroup(JSONObject jsonAttachmentGroup) {
        String attachmentGroupName = jsonAttachmentGroup.getString(JSON_KEY_ID);
        boolean isGeneratedForms = jsonAttachmentGroup.getBoolean(JSON_KEY_IS_GENERATED_FORMS);
        boolean isSignatures = jsonAttachmentGroup.getBoolean(JSON_KEY_IS_SIGNATURES);
        // optBoolean as value will only be present if it was a Transcript group, and will default to false
        boolean isTranscripts = jsonAttachmentGroup.optBoolean(JSON_KEY_IS_TRANSCRIPTS);

        // The three flags are applied through setters after construction, because the constructor
        // here takes only the name.
        OperationAttachmentGroup attachmentGroup = new OperationAttachmentGroup(attachmentGroupName);

        attachmentGroup.setGeneratedForms(isGeneratedForms);
        attachmentGroup.setSignatures(isSignatures);
        attachmentGroup.setTranscript(isTranscripts);

        return attachmentGroup;
    }
    /**
     * Only the type tag and the name are kept. readJsonAuditReports rebuilds the object from the
     * name alone.
     */
    private static final JSONObject writeJsonAuditReports(OperationAuditReports operationAuditReports) {
        JSONObject jsonAttachmentGroup = new JSONObject();
        jsonAttachmentGroup.put(JSON_KEY_TYPE, JSON_VALUE_TYPE_AUDIT_REPORT);
        jsonAttachmentGroup.put(JSON_KEY_ID, operationAuditReports.getName());

        return jsonAttachmentGroup;
    }

    private static final OperationAuditReports readJsonAuditReports(JSONObject jsonAttachmentGroup) {
        String auditReportsName = jsonAttachmentGroup.getString(JSON_KEY_ID);


        OperationAuditReports auditReports = new OperationAuditReports(auditReportsName);

        return auditReports;
    }

    /**
     * Each parameter becomes an object holding its id and type, appended in list order. The
     * query's table name and name are not written here: the table name goes at the top level, and
     * the name is rebuilt on read.
     */
    private static final JSONArray writeJsonQuery(QueryOperationModel operationQuery) {
        JSONArray queryArray = new JSONArray();

        // full write of entity parameters
        for(OperationQueryParameter queryParameter : operationQuery.getRequest().getParameters()) {
            JSONObject objParameter = new JSONObject();
            objParameter.put(JSON_KEY_ID, queryParameter.getId());
            objParameter.put(JSON_KEY_TYPE, queryParameter.getType());
            queryArray.put(objParameter);
        }

        return queryArray;
    }

    /**
     * Parameters are read by index, so their order is preserved, unlike entity properties, whose
     * order comes from key iteration. An empty array yields an empty list.
     */
    private static final List<OperationQueryParameter> readOperationQuery(JSONArray jsonQuery) {
        List<OperationQueryParameter> queryParams = new ArrayList<>();

        // full read of entity parameters
        for (int i=0; i<jsonQuery.length(); i++) {
            JSONObject objParam = jsonQuery.getJSONObject(i);
            String id = objParam.getString(JSON_KEY_ID);
            String type = objParam.getString(JSON_KEY_TYPE);
            queryParams.add(new OperationQueryParameter(id, type));
        }

        return queryParams;
    }
}
