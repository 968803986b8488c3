/*
 * Turns the current screen of an interview goal into one JSON object for the client.
 * buildJSONScreen creates a writer for each call, and the writer captures the goal, the session
 * context, and the rulebase and time zone of the goal's session. writeScreen writes the screen's
 * own members, then calls writeStages on the screen order tree and writeControls on the control
 * tree. writeControl adds the members of each control's kind and recurses into child containers,
 * so the whole control tree ends up nested under "controls" or "instances". Instance identifiers
 * and attribute values are converted by JSONSessionData using the captured rulebase and time zone.
 */
package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemContainerInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.AttributeExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.ContainerInterviewControl;
import com.oracle.determinations.interview.engine.screens.ControlStateRule;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.ServerEvalExpression;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.StateExpression;
import com.oracle.determinations.interview.engine.screens.TextInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.TimeOfDayInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Map;
import java.util.TimeZone;

/**
 *  JSONScreenWriter writes the screen of a goal as the JSON the client renders: the screen's
 *  captions and settings, its "stages" (the screen order, with the goal state of each screen to
 *  navigate to) and its "controls". Every control has an "id", a "type" (its class name without
 *  the "InterviewControl" ending, for example "TextInput" or "EntityCollect"), its texts, its
 *  "context" instance, its "state" and the rules that change its state, plus the members of its
 *  kind. Texts are written substituted ("text") and raw ("rawText"), whose tokens the client can
 *  substitute from the data that JSONDataWriter writes. Values are in the form of
 *  {@link JSONSessionData}.
 */
public final class JSONScreenWriter {
  /**
   * The goal whose current screen is written; it also supplies the screen order and the goal state
   * that each stage navigates to.
   */
  private final InterviewGoal goal;
  /**
   * Session state that gives visited screens, screen and CAPTCHA completion, and the URIs of
   * resources, documents, CAPTCHAs and attachments.
   */
  private final SessionContext context;
  /**
   * The rulebase and time zone are read once in the constructor from the goal's session. The
   * rulebase resolves every instance identifier, and the time zone converts every date and time
   * value written below.
   */
  private final Rulebase rb;
  private final TimeZone tz;
  
  private JSONScreenWriter(final InterviewGoal goal, final SessionContext context) {
    this.goal = goal;
    this.context = context;
    this.rb = goal.getSession().getRulebase().getRulebase();
    this.tz = goal.getSession().getRulebase().getTimeZone();
  }
  
  /**
   * @param beforeFence true when the screen is at or before the interview fence, so that its data
   *        can no longer be changed
   */
  public static JSONObject buildJSONScreen(final InterviewGoal goal, final SessionContext context, final boolean beforeFence) {
    // A new writer is made on each call, so nothing is carried over from one screen to the next.
    return new JSONScreenWriter(goal, context).writeScreen(beforeFence);
  }
  
