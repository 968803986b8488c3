/*
 * Reads a zipped checkpoint snapshot and keeps the user data, goal state, metadata, application
 * data and legacy attachments stored in it. load wraps the stream in a zip-backed container and
 * reads SessionMetadata.xml first, because parsing UserData.xml needs that metadata. It then reads
 * the optional entries, trying the JSON goal and app-data entries before their older plain-map
 * forms. Every failure during loading reaches the caller as a SessionRestoreException. The private
 * constructor fixes all values, and the getters return them unchanged.
 */
package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.interview.InterviewAttachmentType;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * An inspector that can extract high-level information from
 * a checkpoint.
 *
 */
public final class CheckpointInspector
{
    /** Loads inspector data from the given snapshot.
     *
     * @param snapshot - the snapshot to read data from
     * @return the snapshot inspector
     * @throws SessionRestoreException if the snapshot data could not be read
     */
    public static CheckpointInspector load(InputStream snapshot) {
        // The two catch clauses below pass a SessionRestoreException through unchanged, so
        // missing-entry messages are not wrapped a second time; I/O, class-loading and runtime
        // errors are wrapped with their message added.
        try {
            FilesContainerWithZip container = new FilesContainerWithZip(snapshot);
            CheckpointMetadata metadata;
            // Metadata is required and is read before user data, because readUserData takes the
            // parsed metadata; a missing entry ends the load.
            try (InputStream metaDataStr = container.getFileStream("SessionMetadata.xml")) {
                if (metaDataStr != null)
                    metadata = readMetadata(metaDataStr);
                else
                    throw new SessionRestoreException("Session is missing metadata");
            }

            InterviewUserData userData;
            // User data is required; it is parsed with the metadata and the container passed
            // along.
            try (InputStream xmlData = container.getFileStream("UserData.xml")) {                
                if (xmlData != null) 
                    userData = CheckpointLoader.readUserData(xmlData, metadata, container);
                else 
                    throw new SessionRestoreException("Session is missing user data.");
            }

            // When attachments.xml is absent this is an empty list, not null, so getAttachments
            // never returns null.
            List<InterviewAttachment> attachments = loadLegacyAttachments(container); // for backwards compatibility

            // goalInfo stays null when GoalInfo.json is absent, and that null is what triggers the
            // fallback to the plain GoalInfo entry.
            HashMap<String, String> goalInfo = null;
            try (InputStream goalStream = container.getFileStream("GoalInfo.json")) {
                if (goalStream != null) {
                    goalInfo = CheckpointLoader.readJsonStringMap(goalStream);
                }
            }
            if (goalInfo == null) {
                // also check non-json version
                try (InputStream goalStream = container.getFileStream("GoalInfo")) {
                    if (goalStream != null)
                        goalInfo = CheckpointLoader.readStringMap(goalStream);
                }
            }
            // Only the "state" key is kept; the result is null when neither goal entry exists or
            // the key is missing.
            String goalState = goalInfo == null ? null : goalInfo.get("state");

            // App data follows the same JSON-first order as goal info; the plain AppData entry is
            // read as a string map and then wrapped in a JSONObject.
            JSONObject appData = null;
            try (InputStream appDataStream = container.getFileStream("AppData.json")) {
                if (appDataStream != null)
                    appData = new JSONObject(appDataStream);
            }
            if (appData == null) {
                try (InputStream appDataStream = container.getFileStream("AppData")) {
                    if (appDataStream != null)
                        appData = new JSONObject(CheckpointLoader.readStringMap(appDataStream));
                }
            }

            // goalState and appData may be null here; metadata cannot be, because readMetadata
            // always returns an instance or throws.
            return new CheckpointInspector(
                userData, goalState, metadata, appData, attachments
            );
        } catch (SessionRestoreException ex) {
            throw ex;
        } catch (IOException | ClassNotFoundException | RuntimeException ex) {
            throw new SessionRestoreException("Error reading session data: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Returns the data stored in the snapshot.
     * 
     * @return an {@code InterviewUserData} instance
     */
    public InterviewUserData getSessionData() {
        return this.data;
    }
    
   /**
    * Returns the goal state of the interview when the snapshot was created.
    * 
    * @return the goal state, or {@code null} 
     *  if nothing is recorded
    */
    public String getGoalState() {
        return this.goalState;
    }
    
    /**
     * Returns the rulebase identifier on which the interview session is based.
     *
     * @return the rulebase identifier
     */
    public String getRulebaseId() { return this.metadata.getRulebaseId(); }

    /**
     * Returns the release version of the rulebase on which the interview session is based.
     *
     * @return the release version
     */
    public String getReleaseVersion() { return this.metadata.getReleaseVersion(); }

    
    /**
     * Returns the metadata stored in the snapshot.
     * 
     * @return a {@code CheckpointMetadata} instance
     */
    public CheckpointMetadata getMetadata() {
        return this.metadata;
    }
    
    /**
     * Returns a collection of attachments stored in the snapshot for backwards compatibility.
     *
     * @return a collection of {@code InterviewAttachment}s,
     *  or an empty collection if no attachments were found
     */
    public List<InterviewAttachment> getAttachments() {
        return this.attachments;
    }
    
    /**
     * Returns custom session data stored in the snapshot.
     * 
     * @return the custom session data, or {@code null} if no data was stored
     */
    public JSONObject getAppData() {
        return this.appData;
    }
    
    /**
     * requireNonNull on metadata keeps getRulebaseId and getReleaseVersion from failing on a null
     * field.
     */
    private CheckpointInspector(
        InterviewUserData data,
        String goalState,
        CheckpointMetadata metadata,
        JSONObject appData,
        List<InterviewAttachment> attachments
    ) {
        this.data = data;
        this.goalState = goalState;
        this.metadata = Objects.requireNonNull(metadata);
        this.appData = appData;
        this.attachments = attachments;
    }
    
    /**
     * Expects a session-metadata root element holding ent elements, each with attr, rel and upload
     * children; any other child element aborts the parse, and parent-to-child links are added only
     * after the whole document has been read.
     */
    private static CheckpointMetadata readMetadata(InputStream metaDataStr)
        throws XMLWalkerException, SessionRestoreException
    {
        CheckpointMetadata metadata;
        
        try (XMLWalker xr = new XMLWalker(metaDataStr)) {
            metadata = new CheckpointMetadata();

            xr.enterRequiredElement("session-metadata");

            metadata.setReleaseVersion(xr.getAttribute("product-version"));
            metadata.setRulebaseId(xr.getAttribute("rulebase-id"));

            while (xr.enterElement("ent")) {
                String entId = xr.getAttribute("id");
                // A missing is-inferred attribute counts as false, and the comparison ignores
                // case, so "TRUE" also marks the entity as inferred.
                boolean isInferred = xr.getAttribute("is-inferred", "false").equalsIgnoreCase("true");
                // A null parent marks a top-level entity, which gets no containment relationship.
                String parentEntId = xr.getAttribute("parent", null);

                EntityMetadata ent = metadata.createEntity(entId, parentEntId, isInferred);

                if (parentEntId != null) {
                    String containRelId = xr.getAttribute("containing-rel-id", null);
                    RelationshipType containRelType = RelationshipType.fromText(xr.getAttribute("rel-type", null));

                    RelationshipMetadata containingRel;

                    // With no containing-rel-id, the child's own id is used as the relationship
                    // id; for example ent id="address" parent="person" registers a containment
                    // relationship keyed "address".
                    if (containRelId != null) {
                        containingRel = metadata.createContainmentRelationship(
                            containRelId,
                            containRelType,
                            parentEntId,
                            entId
                        );
                    } else {
                        containingRel = metadata.createContainmentRelationship(
                            entId,
                            containRelType,
                            parentEntId,
                            entId
                        );
                    }

                    ent.setContainingRelationship(containingRel);
                }

                String elementName;

                // The unnamed enterElement returns the next child's name, or null when there are
                // no more children, which ends the loop.
                while ((elementName = xr.enterElement()) != null) {
                    switch (elementName) {
                        case "attr": {
                            String attrId = xr.getAttribute("id");
                            byte attrType = AttributeType.fromString(xr.getAttribute("type"));
                            String text = xr.getAttribute("text");

                            ent.createAttribute(attrId, attrType, text);
                        }
                        break;

                        case "rel": {
                            String relId = xr.getAttribute("id");
                            RelationshipType relType =  RelationshipType.fromText(xr.getAttribute("type"));
                            String targetEntId = xr.getAttribute("target-ent");

                            String inferredRelStr = xr.getAttribute("is-inferred", null);
                            // A rel without its own is-inferred flag inherits the entity's flag;
                            // on an inferred entity, a rel with no flag is inferred, while
                            // is-inferred="false" makes it not inferred.
                            boolean inferredRel = inferredRelStr == null ? isInferred : Boolean.parseBoolean(inferredRelStr);

                            // Reference relationships are registered on the metadata with the
                            // current entity as their source, not on the entity object.
                            metadata.createReferenceRelationship(
                                relId,
                                relType,
                                entId,
                                targetEntId,
                                inferredRel
                            );
                        }
                        break;

                        case "upload": {
                            String uploadName = xr.getAttribute("name");

                            ent.createUploadGroup(uploadName);
                        }
                        break;

                        default:
                            // This exception is not wrapped by load, so callers see this exact
                            // message.
                            throw new SessionRestoreException("Unexpected entity metadata element: " + elementName);
                    }

                    // Each entered element must be left again so the walker stays at the right
                    // depth for the next sibling; the calls at the two levels below close the ent
                    // and root elements.
                    xr.leaveElement();
                }

                xr.leaveElement();
            }

            xr.leaveElement();

            // getAllEntities yields entities in hierarchy order, and each entity whose
            // getParentEntity is non-null is recorded by name on that parent.
            for (EntityMetadata entity : metadata.getAllEntities()) {
                EntityMetadata parentEntity = entity.getParentEntity();

                if (parentEntity != null)
                    parentEntity.addChildEntity(entity.getName());
            }                    
        }
        
        return metadata;
    }

    /** Loads all the interview attachments from the attachments.xml and their
     *  corresponding files from this container.
     *
     * @return a list containing all the interview attachments
     * @throws IOException if an error occurs while reading attachments/a file
     * @throws XMLWalkerException if an error occurs while reading attachments.xml
     */
    private static List<InterviewAttachment> loadLegacyAttachments(FilesContainer container)
        throws IOException, XMLWalkerException
    {
        try (InputStream attachmentsStream = container.getFileStream("attachments.xml")) {
            // Returning early still closes the stream through try-with-resources.
            if (attachmentsStream == null)
                return Collections.emptyList();

            try (XMLWalker xr = new XMLWalker(attachmentsStream)) {
                // The root element is entered without the required check used for
                // session-metadata.
                xr.enterElement("attachments");

                List<InterviewAttachment> attachments = new ArrayList<>();

                while (xr.enterElement("file")) {
                    String fileName = xr.getAttribute("filename");
                    // Attachment contents are stored under an attachments/ folder inside the
                    // container, keyed by the filename attribute.
                    String path = "attachments/" + fileName;

                    String entityId = xr.getAttribute("owner-entity-id", null);
                    String instanceName = xr.getAttribute("owner-instance-name", null);

                    String strIsSignature = xr.getAttribute("is-signature", Boolean.toString(false));
                    boolean isSignature = Boolean.parseBoolean(strIsSignature);

                    // An owner is only specific when both entity id and instance name are present;
                    // if either is missing, the attachment belongs to the global identifier.
                    InterviewInstanceIdentifier ownerId =
                            (entityId != null && instanceName != null)
                            ? new InterviewInstanceIdentifier(entityId, instanceName)
                            : InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;

                    byte[] contents = container.getFile(path, false);
                    InterviewAttachment file = new InterviewAttachment(
                            fileName,
                            contents,
                            ownerId,
                            isSignature ? InterviewAttachmentType.Signature : InterviewAttachmentType.Upload
                    );

                    file.setDescription(xr.getAttribute("description", null));
                    file.setName(xr.getAttribute("name", null));

                    attachments.add(file);

                    xr.leaveElement();
                }

                xr.leaveElement();

                // An empty result returns the shared immutable empty list; otherwise the caller
                // gets a read-only view.
                return attachments.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(attachments);
            }
        }
    }
    
    
    private final InterviewUserData data;
    private final String goalState;
    private final CheckpointMetadata metadata;
    private final JSONObject appData;
    private final List<InterviewAttachment> attachments;
}
