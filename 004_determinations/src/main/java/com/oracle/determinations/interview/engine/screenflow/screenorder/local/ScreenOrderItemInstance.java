package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderItem;

/**
 * ScreenOrderItemInstance
 *
 * Tracks the actual instances of the screen flow for an open interview session
 *
 */

public abstract class ScreenOrderItemInstance {

    // Instance data ----------------------------------------------------------

    // Our template data
    private ScreenOrderItem template;

    // Our container instance
    private ScreenOrderItemContainerInstance container = null;


    // Constructors -----------------------------------------------------------

    protected ScreenOrderItemInstance(ScreenOrderItem template) {
        // Several instances can share one template when that template sits under a for-each.
        this.template = template;
    }


    public ScreenOrderItem getTemplate() { return template; }


    /**
     * Null until the item is added to a container; the root ScreenOrderInstance is never added and
     * keeps null.
     */
    public ScreenOrderItemContainerInstance getContainer() { return container; }

    protected void setContainer(ScreenOrderItemContainerInstance container) {
        this.container = container;
    }


    /**
     * Returns the interview context that owns this item instance.  An item instance will be contained in 
     * another interview instance context.
     * @return an interview instance context
     */
    abstract public InterviewInstanceIdentifier getContext();


    /**
     * Gets the text value of this order item
     * @return a String representing the text value of the item
     */
    abstract public String getText();

    /**
     * Text before substitution, for example a folder's static caption.
     */
    abstract public String getRawText();

    

}