  /**
   * The goal's screen is read once here; the stage flags below compare against the screen's id
   * again through the goal.
   */
  private JSONObject writeScreen(final boolean beforeFence) {
    InterviewScreen screen = goal.getScreen();
    // isRandomAccess comes from the session rather than the screen; every other flag, caption and
    // layout setting here is read from the screen itself, each caption in its substituted and raw
    // form.
    JSONObject json = new JSONObject().put("id", screen.getId())
                                      .put("name", screen.getName())
                                      .put("title", screen.getTitle())
                                      .put("rawTitle", screen.getRawTitle())
                                      .put("context", this.instanceId(screen.getContext()))
                                      .put("action", screen.getScreenAction().toString())
                                      .put("isBeforeInterviewFence", beforeFence)
                                      .put("isAutomatic", screen.isAutomatic())
                                      .put("isRandomAccess", goal.getSession().isRandomAccessInterview())
                                      .put("serverValidate", screen.serverValidate())
                                      .put("useDynamicErrors", screen.useDynamicErrors())
                                      .put("hasBackButton", screen.hasBackButton())
                                      .put("backCaption", screen.getBackCaption())
                                      .put("rawBackCaption", screen.getRawBackCaption())
                                      .put("submitCaption", screen.getSubmitCaption())
                                      .put("rawSubmitCaption", screen.getRawSubmitCaption())
                                      .put("restartCaption", screen.getRestartCaption())
                                      .put("rawRestartCaption", screen.getRawRestartCaption())
                                      .put("exitCaption", screen.getExitCaption())
                                      .put("rawExitCaption", screen.getRawExitCaption())
                                      .put("exitUrl", screen.getExitURL())
                                      .put("exitUrlTarget", screen.getExitURLTarget())
                                      .put("questionLayout", screen.getQuestionLayout())
                                      .put("questionWidth", screen.getQuestionWidth())
                                      .put("buttonPosition", screen.getButtonPosition())
                                      .put("hideProgressStages", screen.isHideProgressStages());
    // Adds "properties" only when the screen has any; see putProperties.
    this.putProperties(json, screen.getProperties());
    // The client sends the location it collects as these two attributes of the global instance.
    if (screen.collectLocation()) {
      // A missing attribute gives a null id instead of a call to getName on null.
      json.put("latitudeAttributeId", screen.getLatitudeAttribute() != null ? screen.getLatitudeAttribute().getName() : null)
          .put("longitudeAttributeId", screen.getLongitudeAttribute() != null ? screen.getLongitudeAttribute().getName() : null);
    }
    // Stages and controls are written last, each as a whole tree from its root.
    json.put("stages", this.writeStages(goal.getScreenOrderInstance()));
    json.put("controls", this.writeControls(screen));
    return json;
  }
  
  /**
   * Folders hold their items; each screen gives the goal state that shows it.
   */
  private JSONArray writeStages(final ScreenOrderItemContainerInstance container) {
    // Recursive: each folder nests its own array under "items", so the JSON keeps the depth of the
    // screen order.
    JSONArray stages = new JSONArray();
    for (ScreenOrderItemInstance item : container.items()) {
      JSONObject jItem = new JSONObject().put("text", item.getText())
                                         .put("rawText", item.getRawText())
                                         .put("context", this.instanceId(item.getContext()));
      // An item that is neither a screen nor a folder keeps only its text and context, with no
      // "type" member.
      if (item instanceof ScreenOrderScreenInstance) {
        ScreenOrderScreenInstance screenItem = (ScreenOrderScreenInstance) item;
        String screenId = screenItem.getScreen().getId();
        // goalState is computed through investigateFrom for every screen stage, so the client can
        // jump to any stage. isCurrent is true where the stage's id equals the current screen's
        // id, and isComplete is decided by JSONController from the session context.
        jItem.put("type", "screen")
             .put("screenId", screenId)
             .put("goalState", goal.investigateFrom(screenId).getGoalState())
             .put("isCurrent", screenId.equals(goal.getScreen().getId()))
             .put("shouldShow", screenItem.shouldShow())
             .put("isVisited", context.hasVisitedScreen(screenId))
             .put("isComplete", JSONController.isScreenComplete(context, screenItem));
      } else if (item instanceof ScreenOrderItemContainerInstance) {
        jItem.put("type", "folder")
             .put("items", this.writeStages((ScreenOrderItemContainerInstance) item));
      }
      stages.put(jItem);
    }
    return stages;
  }
  
  /**
   * Writes the children in the container's order; each child goes through writeControl and can
   * recurse further from there.
   */
  private JSONArray writeControls(final InterviewControlContainer container) {
    JSONArray controls = new JSONArray();
    for (InterviewControl ctrl : container.getControls()) {
      controls.put(this.writeControl(ctrl));
    }
    return controls;
  }
  
