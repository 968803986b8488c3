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
 * <p>
 * Base class for controls that enable user input to be collected on an interview screen.
 * </p>
 */
public abstract class InputInterviewControl extends InterviewControl {

	private AttributeControlTemplate attrCtrlTemplate;

	/**
	 * The attribute this input control is associated with.
	 */
	private Attribute attribute;
	
	/**
	 * The value to assign this input control.
	 */
	private Object value = null;
	
	/**
	 * Comes from the dynamic default attribute and falls back to the static default when that is
	 * null or uncertain.
	 */
	private Object defaultValue = null;

	/**
	 * The current list option values the user can pick from
	 */
	private List<ListOption> currentListOptions = null;
	
	/**
	 * All The list option values the user can pick from
	 */
	private List<ListOption> allListOptions = null;
	
	private String inputType = null;
	
	private String hintText;
	
	private String rightCaption = null;
	
	private String leftCaption = null;
	
	private String autoComplete = null;
	
	private HashMap<Object, StateExpression> enumValVisExpressions = new HashMap<Object, StateExpression>();
	
	private ListOptionFilter optionFilter = null;
	
	private InterviewInstanceIdentifier defaultValEvalContext = null;

	public InputInterviewControl() {
		super();
	}

	@Override
	void initialise() {
		super.initialise();
		attrCtrlTemplate = (AttributeControlTemplate) this.controlTemplate;
		attribute = attrCtrlTemplate.getAttribute();
		autoComplete = attrCtrlTemplate.getAutoComplete();

		
		// The context must be resolved before the id and the entity instance lookup below can use
		// it.
		context = InputInterviewControl.determineContext(attribute.getEntity(), this, getInterviewSession());

		// For entity id "person", instance name "p1" and attribute "age", the id is
		// "person_p1_a_age".
		id = context.getEntityId() + "_" + context.getInstanceName() + "_a_" + attribute.getName();
		
		EntityInstance subCtx = RuleSessionUtils.getSubstitutionContext(this);
		InterviewSession session = getInterviewSession();
		
		EntityInstance entInstance = context.findEntityInstance(getInterviewSession());
		
		// A caption is derived here only when the template has none of its own.
		if (attrCtrlTemplate.getCaption() == null) { 
			// Outside JSON mode, a control with no entity instance always uses the group caption.
			// Otherwise the nearest entity group or entity collect ancestor decides by whether its
			// display style is "tabular".
			boolean useGroupCaption = !getInterviewSession().useJSONInterview() && entInstance == null;
			if (!useGroupCaption) {
				InterviewControlContainer container = parent;
				// The walk passes through other group controls and stops at the first container
				// that is not a group.
				while (container instanceof GroupInterviewControl) {
					if (container instanceof EntityGroupInterviewControl) {
						useGroupCaption = ((EntityGroupInterviewControl)container).getDisplayStyle().equals("tabular");
						break;
					}
					else if (container instanceof EntityCollectInterviewControl) {
						useGroupCaption = ((EntityCollectInterviewControl)container).getDisplayStyle().equals("tabular");
						break;
					}
					else
						container = ((GroupInterviewControl)container).getParent();
				}				
			}
			
			if (useGroupCaption) {
				rawText = attrCtrlTemplate.getEntityGroupCaption();
				substitutedText = SubstitutionUtils.getSubstitutedText(attrCtrlTemplate.getEntityGroupCaption(), subCtx);
			}
			else {
				rawText = attribute.getRawText(subCtx, SentenceForm.QUESTION);
				substitutedText = attribute.getSubstitutedText(subCtx, SentenceForm.QUESTION);
			}
			
			isUserSetCaption = false;			
		}			
	
		hintText = SubstitutionUtils.getSubstitutedText(getRawHintText(), subCtx);

		// With no entity instance, the value stays null.
		if (entInstance != null) {
			value = attribute.getValue(entInstance);
		}
		
		String caption = getRawLeftCaption();
		if (caption != null)
			leftCaption = SubstitutionUtils.getSubstitutedText(caption, subCtx);
		
		caption = getRawRightCaption();
		if (caption != null)
			rightCaption = SubstitutionUtils.getSubstitutedText(caption, subCtx);
		
		inputType = attrCtrlTemplate.getInputType();
		
		// Template list options take precedence over the attribute's enumeration.
		List<ListOptionTemplate> templateList = attrCtrlTemplate.getList();
		if (templateList != null) {
			List<ListOption> listOpts = new ArrayList<ListOption>(templateList.size());
			for (ListOptionTemplate optTemplate : templateList) {
				ListOption opt = new ListOption(
						optTemplate.getVal(),
						SubstitutionUtils.getSubstitutedText(optTemplate.getDisplayText(), subCtx), 
						optTemplate.getDisplayText());
				listOpts.add(opt);
			}
			currentListOptions = listOpts;
			// Current and all options are the same list object here.
			allListOptions = listOpts;
		}
		else if (attribute.hasEnumeration()) {
			String loc = session.getLocale();
			Attribute fltrAttr = attribute.getEnumFilterAttribute();
			AttributeEnumeration targetEnum = attribute.getEnumeration(subCtx);
			List<ListOption> allOpts = ListOptionFilter.getAllListValues(targetEnum, subCtx);
			allListOptions = allOpts;
			
			// With a filter attribute, the current options are filtered by that attribute's value
			// in its own evaluation context. Null is used when that context has no instance.
			if (fltrAttr != null) {
				EntityInstance evalContext = RuleSessionUtils.getEvaluationContextIdentifier(this, fltrAttr).findEntityInstance(session);
				AttributeEnumeration parentEnum = fltrAttr.getEnumeration(loc);
				currentListOptions = ListOptionFilter.filterValues((evalContext != null ? fltrAttr.getValue(evalContext) : null), parentEnum, targetEnum, subCtx);
			}
			else
				currentListOptions = allOpts;
		}
		
		if (attrCtrlTemplate.getDefaultAttr() != null) {
			defaultValEvalContext = RuleSessionUtils.getEvaluationContextIdentifier(
				this,
				attrCtrlTemplate.getDefaultAttr());
			EntityInstance inst = defaultValEvalContext.findEntityInstance(session);
			if (inst != null)
				defaultValue = attrCtrlTemplate.getDefaultAttr().getValue(inst);
		}
		
		// The Uncertain check is by identity, so only Uncertain.INSTANCE triggers the static
		// fallback.
		if (defaultValue == null || defaultValue == Uncertain.INSTANCE) {
			defaultValue = attrCtrlTemplate.getStaticDefaultVal();
		}
	}

