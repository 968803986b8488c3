package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.ScreenException;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ListOptionTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Responsible for rendering an input field (e.g. text box, drop-down list
 * etc...), linked to a single {@link com.oracle.determinations.engine.Attribute attribute}.
 */
public abstract class InputInterviewControl extends InterviewControl {

    private AttributeControlTemplate attrCtrlTemplate;
    private Attribute attribute;
    private Object value = null;
    private Object defaultValue = null;
    private List<ListOption> currentListOptions = null;
    private List<ListOption> allListOptions = null;
    private String inputType = null;
    private String hintText;

    private String rightCaption = null;
    private String leftCaption = null;

    private String autoComplete = null;
    private HashMap<Object, StateExpression> enumValVisExpressions = new HashMap<Object, StateExpression>();

    private ListOptionFilter optionFilter = null;

    private InterviewInstanceIdentifier defaultValEvalContext = null;

    private InterviewInstanceIdentifier context;
    private String id;

    @Override
    void initialise() {

        // The parent's initialise runs first. It sets the style, the width, the custom render URL
        // and any explicit caption. The block below only supplies a caption when the template
        // defines none.
        super.initialise();

        // Every input control is expected to carry an AttributeControlTemplate. Any other template
        // type fails here with a ClassCastException.
        this.attrCtrlTemplate = (AttributeControlTemplate)controlTemplate;
        this.attribute = this.attrCtrlTemplate.getAttribute();
        this.autoComplete = this.attrCtrlTemplate.getAutoComplete();

        // The context must be resolved before the id and the entity instance below, since both
        // read it. determineContext throws ScreenException when no context can be found.
        this.context = determineContext(this.attribute.getEntity(), this, getInterviewSession());

        // For example, entity "person", instance "p1" and attribute "age" give "person_p1_a_age".
        this.id = this.context.getEntityId() + "_" + this.context.getInstanceName() + "_a_" + this.attribute.getName();

        EntityInstance subCtx = RuleSessionUtils.getSubstitutionContext(this);

        InterviewSession session = getInterviewSession();
        EntityInstance entInstance = context.findEntityInstance(getInterviewSession());

        // Ensure caption reflects the entity group caption in certain cases.
        if (attrCtrlTemplate.getCaption() == null){
            // In a non-JSON interview, a control with no entity instance yet always takes the
            // entity group caption. Otherwise the enclosing groups decide.
            boolean useGroupCaption = !getInterviewSession().useJSONInterview() && entInstance == null;

            if (!useGroupCaption) {
                /*
                 * Check if this control is in a table. If so, assign the entity
                 * group of the table to the caption (if defined).
                 */
                InterviewControlContainer container = parent;
                // This walks up through nested groups. The nearest entity group or entity collect
                // control decides, and the walk ends at the first container that is not a group.
                while (container instanceof GroupInterviewControl) {
                    if (container instanceof EntityGroupInterviewControl) {
                        // Only the exact display style "tabular" selects the group caption.
                        useGroupCaption = ((EntityGroupInterviewControl) container).getDisplayStyle().equals("tabular");
                        break;
                    }
                    else if (container instanceof EntityCollectInterviewControl) {
                        useGroupCaption = ((EntityCollectInterviewControl) container).getDisplayStyle().equals("tabular");
                        break;
                    }
                    container = ((GroupInterviewControl)container).getParent();
                }
            }

            if(useGroupCaption){
                rawText = attrCtrlTemplate.getEntityGroupCaption();
                substitutedText = SubstitutionUtils.getSubstitutedText(attrCtrlTemplate.getEntityGroupCaption(), subCtx);
            }
            else {
                rawText = attribute.getRawText(subCtx, SentenceForm.QUESTION);
                substitutedText = attribute.getSubstitutedText(subCtx, SentenceForm.QUESTION);
            }

            // Marks this caption as engine-assigned, so isUserSetCaption() reports false.
            isUserSetCaption=false;
        }

        // The raw hint text defaults to "" when the property is absent, so substitution always
        // receives a string.
        this.hintText = SubstitutionUtils.getSubstitutedText(getRawHintText(), subCtx);

        // With no entity instance (for example a template row), the value stays null.
        if (entInstance != null) {
            this.value = attribute.getValue(entInstance);
        }

        String caption = getRawLeftCaption();
        if (caption != null) {
            leftCaption = SubstitutionUtils.getSubstitutedText(caption, subCtx);
        }
        caption = getRawRightCaption();
        if (caption != null) {
            rightCaption = SubstitutionUtils.getSubstitutedText(caption, subCtx);
        }

        inputType = attrCtrlTemplate.getInputType();

        // Options listed on the template take precedence over the attribute's enumeration. Both
        // the current and the full option fields share the same list.
        List<ListOptionTemplate> templateList = attrCtrlTemplate.getList();
        if (templateList != null) {
            List<ListOption> listOpts = new ArrayList<ListOption>(templateList.size());
            for (ListOptionTemplate optTemplate : templateList) {
                ListOption opt = new ListOption(optTemplate.getVal(), SubstitutionUtils.getSubstitutedText(optTemplate.getDisplayText(), subCtx), optTemplate.getDisplayText());
                listOpts.add(opt);
            }
            this.currentListOptions = listOpts;
            this.allListOptions = listOpts;
        }
        else if (attribute.hasEnumeration()) {
            // The full list holds the whole enumeration. The current list is narrowed by the
            // filter attribute's value when the attribute has one.
            String loc = session.getLocale();
            Attribute fltrAttr = attribute.getEnumFilterAttribute();
            AttributeEnumeration targetEnum = attribute.getEnumeration(subCtx);
            List<ListOption> allOpts = ListOptionFilter.getAllListValues(targetEnum, subCtx);
            allListOptions = allOpts;
            if (fltrAttr != null) {
                InterviewInstanceIdentifier evalContext =
                        RuleSessionUtils.getEvaluationContextIdentifier(this, fltrAttr);
                EntityInstance inst = evalContext.findEntityInstance(session);
                // The parent enumeration is looked up by session locale, while the target
                // enumeration is resolved through the substitution context.
                AttributeEnumeration parentEnum = fltrAttr.getEnumeration(loc);
                // When the filter attribute's instance is not found, null is passed. filterValues
                // then keeps only the uncertain entry, if the enumeration has one.
                currentListOptions = ListOptionFilter.filterValues(inst != null ? fltrAttr.getValue(inst) : null, parentEnum, targetEnum, subCtx);
            }
            else {
                currentListOptions = allOpts;
            }
        }

        // A dynamic default comes from another attribute's value, evaluated in that attribute's
        // own context.
        if (attrCtrlTemplate.getDefaultAttr() != null) {
            defaultValEvalContext = RuleSessionUtils.getEvaluationContextIdentifier(this, attrCtrlTemplate.getDefaultAttr());
            EntityInstance inst = defaultValEvalContext.findEntityInstance(session);
            if (inst != null) {
                defaultValue = attrCtrlTemplate.getDefaultAttr().getValue(inst);
            }
        }
        // A missing, unknown (null) or uncertain dynamic default falls back to the static default,
        // which may itself be null.
        if (defaultValue == null || defaultValue == Uncertain.INSTANCE) {
            defaultValue = attrCtrlTemplate.getStaticDefaultVal();
        }

    }//end initialise