  /**
   * Writes one control and, through the container check at the end, all the controls beneath it.
   */
  private JSONObject writeControl(final InterviewControl ctrl) {
    // These members are written for every control, whatever its kind; state is null when the
    // control has no state.
    JSONObject json = new JSONObject().put("id", ctrl.getId())
                                      .put("type", controlType(ctrl))
                                      .put("text", ctrl.getText())
                                      .put("rawText", ctrl.getRawText())
                                      .put("textStyle", ctrl.getTextStyle())
                                      .put("context", this.instanceId(ctrl.getContext()))
                                      .put("state", ctrl.getControlState() != null ? ctrl.getControlState().toString() : null)
                                      .put("isVisible", ctrl.isVisible())
                                      .put("width", ctrl.getControlWidth())
                                      .put("customRenderUrl", ctrl.getCustomRenderURL());
    // Then the control's properties and, if it has a state rule, its "stateRules".
    this.putProperties(json, ctrl.getProperties());
    if (ctrl.getControlStateRule() != null) {
      this.writeStateRules(json, ctrl.getControlStateRule());
    }
    
    // The branches are tried in order and only the first match runs, so a control that is an
    // instance of two of the listed types gets only the members of the earlier one.
    if (ctrl instanceof InputInterviewControl) {
      this.writeInput(json, (InputInterviewControl) ctrl);
    } else if (ctrl instanceof EntityCollectInterviewControl) {
      EntityCollectInterviewControl collect = (EntityCollectInterviewControl) ctrl;
      // The collect's child controls go under "instances", which also keeps the generic "controls"
      // array at the end from being written; templateInstance is one more control written through
      // the same writeControl.
      json.put("relationshipId", collect.getRelationship().getName())
          .put("entityId", collect.getRelationship().getTargetEntity().getName())
          .put("displayStyle", collect.getDisplayStyle())
          .put("buttonPosition", collect.getButtonPosition())
          .put("showAddRemoveButtons", collect.showAddRemoveButtons())
          .put("addInstanceButtonText", collect.getAddInstanceButtonText())
          .put("rawAddInstanceButtonText", collect.getRawAddInstanceButtonText())
          .put("removeInstanceButtonText", collect.getRemoveInstanceButtonText())
          .put("rawRemoveInstanceButtonText", collect.getRawRemoveInstanceButtonText())
          .put("instanceNamePrefix", collect.getInstanceNamePrefix())
          .put("whatIf", whatIf(collect.getControlWhatIfUse()))
          .put("instances", this.writeControls(collect))
          // The controls a new instance gets, under the instance name "##Template##".
          .put("templateInstance", this.writeControl(collect.getTemplateControl()));
    } else if (ctrl instanceof EntityGroupInterviewControl) {
      EntityGroupInterviewControl group = (EntityGroupInterviewControl) ctrl;
      // Same shape as the collect, keyed by entity instead of relationship, with no buttons and no
      // what-if setting.
      json.put("entityId", group.getEntity().getName())
          .put("displayStyle", group.getDisplayStyle())
          .put("instances", this.writeControls(group))
          .put("templateInstance", this.writeControl(group.getTemplateControl()));
    } else if (ctrl instanceof ReferenceRelationshipInterviewControl) {
      this.writeReferenceRelationship(json, (ReferenceRelationshipInterviewControl) ctrl);
    } else if (ctrl instanceof ImageInterviewControl) {
      ImageInterviewControl image = (ImageInterviewControl) ctrl;
      // A file of the rulebase is served from its images folder.
      String url = image.getImageUrl() != null ? image.getImageUrl()
                   : image.getImageFileName() != null ? URIUtils.generateResourceUri(context, "images/" + image.getImageFileName()) : null;
      // An explicit image URL wins over a file name; with neither one, imageUrl is null.
      json.put("imageUrl", url)
          .put("linkAddress", image.getLinkAddress())
          .put("rawLinkAddress", image.getRawLinkAddress())
          .put("openLinkNewWindow", image.openLinkNewWindow())
          .put("height", image.getControlHeight())
          .put("horizontalAlign", image.getHorizontalAlign() != null ? image.getHorizontalAlign().toString() : null);
    } else if (ctrl instanceof DocumentInterviewControl) {
      DocumentInterviewControl doc = (DocumentInterviewControl) ctrl;
      // The download URL is built from the same document fields written here, plus the instance
      // name of the control's context.
      json.put("documentId", doc.getDocumentId())
          .put("documentType", doc.getDocumentType())
          .put("disposition", doc.getDocumentDisposition())
          .put("fileName", doc.getDocumentFileName())
          .put("mimeType", doc.getMimeType())
          .put("url", URIUtils.generateDocumentUri(context, doc.getDocumentId(), doc.getDocumentType(), doc.getDocumentDisposition(),
                                                   doc.getDocumentFileName(), doc.getContext().getInstanceName()));
    } else if (ctrl instanceof CaptchaInterviewControl) {
      // The answer id is the control id; the challenge itself is made by the CAPTCHA generator.
      json.put("imageUrl", URIUtils.generateCaptchaUri(context, "image", ctrl.getId()))
          .put("audioUrl", URIUtils.generateCaptchaUri(context, "audio", ctrl.getId()))
          .put("isComplete", context.isCaptchaComplete((CaptchaInterviewControl) ctrl));
    } else if (ctrl instanceof AttachmentInterviewControl) {
      // Attachments and their files are written by writeAttachment.
      this.writeAttachment(json, (AttachmentInterviewControl) ctrl);
    } else if (ctrl instanceof SignatureInterviewControl) {
      SignatureInterviewControl sig = (SignatureInterviewControl) ctrl;
      // hasSignature only tells whether a signature exists; the signature itself is not written.
      json.put("isMandatory", sig.isMandatory())
          .put("isReadOnly", sig.isReadOnly())
          .put("isEditable", sig.isEditable())
          .put("rawClearButtonText", sig.getClearButtonRawText())
          .put("hasSignature", sig.getSignature() != null);
    } else if (ctrl instanceof ExplanationInterviewControl) {
      ExplanationInterviewControl expl = (ExplanationInterviewControl) ctrl;
      // attributeId is null when the explanation has no attribute.
      json.put("attributeId", expl.getAttribute() != null ? expl.getAttribute().getName() : null)
          .put("showRuleTags", expl.getShowRuleTags());
    } else if (ctrl instanceof ExplanationNodeInterviewControl) {
      ExplanationNodeInterviewControl node = (ExplanationNodeInterviewControl) ctrl;
      // The node flags are written for every explanation node. The subtype then adds either an
      // attribute id or a relationship id, and a node of neither subtype gets no id.
      json.put("isKnown", node.isKnown())
          .put("isUncertain", node.isUncertain())
          .put("isUserSet", node.isUserSet())
          .put("isBaseLevel", node.isBaseLevel())
          .put("isAlreadyProven", node.isAlreadyProven());
      if (node instanceof AttributeExplanationNodeInterviewControl) {
        json.put("attributeId", ((AttributeExplanationNodeInterviewControl) node).getAttribute().getName());
      } else if (node instanceof RelationshipExplanationNodeInterviewControl) {
        json.put("relationshipId", ((RelationshipExplanationNodeInterviewControl) node).getRelationship().getName());
      }
    } else if (ctrl instanceof ContainerInterviewControl) {
      ContainerInterviewControl container = (ContainerInterviewControl) ctrl;
      // Plain containers get their layout settings here and their children in "controls" below.
      json.put("isHorizontalLayout", container.isHorizontalLayout())
          .put("questionLayout", container.getQuestionLayout())
          .put("questionWidth", container.getQuestionWidth());
    }
    
    // Entity collects and groups hold their instances, written above.
    if (ctrl instanceof InterviewControlContainer && !json.has("instances")) {
      // Any container that has not already written "instances" writes its children here, which is
      // how nested containers on a screen are reached.
      json.put("controls", this.writeControls((InterviewControlContainer) ctrl));
    }
    return json;
  }
  
