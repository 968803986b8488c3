package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.RelationshipType;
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
  * CheckpointInspector as the name suggests, inspects (loads) the contents of a session checkpoint.
  */
public final class CheckpointInspector
{

  /**
   * Load the CheckpointInspector from the given zipped session checkpoint.
   *
   * @param snapshot The input stream from which the session is to be loaded.
   * @return A checkpoint inspector representing the checkpoint data.
   * @throws SessionRestoreException If the metadata or user data is missing, or the session data cannot be read.
   */
public static CheckpointInspector load(final InputStream snapshot)
  {
    try
    {
      // All entries below are read from this one zip, and every entry except the two XML files
      // checked below is optional.
      final FilesContainerWithZip _zip = new FilesContainerWithZip(snapshot);
      final                        CheckpointMetadata metadata;

      // read the session metadata
      try ( InputStream _metaDataStr = _zip.getFileStream("SessionMetadata.xml"))
      {
        // Metadata is required and is read first because reading the user data depends on it.
        if ( _metaDataStr == null )
          throw new SessionRestoreException("Session is missing metadata");
        else
          metadata = CheckpointInspector.readMetadata(_metaDataStr);
      }

      // Read in the user data.
      final InterviewUserData data;
      // User data is read after the metadata because CheckpointLoader.readUserData takes that
      // metadata as input.
      try ( InputStream _dataStr = _zip.getFileStream("UserData.xml"))
      {
        if ( _dataStr == null )
          throw new SessionRestoreException("Session is missing user data.");
        else
          data = CheckpointLoader.readUserData(_dataStr, metadata, _zip);
      }

      // These are attachments recorded in an older version.
      final List<InterviewAttachment> attachments;

      // This returns an empty list, not null, when the checkpoint has no attachments.xml.
      attachments = CheckpointInspector.loadLegacyAttachments(_zip);

      // GoalInfo.json is preferred. The plain GoalInfo entry is read only when the JSON entry is
      // absent, and goalState stays null if neither exists or neither has a "state" key.
      HashMap<String,String> _map = null;
      String goalState = null;
      try ( InputStream _gi = _zip.getFileStream("GoalInfo.json"))
      {
        if (_gi != null) _map = CheckpointLoader.readJsonStringMap(_gi);
      }

      if (_map == null)
      {
        try (final InputStream _gsStr = _zip.getFileStream("GoalInfo"))
        {
          if (_gsStr != null) _map = CheckpointLoader.readStringMap(_gsStr);
        }
      }
      if (_map!=null) goalState=_map.get("state");

      // This is any app data that may have been declared and set on the session.
      JSONObject _appData = null;

      // AppData.json is preferred over the plain AppData entry, and appData stays null if neither
      // is present.
      try ( InputStream _ai = _zip.getFileStream("AppData.json"))
      {
        if (_ai != null) _appData = new JSONObject(_ai);
      }

      if (_appData == null)
      {
        try (final InputStream _stream = _zip.getFileStream("AppData"))
        {
          if (_stream != null) _appData = new JSONObject(CheckpointLoader.readStringMap(_stream));
        }
      }

      return
        new CheckpointInspector(data, goalState, metadata, _appData, attachments);
    }
    catch (SessionRestoreException _srEx)
    {
      // SessionRestoreException is unchecked and would otherwise hit the RuntimeException branch
      // below, so it is rethrown as is instead of being wrapped a second time.
      throw _srEx;
    }
    catch ( IOException | ClassNotFoundException | RuntimeException _ex )
    {
      // Every other read or parse failure becomes a SessionRestoreException, with the original
      // exception kept as the cause.
      throw new SessionRestoreException("Error reading session data: " + _ex.getMessage(), _ex);
    }
  }

  private final InterviewUserData data;
  private final String            goalState;
  private final CheckpointMetadata metadata;
  private final JSONObject        appData;
  private final List<InterviewAttachment> attachments;