    /**
     * {@inheritDoc}
     * <p>For control on the screen, the id is of the format {entityName}_{entityInstanceName}_a_{attributeName}, i.e. the name of the entity, followed by
     * the name of the entity instance, followed by the name of the attribute that the user must answer.
     * <p>For control of which are in an entity group but to which no entity instance is yet assigned, the id is
     * of the format {entityName}_##Template_{entityName}##_a_{attributeName}, i.e. the
     * name of the entity, followed by ##Template_ followed by the name of the entity
     * followed by ##, followed by the attribute name.
     *
     * @return The id.
     */
    public String getId() {
        return this.id;
    }

    /**
     * The context that this control belongs to; the entity to which the associated
     * attribute belongs, together with the entity instance.
     */
    public InterviewInstanceIdentifier getContext() {
        return context;
    }

    /**
     * Returned to distinguish between list input controls and other input
     * controls.
     *
     * @return
     *     true if this input control is a list input,
     *     false for all other input types.
     */
    public boolean isListInputType() {
        // Input type names are compared case-sensitively and must match the template's spelling
        // exactly, including the mixed "Radiobutton" and "text-button-group" styles.
        return attribute.hasEnumeration()
            || inputType.equals("text-button-group") || inputType.equals("image-button-group")
            || inputType.equals("text-image-button-group")
            || inputType.equals("Radiobutton") || inputType.equals("Listbox")
            || inputType.equals("Dropdown") || inputType.equals("slider")
            || inputType.equals("searching-combo")
        ;
     }