  private void writeInput(final JSONObject json, final InputInterviewControl input) {
    // The value type drives the conversion of the value, the default value and every option value
    // through JSONSessionData.attrValToJSON with the writer's time zone, and it is also written as
    // "dataType".
    byte type = input.getValueType();
    json.put("attributeId", input.getAttribute().getName())
        .put("dataType", AttributeType.toString(type))
        .put("inputType", input.getInputType())
        .put("value", JSONSessionData.attrValToJSON(input.getValue(), type, tz))
        .put("defaultValue", input.getDefaultValue() != null ? JSONSessionData.attrValToJSON(input.getDefaultValue(), type, tz) : null)
        .put("isMandatory", input.isMandatory())
        .put("isReadOnly", input.isReadOnly())
        .put("isEditable", input.isEditable())
        .put("hintText", input.getHintText())
        .put("rawHintText", input.getRawHintText())
        .put("hideCaption", input.hideCaption())
        .put("horizontalButtons", input.getButtonLayoutHorizontal())
        .put("autoComplete", input.getAutoComplete())
        .put("whatIf", whatIf(input.getControlWhatIfUse()));
    
    // options is written only when the control has a list of options; each option keeps its
    // visibility and nodeDepth along with its converted value.
    if (input.getAllListOptions() != null) {
      JSONArray options = new JSONArray();
      for (ListOption opt : input.getAllListOptions()) {
        options.put(new JSONObject().put("value", JSONSessionData.attrValToJSON(opt.getValue(), type, tz))
                                    .put("text", opt.getDisplayText())
                                    .put("rawText", opt.getRawDisplayText())
                                    .put("isVisible", opt.isVisible())
                                    .put("nodeDepth", opt.getNodeDepth()));
      }
      json.put("options", options);
    }
    
    // Settings of the input kind, again first match only; other input controls add nothing here.
    if (input instanceof TextInputInterviewControl) {
      json.put("inputMask", ((TextInputInterviewControl) input).getInputMask())
          .put("multiLineRows", ((TextInputInterviewControl) input).getMultiLineRows());
    } else if (input instanceof DateInputInterviewControl) {
      json.put("yearStart", ((DateInputInterviewControl) input).getYearStart())
          .put("yearEnd", ((DateInputInterviewControl) input).getYearEnd());
    } else if (input instanceof DateTimeInputInterviewControl) {
      DateTimeInputInterviewControl dt = (DateTimeInputInterviewControl) input;
      json.put("yearStart", dt.getYearStart())
          .put("yearEnd", dt.getYearEnd())
          .put("minuteIncrement", dt.getMinuteIncrement())
          .put("secondIncrement", dt.getSecondIncrement());
    } else if (input instanceof TimeOfDayInputInterviewControl) {
      json.put("minuteIncrement", ((TimeOfDayInputInterviewControl) input).getMinuteIncrement())
          .put("secondIncrement", ((TimeOfDayInputInterviewControl) input).getSecondIncrement());
    }
  }
  
