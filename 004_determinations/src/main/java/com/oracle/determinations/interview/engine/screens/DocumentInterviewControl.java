/*
 * Reads a document control's settings from its DocumentControlTemplate when the control is
 * initialised and caches them in fields that the getters return. The MIME type comes from the
 * document type, and the download file name comes from the template's file name after attribute
 * substitution. When no file name is set, the name of the matching document template in the
 * session locale's registry is used instead. Every field stays null until initialise has run.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.docgen.DocGenUtils;
import com.oracle.determinations.interview.engine.docgen.DocumentTemplate;
import com.oracle.determinations.interview.engine.screens.template.DocumentControlTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;

public final class DocumentInterviewControl extends InterviewControl
{
  private String documentId;
  private String documentType;
  private String documentDisposition;
  private String documentFileName;
  private String mimeType;
  
  @Override
  void initialise()
  {
    super.initialise();
    // The control template must be a DocumentControlTemplate, or this cast throws
    // ClassCastException.
    DocumentControlTemplate ctrl = (DocumentControlTemplate)super.getControlTemplate();
    documentId = ctrl.getDocumentId();
    documentType = ctrl.getDocumentType();
    documentDisposition = ctrl.getDocumentDisposition();
    mimeType = DocGenUtils.getMimeTypeForDoc(documentType);
    
    InterviewSession session = getInterviewSession();
    InterviewRulebase rulebase = session.getRulebase();
    String docId = ctrl.getDocumentId();
    // The template is looked up in the registry for the session's locale and is used only for the
    // fallback name below.
    DocumentTemplate template = rulebase.getDocumentRegistry(session.getLocale()).getDocumentById(docId);
    String fileName = ctrl.getDocumentFileName();
    
    if (fileName != null && fileName.length() > 0) {
      EntityInstance subInst = RuleSessionUtils.getSubstitutionContext(this);
      // Substitution is resolved against the entity instance that RuleSessionUtils picks as this
      // control's substitution context.
      fileName = SubstitutionUtils.getSubstitutedText(fileName, subInst);
      fileName = fileName.trim();  // Trim the text after the substitution, allowing for leading or trailing space in the generated value
    }
    // This handles a file name that was null or empty from the start, and also one that became
    // empty after substitution and trimming. For example, a substituted value of "  " trims to "",
    // so the template name is used.
    if (fileName == null || fileName.length() == 0) {
      fileName = template.getName();   // Fall back to the document template name for the filename
    }
    documentFileName = fileName;
  }
  
  public String getDocumentId() {
    return documentId;
  }

  public String getDocumentType() {
    return documentType;
  }

  public String getDocumentDisposition()
  {
    return documentDisposition;
  }

  public String getDocumentFileName()
  {
    return documentFileName;
  }
  
  public String getMimeType() {
    return mimeType;
  }
  
}