	private String id;
	
	@Override
	public String getId() {
		return id;
	}
	
	private InterviewInstanceIdentifier context;
	
	@Override
	public InterviewInstanceIdentifier getContext() {
		return context;
	}
	
	/**
	 * @return Whether the input type is a list input type
	 */
	public boolean isListInputType() {
		// Needs initialise to have run. For attributes without an enumeration, the input type must
		// also be non-null.
		return attribute.hasEnumeration() || inputType.equals("text-button-group") || inputType.equals("image-button-group") || inputType.equals("text-image-button-group") || 
				inputType.equals("Radiobutton") || inputType.equals("Listbox") || inputType.equals("Dropdown") || inputType.equals("slider") || inputType.equals("searching-combo");
	}

	/**
	 * @return The context of the entity instance this control is linked to via its associated attribute
	 */
	static InterviewInstanceIdentifier determineContext(Entity ent, InterviewControl ctrl, InterviewSession session) {
		// Resolution order: global entity, then the parent's own context, then ancestors of the
		// parent's instance, then a template placeholder. If none of these applies, a
		// ScreenException is thrown.
		if (ent.isGlobal())
			return InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;

		InterviewControlContainer parent = ctrl.getParent();
		InterviewInstanceIdentifier parentCtx = parent.getContext();

		if (ent.getName().equals(parentCtx.getEntityId())) {
			return parentCtx;
		}		
		
		EntityInstance instance = parentCtx.findEntityInstance(session);
		// An entity instance control with no instance falls back to its own parent's instance.
		if (instance == null && parent instanceof EntityInstanceInterviewControl)
			instance = ((EntityInstanceInterviewControl)parent).getParent().getContext().getEntityInstance(session);
		
		while (instance != null) {
			if (instance.getEntity() == ent)
				return new InterviewInstanceIdentifier(instance);

			instance = instance.getParent();
		}
		
		// For entity "person", the placeholder instance name is "##Template_person##".
		if (parentCtx.getInstanceName().startsWith("##Template")) {
			return new InterviewInstanceIdentifier(ent.getName(), "##Template_" + ent.getName() + "##");
		}
		else {
		
			throw new ScreenException("Can not determine entity instance context of control: " + ctrl.getId());
		}
	}
	
	/**
	 * @return Map of enum values associated with state expression
	 */
	public Map<Object, StateExpression> getEnumValVisExpressions() {
		// The view wraps the map held at call time. Views taken before a later
		// setEnumValVisExpressions call keep showing the old map.
		return Collections.unmodifiableMap(enumValVisExpressions);
	}
	
	/**
	 * @param enumValVisExpressions the enum values to state expression map
	 */
	void setEnumValVisExpressions(HashMap<Object, StateExpression> enumValVisExpressions) {
		// Stores the caller's map without copying, so later changes by the caller show through.
		this.enumValVisExpressions = enumValVisExpressions;
	}
	
	/**
	 * @return the attribute
	 */
	public Attribute getAttribute() {
		return attribute;
	}
	
