/*
 * Serializes an interview session into an in-memory zip archive. UserData.xml holds the instance
 * tree from the global instance down, followed by every user-set reference relationship.
 * SessionMetadata.xml describes only the entities, attributes, relationships and upload groups
 * that actually appear in that data. Uploaded files and signatures go under attachments/, and the
 * archive also holds GoalInfo.json plus an optional AppData.json. addUserData fills a shared model
 * map as it writes, and addMetadata reads it afterwards, so their call order matters.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.FilesContainerZipWriter;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.VirtualFilesContainer;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.exceptions.SessionPersistenceException;
import com.oracle.determinations.interview.engine.exceptions.UnsupportedException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class SessionPersister
{

  /**
   * Returns the zip bytes. Any exception, including the UnsupportedException below, is rethrown
   * wrapped in SessionPersistenceException with the same message.
   */
  static final byte[] snapshotSession(InterviewGoal goal, InterviewSession session, JSONObject appData)
  {
    try {
      VirtualFilesContainer container = new VirtualFilesContainer();
      InterviewRulebase iRulebase = session.getRulebase();

      // The rulebase ID is written into the metadata as rulebase-id, so a rulebase without one is
      // rejected before anything is written.
      if ( iRulebase.getRulebase().getID() == null ) {
        throw new UnsupportedException("The rulebase needs to be recompiled in the latest version before this feature can be used.");
      }

      // Must run before addMetadata, because it records which entities and members were used.
      Map<Entity,HashSet<Object>> model = addUserData(container, session);
      addMetadata(container, session.getRulebase(), model);

      // When appData is null, AppData.json is simply left out of the archive.
      if (appData != null) {
          container.addFile("AppData.json", appData.toString().getBytes("utf-8"));
      }

      //Create JSONObject for goal info and add it to container
      JSONObject info = new JSONObject()
        .put("id", goal.getId())
        .put("state", goal.getGoalState());
      container.addFile("GoalInfo.json", info.toString().getBytes("utf-8"));

      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      FilesContainerZipWriter.zipFilesContainerToStream( container, bos );

      return bos.toByteArray();
    }
    catch ( Exception ex ) {
      throw new SessionPersistenceException(ex.getMessage(), ex);
    }
  }

  /**
   * Writes one ent element per entity in the model. Because the model is a HashMap, the element
   * order is unspecified.
   */
  private static void addMetadata( VirtualFilesContainer container, InterviewRulebase rb, Map<Entity,HashSet<Object>> model )
    throws Exception
  {
    XMLStringBufferWriter xw = new XMLStringBufferWriter();
    XMLAttributes attrs = new XMLAttributes(4);
    
    attrs.add("product-version", "12.2.27.347");
    attrs.add("rulebase-name", rb.getName());
    attrs.add("rulebase-id", rb.getRulebase().getID());
    
    xw.openElement("session-metadata", attrs);

    for ( Map.Entry<Entity,HashSet<Object>> entry : model.entrySet() ) {
      Entity ent = entry.getKey();
      XMLAttributes entAttrs = new XMLAttributes();
      
      entAttrs.add("id", ent.getName());

      // Only non-global entities have a parent and a containing relationship to describe.
      if ( !ent.isGlobal() ) {
        Relationship containingRel = ent.getContainingRelationship();
        entAttrs.add("parent", ent.getParentEntity().getName());
        entAttrs.add("containing-rel-id", containingRel.getName());
        entAttrs.add("rel-type", containingRel.getRelationshipType().getName());
        // Written as true when the entity is either inferred or can be loaded externally.
        entAttrs.add("is-inferred", ent.isInferred() || ent.canLoadExternally());
      }

      xw.openElement("ent", entAttrs );
        
      // The model sets hold only Attribute, Relationship and UploadGroup objects, as added by
      // writeInterviewEntInst and writeRefRels. That is why the final branch treats the object as
      // an upload group.
      for ( Object attrRelUpload : entry.getValue() ) {
        if ( attrRelUpload instanceof Attribute ) {
          Attribute attr = (Attribute)attrRelUpload;
          // Attribute text is taken in the rulebase's default locale, using the basic sentence
          // form.
          xw.writeElement("attr", new String[] { "id", "type", "text" }, new String[] { attr.getName(), AttributeType.toString(attr.getValueType()), attr.getStaticText(ent.getRulebase().getDefaultLocale(), SentenceForm.BASIC) });
        }
        else if ( attrRelUpload instanceof Relationship ) {
          Relationship rel = (Relationship)attrRelUpload;
          xw.writeElement("rel", new String[] { "id", "type", "target-ent", "is-inferred" }, new String[] { rel.getName(), rel.getRelationshipType().getName(), rel.getTargetEntity().getName(), (Boolean.toString(rel.getInferencingType().isInferred())) });
        }
        else {
          UploadGroup upload = (UploadGroup)attrRelUpload;
          xw.writeElement("upload", new String[] { "name" }, new String[] { upload.getName() } );          
        }
      }

      xw.closeElement("ent");
    }

    xw.closeElement("session-metadata");

    container.addFile("SessionMetadata.xml", xw.getContents().getBytes("UTF-8"));
  }

  /**
   * Writes the global instance tree recursively, then the reference relationships for all
   * instances. It returns the model built during both steps.
   */
  private static Map<Entity,HashSet<Object>> addUserData( VirtualFilesContainer container, InterviewSession session )
    throws Exception
  {
    HashMap<Entity,HashSet<Object>> model = new HashMap<>();

    XMLStringBufferWriter xw = new XMLStringBufferWriter();

    Rulebase rb = session.getRulebase().getRulebase();

    xw.openElement("user-data");
    
    writeInterviewEntInst(xw, container, session.getRuleSession().getGlobalEntityInstance(), model);
    writeRefRels(xw, session.getRuleSession(), rb, model);
    
    xw.closeElement("user-data");

    container.addFile("UserData.xml", xw.getContents().getBytes("UTF-8"));

    return model;
  }

  /**
   * Recursive and depth-first. The entity is registered in the model before any values are
   * checked, so every visited entity gets an ent element in the metadata, even with no values.
   */
  private static void writeInterviewEntInst( XMLStringBufferWriter xw, VirtualFilesContainer container, EntityInstance inst, Map<Entity,HashSet<Object>> model )
  {
    Entity ent = inst.getEntity();
    String instTag = ent.isGlobal() ? "global-inst" : "inst";
    HashSet<Object> attrs = model.get(ent);

    if ( attrs == null ) {
      attrs = new HashSet<>();
      model.put(ent, attrs);
    }

    xw.openElement(instTag, new String[] { "name" }, new String[] { inst.getName() });

    for ( Attribute attr : ent.getAttributes() ) {
      // Uses the same filter as SerialSessionData.extractData: the value must be known and either
      // user-set or the identifying attribute of an inferred entity.
      if ( !attr.isUnknown(inst) && ( attr.isUserSet(inst) || ( ent.isInferred() && ent.getIdentifyingAttribute() == attr ) ) ) {
        attrs.add(attr);
        xw.openElement("attr", new String[] { "id" }, new String[] { attr.getName() });
        // Values are written with the GMT time zone.
        AttributeValueXmlUtils.writeAttributeValue(attr.getValue(inst), attr.getValueType(), xw, TimeZone.getTimeZone("GMT"), true);
        xw.closeElement("attr");
      }
    }
    for (UploadGroup group : ent.getUploadGroups()) {
      List<UploadFile> files = inst.getUploads(group);
      // A group whose upload list is null is skipped. An empty list still writes an upload element
      // and registers the group.
      if (files != null) {
        attrs.add(group);
        xw.openElement("upload", new String[] { "group-name" }, new String[] { group.getName() });
        for (UploadFile f : files) {
          // The archive path comes from the file id and extension. For example, id 42 with
          // extension pdf becomes attachments/42.pdf.
          String archivePath = "attachments/" + f.getId() + '.' + f.getFileExtension();
          container.addFile(archivePath, f.getData());
          xw.writeElement("file", new String[] { "location", "file-name" }, new String[] { archivePath, f.getFileName() } );
        }
        xw.closeElement("upload");
      }
    }
    
    // The signature is stored like an upload, but it is not added to the model.
    UploadFile sig = inst.getSignature();
    if (sig != null) {
        String archivePath = "attachments/" + sig.getId() + '.' + sig.getFileExtension();
        container.addFile(archivePath, sig.getData());
        xw.writeElement("signature", new String[] { "location", "file-name" }, new String[] { archivePath, sig.getFileName() } );
    }

    // Writes one ent element per child entity with its completeness flag, even when that entity
    // has no child instances.
    for ( Entity childEnt : ent.getChildEntities() ) {
      XMLAttributes xmlAttrs = new XMLAttributes(2);

      xmlAttrs.add("id", childEnt.getName());
      xmlAttrs.add("complete", inst.isContainmentComplete(childEnt));

      xw.openElement("ent", xmlAttrs);

      for ( EntityInstance childInst : inst.getChildren(childEnt) ) {
        writeInterviewEntInst(xw, container, childInst, model);
      }

      xw.closeElement("ent");
    }

    xw.closeElement(instTag);
  }
  
  /**
   * Writes a flat list covering all instances of all entities. Each written relationship is
   * registered in the model under its source entity.
   */
  private static void writeRefRels( XMLStringBufferWriter xw, Session session, Rulebase rb, Map<Entity,HashSet<Object>> model)
  {
    xw.openElement("ref-rels");

    for ( Entity ent : rb.getEntities() ) {
      for ( EntityInstance inst : ent.getEntityInstances(session) ) {
        // Store reference relationships
        for ( Relationship rel : ent.getRelationships() ) {
          if ( rel.isPrimaryDirection() && !rel.isContainmentRelationship() && rel.isKnown(inst) && ( rel.isUserSet(inst) || ( ent.isInferred() && ent.getIdentifyingRelationship() == rel ) ) ) {
            HashSet<Object> entData = model.get(rel.getSourceEntity());

            if ( entData == null ) {
              entData = new HashSet<>();
              model.put(rel.getSourceEntity(), entData);
            }

            entData.add(rel);

            XMLAttributes xmlAttrs = new XMLAttributes(5);

            xmlAttrs.add("id", rel.getName());
            xmlAttrs.add("src-inst-name", inst.getName());

            xw.openElement("rel", xmlAttrs);

            // Only known targets are written, each identified by instance name.
            for ( EntityInstance relInst : rel.getKnownTargets(inst) ) {
              xw.writeElement("target", new String[] { "inst-name" }, new String[] { relInst.getName()} );
            }

            xw.closeElement("rel");
          }
        }
      }
    }

    xw.closeElement("ref-rels");
  }
}
