/*
 * Turns a streamed screen-set XML document into a ScreenTemplateRegistry of ScreenTemplate
 * objects, resolving entity, attribute and relationship ids against a Rulebase as it reads.
 * parseScreenSet loops over the screen elements. parseScreen sends each child element to a parser
 * for that element. parseContainerControl calls the same control parsers again with itself as the
 * parent, so controls can nest to any depth. All parsers share one XMLEventReader: a dispatch loop
 * looks ahead at the next start tag, the matching parser reads that element through its own end
 * tag, and the loop then looks ahead again. Stream errors and failed lookups are raised as
 * ScreenLoadingException, labelled with the kind of element being read.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.util.StringUtils;
import com.oracle.determinations.util.xml.XMLEventUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Has only static methods and constants, so all parsing state lives in the XMLEventReader passed
 * in and in the templates being built.
 */
public final class LocalScreenXmlLoader {

    // ========================================================================
    // XML constants
    // ========================================================================

    // Elements
    public static final String XmlScreenSetEl = "screen-set";
    /**
     * Dispatch loops compare these names with getName().getLocalPart(), so a namespace prefix on
     * an element does not change which branch handles it.
     */
    public static final String XmlScreenEl = "screen";
    public static final String XmlControlEl = "control";
    public static final String XmlInputControlEl = "input-control";
    public static final String XmlContainerControlEl = "container-control";
    public static final String XmlRelationshipControlEl = "relationship-control";
    public static final String XmlDocumentControlEl = "document-control";
    public static final String XmlExplanationControlEl = "explanation-control";
    public static final String XmlShowScreenEl = "show-screen";
    public static final String XmlExprEl = "expr";
    /**
     * This list element holds form, signature and transcript attachments alike; parseDocumentList
     * tells them apart by the attachment-type attribute.
     */
    public static final String XmlFormAttachmentListEl = "document-attachment-list";

    public static final String XmlCaptionEl = "caption";
    public static final String XmlEntGrpCaptionEl = "ent-group-caption";
    public static final String XmlInternalPropsEl = "internal-properties";
    public static final String XmlCustomPropsEl = "custom-properties";
    public static final String XmlPropEl = "property";
    public static final String XmlValEl = "val";
    public static final String XmlHideExprEl = "hide-expr";
    public static final String XmlReadOnlyExprEl = "read-only-expr";
    public static final String XmlOptionalExprEl = "optional-expr";
    public static final String XmlDefaultEl = "default";
    public static final String XmlStateCondEl = "state-condition";
    public static final String XmlListEl = "list";
    public static final String XmlOptionEl = "option";
    public static final String XmlFtrEl = "filter";

    // Attributes
    public static final QName XmlQType = QName.valueOf("type");
    /**
     * QName.valueOf with a bare name gives a QName with an empty namespace URI, so
     * getAttributeByName with these constants matches only attributes written without a namespace
     * prefix.
     */
    public static final QName XmlQDelegateType = QName.valueOf("delegate-type");
    public static final QName XmlQOp = QName.valueOf("op");
    public static final QName XmlQId = QName.valueOf("id");
    public static final QName XmlQTitle = QName.valueOf("title");
    public static final QName XmlQEntity = QName.valueOf("entity");
    public static final QName XmlQAttr = QName.valueOf("attr");
    public static final QName XmlQName = QName.valueOf("name");
    public static final QName XmlQDefault = QName.valueOf("default");
    public static final QName XmlQValue = QName.valueOf("value");
    public static final QName XmlQDynamic = QName.valueOf("dynamic-eval");
    public static final QName XmlQText = QName.valueOf("text");
    /**
     * The show-screen element must carry this attribute; ShowScreenCondition.fromString converts
     * its text.
     */
    public static final QName XmlQShowScreenCondition = QName.valueOf("condition");
    public static final QName XmlQInputType = QName.valueOf("input-type");
    public static final QName XmlQWhatIfUse = QName.valueOf("what-if-use");
    public static final QName XmlQWhatIfType = QName.valueOf("what-if-type");
    public static final QName XmlAutoComplete = QName.valueOf("auto-complete");
    public static final QName XmlQServerValidate = QName.valueOf("server-side-validate");
    public static final QName XmlQHasBackButton = QName.valueOf("has-back-button");
    public static final QName XmlQDynamicErrors = QName.valueOf("dynamic-errors");
    public static final QName XmlQRefreshSeedData = QName.valueOf("refresh-seed-data");

    public static final QName XmlQSrcEnt = QName.valueOf("src-ent");
    public static final QName XmlQRel = QName.valueOf("rel");

    public static final QName XmlQAuto = QName.valueOf("auto");
    /**
     * Optional on form and signature attachments; it is set only when present.
     */
    public static final QName XmlQFilename = QName.valueOf("filename");
    public static final QName XmlQDocumentId = QName.valueOf("document-id");
    public static final QName XmlQDocumentType = QName.valueOf("document-type");
    public static final QName XmlQTargetEntity = QName.valueOf("target-entity");
    public static final QName XmlDocumentDisposition = QName.valueOf("document-disposition");
    public static final QName XmlDocumentFileName = QName.valueOf("document-filename");
    public static final QName XmlQGenerateXml = QName.valueOf("generate-xml");

    public static final QName XmlQAction = QName.valueOf("action");
    public static final QName XmlQCheckpoint = QName.valueOf("checkpoint-after-submit");
    /**
     * parseScreen uses "Submit" as the caption when this attribute is absent.
     */
    public static final QName XmlQSubmitCaption = QName.valueOf("submit-caption");

    public static final QName XmlQShowRuleTags = QName.valueOf("show-rule-tags");

    /**
     * When absent, parseDocumentList treats the attachment as a Form; values other than Form,
     * Signature and Transcript add nothing to any list.
     */
    public static final QName XmlLQAttachmentType = QName.valueOf("attachment-type");

    /**
     * Both geolocation attribute ids are resolved on the rulebase's global entity, not on the
     * screen's own entity.
     */
    public static final QName XmlQCollectLatitude = QName.valueOf("collect-latitude-attr");
    public static final QName XmlQCollectLongitude = QName.valueOf("collect-longitude-attr");
    /**
     * Marks an enum-vis-exprs entry whose key is Uncertain.INSTANCE; such an entry goes straight
     * to its expr child with no value element.
     */
    public static final QName XmlQIsUncertain = QName.valueOf("is-uncertain");

    // ========================================================================
    // Static methods
    // ========================================================================