	public WhatIfType getControlWhatIfUse() {
		return attrCtrlTemplate.getControlWhatIfUse();
	}
	
	/**
	 * @return Indicates how the default value is used
	 */
	public WhatIfType getDefaultValueWhatIfType() {
		return attrCtrlTemplate.getDefaultWhatIfType();
	}
	
	/**
	 * @return the defaultValEvalContext
	 */
	public InterviewInstanceIdentifier getDefaultValEvalContext() {
		return defaultValEvalContext;
	}
	
	/**
	 * @return the static default value for this input control
	 */
	public Object getStaticDefaultValue() {
		return attrCtrlTemplate.getStaticDefaultVal();
	}
	
	/**
	 * @return the dynamic default attribute
	 */
	public Attribute getDynamicDefaultAttribute() {
		return attrCtrlTemplate.getDefaultAttr();
	}

	/**
	 * @return the defaultValue
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	/**
	 * @return The value type this input control collects.
	 */
	public byte getValueType() {
		return attribute.getValueType();
	}
	
	/**
	 * @return Whether this input control is mandatory. True if it is editable and enabled.
	 */
	public boolean isMandatory() {
		// True only when the control is visible, not read-only and enabled.
		return isEditable() && getControlState() == ControlState.ENABLED;
	}
	
	/**
	 * @return Whether this input control is readonly
	 */
	public boolean isReadOnly() {
		return getControlState() == ControlState.READ_ONLY;
	}
	
	/**
	 * @return whether the input control is editable (either mandatory or optionally collectable)
	 */
	public boolean isEditable() {
		return isVisible() && !isReadOnly();
	}

	
	/**
	 * @return The value of this input control, can be null.
	 */
	public Object getValue() {
		return this.value;
	}

	/**
	 * Sets a value to this input control.
	 * @param v the value to set, can be null.
	 */
	public void setValue(Object v) {
		value = v;
	}
	
	
	/**
	 * 
	 * @return All the list options
	 */
	public List<ListOption> getAllListOptions() {
		return allListOptions;
	}
	
	/**
	 * 
	 * @return Current options
	 */
	public List<ListOption> getCurrentListOptions() {
		return currentListOptions;
	}
	
	/**
	 * @return Returns the option filter for this control
	 */
	public ListOptionFilter getOptionFilter() {
		return optionFilter;
	}
	
	void setOptionFilter(ListOptionFilter optionFilter) {
		this.optionFilter = optionFilter;
	}

	/**
	 * @return the inputType
	 */
	public String getInputType() {
		return inputType;
	}
	
	/**
	 * @return The HTML auto complete attribute value
	 */
	public String getAutoComplete() {
		return autoComplete;
	}
	
	/**
	 * @param value A value to check against the input control's associated value type.
	 * @return Whether the given value is compatible with the value type of the input type.
	 */
	public boolean isValidValue(Object value) {
		return ValidationUtils.isValidValue(attribute, value);
	}
	
	
	public String getHintText() {
		return hintText;
	}
	
	
	public String getRawHintText() {
		return (String)controlTemplate.getControlProperty("hint-text", "");
	}
	
	public String getRawLeftCaption() {
		return (String)controlTemplate.getControlProperty("left-caption", null);
	}
	
	public String getRawRightCaption() {
		return (String)controlTemplate.getControlProperty("right-caption", null);
	}
	
	public String getRightCaption() {
		return rightCaption;
	}
	
	public String getLeftCaption() {
		return leftCaption;
	}

	/**
	 * Indicates whether button layout is horizontal
	 */
	public boolean getButtonLayoutHorizontal() {
		// The stored property must be a Boolean, or the cast throws ClassCastException.
		return (Boolean)controlTemplate.getControlProperty("button-horizontal", false);
	}

	@Override
	public String toString() {
		return this.getClass() + " { controlTemplate = " + this.controlTemplate + " ; value = " + getValue() + " ; attribute = " + this.attribute + " ; parent = " + this.parent + " }";
	}

	/**
	 * @return the checkedImageURL
	 */
	public String getCheckedImageURL() {
		return (String)controlTemplate.getControlProperty("checked-image-url", null);
	}
	
	/**
	 * @return the checkedImageFile
	 */
	public String getCheckedImageFile() {
		return (String)controlTemplate.getControlProperty("checked-image-file", null);
	}

	/**
	 * @return the uncheckedImageURL
	 */
	public String getUncheckedImageURL() {
		return (String)controlTemplate.getControlProperty("unchecked-image-url", null);
	}

	/**
	 * @return the uncheckedImageFile
	 */
	public String getUncheckedImageFile() {
		return (String)controlTemplate.getControlProperty("unchecked-image-file", null);
	}
	
	public boolean hideCaption() {
		// The stored property must be a Boolean, or the cast throws ClassCastException.
		return (Boolean)controlTemplate.getControlProperty("hide-caption", false);
	}
	
}
