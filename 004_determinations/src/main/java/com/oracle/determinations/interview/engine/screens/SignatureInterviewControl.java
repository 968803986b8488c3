/*
 * Tracks the signature captured by one screen control. initialise builds the control id, loads the
 * stored signature of the context's entity instance as both the current and the original value,
 * and picks the clear-button text. setSignature and removeSignature change only the current value,
 * so signatureChanged compares the two references. Long incoming file names are shortened by
 * cleanupName before being wrapped in an UploadFile.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.util.json.JSONObject;

public final class SignatureInterviewControl extends InterviewControl {

  private UploadFile currentSignature = null;
  private UploadFile oldSignature = null;
  private String id;

  private String clearButtonRawText;

  /**
   * Upper bound on a stored file name's length, used by cleanupName; a value of zero or less would
   * turn shortening off.
   */
  private int maxNameLength = 100;

  @Override
  void initialise() {

    super.initialise();
    
    InterviewInstanceIdentifier context = getContext();
    this.id = generateId(context, this.controlTemplate);


    InterviewSession session = super.getScreen().getInterviewSession();
    EntityInstance inst = context.findEntityInstance(session);
    // Both fields point at the same object, so signatureChanged starts out false; both are null
    // when no entity instance is found for the context.
    currentSignature = oldSignature = (inst != null ? inst.getSignature() : null);

    InterviewRulebase rb = getInterviewSession().getRulebase();
    // On the JSON path a clear-button-text property on the template overrides the locale's
    // message; the other path reads only the locale message bundle.
    if (rb.useJSONInterview()) {
      JSONObject msgJSON = rb.getJsonConfig("messages." + getInterviewSession().getLocale() + ".json");
      clearButtonRawText = (String)controlTemplate.getControlProperty("clear-button-text",
                                                                      msgJSON.getString(
                                                                        "signature-button-clear-text"));
    } else {
      clearButtonRawText = rb.getMessages(getInterviewSession().getLocale()).getString("signature-button-clear-text");
    }
  }

  @Override
  public String getId() {
      return id;
  }

  /**
   * Example: entity id "person", instance name "p1" and template index 3 give
   * "person_p1_signature_3".
   */
  public static String generateId(InterviewInstanceIdentifier context,ControlTemplate controlTemplate){
    return
          context.getEntityId()  + "_" +
          context.getInstanceName() + "_" +
          "signature_" + controlTemplate.getIndex();
  }

  public boolean signatureChanged() {
    // Reference comparison: false unless a new signature was set or the signature was removed.
    return currentSignature != oldSignature;
  }

  public boolean isMandatory() {
    // isEditable already rules out READ_ONLY, so this also needs the state to be exactly ENABLED.
    return isEditable() && getControlState() == ControlState.ENABLED;
  }

  public UploadFile getSignature(){
    return currentSignature;
  }

  public void removeSignature(){
    this.currentSignature = null;

  }

  public UploadFile getOldSignature() {
    return oldSignature;
  }

  /**
   * Replaces only the current signature; oldSignature keeps the value loaded in initialise, which
   * makes signatureChanged true from here on.
   */
  public void setSignature(String filename, byte[] signature) {
    String name = cleanupName(filename);
    this.currentSignature = new UploadFile(signature,name);
  }

  public String getClearButtonRawText() {
    return clearButtonRawText;
  }

  public boolean isReadOnly() {
    return getControlState() == ControlState.READ_ONLY;
  }

  public boolean isEditable() {
    return isVisible() && !isReadOnly();
  }


  /**
   * filename must not be null, because its length is read first; names within the limit come back
   * unchanged.
   */
  private String cleanupName(String name) {
    if (maxNameLength > 0 && name.length() > maxNameLength) {
      InterviewInstanceIdentifier context = getContext();
      String entId = context.getEntityId();
      String instId = context.getInstanceName();

      // Example: entity id "ent", instance name "ent_1" and name "ent_ent_1_sig.png" give indexOf
      // 0, so "ent_" is cut and "ent_1_sig.png" remains.
      if (instId.contains(entId) && name.contains(entId) && name.contains(instId)) {
        // drop the first occurrence of the entity id together with the character that follows it
        name = name.substring(0, name.indexOf(entId)) + name.substring(name.indexOf(entId) + entId.length() + 1);
      } else {
        // replace all - " " "_" chars in entity id string
        String shortEntId = entId.replaceAll("-| |_", "");
        name = name.replace(entId,shortEntId);
      }

      // Each step runs only while the name is still too long; the final cut keeps the last
      // maxNameLength characters, so a file extension at the end survives.
      if (name.length() > maxNameLength) {
        // replace all - " " "_" chars in instance name string
        String shortInstId = instId.replaceAll("-| |_", "");
        name = name.replace(instId,shortInstId);

        if (name.length() > maxNameLength) {
          // last ditch - limit the name
          name = name.substring(name.length()-maxNameLength);
        }
      }
    }
    return name;
  }
}