  /**
   * The targets the control offers, each with its caption, and the ones that are set.
   */
  private void writeReferenceRelationship(final JSONObject json, final ReferenceRelationshipInterviewControl refCtrl) {
    Relationship rel = refCtrl.getRelationship();
    JSONArray targets = new JSONArray();
    // Each filtered target is written with its instance id and the caption that the control gives
    // it.
    for (String target : refCtrl.getAllFilteredTargets()) {
      targets.put(new JSONObject().put("instanceId", target)
                                  .put("text", refCtrl.getCaptionForTarget(target)));
    }
    // selected holds the targets currently set, as returned by getAllSet.
    json.put("relationshipId", rel.getName())
        .put("targetEntityId", rel.getTargetEntity().getName())
        .put("displayStyle", refCtrl.getDisplayStyle())
        .put("horizontalButtons", refCtrl.getButtonLayoutHorizontal())
        .put("isReadOnly", refCtrl.isReadOnly())
        .put("isEditable", refCtrl.isEditable())
        .put("whatIf", whatIf(refCtrl.getControlWhatIfUse()))
        .put("targets", targets)
        .put("selected", new JSONArray(refCtrl.getAllSet()));
  }
  
  /**
   * The files the instance has; each can be downloaded when the control allows it. New files are
   * sent with the data of the control's context instance.
   */
  private void writeAttachment(final JSONObject json, final AttachmentInterviewControl attach) {
    // Each existing file is written with its id, name and size.
    JSONArray files = new JSONArray();
    for (UploadFile f : attach.getExistingAttachments()) {
      // size is the byte length of the file data, or 0 when the data is null; url is null unless
      // the control allows downloads.
      files.put(new JSONObject().put("id", f.getId())
                                .put("fileName", f.getFileName())
                                .put("size", f.getData() != null ? f.getData().length : 0)
                                .put("url", attach.getAllowDownload()
                                            ? URIUtils.generateAttachmentUri(context, attach.getContext(), attach.getUploadGroupName(), f.getId())
                                            : null));
    }
    // extensions is null when the control has no whitelist.
    json.put("uploadGroup", attach.getUploadGroupName())
        .put("maxFiles", attach.getMaxFiles())
        .put("extensions", attach.getExtWhitelist() != null ? new JSONArray(attach.getExtWhitelist()) : null)
        .put("allowDownload", attach.getAllowDownload())
        .put("isMandatory", attach.isMandatory())
        .put("isReadOnly", attach.isReadOnly())
        .put("isEditable", attach.isEditable())
        .put("files", files);
  }
  
