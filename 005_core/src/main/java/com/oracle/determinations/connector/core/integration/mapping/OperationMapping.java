/*
 * Builds a description of a connector's load, save and query payloads from a compiled rulebase's
 * mapping file and interview screens. The ByteBuffer load wraps the bytes as an interview
 * rulebase. The InterviewRulebase load reads the mapping XML and collects the entities that
 * receive generated forms or signatures, then hands everything to the Rulebase load. That last
 * load turns each supported adapter mapping into an input, output or query model. It does this by
 * walking entity mappings recursively through parseEntity, which calls parseAttribute and
 * parseReference and calls itself for contained entities. The finished object exposes its models
 * through getters and has no setters.
 */
package com.oracle.determinations.connector.core.integration.mapping;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.GenericIntegrationQueryExpression;
import com.oracle.determinations.connector.core.mapping.GenericIntegrationQueryParameter;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.mapping.RulebaseMappingReader;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.screens.template.FormAttachmentTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.SignatureAttachmentTemplate;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperationMapping {

    private static final Logger LOGGER = LogManager.getLogger(OperationMapping.class);

    /**
     * Filter for adapter mappings: a mapping whose type is not in this set is skipped by load, so
     * it contributes no model.
     */
    private static final Set<MappingType> SUPPORTED_MAPPING_TYPES = new HashSet();

    static {
        SUPPORTED_MAPPING_TYPES.add(MappingType.INPUT);
        SUPPORTED_MAPPING_TYPES.add(MappingType.OUTPUT);
        SUPPORTED_MAPPING_TYPES.add(MappingType.QUERY);
    }

    /**
     * Built from the INPUT adapter mapping; null when there is none or when its global entity
     * yields no properties.
     */
    private final LoadSaveOperationModel inputModel;

    /**
     * Built from the OUTPUT adapter mapping; null unless its request or its response entity has at
     * least one property.
     */
    private final LoadSaveOperationModel outputModel;

    /**
     * Keyed by entity id; holds only query entities that declare a table query.
     */
    private final Map<String, QueryOperationModel> queryModels;

    /**
     * The QUERY adapter mapping last seen by load, kept whole alongside the per-entity query
     * models.
     */
    private final AdapterMapping queryAdapterMapping;

    /**
     * Audit attributes parsed from the mapping file; a non-empty list adds an audit_reports
     * property to the output request's top entity.
     */
    private List<Attribute> auditAttrs;

    /**
     * Taken from the supports-checkpoints attribute of the mapping root element.
     */
    private boolean supportsCheckpoints;

    private OperationMapping(LoadSaveOperationModel inputModel, LoadSaveOperationModel outputModel,
            Map<String, QueryOperationModel> queryModels, AdapterMapping queryAdapterMapping, List<Attribute> auditAttrs, boolean supportsCheckpoints) {
        this.inputModel = inputModel;
        this.outputModel = outputModel;
        this.queryModels = queryModels;
        this.auditAttrs = auditAttrs;
        this.queryAdapterMapping = queryAdapterMapping;
        this.supportsCheckpoints = supportsCheckpoints;
    }

    public LoadSaveOperationModel getInputModel() {
        return inputModel;
    }

    public LoadSaveOperationModel getOutputModel() {
        return outputModel;
    }

    public Map<String, QueryOperationModel> getQueryModels() {
        return queryModels;
    }

    public AdapterMapping getQueryAdapterMapping() {
        return queryAdapterMapping;
    }

    public List<Attribute> getAuditAttributes() {
        return auditAttrs;
    }

    /**
     * Derives the types from which models exist rather than from the mapping file. For example,
     * with input and output models and an empty query map, the result is {INPUT, OUTPUT}. A new
     * set is built on each call.
     */
    public Set<MappingType> getMappingTypes() {
        Set<MappingType> mappingTypes = new HashSet();
        if (inputModel != null) {
            mappingTypes.add(MappingType.INPUT);
        }
        if (outputModel != null) {
            mappingTypes.add(MappingType.OUTPUT);
        }
        if (queryModels != null && !queryModels.isEmpty()) {
            mappingTypes.add(MappingType.QUERY);
        }
        return mappingTypes;
    }

    public boolean isSupportsCheckpoints() {
        return supportsCheckpoints;
    }

    public final static OperationMapping load(ByteBuffer compiledRulebase) {
        // The archive bytes are read through a zip-backed container so the interview rulebase can
        // reach the mapping file and screens inside it.
        FilesContainer filesContainer = new FilesContainerWithZip(compiledRulebase);
        InterviewRulebase interviewRulebase = new InterviewRulebase("id", "name", filesContainer);
        return load(interviewRulebase);
    }

    /**
     * Reads the mapping file in document order and then scans the screens, so both sources are
     * combined before the model is built.
     */
    public final static OperationMapping load(InterviewRulebase interviewRulebase) {
        List<AdapterMapping> adapterMappings = null;
        List<Attribute> auditAttrs = null;
        boolean supportsCheckpoints = false;
        // try-with-resources closes the walker even if parsing fails; the walker's variables are
        // assigned inside it so they survive past the block.
        try (XMLWalker xr = new XMLWalker(interviewRulebase.getMappingFile())) {
            xr.enterRequiredElement("opa-connector-mapping");
            // Boolean.parseBoolean gives false for a missing attribute or any value other than
            // "true" in any case, so checkpoints default to off.
            supportsCheckpoints = Boolean.parseBoolean(xr.getAttribute("supports-checkpoints"));
            // The optional sections before the adapter mappings are skipped in turn, so the two
            // readers below start past them; this code uses none of their content.
            if (xr.enterElement("allowed-user-types")) {
                xr.skip();
                xr.leaveElement();
            }
            if (xr.enterElement("connection-property-mappings")) {
                xr.skip();
                xr.leaveElement();
            }
            if (xr.enterElement("connection-parameters")) {
                xr.skip();
                xr.leaveElement();
            }

            adapterMappings = RulebaseMappingReader.parseAdapterMapping(xr);
            auditAttrs = RulebaseMappingReader.parseAuditMappings(xr, interviewRulebase.getRulebase());
        }
        Set<String> formsEntities = new HashSet<>();
        Set<String> signatureEntities = new HashSet<>();
        // Fills both sets in place with entity names; the sets are later matched against entity
        // names in parseEntity.
        getEntitiesForFormsAndSignatures(interviewRulebase, formsEntities, signatureEntities);
        return load(interviewRulebase.getRulebase(), adapterMappings, auditAttrs, formsEntities, signatureEntities, supportsCheckpoints);
    }

    /**
     * Scans every declared screen. A form's target entity goes into formsEntities, and a
     * signature's entity goes into signatureEntities. Sets collapse duplicates, so an entity named
     * by several screens is listed once.
     */
    private static void getEntitiesForFormsAndSignatures(InterviewRulebase interviewRulebase, Set<String> formsEntities, Set<String> signatureEntities) {
        List<ScreenTemplate> screenTemplates = interviewRulebase.getScreenRegistry(null).getDeclaredScreens();
        for (ScreenTemplate screenTemplate : screenTemplates) {
            for (FormAttachmentTemplate formAttachmentTemplate : screenTemplate.getFormsToSubmitInfo()) {
                formsEntities.add(formAttachmentTemplate.getTargetEntity().getName());
            }
            for (SignatureAttachmentTemplate signatureAttachmentTemplate : screenTemplate.getSignaturesToSubmitInfo()) {
                signatureEntities.add(signatureAttachmentTemplate.getEntity().getName());
            }
        }
    }

    /**
     * Returns null, not an empty mapping, when adapterMappings is null. Empty adapter mappings and
     * unsupported types are skipped. If two mappings share a type, the later one replaces the
     * earlier input, output or query adapter mapping. Query models accumulate across mappings,
     * with a repeated entity id overwritten.
     */
    public final static OperationMapping load(Rulebase rulebase, List<AdapterMapping> adapterMappings, List<Attribute> auditAttrs, Set<String> formsEntities, Set<String> signatureEntities, boolean supportsCheckpoints) {
        OperationMapping result = null;
        if (adapterMappings != null) {

            LoadSaveOperationModel inputMapping = null;
            LoadSaveOperationModel outputMapping = null;
            // The query map is always created, so a non-null result never has a null query map.
            Map<String, QueryOperationModel> queryModels = new HashMap();
            Map<String, EntityMapping> queryEntityMappings = new HashMap();
            AdapterMapping queryAdapterMapping = null;

            for (AdapterMapping adapterMapping : adapterMappings) {
                if (!adapterMapping.isEmpty()) {
                    MappingType mappingType = adapterMapping.getType();
                    if (SUPPORTED_MAPPING_TYPES.contains(mappingType)) {
                        LOGGER.debug("Creation operation model for mapping type: " + mappingType);
                        if (mappingType == MappingType.QUERY) {
                            queryAdapterMapping = adapterMapping;
                            // Each query entity is modeled on its own, not from a global entity.
                            // The null form and signature sets passed below are never read,
                            // because parseEntity reads them only for OUTPUT mappings.
                            for (EntityMapping entityMapping : adapterMapping.getEntities()) {
                                String entityName = entityMapping.getEntityId();
                                String tableName = entityMapping.getTableName();
                                // Entities without a table query are left out of the query models
                                // entirely.
                                if (entityMapping.getTableQuery() != null) {
                                    List<OperationQueryParameter> requestParameters = parseQueryParameters((GenericIntegrationQueryExpression) entityMapping.getTableQuery(), rulebase);
                                    OperationEntity response = parseEntity(entityMapping, rulebase, adapterMapping, false, null, null, null);
                                    queryModels.put(entityName, new QueryOperationModel(entityName, tableName, requestParameters, response));
                                    queryEntityMappings.put(entityName, entityMapping);
                                }
                            }
                        } else {
                            OperationEntity request = null;
                            OperationEntity response = null;
                            EntityMapping globalMapping = adapterMapping.getGlobalEntityMapping();
                            if (mappingType == MappingType.INPUT) {
                                LOGGER.debug("Building request payload");
                                // Input mappings only describe what is loaded, so just a response
                                // entity is built and the request stays null.
                                response = parseEntity(globalMapping, rulebase, adapterMapping, false, null, formsEntities, signatureEntities);
                                if (response != null && !response.isEmpty()) {
                                    inputMapping = new LoadSaveOperationModel(null, response);
                                }
                            } else if (mappingType == MappingType.OUTPUT) {
                                LOGGER.debug("Building request payload");
                                // The request uses the regular attributes plus attachment groups
                                // and, at the top level only, audit reports. The response below
                                // uses the after-submit attributes, and its true flag leaves out
                                // every attachment property.
                                request = parseEntity(globalMapping, rulebase, adapterMapping, false, auditAttrs, formsEntities, signatureEntities);
                                LOGGER.debug("Building response payload");
                                response = parseEntity(globalMapping, rulebase, adapterMapping, true, null, formsEntities, signatureEntities);
                                // An output model is kept if either direction has content. For
                                // example, an empty request with a non-empty response still
                                // produces a model.
                                if ((request != null && !request.isEmpty()) || (response != null && !response.isEmpty())) {
                                    outputMapping = new LoadSaveOperationModel(request, response);
                                }
                            }
                        }
                    }
                }
            }

            result = new OperationMapping(inputMapping, outputMapping, queryModels, queryAdapterMapping, auditAttrs, supportsCheckpoints);
        }
        return result;
    }

    /**
     * Recursively turns one entity mapping into an OperationEntity. The properties are its
     * attributes, then contained child entities and references, then any attachment groups. The
     * flag useLoadAfterSubmit picks between after-submit and regular attributes and suppresses
     * attachments. Returns null only for a null entity mapping.
     */
    private final static OperationEntity parseEntity(EntityMapping entityMapping, Rulebase rulebase, AdapterMapping adapterMapping, boolean useLoadAfterSubmit, List<Attribute> auditAttrs, Set<String> formsEntities, Set<String> signatureEntities) {
        OperationEntity result = null;
        if (entityMapping != null) {
            String name = entityMapping.getTableName();
            String entityId = entityMapping.getEntityId();
            String containmentRelationshipName = null;
            String containmentRelationshipId = null;
            List<OperationProperty> properties = new ArrayList();

            // Obtain the containment relationship if this is not a top-level entity
            Entity entity = entityMapping.getEntityForMapping(rulebase);
            // Global entities keep both containment values null. For the others, the relationship
            // id comes from the rulebase and the name depends on the mapping type.
            if (!entity.isGlobal()) {
                Relationship containmentRelationship = entity.getContainingRelationship();
                containmentRelationshipId = containmentRelationship.getName();
                Entity parent = containmentRelationship.getSourceEntity();
                EntityMapping parentMapping = adapterMapping.getEntity(parent.getName());
                // Query payloads name the containment by the entity's own table name. Load and
                // save payloads use the link name the parent's mapping gives that relationship.
                if (adapterMapping.getType() == MappingType.QUERY) {
                    containmentRelationshipName = entityMapping.getTableName();
                } else {
                    RelationshipMapping containmentMapping = parentMapping.getRelationshipMapping(containmentRelationshipId);
                    containmentRelationshipName = containmentMapping.getLinkName();
                }
            }
            List<AttributeMapping> attributeMappings = useLoadAfterSubmit ? entityMapping.getAfterSubmitAttributes() : entityMapping.getAttributes();
            if (attributeMappings != null) {
                for (AttributeMapping attributeMapping : attributeMappings) {
                    // Attributes are added in mapping order, before any relationship-derived
                    // property.
                    properties.add(parseAttribute(attributeMapping, rulebase));
                }
            }
            List<RelationshipMapping> relationshipMappings = entityMapping.getRelationships();
            if (relationshipMappings != null) {
                for (RelationshipMapping relationshipMapping : relationshipMappings) {
                    Relationship relationship = relationshipMapping.getRelationshipForMapping(rulebase);
                    // Only the primary direction of each relationship is modeled, so a
                    // relationship and its reverse do not both appear.
                    if (relationship.isPrimaryDirection()) {
                        if (relationship.isContainmentRelationship()) {
                            // Obtain the entity for the target side of the containment relationship
                            EntityMapping targetMapping = relationshipMapping.getTargetEntityMapping();
                            // Audit attributes are not passed down, so audit_reports can only
                            // appear on the entity the top-level call builds.
                            OperationEntity targetEntity = parseEntity(targetMapping, rulebase, adapterMapping, useLoadAfterSubmit, null, formsEntities, signatureEntities);
                            // A contained entity with no properties is dropped, so empty branches
                            // vanish from the payload.
                            if (!targetEntity.isEmpty()) {
                                properties.add(targetEntity);
                            }
                        } else {
                            // Handle as a reference
                            properties.add(parseReference(relationshipMapping, rulebase, adapterMapping));
                        }
                    }
                }
            }
            // Attachment properties exist only in the save request: OUTPUT type and the regular
            // attribute set.
            if (adapterMapping.getType() == MappingType.OUTPUT && !useLoadAfterSubmit) {
                // Each upload group declared on the rulebase entity becomes an ordinary attachment
                // group with all flags false.
                for (UploadGroup uploadGroup : entity.getUploadGroups()) {
                    properties.add(new OperationAttachmentGroup(uploadGroup.getName()));
                }
                // The fixed names generated_forms and signatures mark the groups fed by screens,
                // and each group is added only for entities found in the screen scan.
                if (formsEntities.contains(entity.getName())) {
                    OperationAttachmentGroup attachmentGroup = new OperationAttachmentGroup("generated_forms");
                    attachmentGroup.setGeneratedForms(true);
                    properties.add(attachmentGroup);
                }
                if (signatureEntities.contains(entity.getName())) {
                    OperationAttachmentGroup attachmentGroup = new OperationAttachmentGroup("signatures");
                    attachmentGroup.setSignatures(true);
                    properties.add(attachmentGroup);
                }
                if (auditAttrs != null && !auditAttrs.isEmpty()) {
                    OperationAuditReports auditReports = new OperationAuditReports("audit_reports");
                    properties.add(auditReports);
                }
            }
            result = new OperationEntity(name, entityId, containmentRelationshipName, containmentRelationshipId, properties);
        }
        return result;
    }

    /**
     * Builds one parameter per query parameter, in the expression's order. Each takes the mapped
     * field name and the string form of the value type of the rulebase attribute it points at.
     */
    private final static List<OperationQueryParameter> parseQueryParameters(GenericIntegrationQueryExpression gipExpression, Rulebase rulebase) {
        List<OperationQueryParameter> operationQueryParameters = new ArrayList();

        List<GenericIntegrationQueryParameter> queryParameters = gipExpression.getQueryParameters();
        for (GenericIntegrationQueryParameter queryParameter : queryParameters) {
            String entityName = queryParameter.getEntityId();
            String attributeId = queryParameter.getAttributeId();
            String fieldName = queryParameter.getFieldName();
            int paramIdx = queryParameter.getParamIdx();
            // The entity and attribute ids are resolved against the rulebase only to learn the
            // value type.
            Attribute attribute = rulebase.getEntity(entityName).getAttribute(attributeId);
            String attributeType = AttributeType.toString(attribute.getValueType());
            operationQueryParameters.add(new OperationQueryParameter(fieldName, attributeType));
        }
        return operationQueryParameters;
    }

    /**
     * Pairs the payload field name with the attribute id and the string form of the attribute's
     * value type taken from the rulebase; returns null for a null mapping.
     */
    private final static OperationAttribute parseAttribute(AttributeMapping attributeMapping, Rulebase rulebase) {
        OperationAttribute result = null;
        if (attributeMapping != null) {
            String name = attributeMapping.getFieldName();
            String attributeId = attributeMapping.getAttributeId();
            Attribute attribute = attributeMapping.getAttributeForMapping(rulebase);
            String attributeType = AttributeType.toString(attribute.getValueType());
            result = new OperationAttribute(name, attributeId, attributeType);
        }
        return result;
    }

    /**
     * Models a non-containment relationship as a link to the target entity's table. When the
     * target is not global, the reference also carries the link name its parent uses for
     * containing it, so the target can be located under that parent.
     */
    private final static OperationReference parseReference(RelationshipMapping relationshipMapping, Rulebase rulebase, AdapterMapping adapterMapping) {
        OperationReference result = null;
        if (relationshipMapping != null) {
            String name = relationshipMapping.getLinkName();
            String relationshipId = relationshipMapping.getRelationshipId();
            EntityMapping targetMapping = relationshipMapping.getTargetEntityMapping();
            String targetEntityName = targetMapping.getTableName();
            String targetContainmentName = null;
            // Obtain the containment relationship on the target entity if it references an entity that is not a top-level entity
            Entity target = targetMapping.getEntityForMapping(rulebase);
            if (!target.isGlobal()) {
                Relationship containmentRelationship = target.getContainingRelationship();
                // The containing entity's mapping is looked up in the same adapter mapping, so the
                // link name matches the one parseEntity gives that contained entity.
                EntityMapping sourceMapping = adapterMapping.getEntity(containmentRelationship.getSourceEntity().getName());
                RelationshipMapping containmentMapping = sourceMapping.getRelationshipMapping(containmentRelationship.getName());
                targetContainmentName = containmentMapping.getLinkName();
            }
            result = new OperationReference(name, relationshipId, targetEntityName, targetContainmentName);
        }
        return result;
    }
}
