/*
 * Expands a parsed screen order into the tree of item instances for one interview session. The
 * constructor builds everything at once. It takes a relevance snapshot from the session, then
 * buildItems walks the template depth first. Each screen gets a screen instance in the current
 * entity context, for-each contents repeat once per known related entity, and each folder is
 * wrapped in a container instance. setRelevant scores every screen against that snapshot as soon
 * as it is created. Each built item is attached to its parent container and also appended to a
 * flat list in build order, which lookups search.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderFolder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderForEach;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderItem;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderItemContainer;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderScreen;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.RelationshipInterviewControl;

import java.util.ArrayList;
import java.util.List;

/**
 * ScreenOrderInstance
 * <p/>
 * <p/>
 * Tracks the actual instance of a screen order screen flow for an open interview session
 *
 */
public class ScreenOrderInstance extends ScreenOrderItemContainerInstance {

    /**
     * Flat pre-order list of every folder and screen instance, in the order buildItems creates
     * them; for-each blocks add no entry of their own.
     */
    private ArrayList<ScreenOrderItemInstance> itemList = new ArrayList<ScreenOrderItemInstance>();
    private InterviewRelevanceData relevanceData;
    private InterviewSession iSession;
    private ScreenOrder screenOrder;

    // Constructors -----------------------------------------------------------

