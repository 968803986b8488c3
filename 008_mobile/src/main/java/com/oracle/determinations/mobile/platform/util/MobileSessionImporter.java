/*
 * Rebuilds session data on the device from a session-data document: the global entity instance
 * first, then any attachments. The root entity is read into instance data through the inherited
 * reader and handed to setData. Attachments are read after that, because they find their entity
 * instances by name in the session. Walker errors and bad attachment content end the import with
 * an XDSException.
 */
package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.exceptions.XDSException;
import com.oracle.determinations.engine.xds.SessionImporter;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

/**
 * Reads the session-data document MobileSessionExporter writes: the global entity instance as the
 * engine's SessionImporter reads it, then the optional attachments element with the files of each
 * upload group instance and the signatures.
 */
public class MobileSessionImporter extends SessionImporter {

  protected MobileSessionImporter() {
    // Use readSessionData
  }

  /**
   * Callers use this static entry point, because the constructor is protected.
   */
  public static void readSessionData(XMLStreamReader reader, Session session) {
    // A fresh importer each time, as the instance data only accumulates.
    new MobileSessionImporter().doReadSessionData(reader, session);
  }

  protected void doReadSessionData(XMLStreamReader reader, Session session) {
    try {
      Rulebase rb = session.getRulebase();
      XMLWalker parser = new XMLWalker(reader);

      // The document must open with session-data and then an entity element whose id is the global
      // entity's name, for example an entity named "household" is rejected when the global entity
      // is "global".
      parser.enterRequiredElement("session-data");
      parser.enterRequiredElement("entity");
      String name = parser.getAttribute("id");
      Entity global = rb.getGlobalEntity();
      if (!name.equals(global.getName())) {
        throw new XDSException("The root entity should be the global entity");
      }
      // The root instance has no parent, hence the null.
      EntityInstanceData rootData = readEntityInstance(parser, global, null);
      parser.leaveElement();

      // As in the engine's importer, the data goes into the session once all of it is read.
      rootData.resolvedInstance = session.getGlobalEntityInstance();
      setData(rootData);

      // The attachments element is optional, and a document without it imports only the entity
      // data.
      if (parser.enterElement("attachments")) {
        readAttachments(parser, session);
        parser.leaveElement();
      }
      parser.leaveElement();
    } catch (XMLWalkerException ex) {
      throw new XDSException("Failed to import session: " + ex.getMessage(), ex);
    }
  }

  /**
   * Upload groups come first: upload-group (name, entity) with one instance element (instance-name)
   * per instance holding its file elements (filename, Base64 content). Then one signature element
   * (filename, entity, instance, Base64 content) per signed instance.
   */
  private void readAttachments(XMLWalker parser, Session session) {
    Rulebase rb = session.getRulebase();
    String element;
    // Each child element is either an upload group or a signature, and anything else ends the
    // import.
    while ((element = parser.enterElement()) != null) {
      if (element.equals("upload-group")) {
        String groupName = parser.getAttribute("name");
        Entity entity = getEntity(rb, parser.getAttribute("entity"));
        // One instance element per entity instance that has files in this group; a group may have
        // none.
        while (parser.enterElement("instance")) {
          EntityInstance inst = getInstance(session, entity, parser.getAttribute("instance-name"));
          List<UploadFile> files = new ArrayList<UploadFile>();
          while (parser.enterElement("file")) {
            String fileName = parser.getAttribute("filename");
            files.add(new UploadFile(decode(parser.getString()), fileName));
            parser.leaveElement();
          }
          // The list is built in full and then set, so each instance gets exactly the files listed
          // under it for this group.
          inst.setUploads(groupName, files);
          parser.leaveElement();
        }
      } else if (element.equals("signature")) {
        String fileName = parser.getAttribute("filename");
        Entity entity = getEntity(rb, parser.getAttribute("entity"));
        EntityInstance inst = getInstance(session, entity, parser.getAttribute("instance"));
        inst.setSignature(new UploadFile(decode(parser.getString()), fileName));
      } else {
        // An unknown element name fails the whole import, rather than being skipped.
        throw new XDSException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, element));
      }
      // Leaves the upload-group or signature element, so the next call to enterElement moves to
      // the following sibling.
      parser.leaveElement();
    }
  }

  private static byte[] decode(String base64) {
    try {
      // Whitespace around the element text, such as line breaks in the document, is trimmed before
      // decoding.
      return Base64.decode(base64.trim());
    } catch (InvalidBase64DataException ex) {
      throw new XDSException("Attachment content is not Base64: " + ex.getMessage(), ex);
    }
  }

  private static Entity getEntity(Rulebase rb, String name) {
    Entity entity = rb.getEntity(name);
    if (entity == null) {
      throw new XDSException("Unknown entity \"" + name + "\" in attachments");
    }
    return entity;
  }

  /**
   * The instances were named when they were read, so the attachments find them by name; the global
   * instance is the session's own.
   */
  private static EntityInstance getInstance(Session session, Entity entity, String name) {
    // The global instance has no name to look up, so the instance attribute is ignored for it.
    if (entity.isGlobal()) {
      return session.getGlobalEntityInstance();
    }
    // A missing name or unknown instance ends the import rather than dropping the attachment.
    EntityInstance inst = entity.getEntityInstance(session, name);
    if (inst == null) {
      throw new XDSException("Cannot find entity instance \"" + name + "\" of entity \"" + entity.getName() + "\" for its attachments");
    }
    return inst;
  }
}