    /*
     * Processes an XML screen set. <screen-set> is the root element.
     * */
    public static ScreenTemplateRegistry parseScreenSet(XMLEventReader xr, String locale, Rulebase rb) {
        // The registry is created before parsing starts, and each screen is added as soon as it is
        // parsed, so screens are registered in document order.
        ScreenTemplateRegistry reg = new ScreenTemplateRegistry(rb, locale);
        try {
            // The first significant event must open screen-set; a document with any other root
            // fails before any screen is read.
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);
            if (!XMLEventUtils.isStartEventForTag(event, XmlScreenSetEl))
                throw new ScreenLoadingException("screen set","expected element 'screen-set'");

            // Look-ahead read. parseScreen begins by reading the screen start tag itself through
            // getStartElement, so the event examined here must still be unread when that nested
            // call runs.
            event = XMLEventUtils.getNextSignificantEvent(xr, true);
            while (!XMLEventUtils.isEndEventForTag(event, XmlScreenSetEl)) {
                // Any child start element goes to parseScreen, which insists that it is a screen
                // element; a stray child such as a control at this level fails with "expected
                // element 'screen'".
                if (event.isStartElement()) {
                    ScreenTemplate s = parseScreen(xr, rb, locale);
                    reg.addScreen(s);
                }
                else {
                    // Events that are not start tags and not the closing screen-set are consumed
                    // here, so the loop moves forward.
                    event = XMLEventUtils.getNextSignificantEvent(xr);
                }
                // parseScreen has already consumed its own closing tag, so this look-ahead sees
                // either the next screen or the end of the set.
                event = XMLEventUtils.getNextSignificantEvent(xr, true);
            }
        }
        catch (XMLStreamException ex) {
            // Only stream errors are wrapped here. ScreenLoadingException from the nested parsers
            // is unchecked, so it passes through unchanged and keeps its more specific label.
            throw new ScreenLoadingException("screen set", ex.getMessage(), ex);
        }
        return reg;
    }

    /**
     * Reads one screen element and everything inside it, and returns the populated ScreenTemplate.
     * The reader must sit just before the screen start tag, and it is left just after the closing
     * tag.
     */
    public static ScreenTemplate parseScreen(XMLEventReader xr, Rulebase rb, String locale) {
        try {
            StartElement screenEl = getStartElement(xr, XmlScreenEl);

            // id, title, entity, action and auto are read with no fallback value, so a screen
            // element must carry all of them.
            String id = screenEl.getAttributeByName(XmlQId).getValue();
            String title = screenEl.getAttributeByName(XmlQTitle).getValue();
            String entId = screenEl.getAttributeByName(XmlQEntity).getValue();
            ScreenAction action = ScreenAction.fromString(screenEl.getAttributeByName(XmlQAction).getValue());
            // These flags match only the exact lowercase "true", so "TRUE" or "yes" reads as
            // false. When absent, checkpoint, server validation and seed refresh default to false,
            // while the back button and dynamic errors default to true.
            boolean checkpointAfterSubmit = XMLEventUtils.getAttributeValue(screenEl, XmlQCheckpoint, "false").equals("true");
            boolean serverSideValidate = XMLEventUtils.getAttributeValue(screenEl, XmlQServerValidate, "false").equals("true");
            boolean hasBackButton = XMLEventUtils.getAttributeValue(screenEl, XmlQHasBackButton, "true").equals("true");
            boolean dynamicErrors = XMLEventUtils.getAttributeValue(screenEl, XmlQDynamicErrors, "true").equals("true");
            boolean refreshData = XMLEventUtils.getAttributeValue(screenEl, XmlQRefreshSeedData, "false").equals("true");
            String submitCaption = XMLEventUtils.getAttributeValue(screenEl, XmlQSubmitCaption, "Submit");
            // Unlike the flags above, auto is lower-cased before the comparison, so "True" and
            // "TRUE" both mark the screen automatic.
            boolean auto = screenEl.getAttributeByName(XmlQAuto).getValue().toLowerCase().equals("true");

            // The screen's entity id must resolve in the rulebase. The error carries the screen
            // id, so the bad screen can be found in a large set.
            Entity ent = rb.getEntity(entId);
            if (ent==null)
                throw new ScreenLoadingException("screen:"+id,"entity '"+entId+"' does not exist");

            // Child parsers reach the rulebase and resolve attribute ids through
            // screen.getContext(), so the template is created and configured before the child loop
            // starts.
            ScreenTemplate screen = new ScreenTemplate(ent, id);
            screen.setTitle(title);
            screen.setAutomatic(auto);
            screen.setScreenAction(action);
            screen.setSubmitCaption(submitCaption);
            screen.setCheckpointAfterSubmit(checkpointAfterSubmit);
            screen.setServerSideValidate(serverSideValidate);
            screen.setHasBackButton(hasBackButton);
            screen.setDynamicErrors(dynamicErrors);
            screen.setRefreshSeedData(refreshData);

            // Latitude and longitude attributes are optional and set only when their attribute ids
            // are given.
            String latitudeAttrId = XMLEventUtils.getAttributeValue(screenEl, XmlQCollectLatitude, null);
            if (latitudeAttrId != null)
                screen.setLatitudeAttribute(rb.getGlobalEntity().getAttribute(latitudeAttrId));
            String longitudeAttrId = XMLEventUtils.getAttributeValue(screenEl, XmlQCollectLongitude, null);
            if (longitudeAttrId != null)
                screen.setLongitudeAttribute(rb.getGlobalEntity().getAttribute(longitudeAttrId));

            // Children are dispatched on the same look-ahead pattern as the screen-set loop. Each
            // branch's parser must consume its whole child element, so that the look-ahead at the
            // end of the loop lands on the next sibling.
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr, true);
            while (!XMLEventUtils.isEndEventForTag(event, XmlScreenEl)) {
                if (event.isStartElement()) {
                    // An unrecognised child name aborts loading and reports that name; unknown
                    // elements are not skipped.
                    String name = event.asStartElement().getName().getLocalPart();
                    // For controls directly on the screen, the screen is passed both as the owning
                    // screen and as the container, so addToContainer adds them straight to the
                    // screen.
                    if (name.equals(XmlCustomPropsEl))
                        parseCustomProps(xr, screen);
                    else if (name.equals(XmlInputControlEl))
                        parseInputControl(xr, screen, screen);
                    else if (name.equals(XmlControlEl))
                        parseControl(xr, screen, screen);
                    else if (name.equals(XmlContainerControlEl))
                        parseContainerControl(xr, rb, screen, screen, locale);
                    else if (name.equals(XmlRelationshipControlEl))
                        parseRelationshipControl(xr, screen, screen);
                    else if (name.equals(XmlDocumentControlEl))
                        parseDocumentControl(xr, screen, screen);
                    else if(name.equals(XmlExplanationControlEl))
                        parseExplanationControl(xr, screen, screen);
                    else if(name.equals(XmlShowScreenEl))
                        parseShowScreenExpr(xr, rb, screen);
                    else if(name.equals(XmlFormAttachmentListEl))
                        parseDocumentList(xr, rb, screen);
                    else if(name.equals(XmlInternalPropsEl))
                        screen.setScreenProps(parseInternalProperties(xr, rb));
                    else  throw new ScreenLoadingException("screen","unexpected element '"+name+"'");
                }
                else event = XMLEventUtils.getNextSignificantEvent(xr);

                // Looks ahead again once the child parser has moved past the child's end tag.
                event = XMLEventUtils.getNextSignificantEvent(xr, true);
            }
            // Consumes the closing screen tag, so the caller's next look-ahead starts after this
            // screen.
            event = XMLEventUtils.getNextSignificantEvent(xr);
            return screen;
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("screen", ex.getMessage(), ex);
        }
    }

    /**
     * Reads a show-screen element. Its condition attribute selects a ShowScreenCondition, and a
     * nested expr element supplies the conditional expression stored on the screen alongside it.
     */
    private static void parseShowScreenExpr(XMLEventReader xr, Rulebase rb, ScreenTemplate screen) {
        try {
            StartElement exprEl = getStartElement(xr, XmlShowScreenEl);
            // The condition attribute is mandatory; it is read with no fallback value.
            String conditionStr = exprEl.getAttributeByName(XmlQShowScreenCondition).getValue();
            ShowScreenCondition e = ShowScreenCondition.fromString(conditionStr);
            screen.setShowScreenCondition(e);
            
            // This loop reads each event for good and stops after reading the closing show-screen
            // tag itself, so no extra read follows it. Children other than expr are passed over.
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);
            while (!XMLEventUtils.isEndEventForTag(event, XmlShowScreenEl)) {
                if(event.isStartElement()){
                    if(event.asStartElement().getName().getLocalPart().equals(XmlExprEl)){
                        // The expr element itself carries the expression's type, op, what-if-type
                        // and attr or rel attributes; getConditionalExpression reads its value
                        // children.
                        ConditionalExpressionTemplate cet = getConditionalExpression(xr,event.asStartElement(),rb);
                        screen.setShowScreenExpression(cet);
                    }
                }
                event = XMLEventUtils.getNextSignificantEvent(xr);
            }
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("screen", ex.getMessage(), ex);
        }
    }

    /**
     * Sorts the document-attachment children into form, signature and transcript lists and sets
     * all three lists on the screen at the end.
     */
    private static void parseDocumentList(XMLEventReader xr, Rulebase rb, ScreenTemplate screen) {
        try {
            ArrayList<FormAttachmentTemplate> forms = new ArrayList<FormAttachmentTemplate>();
            ArrayList<SignatureAttachmentTemplate> signatures = new ArrayList<SignatureAttachmentTemplate>();
            ArrayList<TranscriptAttachmentTemplate> transcripts = new ArrayList<TranscriptAttachmentTemplate>(1);
            // The first read takes the list's own start tag, which parseScreen only looked ahead
            // at. It fails the document-attachment test and is skipped. The loop ends after
            // consuming the closing list tag.
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);

            while (!XMLEventUtils.isEndEventForTag(event, XmlFormAttachmentListEl)) {
                if(event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("document-attachment")){
                    StartElement startEl = event.asStartElement();
                    // A missing attachment-type is read as "Form". The comparisons are
                    // case-sensitive, so "form" matches no branch and the attachment is dropped.
                    String attachType = (startEl.getAttributeByName(XmlLQAttachmentType)!=null?
                                                startEl.getAttributeByName(XmlLQAttachmentType).getValue() : "Form");
                    if(attachType.equals("Form")){
                                FormAttachmentTemplate formAttachment = new FormAttachmentTemplate();
                                // For a form, id names the document and document-type is
                                // mandatory; filename and target-entity are optional.
                                formAttachment.setDocumentId(startEl.getAttributeByName(XmlQId).getValue());
                                if(startEl.getAttributeByName(XmlQFilename)!=null)
                                    formAttachment.setFilename(startEl.getAttributeByName(XmlQFilename).getValue());
                                formAttachment.setDocumentType(startEl.getAttributeByName(XmlQDocumentType).getValue());
                                if(startEl.getAttributeByName(XmlQTargetEntity)!=null){
                                    formAttachment.setTargetEntity(
                                                    rb.getEntity(startEl.getAttributeByName(XmlQTargetEntity).getValue()));
                                }
                                // The condition attribute is looked for on the target entity, or
                                // on the global entity when no target was given, and then up the
                                // parent chain. For example, an attr defined only on the target's
                                // parent is found on the second pass, after getParentEntity.
                                if(startEl.getAttributeByName(XmlQAttr)!=null){
                                    Entity conditionEntity = formAttachment.getTargetEntity();
                                    if(conditionEntity==null)
                                        conditionEntity = rb.getGlobalEntity();
                                    String conditionId = startEl.getAttributeByName(XmlQAttr).getValue();
                                    Attribute conditionAtt = null;
                                    Entity searchEnt = conditionEntity;
                                    while(conditionAtt==null){
                                        conditionAtt = searchEnt.getAttribute(conditionId);
                                        if(conditionAtt==null)
                                           searchEnt = searchEnt.getParentEntity();
                                    }                                 
                                    formAttachment.setAttribute(conditionAtt);
                                }
                                forms.add(formAttachment);
                    }
                    else if(attachType.equals("Signature")) {
                        SignatureAttachmentTemplate signatureAttachment = new SignatureAttachmentTemplate();
                        // For a signature, the id attribute names an entity rather than a
                        // document, and it is resolved with rb.getEntity.
                        signatureAttachment.setEntity(rb.getEntity(startEl.getAttributeByName(XmlQId).getValue()));
                        if(startEl.getAttributeByName(XmlQFilename)!=null)
                            signatureAttachment.setFilename(startEl.getAttributeByName(XmlQFilename).getValue());
                        // The optional attr is resolved inside the named entity when entity is
                        // given, and otherwise inside the global entity. The transcript branch
                        // below follows the same rule.
                        if(startEl.getAttributeByName(XmlQAttr)!=null){
                            String attrName =  startEl.getAttributeByName(XmlQAttr).getValue();
                            if(startEl.getAttributeByName(XmlQEntity)!=null){
                                String entityName = startEl.getAttributeByName(XmlQEntity).getValue();
                                signatureAttachment.setAttribute(rb.getAttribute(attrName,entityName));
                            }
                            else
                                signatureAttachment.setAttribute(rb.getGlobalEntity().getAttribute(attrName));                                                                                
                        }
                        signatures.add(signatureAttachment);
                    } else if (attachType.equals("Transcript")) {
                        TranscriptAttachmentTemplate ta = new TranscriptAttachmentTemplate();
                        // A transcript takes its entity from target-entity, which is read with no
                        // fallback value.
                        ta.setEntity(rb.getEntity(startEl.getAttributeByName(XmlQTargetEntity).getValue()));
                        if(startEl.getAttributeByName(XmlQAttr)!=null){
                            String attrName =  startEl.getAttributeByName(XmlQAttr).getValue();
                            if(startEl.getAttributeByName(XmlQEntity)!=null){
                                String entityName = startEl.getAttributeByName(XmlQEntity).getValue();
                                ta.setAttribute(rb.getAttribute(attrName,entityName));
                            }
                            else
                                ta.setAttribute(rb.getGlobalEntity().getAttribute(attrName));
                        }
                        transcripts.add(ta);
                    }

                }
                event = XMLEventUtils.getNextSignificantEvent(xr);
            }
            // All three lists are set even when they are empty. A list element that holds only
            // forms still gives the screen empty signature and transcript lists.
            screen.setFormsToSubmitInfo(forms);
            screen.setSignaturesToSubmitInfo(signatures);
            screen.setTranscriptAttachmentTemplateInfo(transcripts);            
        } catch (XMLStreamException ex) {
            throw new ScreenLoadingException("screen", ex.getMessage(), ex);
        }
    }

    /**
     * Parses a generic control whose kind comes from its type attribute. The only children it
     * accepts are caption, custom properties, internal properties and a state condition.
     */
    private static void parseControl(XMLEventReader xr, ScreenTemplate screen, ControlTemplateContainer container) {
        try {
            StartElement ctrlEl = getStartElement(xr, XmlControlEl);
            ControlType type = ControlType.valueOf(ctrlEl.getAttributeByName(XmlQType).getValue());
            ControlTemplate ctrl = new ControlTemplate(screen, type);
            // The control joins its container before its children are read, so controls sit in the
            // container in document order, and parseStateCondition can already reach the rulebase
            // through ctrl.getContainer().
            addToContainer(ctrl, container);

            // Populate the properties
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr, true);
            while (!XMLEventUtils.isEndEventForTag(event, XmlControlEl)) {
                if (event.isStartElement()) {
                    String name = event.asStartElement().getName().getLocalPart();
                    if (name.equals(XmlCaptionEl))
                        ctrl.setCaption(parseCaption(xr,  XmlCaptionEl));
                    else if (name.equals(XmlCustomPropsEl))
                        parseCustomProps(xr, ctrl);
                    else if (name.equals(XmlInternalPropsEl))
                        ctrl.setControlProperties(parseInternalProperties(xr, screen.getContext().getRulebase()));
                    else if(name.equals(XmlStateCondEl))
                        parseStateCondition(xr, ctrl);
                    else throw new ScreenLoadingException("control","unexpected element '"+name+"'");
                }
                else event = XMLEventUtils.getNextSignificantEvent(xr);
                // Each property parser has consumed its element; this look-ahead decides whether
                // the control has ended.
                event = XMLEventUtils.getNextSignificantEvent(xr, true);
            }
            // Consumes the closing control tag, so the caller's look-ahead moves on to the next
            // sibling.
            event = XMLEventUtils.getNextSignificantEvent(xr);
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("control", ex.getMessage(), ex);
        }
    }

    /**
     * Parses a document control. All its document attributes are optional, and they are stored as
     * null when absent.
     */
    private static void parseDocumentControl(XMLEventReader xr, ScreenTemplate screen, ControlTemplateContainer container) {
        try {
            StartElement el = getStartElement(xr, XmlDocumentControlEl);
            DocumentControlTemplate ctrl = new DocumentControlTemplate(screen);
            addToContainer(ctrl, container);

            String documentId = XMLEventUtils.getAttributeValue(el, XmlQDocumentId, null);
            ctrl.setDocumentId(documentId);
            String documentType = XMLEventUtils.getAttributeValue(el, XmlQDocumentType, null);
            ctrl.setDocumentType(documentType);
            String documentDisposition = XMLEventUtils.getAttributeValue(el, XmlDocumentDisposition, null);
            ctrl.setDocumentDisposition(documentDisposition);
            String documentFileName = XMLEventUtils.getAttributeValue(el, XmlDocumentFileName, null);
            ctrl.setDocumentFileName(documentFileName);
            String generateXml = XMLEventUtils.getAttributeValue(el, XmlQGenerateXml, null);
            // Boolean.valueOf returns false for null and for any text other than "true" in any
            // case, so a missing generate-xml gives false.
            ctrl.setGenerateXml(Boolean.valueOf(generateXml));

            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr, true);
            while (!XMLEventUtils.isEndEventForTag(event, XmlDocumentControlEl)) {
                if (event.isStartElement()) {
                    String name = event.asStartElement().getName().getLocalPart();
                    // The caption is read inline: the start tag, then its text, then one more read
                    // for the closing caption tag, after which the loop looks ahead at the next
                    // sibling.
                    if (name.equals(XmlCaptionEl)) {
                        getStartElement(xr, XmlCaptionEl);
                        ctrl.setCaption(XMLEventUtils.getAllCharacters(xr));
                        event = XMLEventUtils.getNextSignificantEvent(xr);
                    }
                    else if (name.equals(XmlInternalPropsEl))
                        ctrl.setControlProperties(parseInternalProperties(xr, screen.getContext().getRulebase()));
                    else if(name.equals(XmlCustomPropsEl))
                        parseCustomProps(xr, ctrl);
                    else if(name.equals(XmlStateCondEl))
                        parseStateCondition(xr, ctrl);
                    else throw new ScreenLoadingException("document control","unexpected element: "+name);
                }
                else event = XMLEventUtils.getNextSignificantEvent(xr);
                // Looks ahead after the child has been consumed, to see whether the closing
                // document-control tag is next.
                event = XMLEventUtils.getNextSignificantEvent(xr, true);
            }
            // Consumes the closing document-control tag.
            event = XMLEventUtils.getNextSignificantEvent(xr);
        } catch (XMLStreamException ex) {
            throw new ScreenLoadingException("document control", ex.getMessage(), ex);
        }
    }

    /**
     * Parses an explanation control bound to one attribute, resolved against the entity of the
     * control's container.
     */
    private static void parseExplanationControl(XMLEventReader xr, ScreenTemplate screen, ControlTemplateContainer container)  {
        try {
            StartElement el = getStartElement(xr, XmlExplanationControlEl);
            ExplanationControlTemplate ctrl = new ExplanationControlTemplate(screen);
            addToContainer(ctrl, container);

            // attr is the one mandatory setting. It is resolved through container.getContext(), so
            // which entity is searched depends on where the control is nested, and the error names
            // that entity.
            String attrId = XMLEventUtils.getAttributeValue(el, XmlQAttr,null);
            if(attrId==null)
                throw new ScreenLoadingException("explanation control","explanation controls must specify an attribute");
            Attribute attr = container.getContext().getAttribute(attrId);
            if(attr == null)
                throw new ScreenLoadingException("explanation control","can not find explanation attribute '"
                                                                                          +attrId+"' in entity '"
                                                                                        +container.getContext().getName()+"'");
            ctrl.setAttribute(attr);

            // The comparison is written constant-first, so an absent attribute (null) gives false;
            // only the exact lowercase "true" turns rule tags on.
            boolean showRuleTags = "true".equals(XMLEventUtils.getAttributeValue(el, XmlQShowRuleTags, null)); 
            ctrl.setShowRuleTags(showRuleTags);

            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr, true);
            while (!XMLEventUtils.isEndEventForTag(event, XmlExplanationControlEl)) {
                if (event.isStartElement()) {
                    String name = event.asStartElement().getName().getLocalPart();
                    // Same inline caption handling as in document controls: start tag, text, then
                    // the closing tag.
                    if (name.equals(XmlCaptionEl)) {
                        getStartElement(xr, XmlCaptionEl);
                        ctrl.setCaption(XMLEventUtils.getAllCharacters(xr));
                        event = XMLEventUtils.getNextSignificantEvent(xr);
                    }
                    else if(name.equals(XmlStateCondEl))
                        parseStateCondition(xr, ctrl);
                    else if(name.equals(XmlInternalPropsEl))
                        ctrl.setControlProperties(parseInternalProperties(xr, screen.getContext().getRulebase()));
                    else if(name.equals(XmlCustomPropsEl))
                        parseCustomProps(xr, ctrl);
                    else throw new ScreenLoadingException("explanation control","unexpected element: "+name);
                }
                else event = XMLEventUtils.getNextSignificantEvent(xr);
                event = XMLEventUtils.getNextSignificantEvent(xr, true);

            }
            event = XMLEventUtils.getNextSignificantEvent(xr);
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("explanation control", ex.getMessage(), ex);
        }
    }

    /**
     * Parses a relationship control. It checks that the relationship exists, that its inference
     * status suits the control type, and that any identifying attribute exists on the
     * relationship's target.
     */
    private static void parseRelationshipControl(XMLEventReader xr, ScreenTemplate screen, ControlTemplateContainer container) {
        try {
            StartElement el = getStartElement(xr, XmlRelationshipControlEl);
            ControlType type = ControlType.valueOf(el.getAttributeByName(XmlQType).getValue());
            RelationshipControlTemplate ctrl = new RelationshipControlTemplate(screen, type);
            // input-type becomes the select style; when absent, the style is empty text.
            ctrl.setSelectStyle(XMLEventUtils.getAttributeValue(el, XmlQInputType, ""));
            addToContainer(ctrl, container);

            // load and validate the relationship
            String entId = el.getAttributeByName(XmlQEntity).getValue();
            String relId = el.getAttributeByName(XmlQRel).getValue();
            Entity ent = container.getContext().getRulebase().getEntity(entId);
            // An unknown entity gives a null relationship, so an unknown entity and an unknown
            // relationship produce the same error.
            Relationship rel = (ent != null ? ent.getRelationship(relId) : null);
            if (rel == null)
                throw new ScreenLoadingException("relationship control","the specified relationship '"+relId+"' does not exist in entity '"+entId+"'");
            // Inferred relationships are accepted only by READONLY_RELATIONSHIP controls; any
            // other control type on an inferred relationship is rejected.
            if (rel.isInferred() && type!=ControlType.READONLY_RELATIONSHIP)
                throw new ScreenLoadingException("relationship control","the specified relationship '"+relId+"' is inferred");
            ctrl.setRelationship(rel);

            // Read-only controls read what-if-type and all others read what-if-use. Only the
            // attribute that matches the control type is read, and it must be present.
            if(type==ControlType.READONLY_RELATIONSHIP)
                ctrl.setReadOnlyWhatIfUse(WhatIfType.fromString(el.getAttributeByName(XmlQWhatIfType).getValue()));
            else ctrl.setControlWhatIfUse(WhatIfType.fromString(el.getAttributeByName(XmlQWhatIfUse).getValue()));

            // load and validate the identifying attribute, if present
            String attrId = XMLEventUtils.getAttributeValue(el, XmlQAttr, null);
            // The identifying attribute, when given, is resolved on the relationship's target
            // entity, not on the entity named by the entity attribute.
            if (attrId != null) {
                Attribute attr = rel.getTargetEntity().getAttribute(attrId);
                if (attr == null)
                    throw new ScreenLoadingException("relationship control","the specified identifying attribute '"+attrId+"' does not exist in entity"+rel.getTargetEntity().getName()+"'");
                ctrl.setIdentifyingAttribute(attr);
            }

            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr, true);
            while (!XMLEventUtils.isEndEventForTag(event, XmlRelationshipControlEl)) {
                if (event.isStartElement()) {
                    // A filter child is the expression element itself. The filter branch consumes
                    // the filter start tag that was only looked ahead at, and passes it to
                    // getConditionalExpression, which reads its type, attr or rel attributes and
                    // its value children.
                    String name = event.asStartElement().getName().getLocalPart();
                    if (name.equals(XmlCaptionEl))
                        ctrl.setCaption(parseCaption(xr, XmlCaptionEl));
                    else if(name.equals(XmlCustomPropsEl))
                        parseCustomProps(xr, ctrl);
                    else if(name.equals(XmlStateCondEl))
                        parseStateCondition(xr,ctrl);
                    else if(name.equals(XmlFtrEl))
                        ctrl.setFilter(getConditionalExpression(xr, XMLEventUtils.getNextSignificantEvent(xr).asStartElement(), rel.getTargetEntity().getRulebase()));
                    else if (name.equals(XmlInternalPropsEl))
                        ctrl.setControlProperties(parseInternalProperties(xr, screen.getContext().getRulebase()));
                    else    throw new ScreenLoadingException("relationship control","unexpected element '"+name+"'");
                }
                else event = XMLEventUtils.getNextSignificantEvent(xr);
                // Looks ahead for the closing relationship-control tag after each child has been
                // handled.
                event = XMLEventUtils.getNextSignificantEvent(xr, true);
            }
            XMLEventUtils.getAllCharacters(xr);
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("relationship control", ex.toString(), ex);
        }
    }

    /**
     * Parses an input control bound to one attribute. It accepts the widest set of children,
     * including defaults, option lists and per-value visibility expressions.
     */
    private static void parseInputControl(XMLEventReader xr, ScreenTemplate screen, ControlTemplateContainer container) {
        try {
            StartElement ctrlEl = getStartElement(xr, XmlInputControlEl);
            // type, entity and attr are mandatory and are read with no fallback value.
            ControlType type = ControlType.valueOf(ctrlEl.getAttributeByName(XmlQType).getValue());
            String entId = ctrlEl.getAttributeByName(XmlQEntity).getValue();
            String attrId = ctrlEl.getAttributeByName(XmlQAttr).getValue();

            Entity ent = container.getContext().getRulebase().getEntity(entId);
            // An unknown entity gives a null attribute. The message then shows the entity as
            // "null"; otherwise it shows the Entity found through string concatenation.
            Attribute attr = (ent!=null? ent.getAttribute(attrId) : null);
            if (attr==null)
                throw new ScreenLoadingException("input control on screen:"+screen.getId(), "attribute '"+attrId+"' does not exist in entity '"+ent+"'");
            AttributeControlTemplate ctrl = new AttributeControlTemplate(screen, type, attr);
            // The control is added only after its attribute is validated, so a failed lookup
            // leaves the container unchanged.
            addToContainer(ctrl, container);
            // input-type is mandatory; auto-complete is optional and is set only when present.
            ctrl.setInputType(ctrlEl.getAttributeByName(XmlQInputType).getValue());
            if(ctrlEl.getAttributeByName(XmlAutoComplete)!=null)
                ctrl.setAutoComplete(ctrlEl.getAttributeByName(XmlAutoComplete).getValue());

            // Same what-if rule as relationship controls: read-only attribute controls read
            // what-if-type, and all others read what-if-use.
            if(type==ControlType.READONLY_ATTRIBUTE)
                ctrl.setReadOnlyWhatIfUse(WhatIfType.fromString(ctrlEl.getAttributeByName(XmlQWhatIfType).getValue()));
            else ctrl.setControlWhatIf(WhatIfType.fromString(ctrlEl.getAttributeByName(XmlQWhatIfUse).getValue()));

            // Populate the properties
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr, true);
            while (!XMLEventUtils.isEndEventForTag(event, XmlInputControlEl)) {
                if (event.isStartElement()) {
                    // Beyond the common children, input controls accept an entity-group caption, a
                    // default value, an option list and an enum-vis-exprs block.
                    String name = event.asStartElement().getName().getLocalPart();
                    if (name.equals(XmlCaptionEl))
                        ctrl.setCaption(parseCaption(xr,  XmlCaptionEl));
                    else if (name.equals(XmlInternalPropsEl))
                        ctrl.setControlProperties(parseInternalProperties(xr, screen.getContext().getRulebase()));
                    else if (name.equals(XmlCustomPropsEl))
                        parseCustomProps(xr, ctrl);
                    else if (name.equals(XmlEntGrpCaptionEl))
                        ctrl.setEntityGroupCaption(parseCaption(xr, XmlEntGrpCaptionEl));
                    else if (name.equals(XmlStateCondEl))
                        parseStateCondition(xr, ctrl);
                    else if(name.equals(XmlDefaultEl))
                        parseDefaultValue(xr, ctrl);
                    else if (name.equals(XmlListEl))
                        parseList(xr, ctrl);
                    else if (name.equals(XmlStateCondEl))
                        parseStateCondition(xr, ctrl);
                    else if(name.equals("enum-vis-exprs"))
                        parseEnumValueVis(xr, ctrl);
                    else throw new ScreenLoadingException("control","unexpected element '"+name+"'");
                }
                else event = XMLEventUtils.getNextSignificantEvent(xr);
                event = XMLEventUtils.getNextSignificantEvent(xr, true);
            }
            // Consumes the closing input-control tag.
            event = XMLEventUtils.getNextSignificantEvent(xr);
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("control", ex.getMessage(), ex);
        }
    }

    /**
     * Reads an enum-vis-exprs block into a map from each listed value of the control's attribute
     * to the conditional expression attached to that value.
     */
    private static void parseEnumValueVis(XMLEventReader xr, AttributeControlTemplate ctrl) {
        try {
            XMLEvent event;
            // Keys are typed values produced by StringUtils.parse, or Uncertain.INSTANCE, not the
            // raw text from the document.
            HashMap<Object, ConditionalExpressionTemplate> visExprs = new HashMap<Object, ConditionalExpressionTemplate>();
            Rulebase rb = ctrl.getAttribute().getEntity().getRulebase();
            // Consumes the enum-vis-exprs start tag, which the caller only looked ahead at.
            event = XMLEventUtils.getNextSignificantEvent(xr);
            // The condition looks ahead on each pass, so the loop stops before consuming the
            // closing tag; the read after the loop takes it.
            while(!XMLEventUtils.isEndEventForTag(XMLEventUtils.getNextSignificantEvent(xr,true), "enum-vis-exprs")) {
                // Each pass must begin with an entry element. For example, an entry holding a
                // value of 2 and then an expr maps the parsed 2 to that expression.
                event = XMLEventUtils.getNextSignificantEvent(xr);
                if (!event.asStartElement().getName().getLocalPart().equals("entry"))
                    throw new ScreenLoadingException("control", "unexpected element: "+event.asStartElement().getName().getLocalPart()+". Expected: entry");
                // An entry with is-uncertain set to "true" is keyed by Uncertain.INSTANCE and must
                // go straight to its expr child.
                Object val;
                //Test for an uncertain element
                if (XMLEventUtils.getAttributeValue(event.asStartElement(), XmlQIsUncertain, "false").equals("true")){
                    val = Uncertain.INSTANCE;
                }
                else {
                    // Otherwise a value child is required. Its text is converted with the
                    // attribute's value type and the rulebase time zone, and the read that follows
                    // takes the closing value tag.
                    event = XMLEventUtils.getNextSignificantEvent(xr);
                    if(!event.asStartElement().getName().getLocalPart().equals("value"))
                       throw new ScreenLoadingException("control", "unexpected element: "+event.asStartElement().getName().getLocalPart()+". Expected: value");
                    val = StringUtils.parse(ctrl.getAttribute().getValueType(), XMLEventUtils.getAllCharacters(xr), rb.getTimeZone());
                    event = XMLEventUtils.getNextSignificantEvent(xr);
                } 
                // After the key, the next event must open an expr element, whatever form the key
                // took.
                event = XMLEventUtils.getNextSignificantEvent(xr);
                if (!event.asStartElement().getName().getLocalPart().equals(XmlExprEl))
                    throw new ScreenLoadingException("control", "unexpected element: "+event.asStartElement().getName().getLocalPart()+". Expected: "+XmlExprEl);
                // HashMap.put replaces on a duplicate key, so a later entry for the same value
                // overrides an earlier one.
                visExprs.put(val, getConditionalExpression(xr, event.asStartElement(), rb));
                // Takes the event after the expression, the closing entry tag, before the next
                // look-ahead.
                event = XMLEventUtils.getNextSignificantEvent(xr);
            }
            event = XMLEventUtils.getNextSignificantEvent(xr);
            // The map is set even when it is empty.
            ctrl.setEnumValVisExpr(visExprs);
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("control", ex.getMessage(), ex);
        }
    }

    /**
     * Builds the option list of an input control from its option children.
     */
    private static void parseList(XMLEventReader xr, AttributeControlTemplate ctrl) {
        try {
            // The first read takes the list's own start tag. Only option children become entries;
            // other elements and end tags are skipped until the closing list tag is consumed.
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);
            ArrayList<ListOptionTemplate> list = new ArrayList<ListOptionTemplate>();

            // <option> element
            while (!XMLEventUtils.isEndEventForTag(event, XmlListEl)) {
                if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(XmlOptionEl)) {
                    StartElement el = event.asStartElement();
                    // value is converted with the attribute's value type and the rulebase time
                    // zone, and text is the displayed label. Both are mandatory, and options keep
                    // their document order.
                    Object val = StringUtils.parse(
                                        ctrl.getAttribute().getValueType(),
                                        el.getAttributeByName(XmlQValue).getValue(),
                                        ctrl.getAttribute().getEntity().getRulebase().getTimeZone());
                    String text = el.getAttributeByName(XmlQText).getValue();
                    list.add(new ListOptionTemplate(text, val));
                }
                event = XMLEventUtils.getNextSignificantEvent(xr);
            }
            ctrl.setList(list);
        }
            catch (XMLStreamException ex) {
            throw new ScreenLoadingException("control", ex.getMessage(), ex);
        }
    }

    /**
     * Reads a state-condition element into a ControlStateTemplate attached to the control.
     */
    private static void parseStateCondition(XMLEventReader xr, ControlTemplate ctrl) {
        try {
            StartElement condEl = getStartElement(xr, XmlStateCondEl);

            // default is mandatory; ControlState.fromString turns it into the base state of the
            // template.
            ControlState state = ControlState.fromString(condEl.getAttributeByName(XmlQDefault).getValue());
            ControlStateTemplate ctrlState = new ControlStateTemplate(state);
            // The state is attached to the control first, and the expression setters in the loop
            // fill it in afterwards.
            ctrl.setControlState(ctrlState);

            // The rulebase is reached through the control's container, so the control must already
            // be in a container. Every caller adds the control with addToContainer before reading
            // its children.
            Rulebase rb = ctrl.getContainer().getContext().getRulebase();

            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);
            // This loop reads each event for good and ends after the closing state-condition tag.
            // Children other than the three expression kinds are skipped.
            while (!XMLEventUtils.isEndEventForTag(event, XmlStateCondEl)) {
                if (event.isStartElement()) {
                    String name = event.asStartElement().getName().getLocalPart();
                    if (name.equals(XmlHideExprEl))
                        ctrlState.setHideIfExpression(getConditionalExpression(xr, event.asStartElement(), rb));
                    else if (name.equals(XmlReadOnlyExprEl))
                        ctrlState.setReadOnlyIfExpression(getConditionalExpression(xr, event.asStartElement(), rb));
                    else if (name.equals(XmlOptionalExprEl))
                        ctrlState.setOptionalIfExpression(getConditionalExpression(xr, event.asStartElement(), rb));
                }
                event = XMLEventUtils.getNextSignificantEvent(xr);
            }
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("control", ex.getMessage(), ex);
        }
    }

    /**
     * Builds a ConditionalExpressionTemplate from an element that carries the expression's
     * attributes. The caller has already consumed el's start tag.
     */
    private static ConditionalExpressionTemplate getConditionalExpression(XMLEventReader xr, StartElement el, Rulebase rb) throws XMLStreamException {
            // type and what-if-type are mandatory; op defaults to "==".
            ExpressionType type = ExpressionType.fromString(el.getAttributeByName(XmlQType).getValue());
            ExpressionOperator op = ExpressionOperator.fromString(XMLEventUtils.getAttributeValue(el, XmlQOp, "=="));
            WhatIfType whatIfType = WhatIfType.fromString(el.getAttributeByName(XmlQWhatIfType).getValue());

            // attr and rel cannot both be given. Having both raises an XMLStreamException, which
            // the caller's catch turns into a ScreenLoadingException.
            if(el.getAttributeByName(XmlQAttr)!=null){
                if(el.getAttributeByName(XmlQRel)!=null)
                    throw new XMLStreamException("Expression can not have both an attribute and a relationship");
                Attribute attr = getAttribute(el,rb);

                // Values are read up to el's own closing tag: uncertain-val adds
                // Uncertain.INSTANCE, unknown-val adds null, and any other child's text is parsed
                // with the attribute's value type. For example, the children uncertain-val, a val
                // holding 5 and unknown-val give the list Uncertain, parsed 5, null.
                ArrayList<Object> vals = new ArrayList<Object>();
                XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);
                   while(!XMLEventUtils.isEndEventForTag(event, el.getName().getLocalPart())){
                        if(event.isStartElement()){
                            String elName = event.asStartElement().getName().getLocalPart();
                            if(elName.equals("uncertain-val"))
                                vals.add(Uncertain.INSTANCE);
                            else if (elName.equals("unknown-val"))
                                vals.add(null);
                            else
                                vals.add(StringUtils.parse(attr.getValueType(),
                                                             XMLEventUtils.getAllCharacters(xr),
                                                              attr.getEntity().getRulebase().getTimeZone()));
                        }
                        event = XMLEventUtils.getNextSignificantEvent(xr);
                    }
                return new ConditionalExpressionTemplate(type, whatIfType, attr, op, vals);

            } else if(el.getAttributeByName(XmlQRel)!=null){
            
                // The relationship form takes no operator or values and reads no further events,
                // leaving the element's remaining events to the caller's loop.
                Relationship rel = getRelationship(el,rb);
                ConditionalExpressionTemplate condExpr = new ConditionalExpressionTemplate(type, whatIfType, rel);
                return condExpr;

            }
            else {
                 // With neither attr nor rel, exactly one event is read, which is the closing tag
                 // when the element is empty. The expression then has a null attribute and null
                 // values.
                 XMLEventUtils.getNextSignificantEvent(xr);
                 return new ConditionalExpressionTemplate(type, whatIfType, null, op, null);
            }

    }

    /**
     * Resolves attr inside entity; both attributes are mandatory. Lookup failures are raised as
     * XMLStreamException, so each caller's catch turns them into ScreenLoadingException.
     */
    private static Attribute getAttribute(StartElement el, Rulebase rb) throws XMLStreamException {
        String attrId = el.getAttributeByName(XmlQAttr).getValue();
        String entId = el.getAttributeByName(XmlQEntity).getValue();

        Entity ent = rb.getEntity(entId);
        if(ent==null)
            throw new XMLStreamException("Entity '"+entId+"' does not exist in the rulebase");
        Attribute attr = ent.getAttribute(attrId);
        if(attr==null)
           throw new XMLStreamException("Attribute '"+attrId+"' does not exist in the entity '"+entId+"'");

        return attr;
    }

    /**
     * rb.getRelationship takes the relationship id first and the entity id second; an unresolved
     * pair is raised as XMLStreamException.
     */
    private static Relationship getRelationship(StartElement el, Rulebase rb) throws XMLStreamException {
             String relId = el.getAttributeByName(XmlQRel).getValue();
             String entId = el.getAttributeByName(XmlQEntity).getValue();

             Relationship rel = rb.getRelationship(relId,entId);             
             if(rel== null)
                  throw new XMLStreamException("Relationship '"+relId+"' does not exist in the entity '"+entId+"'");
             
             return rel;
    }

    /**
     * Parses a container control. It resolves its entity and optional relationship, applies the
     * entity-collect rules, then parses nested controls with itself as their container.
     */
    private static void parseContainerControl(XMLEventReader xr, Rulebase rb, ScreenTemplate screen, ControlTemplateContainer container, String locale) {
        try {
            StartElement ctrlEl = getStartElement(xr, XmlContainerControlEl);

            Entity ent = null;
            ControlType type = ControlType.valueOf(ctrlEl.getAttributeByName(XmlQType).getValue());

            // entity is optional. Without it, the container uses its parent container's context
            // entity.
            if(ctrlEl.getAttributeByName(XmlQEntity)!=null){
                String entId = ctrlEl.getAttributeByName(XmlQEntity).getValue();
                ent = rb.getEntity(entId);
                if(ent==null)
                   throw new ScreenLoadingException("container control","entity '"+entId+"' does not exist.");
            } else ent = container.getContext();
            
            ContainerControlTemplate ctrl = new ContainerControlTemplate(screen, type, ent);
            addToContainer(ctrl, container);

            //Must validate relationship but its not mandatory
            String relId = XMLEventUtils.getAttributeValue(ctrlEl, XmlQRel, null);
            // rel is optional. When it is present, src-ent names the entity that owns it, and the
            // relationship must target exactly this container's entity, compared by reference.
            if (relId != null) {
                String scrEntId = XMLEventUtils.getAttributeValue(ctrlEl, XmlQSrcEnt, null);
                Entity srcEnt = rb.getEntity(scrEntId);
                Relationship rel = (scrEntId != null ? srcEnt.getRelationship(relId) : null);
                if (rel == null)
                    throw new ScreenLoadingException("container control","relationship '"+relId+"' does not exist in entity '"+srcEnt+"' ");
                if (rel.getTargetEntity()!=ent)
                    throw new ScreenLoadingException("container control",
                            "entity mismatch. Expected '"+ent.getName()+"' but relationship targets '"+rel.getTargetEntity().getName()+"'");
                ctrl.setRelationship(rel);
            }

        // Entity-collect containers add rules. A relationship is required, it must be a
        // containment relationship used in its primary direction, its target entity must not be
        // inferred, and what-if-use is mandatory.
        if (type==ControlType.ENTITY_COLLECT){
            if (ctrl.getRelationship()==null)
                throw new ScreenLoadingException("entity container control","entity collect must specify a relationship");
            if (!ctrl.getRelationship().isContainmentRelationship() || !ctrl.getRelationship().isPrimaryDirection())
                throw new ScreenLoadingException("entity container control",
                        "the specified relationship '"+ctrl.getRelationship().getName()+"' is not a containment relationship");
            if (ctrl.getRelationship().getTargetEntity().isInferred())
                throw new ScreenLoadingException("entity container control","entity collect must not target an inferred entity");
            ctrl.setControlWhatIfUse(WhatIfType.fromString(ctrlEl.getAttributeByName(XmlQWhatIfUse).getValue()));
        }
            // Populate the properties
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr, true);
            // Children include every control kind that parseScreen accepts, each parsed with this
            // container as its parent, so containers nest through recursion.
            while (!XMLEventUtils.isEndEventForTag(event, XmlContainerControlEl)) {
                if (event.isStartElement()) {
                    String name = event.asStartElement().getName().getLocalPart();
                    if (name.equals(XmlCustomPropsEl))
                        parseCustomProps(xr, ctrl);
                    else if(name.equals(XmlInternalPropsEl))
                        ctrl.setControlProperties(parseInternalProperties(xr, screen.getContext().getRulebase()));
                    else if (name.equals(XmlCaptionEl))
                        ctrl.setCaption(parseCaption(xr,XmlCaptionEl));
                    else if(name.equals(XmlStateCondEl))
                        parseStateCondition(xr,ctrl);
                    else if(name.equals(XmlControlEl))
                        parseControl(xr, screen, ctrl);
                    else if (name.equals(XmlInputControlEl))
                        parseInputControl(xr, screen, ctrl);
                    else if(name.equals(XmlContainerControlEl))
                        parseContainerControl(xr,rb, screen, ctrl, locale);
                    else if(name.equals(XmlRelationshipControlEl))
                        parseRelationshipControl(xr, screen, ctrl);
                    else if(name.equals(XmlDocumentControlEl))
                        parseDocumentControl(xr, screen, ctrl);
                    else if(name.equals(XmlExplanationControlEl))
                        parseExplanationControl(xr, screen, ctrl);
                    else if(name.equals(XmlFtrEl))
                        ctrl.setFilter(getConditionalExpression(xr,XMLEventUtils.getNextSignificantEvent(xr).asStartElement(), rb));
                    else throw new ScreenLoadingException("control", "unexpected element '"+name+"'");
                }
                else event = XMLEventUtils.getNextSignificantEvent(xr);
                event = XMLEventUtils.getNextSignificantEvent(xr, true);
            }
            // Consumes the closing container-control tag.
            event = XMLEventUtils.getNextSignificantEvent(xr);
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("control", ex.getMessage(), ex);
        }
    }

    /**
     * Reads an internal-properties element into a map from property name to a typed value,
     * converted by each property's declared type.
     */
    private static Map<String, Object> parseInternalProperties(XMLEventReader xr, Rulebase rb) {
        try {
            // The start tag is read here. It is not an end tag, so the loop body runs at least
            // once.
            XMLEvent event = getStartElement(xr, XmlInternalPropsEl);
            HashMap<String, Object> props = new HashMap<String, Object>();
            while (!XMLEventUtils.isEndEventForTag(event, XmlInternalPropsEl)) {
                event = XMLEventUtils.getNextSignificantEvent(xr);
                if (event.isStartElement()) {
                    // Only property children are allowed; anything else aborts with the element's
                    // name.
                    if (!XMLEventUtils.isStartEventForTag(event, XmlPropEl))
                        throw new ScreenLoadingException("internal properties", "unexpected element '"+event.asStartElement().getName().getLocalPart()+"'");
                    StartElement propEl = event.asStartElement();
                    String name = propEl.getAttributeByName(XmlQName).getValue();
                    // name and type are mandatory. InternalPropertyType.valueOf rejects any type
                    // spelling other than its four.
                    InternalPropertyType type = InternalPropertyType.valueOf(propEl.getAttributeByName(XmlQType).getValue());
                    String xmlVal = XMLEventUtils.getAllCharacters(xr);
                    try {
                        Object val;
                        // boolean accepts "true" in any case and maps anything else, such as
                        // "yes", to FALSE. integer uses Integer.valueOf, so "12" gives 12 and
                        // "abc" fails.
                        if (type==InternalPropertyType.BOOL)
                            val = (xmlVal.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE);
                        else if (type==InternalPropertyType.INT)
                            val = Integer.valueOf(xmlVal);
                        else if (type==InternalPropertyType.STRING)
                            val = xmlVal;
                        else if (type==InternalPropertyType.ATTR) {
                            // An attr value is written as entity%attribute. For example,
                            // "applicant%age" splits into "applicant" and "age" and is looked up
                            // as rb.getAttribute("age", "applicant"). A value that does not split
                            // into exactly two parts, or that names no attribute, is rejected.
                            String[] parts = com.oracle.determinations.util.text.StringUtils.split(xmlVal, "%");
                            if (parts.length != 2)
                                throw new IllegalArgumentException("invalid value for attribute type: "+xmlVal);
                            val = rb.getAttribute(parts[1], parts[0]);
                            if (val == null)
                                throw new IllegalArgumentException("Attribute does not exist: "+xmlVal);
                        }else throw new ScreenLoadingException("control", "unhandled property type '"+type.toString()+"'");
                        // A repeated property name replaces the earlier value in the map.
                        props.put(name, val);
                    }
                    catch (Exception ex) {
                        // Any conversion failure, including the explicit rejections above, is
                        // rewrapped with the raw text and the type, so the message shows the value
                        // that could not be converted.
                        throw new ScreenLoadingException("control", "invalid value '"+xmlVal+"' for type '"+type.toString()+"'", ex);
                    }
                }
            }
            // The loop has already consumed the closing tag, so the caller's next look-ahead needs
            // no extra read.
            return props;
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("internal properties", ex.getMessage(), ex);
        }
    }

    /**
     * Reads a default element for an input control. The default can come from another attribute,
     * from a literal value, or from both.
     */
    private static void parseDefaultValue(XMLEventReader xr, AttributeControlTemplate ctrl) {
        try {
            StartElement el = getStartElement(xr, XmlDefaultEl);
            Rulebase rb = ctrl.getContainer().getContext().getRulebase();

            // attr is optional. When present, getAttribute resolves it, so entity is then required
            // as well, and what-if-type must also be given.
            String attrId = XMLEventUtils.getAttributeValue(el, XmlQAttr,null);
            if (attrId!=null) {
                ctrl.setDefaultAttr(getAttribute(el,rb));
                ctrl.setDefaultWhatIfType(WhatIfType.fromString(el.getAttributeByName(XmlQWhatIfType).getValue()));
            }

            // A literal default is parsed with the control attribute's value type and the rulebase
            // time zone. Text that does not fit the type is reported with the attribute's name.
            String sDefaultVal = XMLEventUtils.getAttributeValue(el, XmlQDefault, null);
            if (sDefaultVal!=null) {
                try {
                    Object val = StringUtils.parse(ctrl.getAttribute().getValueType(), sDefaultVal, rb.getTimeZone());
                    ctrl.setStaticDefaultVal(val);
                }
                catch (Exception ex) {
                    throw new ScreenLoadingException("default value", "value '"+sDefaultVal+"' is not valid for attribute '"+ctrl.getAttribute().getName()+"'");
                }
            }
          // One read finishes the element, which expects default to have no children, so that the
          // next event is its closing tag.
          XMLEventUtils.getNextSignificantEvent(xr);

        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("default value", ex.getMessage(), ex);
        }
    }

    /**
     * template must be a ScreenTemplate or a ControlTemplate; any other object fails the cast.
     */
    private static void parseCustomProps(XMLEventReader xr, Object template) {
        try {
            XMLEvent event = getStartElement(xr, XmlCustomPropsEl);
            HashMap<String,String> props = new HashMap<String, String>();

            // Values are kept as raw text with no conversion. A repeated name keeps the last
            // value, and the loop stops after the closing tag.
            while (!XMLEventUtils.isEndEventForTag(event, XmlCustomPropsEl)) {
                event = XMLEventUtils.getNextSignificantEvent(xr);
                if (event.isStartElement()) {
                    StartElement propEl = event.asStartElement();
                    if (!propEl.getName().getLocalPart().equals(XmlPropEl))
                        throw new ScreenLoadingException("custom properties", "unexpected element: "+propEl.getName().getLocalPart());
                    String key = propEl.getAttributeByName(XmlQName).getValue();
                    String val = XMLEventUtils.getAllCharacters(xr);
                    props.put(key, val);
                }
            }
            if (template instanceof ScreenTemplate)
                ((ScreenTemplate)template).setCustomProperties(props);
            else ((ControlTemplate)template).setCustomProperties(props);
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException("custom properties", ex.getMessage(), ex);
        }
    }

    /**
     * Reads a caption-like element, named by captionElName, and returns its text.
     */
    private static String parseCaption(XMLEventReader xr, String captionElName) {
        try {
            getStartElement(xr, captionElName);
            String caption;
            // A caption element that closes at once gives an empty string. Otherwise its text is
            // gathered, and in both cases the read that follows takes the closing tag.
            if (!XMLEventUtils.getNextSignificantEvent(xr, true).isEndElement()) {
                caption = XMLEventUtils.getAllCharacters(xr);
            }
            else caption = "";
            XMLEventUtils.getNextSignificantEvent(xr);
            return caption;
        }
        catch (XMLStreamException ex) {
            // The stream error's message is replaced by an "expected element" text that names the
            // caption element.
            throw new ScreenLoadingException("caption", "expected element '"+captionElName+"'");
        }
    }

    // ========================================================================
    // Private methods
    // ========================================================================

    private static void addToContainer(ControlTemplate ctrl, ControlTemplateContainer container) {
        // Controls go either to a container control or to the screen; any other
        // ControlTemplateContainer implementation causes a ClassCastException.
        if (container instanceof ContainerControlTemplate)
            ((ContainerControlTemplate)container).addControl(ctrl);
        else ((ScreenTemplate)container).addControl(ctrl);
    }

    /**
     * Reads the next significant event for good and requires it to be the named start tag. Callers
     * use it after a look-ahead has matched the name, so it both moves past the tag and returns
     * its attributes.
     */
    private static StartElement getStartElement(XMLEventReader xr, String elName) {
        try {
            XMLEvent event = XMLEventUtils.getNextSignificantEvent(xr);
            if (!XMLEventUtils.isStartEventForTag(event, elName))
                throw new ScreenLoadingException(elName, "expected element '"+elName+"'");
            return event.asStartElement();
        }
        catch (XMLStreamException ex) {
            throw new ScreenLoadingException(elName, ex.getMessage(), ex);
        }
    }

    // ========================================================================
    // Inner classes
    // ========================================================================

    static class InternalPropertyType {
        /**
         * Four shared instances work in place of an enum. parseInternalProperties compares them
         * with ==, which works because the constructor is private and valueOf returns only these
         * instances.
         */
        public static InternalPropertyType STRING = new InternalPropertyType("string");
        public static InternalPropertyType INT = new InternalPropertyType("integer");
        public static InternalPropertyType BOOL = new InternalPropertyType("boolean");
        public static InternalPropertyType ATTR = new InternalPropertyType("attr");

        /**
         * Holds the spelling used in the XML type attribute.
         */
        private final String type;
        private InternalPropertyType(String type) {
            this.type = type;
        }

        /**
         * Case-sensitive match on the XML spelling: "integer" gives INT, but "Integer" or "int"
         * throws IllegalArgumentException.
         */
        public static InternalPropertyType valueOf(String type) {
            if (type.equals(STRING.type))
                return STRING;
            else if (type.equals(INT.type))
                return INT;
            else if (type.equals(BOOL.type))
                return BOOL;
            else if (type.equals(ATTR.type))
                return ATTR;
            else throw new IllegalArgumentException("unrecognised type: "+type);
        }

        @Override
        public String toString() {
            // Returns the XML spelling, which the error messages in parseInternalProperties quote.
            return type;
        }
    }
}