    /**
     * Resolution order: a global entity gets the global identifier. A parent context for the same
     * entity is reused. Otherwise the parent's instance and its ancestors are searched. As a last
     * resort, a template parent yields a template identifier; anything else throws.
     */
    static InterviewInstanceIdentifier determineContext(Entity ent, InterviewControl ctrl, InterviewSession session) {
        if (ent.isGlobal()) {
            return InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
        }

        InterviewControlContainer parent = ctrl.getParent();

        InterviewInstanceIdentifier parentCtx = parent.getContext();
        if (ent.getName().equals(parentCtx.getEntityId())) {
            return parentCtx;
        }

        EntityInstance instance = parentCtx.findEntityInstance(session);
        // An entity instance control with no instance of its own starts the ancestor search from
        // its container's context instead.
        if (instance == null && parent instanceof EntityInstanceInterviewControl) {
            EntityInstanceInterviewControl instCtrl = (EntityInstanceInterviewControl)parent;
            instance = instCtrl.getParent().getContext().getEntityInstance(session);
        }
        while (instance != null) {
            // Entities are compared by identity, not by name.
            if (instance.getEntity() == ent) {
                return new InterviewInstanceIdentifier(instance);
            }
            instance = instance.getParent();
        }

        // For example, entity "child" under a "##Template##" parent gives the instance name
        // "##Template_child##".
        if (parentCtx.getInstanceName().startsWith("##Template")) {
            return new InterviewInstanceIdentifier(ent.getName(), "##Template_" + ent.getName() + "##");
        }

        throw new ScreenException("Can not determine entity instance context of control: " + ctrl.getId());
    }

    /**
     * Get any enumeration value visibility expressions, keyed by the enumeration
     * value.
     *
     * @return
     */
    public Map<Object, StateExpression> getEnumValVisExpressions() {
        // The returned view is read-only. The setter stores the caller's map itself, so that
        // caller's later changes show through.
        return Collections.unmodifiableMap(enumValVisExpressions);
    }

    void setEnumValVisExpressions(HashMap<Object,StateExpression> map) {
        this.enumValVisExpressions = map;
    }

    /**
     * How the control should be rendered.
     *
     * @return The way that the control should be rendered.
     */
    public String getInputType(){
        return this.inputType;
    }

    /**
     * Gets the form of auto completion to use.
     *
     * @return The form of auto completion to use, or null if auto completion is not needed.
     */
    public String getAutoComplete(){
        return this.autoComplete;
    }

    public Attribute getAttribute() {
        return this.attribute;
    }

    public WhatIfType getControlWhatIfUse() {
        return attrCtrlTemplate.getControlWhatIfUse();
    }

    /**
     * The WhatIf preference for this control's attribute's
     * default value attribute.
     *
     * @return The expellable default value what if type.
     */
    public WhatIfType getDefaultValueWhatIfType() {
        return attrCtrlTemplate.getDefaultWhatIfType();
    }

