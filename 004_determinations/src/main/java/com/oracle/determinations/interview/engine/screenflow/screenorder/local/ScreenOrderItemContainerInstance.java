package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderItemContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * ScreenOrderItemContainerInstance
 * <p/>
 * <p/>
 * Tracks the actual instances of any container of items in a screen flow 
 *
 */
public class ScreenOrderItemContainerInstance extends ScreenOrderItemInstance {

    // Instance data ----------------------------------------------------------

    // This instance
    private String text;
    private String rawText;

    // Our children
    private ArrayList<ScreenOrderItemInstance> items = new ArrayList<ScreenOrderItemInstance>();

    // The context instance this container is attached to (a Report context, Parent item context, or a substituted context i.e. Dept 1)
    private InterviewInstanceIdentifier context;


    // Constructors -----------------------------------------------------------


    public ScreenOrderItemContainerInstance(InterviewInstanceIdentifier context, String text, String rawText, ScreenOrderItemContainer template) {
        // text is the caption shown to the user and rawText the unsubstituted caption; for the
        // root both are the screen order title.
        super(template);
        this.context = context;
        this.rawText = rawText;
        this.text = text;
    }


    @Override
    public InterviewInstanceIdentifier getContext() {
        return context;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getRawText() {
        return rawText;
    }

    /**
     * Live list of direct children in insertion order.
     */
    public List<ScreenOrderItemInstance> items() {
        return items;
    }

    /**
     * The child points back to the last container it was added to; adding it to a second container
     * repoints it but leaves it in the first list.
     */
    protected void addItem(ScreenOrderItemInstance item) {
        item.setContainer(this);
        items.add(item);
    }

    


}
