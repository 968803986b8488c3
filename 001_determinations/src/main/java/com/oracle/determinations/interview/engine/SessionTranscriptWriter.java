/*
 * Writes an interview session out as a JSON transcript through a caller-supplied JSONWriter.
 * writeTranscript checks the requested version, writes a timestamp, the deployment name and
 * optional context session values, then walks the default goal's screen order and emits each
 * visited, non-hidden screen. Each screen writes its visible controls through a writer chosen by
 * control type, which records the entity, the instance and the current value; explanation controls
 * also embed a decision report. Value formatting, relationship arrays and decision reports go
 * through CaseWriter12219, so the output follows its JSON conventions. Every method is static and
 * writes a single JSON value, so the caller must position the writer where a value is expected.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.assess.AssessConfig;
import com.oracle.determinations.assess.batch.v12_2_19.CaseWriter12219;
import com.oracle.determinations.assess.data.AssessData;
import com.oracle.determinations.assess.data.AssessDecisionReport;
import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.assess.data.AssessOutcome;
import com.oracle.determinations.assess.data.AttributeOutcome;
import com.oracle.determinations.assess.data.DecisionReportConfig;
import com.oracle.determinations.assess.data.OutcomeStyle;
import com.oracle.determinations.assess.data.RelationshipOutcome;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ModelItem;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.UploadRef;
import com.oracle.determinations.interview.engine.exceptions.InvalidTranscriptVersion;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.util.json.JSONWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionTranscriptWriter {

    /**
     * Versions accepted by writeTranscript, matched by exact string equality, so "12.2.21" passes
     * while "12.2" or " 12.2.21" throws InvalidTranscriptVersion.
     */
    public static String[] allVersions = {"12.2.21"};
    public static String latestVersion = "12.2.21";
    
    /**
     * Writes one complete transcript object. sessionDataConfig must be non-null; an empty list
     * leaves out the contextSessionValues key rather than writing an empty object.
     */
    public static void writeTranscript(JSONWriter jw, InterviewSession iSession,
            List<ModelItem> sessionDataConfig, String version) {
        boolean found = false;
        for (String v : allVersions)
            if (v.equals(version)) {
                found = true;
                break;
            }
        // The version check runs before jw.object(), so a rejected version leaves nothing
        // half-written in the writer.
        if (!found)
            throw new InvalidTranscriptVersion(version);
        
        jw.object();
        // The stamp is taken from new Date() at write time and formatted in the session's time
        // zone, so it records when the transcript was produced, not when the session began.
        jw.key("timestamp").value(CaseWriter12219.toJsonValue((byte) 64, new Date(), iSession.getTimeZone(), true));
        jw.key("deployment").value(iSession.getRulebase().getName());
        if (sessionDataConfig.size() > 0) {
            jw.key("contextSessionValues");
            writeSessionData(jw, iSession.getRuleSession(), sessionDataConfig);
        }
        jw.key("screens");
        jw.array();
        // Screens come out in screen-order sequence, not the order the user visited them. Order
        // items that are not screen instances are skipped, as are screens never visited or whose
        // state is HIDE.
        for (ScreenOrderItemInstance soi : iSession.getDefaultGoal().getScreenOrderInstance().getAllItems()) {
            if (soi instanceof ScreenOrderScreenInstance) {
                ScreenOrderScreenInstance orderScreenItem = (ScreenOrderScreenInstance) soi;
                InterviewScreen screen = orderScreenItem.getScreen();
                if (iSession.hasVisitedScreen(screen.getId())
                        && screen.getShowScreenState() != ShowScreenState.HIDE)
                    writeScreen(jw, screen);
            }
        }
        jw.endArray();
        
        jw.endObject();
    }

    /**
     * Builds an AssessConfig that requests value-only outcomes for each listed attribute or
     * relationship, grouped by entity name. It then mirrors every session instance into an
     * AssessData, attaches freshly populated outcomes per instance, and hands both to
     * CaseWriter12219 to write the content of the global instance.
     */
    private static void writeSessionData(JSONWriter jw, Session session,
            List<ModelItem> sessionData) {
        HashMap<String, ArrayList<AssessOutcome>> outcomesByEnt = new HashMap();
        Rulebase rb = session.getRulebase();
        for (ModelItem attrOrRel : sessionData) {
            AssessOutcome outcome;
            // Any model item that is not an Attribute is treated as a relationship.
            if (attrOrRel instanceof Attribute)
                outcome = new AttributeOutcome(attrOrRel.getName(), DecisionReportConfig.VALUE_ONLY);
            else
                outcome = new RelationshipOutcome(attrOrRel.getName(), DecisionReportConfig.VALUE_ONLY);
            // Grouping is keyed by entity name; a model item listed twice produces two outcomes
            // for that entity.
            ArrayList<AssessOutcome> outcomes = outcomesByEnt.get(attrOrRel.getEntity().getName());
            if (outcomes == null) {
                outcomes = new ArrayList();
                outcomesByEnt.put(attrOrRel.getEntity().getName(), outcomes);
            }
            outcomes.add(outcome);
        }
        AssessConfig config = new AssessConfig();
        for (Map.Entry<String, ArrayList<AssessOutcome>> entry : outcomesByEnt.entrySet())
            config.addAssessOutcomesForEntity(entry.getKey(), entry.getValue());
        AssessData data = new AssessData();
        // Every rulebase entity is visited. Instances of entities with no configured outcomes are
        // still added to data, just with no outcomes attached.
        for (Entity ent : rb.getEntities()) {
            for (EntityInstance inst : session.getEntityInstances(ent)) {
                AssessEntityInstance assessInst;
                // The global entity uses the single global instance that AssessData already holds
                // instead of adding a new one.
                if (ent.isGlobal())
                    assessInst = data.getGlobalEntityInstance();
                else {
                    assessInst = new AssessEntityInstance(ent.getName(), inst.getName());
                    // Each non-global instance is registered under an identifier built from its
                    // parent, which places it beneath that parent in the data tree.
                    data.addEntityInstance(new AssessEntityInstanceIdentifier(inst.getParent()), assessInst);
                }
                ArrayList<AssessOutcome> outcomes = outcomesByEnt.get(ent.getName());
                if (outcomes != null) {
                    for (AssessOutcome outcome : outcomes) {
                        AssessOutcome instOutcome;
                        // A new outcome object is made for each instance, because populateResult
                        // fills the object just added to that instance; reusing the grouped
                        // template would put every instance's result on one shared object.
                        if (outcome instanceof AttributeOutcome)
                            instOutcome = new AttributeOutcome(outcome.getId(), outcome.getDecisionReportConfig());
                        else
                            instOutcome = new RelationshipOutcome(outcome.getId(), outcome.getDecisionReportConfig());
                        assessInst.addOutcome(instOutcome);
                        instOutcome.populateResult(config, session);
                    }
                }
            }
        }
        jw.object();
        // Only the global instance is passed as the root; other instances are reached through the
        // data registered above.
        CaseWriter12219.writeInstanceContent(jw, session.getGlobalEntityInstance(), config, data, true, false);
        jw.endObject();
    }

    /**
     * Writes a screen object holding its title and an array of its controls. Controls that are not
     * visible are skipped, and a control matching none of the listed types is dropped without
     * output.
     */
    private static void writeScreen(JSONWriter jw, InterviewScreen screen) {
        jw.object();
        jw.key("screen");
        jw.value(screen.getTitle());
        jw.key("controls");
        jw.array();
        for (InterviewControl ctrl : screen.getAllControls()) {
            if (!ctrl.isVisible())
                continue;
            if (ctrl instanceof LabelInterviewControl)
                writeLabel(jw, (LabelInterviewControl) ctrl);
            else if (ctrl instanceof InputInterviewControl)
                writeInput(jw, (InputInterviewControl) ctrl);
            else if (ctrl instanceof EntityCollectInterviewControl)
                writeEntityCollect(jw, (EntityCollectInterviewControl) ctrl);
            else if (ctrl instanceof ReferenceRelationshipInterviewControl)
                writeRelationshipControl(jw, (ReferenceRelationshipInterviewControl) ctrl);
            else if (ctrl instanceof AttachmentInterviewControl)
                writeAttachmentControl(jw, (AttachmentInterviewControl) ctrl);
            else if (ctrl instanceof SignatureInterviewControl)
                writeSignatureControl(jw, (SignatureInterviewControl) ctrl);
            else if (ctrl instanceof ExplanationInterviewControl) {
                writeExplanationControl(jw, (ExplanationInterviewControl) ctrl);
            }
        }
        jw.endArray();
        jw.endObject();
    }

    private static void writeLabel(JSONWriter jw, LabelInterviewControl ctrl) {
        jw.object();
        jw.key("type").value("label");
        jw.key("text").value(ctrl.getText());
        jw.endObject();
    }

    /**
     * inputValue is formatted by the attribute's value type in the session's time zone, the same
     * conversion the timestamp uses.
     */
    private static void writeInput(JSONWriter jw, InputInterviewControl ctrl) {
        jw.object();
        jw.key("type").value("input");
        jw.key("text").value(ctrl.getText());
        Attribute attr = ctrl.getAttribute();
        jw.key("inputType").value(getJSONAttrType(attr.getValueType()));
        // The control's context resolves which entity instance the control is bound to within this
        // interview session.
        EntityInstance inst = ctrl.getContext().getEntityInstance(ctrl.getInterviewSession());
        jw.key("entity").value(inst.getEntity().getName());
        jw.key("instanceId").value(inst.getName());
        jw.key("attribute").value(attr.getName());
        jw.key("inputValue").value(CaseWriter12219.toJsonValue(attr.getValueType(), attr.getValue(inst), ctrl.getInterviewSession().getTimeZone(), true));
        jw.endObject();
    }

    /**
     * Maps an engine value type to the transcript's inputType label. CURRENCY shares "number" with
     * NUMBER, and any type not listed here falls through to "text".
     */
    private static String getJSONAttrType(byte attrType) {
        switch (attrType) {
            case AttributeType.BOOLEAN:
                return "boolean";
            case AttributeType.NUMBER:
            case AttributeType.CURRENCY:
                return "number";
            case AttributeType.DATE:
                return "date";
            case AttributeType.DATETIME:
                return "datetime";
            case AttributeType.TIME_OF_DAY:
                return "timeofday";
            default:
                return "text";
        }
    }

    /**
     * Unlike the relationship control, this always passes a non-null list, so with no known
     * targets inputValue is written from an empty list rather than null.
     */
    private static void writeEntityCollect(JSONWriter jw, EntityCollectInterviewControl ctrl) {
        EntityInstance inst = ctrl.getContext().getEntityInstance(ctrl.getInterviewSession());
        Relationship rel = ctrl.getRelationship();
        jw.object();
        jw.key("type").value("entity-collect");
        jw.key("entity").value(inst.getEntity().getName());
        jw.key("instanceId").value(inst.getName());
        jw.key("relationship").value(rel.getName());
        jw.key("targetEntity").value(rel.getTargetEntity().getName());
        List<Object> targets = new ArrayList();
        for (EntityInstance ei : rel.getKnownTargets(inst))
            targets.add(ei.getName());
        jw.key("inputValue");
        CaseWriter12219.writeRelationshipValue(jw, targets);
        jw.endObject();
    }

    private static void writeRelationshipControl(JSONWriter jw, ReferenceRelationshipInterviewControl ctrl) {
        EntityInstance inst = ctrl.getContext().getEntityInstance(ctrl.getInterviewSession());
        Relationship rel = ctrl.getRelationship();
        jw.object();
        jw.key("type").value("relationship");
        jw.key("text").value(ctrl.getText());
        jw.key("entity").value(inst.getEntity().getName());
        jw.key("instanceId").value(inst.getName());
        jw.key("relationship").value(rel.getName());
        jw.key("targetEntity").value(rel.getTargetEntity().getName());
        // targets stays null when the relationship is neither known for this instance nor
        // inferred, so CaseWriter12219 receives null for an unanswered relationship and a list for
        // a known one, even an empty list.
        List<Object> targets = null;
        if (rel.isKnown(inst) || rel.isInferred()) {
            targets = new ArrayList();
            for (EntityInstance ei : rel.getKnownTargets(inst))
                targets.add(ei.getName());
        }
        jw.key("inputValue");
        CaseWriter12219.writeRelationshipValue(jw, targets);
        jw.endObject();
    }

    private static void writeAttachmentControl(JSONWriter jw, AttachmentInterviewControl ctrl) {
        jw.object();
        jw.key("type").value("upload");
        jw.key("text").value(ctrl.getText());
        EntityInstance inst = ctrl.getContext().getEntityInstance(ctrl.getInterviewSession());
        UploadGroup group = ctrl.getUploadGroup();
        jw.key("entity").value(inst.getEntity().getName());
        jw.key("instanceId").value(inst.getName());
        jw.key("uploadName").value(group.getName());
        jw.key("inputValue");
        // Null upload refs become JSON null, while an empty list becomes [], which keeps "no
        // answer" apart from "no files".
        List<UploadRef> refs = inst.getUploadRefs(group);
        if (refs == null)
            jw.value(null);
        else {
            jw.array();
            for (UploadRef ref : refs)
                jw.value(ref.getFileName());
            jw.endArray();
        }
        jw.endObject();
    }

    private static void writeSignatureControl(JSONWriter jw, SignatureInterviewControl ctrl) {
        jw.object();
        jw.key("type").value("signature");
        jw.key("text").value(ctrl.getText());
        EntityInstance inst = ctrl.getContext().getEntityInstance(ctrl.getInterviewSession());
        jw.key("entity").value(inst.getEntity().getName());
        jw.key("instanceId").value(inst.getName());
        UploadRef sigRef = inst.getSignatureRef();
        // Only the signature file name is recorded, or null when no signature is stored.
        jw.key("inputValue").value(sigRef != null ? sigRef.getFileName() : null);
        jw.endObject();
    }
    
    /**
     * When the attribute is unknown for the instance, an empty object is written, so the control
     * still takes up one element of the controls array.
     */
    private static void writeExplanationControl(JSONWriter jw, ExplanationInterviewControl ctrl) {
        Attribute attr = ctrl.getAttribute();
        EntityInstance inst = ctrl.getContext().getEntityInstance(ctrl.getInterviewSession());
        jw.object();
        if (!attr.isUnknown(inst)) {
            jw.key("type").value("explanation");
            jw.key("text").value(ctrl.getText());
            jw.key("inputType").value(getJSONAttrType(attr.getValueType()));
            jw.key("entity").value(inst.getEntity().getName());
            jw.key("instanceId").value(inst.getName());
            jw.key("attribute").value(attr.getName());
            jw.key("inputValue").value(CaseWriter12219.toJsonValue(attr.getValueType(), attr.getValue(inst), ctrl.getInterviewSession().getTimeZone(), true));
            jw.key("decisionReport");
            DecisionReportNode dn = attr.getDecisionReport(inst);
            // The report is built from the attribute's decision-report node in DECISION_REPORT
            // style and written with an empty AssessData, in the session's time zone.
            AssessDecisionReport report = new AssessDecisionReport(dn, OutcomeStyle.DECISION_REPORT);
            CaseWriter12219.writeDecisionReport(jw, inst.getSession(), report, new AssessData(), ctrl.getInterviewSession().getTimeZone(), true);
        }
        jw.endObject();
    }
}