    public ScreenOrderInstance(ScreenOrder screenOrder, InterviewSession session) {
        super(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, screenOrder.getTitle(), screenOrder.getTitle(), screenOrder);

        this.iSession = session;
        this.screenOrder = screenOrder;

        // Must run before buildItems, because setRelevant reads this snapshot for every screen; it
        // is taken only once, so the flags reflect session data at construction time.
        relevanceData = iSession.generateRelevanceData();

        buildItems(screenOrder, this, InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
    }

    private void addNextItem(ScreenOrderItemInstance itemInstance, ScreenOrderItemContainerInstance screenContainer) {
        screenContainer.addItem(itemInstance);
        itemList.add(itemInstance);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ScreenOrderItemInstance> getAllItems() {
        return itemList;
    }

    /**
     * Linear search of the flat list for the first screen instance, in build order, whose screen
     * id matches; returns null when none does.
     */
    public ScreenOrderScreenInstance getScreenItemInstance(String screenId) {
        for (ScreenOrderItemInstance soi : itemList) {
            if (soi instanceof ScreenOrderScreenInstance && ((ScreenOrderScreenInstance) soi).getScreen().getId().equals(screenId))
                return (ScreenOrderScreenInstance) soi;
        }
        return null;
    }


    public ScreenOrder getScreenOrder() {
        return screenOrder;
    }

    public InterviewRelevanceData getRelevanceData() {
        return relevanceData;
    }

    /**
     * For-each blocks pass the same container down, so their items land directly in the enclosing
     * container once per related entity. Example: a for-each over a relationship with two known
     * targets, holding folder F with screen S, yields F, S, F, S in the flat list, the first pair
     * in the first target's context and the second pair in the second's.
     */
    private void buildItems(ScreenOrderItemContainer items, ScreenOrderItemContainerInstance container, InterviewInstanceIdentifier context) {
        for (ScreenOrderItem item : items.getItems()) {

            if (item instanceof ScreenOrderScreen) {
                ScreenOrderScreen orderScreen = (ScreenOrderScreen) item;
                InterviewScreen screen = iSession.getScreenService().createScreenInstance(orderScreen.getScreen(), context);
                ScreenOrderScreenInstance orderScreenInst = new ScreenOrderScreenInstance(screen, orderScreen);
                setRelevant(orderScreenInst, screen);
                addNextItem(orderScreenInst, container);

            } else if (item instanceof ScreenOrderForEach) {
                ScreenOrderForEach orderForEach = (ScreenOrderForEach) item;
                // Resolves the current context to its entity instance so the relationship's known
                // targets can be listed; a relationship with no known targets adds nothing.
                EntityInstance inst =  context.findEntityInstance(iSession);
                Relationship rel = orderForEach.getRelationship();
                List<EntityInstance> childInsts = rel.getKnownTargets(inst);

                for(EntityInstance childInst : childInsts) {
                    buildItems(orderForEach, container, new InterviewInstanceIdentifier(childInst));
                }

            } else {
                // Items that are neither screens nor for-each blocks are handled as folders.
                ScreenOrderFolder orderFolder = (ScreenOrderFolder) item;
                EntityInstance inst =  context.findEntityInstance(iSession);
                // The caption is substituted against the context entity instance, while the static
                // caption is kept as the raw text.
                ScreenOrderItemContainerInstance containerInstance = new ScreenOrderItemContainerInstance(context, orderFolder.getSubstitutedCaption(inst), orderFolder.getStaticCaption(), orderFolder);
                // Adding the folder before recursing keeps the flat list in pre-order, parent
                // before children.
                addNextItem(containerInstance, container);
                buildItems(orderFolder, containerInstance, context);
            }
        }
    }

    /**
     * Scans visible controls, recursing into nested containers except explanations, and raises
     * flags on the screen instance; flags are only ever set to true here, never cleared.
     */
    private void setRelevant(ScreenOrderScreenInstance scr, InterviewControlContainer container) {
        for (InterviewControl ctrl : container.getControls()) {

            // A hidden control, including any controls it contains, never affects the flags.
            if (!ctrl.isVisible())
                continue;

            EntityInstance inst = ctrl.getContext().findEntityInstance(iSession);

            if (ctrl instanceof InputInterviewControl) {

                InputInterviewControl inCtrl = (InputInterviewControl) ctrl;
                Attribute attr = inCtrl.getAttribute();

                // When the session uses the JSON interview, only editable inputs count towards
                // relevance; otherwise every relevant visible input does.
                if (relevanceData.isAttributeRelevant(inst, attr) && (!iSession.useJSONInterview() || inCtrl.isEditable())) {
                    scr.setHasAnyRelevant(true);
                    if (attr.isUnknown(inst) && !inCtrl.isReadOnly()) {
                        scr.setHasEditableUnknownRelevant(true);
                        // Returning ends this level only; an enclosing call carries on with its
                        // next control and stops at its own check of both flags.
                        return;
                    }
                }
                // set flag for uncollected mandatory controls as well
                if (inCtrl.isMandatory() && (attr.isUnknown(inst) || attr.isUncertain(inst) ||
                        (attr.getValueType() == 2 && attr.getValue(inst).equals(""))))
                    scr.setHasUncollectedMandatory(true);

            } else if (ctrl instanceof ReferenceRelationshipInterviewControl || ctrl instanceof EntityCollectInterviewControl) {
                // Reference and entity-collect controls are both read through
                // RelationshipInterviewControl to get their relationship.
                Relationship rel = ((RelationshipInterviewControl) ctrl).getRelationship();
                // Under the JSON interview a reference control must be editable to count, while an
                // entity-collect control always qualifies.
                if (relevanceData.isRelationshipRelevant(inst, rel) && (!iSession.useJSONInterview() || ctrl instanceof EntityCollectInterviewControl || ((ReferenceRelationshipInterviewControl) ctrl).isEditable())) {
                    scr.setHasAnyRelevant(true);
                    // An unknown relationship counts as editable unless it comes from a read-only
                    // reference control.
                    if (!rel.isKnown(inst) && (!(ctrl instanceof ReferenceRelationshipInterviewControl) || !((ReferenceRelationshipInterviewControl) ctrl).isReadOnly())) {
                        scr.setHasEditableUnknownRelevant(true);
                        return;
                    }
                }
            }
            // Stops scanning this level once both relevance flags are set; later controls at this
            // level are then not checked for uncollected mandatory values either.
            if (scr.isHasAnyRelevant() && scr.hasEditableUnknownRelevant()) {
                break;
            }
            // Explanation controls are not descended into, so controls inside them never affect
            // the flags.
            if (ctrl instanceof InterviewControlContainer && !(ctrl instanceof ExplanationInterviewControl)) {
                setRelevant(scr, (InterviewControlContainer) ctrl);
            }
        }
    }
}