    public InterviewInstanceIdentifier getDefaultValEvalContext() {
        return defaultValEvalContext;
    }

    public Object getStaticDefaultValue() {
        return attrCtrlTemplate.getStaticDefaultVal();
    }

    public Attribute getDynamicDefaultAttribute() {
        return attrCtrlTemplate.getDefaultAttr();
    }

    /**
     * Get the default value for the associated attribute control.
     *
     * @return  The default value for the associated attribute control.
     */
    public Object getDefaultValue() {
        return this.defaultValue;
    }

    /** See {@link com.oracle.determinations.engine.Attribute#getValueType} */
    public byte getValueType() {
        return attribute.getValueType();
    }

    /**
     * A control is mandatory when it is editable and its control state is enabled.
     * Hidden controls are therefore never reported as mandatory.
     *
     * @return The mandatoriness of the control.
     */
    public boolean isMandatory() {
        // Hidden or read-only controls are never mandatory. A visible control whose state is
        // anything other than ENABLED is not mandatory either.
        return isEditable() && getControlState() == ControlState.ENABLED;
    }

    public boolean isReadOnly() {
        return getControlState() == ControlState.READ_ONLY;
    }

    public boolean isEditable() {
        // Visibility includes the parent chain, so a control inside a hidden group is not
        // editable.
        return isVisible() && !isReadOnly();
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object v) {
        this.value = v;
    }

    public List<ListOption> getAllListOptions() {
        return this.allListOptions;
    }

    public List<ListOption> getCurrentListOptions() {
        return this.currentListOptions;
    }

    /**
     * Information on how to filter the enumeration to assign the current list options upon.
     *
     * @return The list option filter.
     */
    public ListOptionFilter getOptionFilter() {
        return optionFilter;
    }

    void setOptionFilter(ListOptionFilter optionFilter) {
        this.optionFilter = optionFilter;
    }

    /**
     * Checks if the form item is a valid value.
     *
     * @param value The potential value.
     *
     * @return true if the value is valid, false otherwise.
     */
    public boolean isValidValue(Object value) {
        return ValidationUtils.isValidValue(this.attribute, value);
    }

    /**
     * Returns the substituted input control hint text.
     *
     * @return the substituted hint text.
     */
    public String getHintText() {
        return hintText;
    }

    public String getRawHintText() {
        // A hint-text property that is not a String fails with a ClassCastException. An absent one
        // yields "".
        return (String) controlTemplate.getControlProperty("hint-text", "");
    }

    public String getRawLeftCaption() {
        return (String) controlTemplate.getControlProperty("left-caption", null);
    }
    public String getRawRightCaption() {
        return (String) controlTemplate.getControlProperty("right-caption", null);
    }
    public String getRightCaption() {
        return rightCaption;
    }
    public String getLeftCaption() {
        return leftCaption;
    }
    public boolean getButtonLayoutHorizontal() {
        // The stored property must be a Boolean. It is unboxed here and defaults to false.
        return (Boolean) controlTemplate.getControlProperty("button-horizontal", false);
    }

    @Override
    public String toString() {
        return getClass() + " { controlTemplate = " + controlTemplate + " ; value = " + this.getValue() + " ; attribute = "
            + this.attribute + " ; parent = " + parent + " }";
    }

    public String getCheckedImageURL() {
        return (String) controlTemplate.getControlProperty("checked-image-url", null);
    }

    public String getCheckedImageFile() {
        return (String) controlTemplate.getControlProperty("checked-image-file", null);
    }

    public String getUncheckedImageURL() {
        return (String) controlTemplate.getControlProperty("unchecked-image-url", null);
    }

    public String getUncheckedImageFile() {
        return (String) controlTemplate.getControlProperty("unchecked-image-file", null);
    }

    public boolean hideCaption() {
        return (Boolean) controlTemplate.getControlProperty("hide-caption", false);
    }
}
