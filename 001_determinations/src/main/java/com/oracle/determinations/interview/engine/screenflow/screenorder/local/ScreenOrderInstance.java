/*
 * Builds a per-session tree of screen order items from a screen order model. A for-each node is
 * expanded once per known related entity instance, and folder and screen instances are created
 * along the way. The constructor gets relevance data from the session and then walks the model
 * recursively. Every built item goes into its parent container and into a flat list in build
 * order. Each screen instance gets flags from its controls: whether any control is relevant,
 * whether a relevant editable one is still unknown, and whether a mandatory value is uncollected.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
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

public class ScreenOrderInstance extends ScreenOrderItemContainerInstance {
	/**
	 * Depth-first build order of every screen and folder instance; getAllItems returns this live
	 * list itself.
	 */
	private ArrayList<ScreenOrderItemInstance> itemList = 
		new ArrayList<ScreenOrderItemInstance>();
	
	private InterviewSession iSession;
    private ScreenOrder screenOrder;
	private InterviewRelevanceData relevanceData;
	
    public ScreenOrderInstance(ScreenOrder screenOrder, InterviewSession session) {
    	super(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, screenOrder.getTitle(), screenOrder.getTitle(), 
    			screenOrder);
	
		iSession = session;
		this.screenOrder = screenOrder;
		// Must be set before buildItems runs, because setRelevant reads it for every screen.
		relevanceData =
			iSession.generateRelevanceData();
		
		// Top-level items are built in the global context and added to this instance as their
		// container.
		buildItems(screenOrder, this, InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
	}
    
    /**
     * Keeps the tree and the flat list in step; a folder is added before its children are built,
     * so it precedes them in itemList.
     */
    private void addNextItem(ScreenOrderItemInstance itemInstance, ScreenOrderItemContainerInstance screenContainer) {
    	screenContainer.addItem(itemInstance);    	
    	itemList.add(itemInstance);
    }
    
	public List<ScreenOrderItemInstance> getAllItems() {
		return itemList;
	}
	    		
	/**
	 * Linear scan returning the first matching screen instance, or null; a screen repeated by a
	 * for-each yields only its first copy.
	 */
	public ScreenOrderScreenInstance getScreenItemInstance(String screenId) {
		for (ScreenOrderItemInstance soi : itemList)
			if (soi instanceof ScreenOrderScreenInstance && 
				((ScreenOrderScreenInstance)soi).getScreen().getId().equals(screenId))
				return (ScreenOrderScreenInstance) soi;
		
		return null;
	}
    
	public ScreenOrder getScreenOrder() {
		return screenOrder;
	}
	
	public InterviewRelevanceData getRelevanceData() {
		return relevanceData;
	}
	
	/**
	 * Screens are instantiated in the current context, for-each nodes are expanded per related
	 * instance, and every other item is handled as a folder.
	 */
	private void buildItems(ScreenOrderItemContainer items, ScreenOrderItemContainerInstance container, InterviewInstanceIdentifier context) {
		for (ScreenOrderItem item : items.getItems()) {
			if (item instanceof ScreenOrderScreen) {
				ScreenOrderScreen orderScreen = (ScreenOrderScreen) item;
				InterviewScreen screen = iSession.getScreenService().createScreenInstance(orderScreen.getScreen(), context);
				
				ScreenOrderScreenInstance orderScreenInst =
					new ScreenOrderScreenInstance(screen, orderScreen);
				
				setRelevant(orderScreenInst, screen);
				addNextItem(orderScreenInst, container);
			}
			else if (item instanceof ScreenOrderForEach) {
				ScreenOrderForEach orderForEach = (ScreenOrderForEach) item;
				EntityInstance inst = context.findEntityInstance(iSession);
				Relationship rel = orderForEach.getRelationship();
				List<EntityInstance> childInsts = rel.getKnownTargets(inst);
				
				// With three known targets, the for-each's items are built three times, each in
				// that child's context. They go straight into the same container with no wrapper
				// item.
				for (EntityInstance childInst : childInsts) {
					buildItems(orderForEach, container, new InterviewInstanceIdentifier(childInst));
				}
			}
			else { // ScreenOrderFolder
				ScreenOrderFolder orderFolder = (ScreenOrderFolder) item;
				EntityInstance inst = context.findEntityInstance(iSession);
				// The folder keeps the current context, and its caption is substituted against
				// that context's entity instance.
				ScreenOrderItemContainerInstance containerInstance =
					new ScreenOrderItemContainerInstance(context, orderFolder.getSubstitutedCaption(inst),
							orderFolder.getStaticCaption(), orderFolder);
				
				addNextItem(containerInstance, container);
				
				// Children go into the new folder instance rather than the outer container.
				buildItems(orderFolder, containerInstance, context);
			}
		}
	}
	
	/**
	 * Sets flags on the screen instance from visible controls, recursing into nested containers
	 * except explanations.
	 */
	private void setRelevant(ScreenOrderScreenInstance scr, InterviewControlContainer container) {
		for (InterviewControl ctrl : container.getControls()) {
			// A hidden control adds no flags, and its children are not scanned.
			if (!ctrl.isVisible())
				continue;
			
			EntityInstance inst = ctrl.getContext().findEntityInstance(iSession); 
			
			if (ctrl instanceof InputInterviewControl) {
				InputInterviewControl inCtrl = (InputInterviewControl)ctrl;
				Attribute attr = inCtrl.getAttribute();
				if (relevanceData.isAttributeRelevant(inst, attr)) {
					// Under a JSON interview only editable inputs count as relevant; otherwise any
					// relevant input does.
					if (!iSession.useJSONInterview() || inCtrl.isEditable()) {
						scr.setHasAnyRelevant(true);
						if (attr.isUnknown(inst) && !inCtrl.isReadOnly()) {
							scr.setHasEditableUnknownRelevant(true);
							// Leaves only this level's loop, skipping the mandatory check below
							// for this control.
							break;
						}
					}
				}
				
				// value type 2 with an empty value also counts as uncollected
				if (inCtrl.isMandatory() && (attr.isUnknown(inst) || attr.isUncertain(inst) || 
					(attr.getValueType() == AttributeType.TEXT && attr.getValue(inst).equals("")))) {
					// Runs whether or not the attribute is relevant; mandatory means visible, not
					// read-only and in the ENABLED state.
					scr.setHasUncollectedMandatory(true);		
				}
			}
			else if (ctrl instanceof ReferenceRelationshipInterviewControl || 
					 ctrl instanceof EntityCollectInterviewControl) {

				// Both accepted control kinds are read as relationship controls to get the
				// relationship tested for relevance.
				Relationship rel = ((RelationshipInterviewControl)ctrl).getRelationship();
				if (relevanceData.isRelationshipRelevant(inst, rel)) {
					// Under a JSON interview an entity collect control always counts, while a
					// reference control counts only when editable.
					if (!iSession.useJSONInterview() || 
						ctrl instanceof EntityCollectInterviewControl || 
						((ReferenceRelationshipInterviewControl)ctrl).isEditable()) {
						scr.setHasAnyRelevant(true);
						if (!rel.isKnown(inst) && (!(ctrl instanceof ReferenceRelationshipInterviewControl) ||
							!((ReferenceRelationshipInterviewControl)ctrl).isReadOnly())) {
							// An unknown relationship only counts if the control lets it be edited
							scr.setHasEditableUnknownRelevant(true);
							break;
						}
					}
				}
			}
			
			// The flags may come from earlier controls or nested containers. Once both are set,
			// the rest of this level is skipped; otherwise nested containers update the same
			// screen instance.
			if (scr.isHasAnyRelevant() && scr.hasEditableUnknownRelevant()) {
				break;
			}
			else if (ctrl instanceof InterviewControlContainer && 
					!(ctrl instanceof ExplanationInterviewControl)) {
				setRelevant(scr, (InterviewControlContainer) ctrl);
			}
		}
	}
}