  /**
   * Only rules on values are written: "client" rules the client can check against the data as it
   * changes, "server" rules it gets the new state of through a what-if. Constant rules are already
   * in the state.
   */
  private void writeStateRules(final JSONObject json, final ControlStateRule rule) {
    // Each of the three expressions goes through writeExpression, which gives null for an
    // expression that is neither client-evaluated nor server-evaluated.
    JSONObject rules = new JSONObject().put("hideIf", this.writeExpression(rule.getHideIfExpression()))
                                       .put("readOnlyIf", this.writeExpression(rule.getReadOnlyIfExpression()))
                                       .put("optionalIf", this.writeExpression(rule.getOptionalIfExpression()));
    // stateRules is added only when the rules object has at least one member.
    if (rules.length() > 0) {
      json.put("stateRules", rules);
    }
  }
  
  private JSONObject writeExpression(final StateExpression expr) {
    InterviewInstanceIdentifier evalContext;
    // A client expression takes the context of the input control it reads, or no context when
    // there is no such control; a server expression names its own evaluation context.
    if (expr instanceof ClientEvalExpression) {
      InputInterviewControl input = ((ClientEvalExpression) expr).getAttributeInputControl();
      evalContext = input != null ? input.getContext() : null;
    } else if (expr instanceof ServerEvalExpression) {
      evalContext = ((ServerEvalExpression) expr).getEvalContext();
    } else {
      // Also reached for a null expression, since instanceof is false for null.
      return null;
    }
    ConditionalExpressionTemplate tmpl = expr.getExpression();
    // evaluation tells the client whether it can check the condition itself or must get the new
    // state from the server.
    JSONObject json = new JSONObject().put("evaluation", expr instanceof ClientEvalExpression ? "client" : "server")
                                      .put("exprType", tmpl.getExprType() != null ? tmpl.getExprType().toString() : null)
                                      .put("operator", tmpl.getOp().toString())
                                      .put("context", this.instanceId(evalContext));
    // An attribute condition carries its attribute id and, when present, its comparison values
    // converted with the attribute's value type; a relationship condition carries only the
    // relationship id.
    if (tmpl.getAttribute() != null) {
      json.put("attributeId", tmpl.getAttribute().getName());
      if (tmpl.getValues() != null) {
        JSONArray values = new JSONArray();
        for (Object val : tmpl.getValues()) {
          values.put(JSONSessionData.attrValToJSON(val, tmpl.getAttribute().getValueType(), tz));
        }
        json.put("values", values);
      }
    } else if (tmpl.getRelationship() != null) {
      json.put("relationshipId", tmpl.getRelationship().getName());
    }
    return json;
  }
  
  private void putProperties(final JSONObject json, final Map<String, String> props) {
    // A null or empty map adds no member, so "properties" is absent rather than empty.
    if (props != null && !props.isEmpty()) {
      json.put("properties", new JSONObject(props));
    }
  }
  
  private JSONObject instanceId(final InterviewInstanceIdentifier ident) {
    // Null passes through as null; otherwise JSONSessionData resolves the identifier against the
    // rulebase.
    return ident != null ? JSONSessionData.toJSONInstanceId(ident, rb) : null;
  }
  
  private static String whatIf(final Object whatIfType) {
    // Writes the name of the what-if setting, or null when there is none.
    return whatIfType != null ? whatIfType.toString() : null;
  }
  
  /**
   * For example BooleanInputInterviewControl gives "BooleanInput" and ReadOnlyAttributeControl
   * gives "ReadOnlyAttribute".
   */
  private static String controlType(final InterviewControl ctrl) {
    String name = ctrl.getClass().getSimpleName();
    // "InterviewControl" is checked first because it also ends in "Control"; in the other order,
    // "TextInputInterviewControl" would become "TextInputInterview".
    if (name.endsWith("InterviewControl")) {
      return name.substring(0, name.length() - "InterviewControl".length());
    }
    // A name with neither ending is returned unchanged.
    return name.endsWith("Control") ? name.substring(0, name.length() - "Control".length()) : name;
  }
}