  /**
   * Construct a new CheckpointInspector.
   * @param data session user data
   * @param goalState goal state
   * @param metadata session metadata
   * @param appData application specific data
   * @param attachments the legacy attachments for this session
   */
  private CheckpointInspector(final InterviewUserData     data,
                              final String                goalState,
                              final CheckpointMetadata    metadata,
                              final JSONObject            appData,
                              final List<InterviewAttachment>  attachments)
  {
    this.data        = data;
    this.goalState   = goalState;
    // Only the metadata must be non-null. Goal state and app data may legitimately be null.
    this.metadata    = Objects.requireNonNull(metadata);
    this.appData     = appData;
    this.attachments = attachments;
  }

  /**
   * Retrieve the data for the session.
   * @return data for the session
   */
  public InterviewUserData getSessionData()
  {
    return this.data;
  }

  /**
   * Retrieves the goal state.
   * @return non null goal state if it is set in the goal info
   */
  public String getGoalState()
  {
    return this.goalState;
  }

  /**
   * Retrieves the rulebase id.
   * @return rulebase id
   */
  public String getRulebaseId()
  {
    return this.metadata.getRulebaseId();
  }

  /**
   * Retrieves the release version.
   * @return release version
   */
  public String getReleaseVersion()
  {
    return this.metadata.getReleaseVersion();
  }

  /**
   * This is the metadata for all entities, attributes,
   * relationships and upload groups in the whole session
   * @return session metadata
   */
  public CheckpointMetadata getMetadata()
  {
    return this.metadata;
  }

  /**
   * Retrieves the attachments for the session.
   * @return attachments for the session
   */
  public List<InterviewAttachment> getAttachments()
  {
    return this.attachments;
  }

  /**
   * Retrieves the app data for the session.
   * @return appData for the session, may be null
   */
  public JSONObject getAppData()
  {
    return this.appData;
  }

  // metamodel reading
  private static CheckpointMetadata readMetadata(final InputStream metaDataStr)
                     throws XMLWalkerException, SessionRestoreException
  {
    try( final XMLWalker xr = new XMLWalker(metaDataStr) )
    {
      final CheckpointMetadata   metadata = new CheckpointMetadata();

      // The root element must be session-metadata, and the version and rulebase id are read from
      // its attributes.
      xr.enterRequiredElement("session-metadata");

      metadata.setReleaseVersion(xr.getAttribute("product-version"));
      metadata.setRulebaseId(xr.getAttribute("rulebase-id"));

      while (xr.enterElement("ent"))
      {
        final String                entId            = xr.getAttribute("id");
        // The is-inferred attribute defaults to false and is compared case-insensitively, so
        // "TRUE" also counts.
        final boolean               isInferred       = xr.getAttribute("is-inferred", "false").equalsIgnoreCase("true");
        final String                parentEntId      = xr.getAttribute("parent",      null);
        // The entity is registered before its child elements are walked, so its attributes and
        // upload groups can attach to it.
        final EntityMetadata        ent              = metadata.createEntity(entId, parentEntId, isInferred);
        final RelationshipMetadata  containingRel;

        if( parentEntId != null )
        {
          final String                containRelId     = xr.getAttribute("containing-rel-id", null);
          final RelationshipType      containRelType   = RelationshipType.fromText(xr.getAttribute("rel-type", null));

          if( containRelId != null )
          {
            containingRel = metadata.createContainmentRelationship(containRelId, containRelType, parentEntId, entId);
          }
          else
          {
            // Without a containing-rel-id, the containment relationship takes the child entity's
            // id as its own id.
            containingRel = metadata.createContainmentRelationship(entId, containRelType, parentEntId, entId);
          }
          ent.setContainingRelationship(containingRel);
        }

        // This walks every child of the ent element in turn, leaving each one before entering the
        // next.
        for( String el; (el = xr.enterElement() ) != null; xr.leaveElement() )
        {
          switch( el )
          {
            case "attr" :
              {
                final String    attrId    = xr.getAttribute("id");
                final byte      attrType  = AttributeType.fromString(xr.getAttribute("type"));
                final String    text      = xr.getAttribute("text");

                ent.createAttribute(attrId, attrType, text);

                break;
              }

            case "rel" :
              {
                final String relId        = xr.getAttribute("id");
                final RelationshipType relType  = RelationshipType.fromText(xr.getAttribute("type"));
                final String targetEntId  = xr.getAttribute("target-ent");
                final String inferredRelStr = xr.getAttribute("is-inferred", null);
                // A rel with no is-inferred attribute inherits its entity's inferred flag.
                // Otherwise any value other than "true" (ignoring case) gives false.
                final boolean inferredRel   = (inferredRelStr == null ? isInferred
                                                                      : Boolean.parseBoolean(inferredRelStr));

                metadata.createReferenceRelationship(relId, relType, entId, targetEntId, inferredRel);
                break;
              }

            case "upload" :
              {
                final String uploadName = xr.getAttribute("name");
                ent.createUploadGroup(uploadName);

                break;
              }

            default :
              // Any unknown child element aborts the whole restore rather than being skipped.
              throw new SessionRestoreException("Unexpected entity metadata element: " + el);
          }
        }
        xr.leaveElement(); // ent
      }
      // This leaves session-metadata.
      xr.leaveElement();

      // Register each entity with its parent entity
      for( final EntityMetadata entity : metadata.getAllEntities() )
      {
        // This runs only after every ent element has been read, so parent lookups see all entities
        // whatever order they appear in the file.
        final EntityMetadata    parentEntity   = entity.getParentEntity();

        if( parentEntity != null )
        {
          parentEntity.addChildEntity(entity.getName());
        }
      }

      return metadata;
    }
  }


