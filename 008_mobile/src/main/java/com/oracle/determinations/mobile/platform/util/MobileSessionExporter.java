/*
 * Writes an interview session as one session-data XML document. writeSessionData records the
 * locale and goal state, then the global entity instance through SessionExporter with a verbose or
 * default filter, and optionally an attachments section built by writeAttachments. The writer must
 * be fresh, since a start-document is written into it, and it is flushed but not closed.
 */
package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.xds.DefaultExportFilter;
import com.oracle.determinations.engine.xds.SessionExporter;
import com.oracle.determinations.engine.xds.VerboseExportFilter;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.Base64;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class MobileSessionExporter {

  public static void writeSessionData(XMLStreamWriter writer, InterviewGoal goal, boolean verbose, boolean outputAttachments) throws XMLStreamException {
    writer.writeStartDocument();
    writer.writeStartElement("session-data");
    // Sets the default namespace for session-data and all elements nested in it.
    writer.writeNamespace("", "http://xmlns.oracle.com/policyautomation/mobile/12.2.13/sessiondata");
    
    InterviewSession interviewSession = goal.getSession();    
    
    String locale = interviewSession.getLocale();
    String goalState = goal.getGoalState();
    writer.writeAttribute("locale", locale);
    writer.writeAttribute("goal-state", goalState);
    
    Session session = interviewSession.getRuleSession();
    EntityInstance globalEI = session.getGlobalEntityInstance();
    Entity global = globalEI.getEntity();
    writer.writeStartElement("entity");
    writer.writeAttribute("id", global.getName());
    // When verbose is true, VerboseExportFilter is passed; otherwise DefaultExportFilter is.
    SessionExporter.writeEntityInstance(writer, global, globalEI, verbose ? VerboseExportFilter.INSTANCE : DefaultExportFilter.INSTANCE, true);
    writer.writeEndElement();
    if (outputAttachments) {
      writeAttachments(writer, goal);
    }
    writer.writeEndElement();
    writer.writeEndDocument();
    writer.flush();
  }

  /**
   * First writes an upload-group for each entity and group. It holds one instance element per
   * instance with files, and each file element carries its data as Base64 in CDATA. Signature
   * elements for every signed instance follow.
   */
  private static void writeAttachments(XMLStreamWriter writer, InterviewGoal goal) throws XMLStreamException {
    writer.writeStartElement("attachments");
    
    Session session = goal.getSession().getRuleSession();
    for (Entity ent : session.getRulebase().getEntities()) {
      for (UploadGroup uploadGroup : ent.getUploadGroups()) {
        // The upload-group element is not started until some instance actually has files, so a
        // group with no files produces no element. If only the second instance has files, one
        // group containing one instance is written.
        boolean groupOpen = false;
        for (EntityInstance inst : ent.getEntityInstances(session)) {        
          List<UploadFile> files = uploadGroup.getFiles(inst);
          // A null list skips the instance, but an empty list still writes an empty instance
          // element.
          if (files == null) continue;
          if (!groupOpen) {
            writer.writeStartElement("upload-group");
            writer.writeAttribute("name", uploadGroup.getName());
            writer.writeAttribute("entity", ent.getName());
            groupOpen = true;
          }
          writer.writeStartElement("instance");
          writer.writeAttribute("instance-name", inst.getName());
          for (UploadFile f : files) {
            writer.writeStartElement("file");
            writer.writeAttribute("filename", f.getFileName());
            writer.writeCData(Base64.encodeToString(f.getData()));
            writer.writeEndElement();
          }
          writer.writeEndElement();
        }
        // Ends the group only if it was started, which keeps start and end elements balanced.
        if (groupOpen) writer.writeEndElement();
      }
    }
    
    // This second pass runs after all upload groups are written, so signatures always come after
    // them in the output.
    for (Entity ent : session.getRulebase().getEntities()) {
      for (EntityInstance inst : ent.getEntityInstances(session)) {
        if (inst.getSignature() != null) {
          writer.writeStartElement("signature");
          writer.writeAttribute("filename", inst.getSignature().getFileName());
          writer.writeAttribute("entity", inst.getEntity().getName());
          writer.writeAttribute("instance", inst.getName());
          writer.writeCData(Base64.encodeToString(inst.getSignature().getData()));
          writer.writeEndElement();
        }
      }
    }
    writer.writeEndElement();     
  }

}
