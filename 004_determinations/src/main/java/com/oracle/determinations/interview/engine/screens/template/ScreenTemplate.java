/*
 * Describes one interview screen: its id and context entity, the ordered top-level controls,
 * display condition and expression, submit behaviour flags, attachments to submit and optional
 * location attributes. Package-private setters and addControl let same-package builders fill it
 * in, and public getters expose the result. Controls form a tree, because a control may itself be
 * a ControlTemplateContainer; getControls shows only the top level, and getAllControls flattens
 * the whole tree depth-first. getCtrlIdx hands out a running counter that advances on each call.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.screens.ScreenAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScreenTemplate implements ControlTemplateContainer
{
    private String title = "";
    private String id;
    private boolean isAutomatic = false;
    private Map<String, String> customProperties = new HashMap<String, String>();
    private Entity context;
    private List<ControlTemplate> controls = new ArrayList<ControlTemplate>();
    private ConditionalExpressionTemplate showScrExpr = null;
    /**
     * By default a screen shows when relevant, moves NEXT on submit and captions its button
     * "Submit". It has no back button, checkpoint, server validation, seed refresh or dynamic
     * errors until set, since dynamicErrors has no initializer and starts false.
     */
    private ShowScreenCondition showScreenCondition = ShowScreenCondition.RELEVANT;
    private ScreenAction action = ScreenAction.NEXT;
    private boolean checkpointAfterSubmit = false;
    private boolean serverSideValidate = false;
    private boolean refreshSeedData = false;
    private String submitCaption = "Submit";
    private boolean hasBackButton = false;
    private boolean dynamicErrors;
    private List<FormAttachmentTemplate> formsToSubmitInfo = new ArrayList<FormAttachmentTemplate>();
    private List<SignatureAttachmentTemplate> signaturesToSubmitInfo = new ArrayList<SignatureAttachmentTemplate>();
    private Map<String, Object> screenProps = new HashMap<String, Object>();
    /**
     * Next index to hand out; it starts at 0 and only grows.
     */
    private int ctrlIdx = 0;
    private Attribute latitudeAttribute;
    private Attribute longitudeAttribute;
    
    
    ScreenTemplate(Entity entity, String id)
    {
        this.id = id;
        this.context = entity;
    }

    
    /**
     * The post-increment returns the current value and then advances it, so successive calls yield
     * 0, 1, 2. Each call uses up an index, so it cannot serve as a plain read.
     */
    int getCtrlIdx()
    {
        return ctrlIdx++;
    }
    
    
    public String getId()
    {
        return id;
    }
    
    
    public String getTitle()
    {
        return title;
    }


    void setTitle(String title)
    {
        this.title = title;
    }


    public boolean isAutomatic()
    {
        return isAutomatic;
    }
    
    
    void setAutomatic(boolean auto)
    {
        this.isAutomatic = auto;
    }
    
    
    public Map<String, String> getCustomProperties()
    {
        return customProperties;
    }
    
    
    void setCustomProperties(Map<String, String> customProperties)
    {
        this.customProperties = customProperties;
    }
    
    
    public Entity getContext()
    {
        return context;
    }
    
    
    /**
     * Read-only view over the live list, so later addControl calls show through it while callers
     * cannot modify it.
     */
    public List<ControlTemplate> getControls()
    {
        return Collections.unmodifiableList(controls);
    }
    
    
    /**
     * Builds a fresh mutable list on each call. For a screen holding A (a container with B and C)
     * and then D, the order is A, B, C, D.
     */
    public List<ControlTemplate> getAllControls()
    {
        ArrayList<ControlTemplate> ctrls = new ArrayList<ControlTemplate>();
        gatherControls(this, ctrls);
        return ctrls;
    }
    
    
    /**
     * Adds each control before recursing into it, which gives pre-order; the recursion depth
     * follows the nesting depth of containers.
     */
    private static void gatherControls(ControlTemplateContainer container, List<ControlTemplate> collection)
    {
        for(ControlTemplate ctrl : container.getControls())
        {
            collection.add(ctrl);
            if(ctrl instanceof ControlTemplateContainer)
                gatherControls((ControlTemplateContainer)ctrl, collection);
        }
    }
    
    
    public ConditionalExpressionTemplate getShowScreenExpression()
    {
        return showScrExpr;
    }
    
    
    void setShowScreenExpression(ConditionalExpressionTemplate showScrExpr)
    {
        this.showScrExpr = showScrExpr;
    }
    
    
    /**
     * A key mapped to null is treated like a missing key, so defaultVal is returned for both.
     */
    public Object getScreenProperty(String key, Object defaultVal)
    {
        Object val = screenProps.get(key);
        return val != null ? val : defaultVal;
    }


    public ShowScreenCondition getShowScreenCondition()
    {
        return showScreenCondition;
    }


    void setShowScreenCondition(ShowScreenCondition condition)
    {
        this.showScreenCondition = condition;
    }


    public ScreenAction getScreenAction()
    {
        return action;
    }


    void setScreenAction(ScreenAction action)
    {
        this.action = action;
    }


    public boolean getCheckpointAfterSubmit()
    {
        return checkpointAfterSubmit;
    }


    public boolean isRefreshSeedData()
    {
        return refreshSeedData;
    }

    
    void setCheckpointAfterSubmit(boolean checkpoint)
    {
        this.checkpointAfterSubmit = checkpoint;
    }


    public boolean isServerSideValidate()
    {
        return serverSideValidate;
    }


    void setServerSideValidate(boolean serverSideValidate)
    {
        this.serverSideValidate = serverSideValidate;
    }


    public String getSubmitCaption()
    {
        return submitCaption;
    }


    void setSubmitCaption(String submitCaption)
    {
        this.submitCaption = submitCaption;
    }


    public boolean hasBackButton()
    {
        return hasBackButton;
    }


    void setHasBackButton(boolean hasBackButton)
    {
        this.hasBackButton = hasBackButton;
    }


    /**
     * Sets the control's back-reference to this screen before appending it, so the control can
     * reach its container. The list keeps insertion order and does not reject duplicates.
     */
    void addControl(ControlTemplate ctrl)
    {
        ctrl.setContainer(this);
        controls.add(ctrl);
    }


    /**
     * Replaces the map reference rather than copying it; passing null would make getScreenProperty
     * throw NullPointerException.
     */
    void setScreenProps(Map<String, Object> props)
    {
        this.screenProps = props;  
    }
    
    /**
     * Unlike getControls, returns the list itself, so changes made by callers alter this screen.
     */
    public List<FormAttachmentTemplate> getFormsToSubmitInfo()
    {
        return formsToSubmitInfo;
    }
    
    
    void setFormsToSubmitInfo(List<FormAttachmentTemplate> formsToSubmit)
    {
       this.formsToSubmitInfo = formsToSubmit;
    }
    public List<SignatureAttachmentTemplate> getSignaturesToSubmitInfo()
    {
        return signaturesToSubmitInfo;
    }


    void setSignaturesToSubmitInfo(List<SignatureAttachmentTemplate> signaturesToSubmit)
    {
        this.signaturesToSubmitInfo = signaturesToSubmit;
    }
    
    
    public Attribute getLatitudeAttribute()
    {
        return latitudeAttribute;
    }
    
    
    void setLatitudeAttribute(Attribute attr)
    {
        this.latitudeAttribute = attr;
    }
    

    public Attribute getLongitudeAttribute()
    {
        return longitudeAttribute;
    }
    
    
    void setLongitudeAttribute(Attribute attr)
    {
        this.longitudeAttribute = attr;
    }
    
    
    /**
     * True when either coordinate attribute is set, even if only one of them is.
     */
    public boolean collectLocation()
    {
        return latitudeAttribute != null || longitudeAttribute != null;
    }


   
    public boolean useDynamicErrors()
    {
        return dynamicErrors;
    }


  
    void setDynamicErrors(boolean dynamicErrors)
    {
        this.dynamicErrors = dynamicErrors;
    }


   
    void setRefreshSeedData(boolean refreshSeedData)
    {
        this.refreshSeedData = refreshSeedData;
    }


}