  /**
   * Load all the legacy attachments, as recorded in a saved session
   * @param container files container with all the files in this session
   * @return unmodifiable list of InterviewAttachment. This will be empty if there are no legacy attachments
   * @throws IOException if there is a problem reading the files in the checkpoint.
   * @throws XMLWalkerException if there is a problem parsing the xml data.
   */
  private static List<InterviewAttachment> loadLegacyAttachments(final FilesContainer container) throws IOException, XMLWalkerException
  {
    // attachments.xml is optional, and without it there are no legacy attachments.
    try (final InputStream _str = container.getFileStream("attachments.xml") )
    {
      if( _str == null )
        return Collections.emptyList();

      try( final XMLWalker xr = new XMLWalker(_str) )
      {
        xr.enterElement("attachments");

        final List<InterviewAttachment> attachments = new ArrayList<>();

        while ( xr.enterElement("file") )
        {
          final String filename = xr.getAttribute("filename");
          // Contents are stored under the attachments folder, so filename "a.pdf" is read from
          // "attachments/a.pdf".
          final String path     = "attachments/" + filename;
          final String entityId = xr.getAttribute("owner-entity-id", null);
          final String instanceName = xr.getAttribute("owner-instance-name", null);
          final String     strIsSignature = xr.getAttribute("is-signature", Boolean.toString(false));
          final boolean    isSignature = Boolean.parseBoolean(strIsSignature);

          // An owner instance is used only when both owner attributes are present. Otherwise the
          // attachment belongs to the global instance.
          final InterviewInstanceIdentifier ownerId = (entityId != null && instanceName != null)
                                                      ? new InterviewInstanceIdentifier(entityId, instanceName)
                                                      : InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;

          // contents
          final byte[] contents = container.getFile(path, false);

          final InterviewAttachment file = new InterviewAttachment(filename, contents, ownerId, isSignature);

          // Description and name are optional and stay null when absent.
          file.setDescription(xr.getAttribute("description", null));
          file.setName(       xr.getAttribute("name",        null));

          attachments.add(file);

          xr.leaveElement(); // file
        }
        xr.leaveElement();  // attachments

        // In both cases the caller receives a list it cannot modify.
        return (attachments.isEmpty() ? Collections.<InterviewAttachment>emptyList()
                                      : Collections.unmodifiableList(attachments));
      }
    }
  }
}
