/*
 * Builds the live form of one screen from its ScreenTemplate for a single entity instance in an
 * interview session. The constructor checks that the context's entity matches the template, then
 * init evaluates the location attributes, substitutes the title and button captions, decides the
 * show-screen state, creates the top-level controls through LocalControlFactory and builds the
 * caches. The caches flatten the control tree, then give each templated control a ControlStateRule
 * and set up enumeration option filters. Rules that can run client-side are kept so
 * evaluateClientStateRules can reapply them until no control state changes. createStateExpr
 * chooses constant, client, server or relevance evaluation for each condition, matching attributes
 * to input controls on the screen by keys of the form attributeName%contextIdentifier.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionSanitiser;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.ControlStateLoopException;
import com.oracle.determinations.interview.engine.exceptions.ScreenException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.InterviewRelevanceData;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlStateTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ExpressionOperator;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;
import com.oracle.determinations.interview.engine.screens.template.FormAttachmentTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.ShowScreenCondition;
import com.oracle.determinations.interview.engine.screens.template.SignatureAttachmentTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Java object representing an <code>InterviewScreen</code>.
 */
public class InterviewScreen implements InterviewControlContainer
{

	/**
	 * A single shared instance with no fields, passed to text substitution so that values inserted
	 * into a redirect URL are URL-encoded.
	 */
	public static final URLSubstitutionSanitiser URL_SANITISER = new URLSubstitutionSanitiser();


	// --------------------------------------------------------------- //
	// ----- Constructors ------------------------------------------ //
	// --------------------------------------------------------------- //

	public InterviewScreen(InterviewSession iSession, ScreenTemplate screenTemplate, InterviewInstanceIdentifier context, String id)
	{
		// Compares the template's context entity name with the identifier's entity id; on a
		// mismatch the constructor throws before any field is assigned.
		if (!screenTemplate.getContext().getName().equals(context.getEntityId()))
		{
			throw new IllegalArgumentException("Screen context must be of entity type: " + screenTemplate.getContext().getName());
		}
		this.abstractScreen = screenTemplate;
		this.iSession = iSession;
		this.context = context;
		this.id = id;


		// Must run after the fields are assigned, because init reads abstractScreen and
		// initRulesAndFilters reads iSession, and the control factory receives this screen while
		// it is still being built.
		init(screenTemplate, context, iSession);
	}

	// --------------------------------------------------------------- //
	// ----- Initialise Controls ----------------------------------- //
	// --------------------------------------------------------------- //
	public static void gatherControls(InterviewControlContainer container, List<InterviewControl> ctrls)
	{
		// Passing null for the map and the list turns off entity-collect and attachment
		// bookkeeping, so only the flat control list is filled.
		gatherControls(container, ctrls, null, null);
	}

	/**
	 * Walks the tree depth-first in pre-order: each control is appended before its children, so a
	 * parent always comes before its descendants in ctrls.
	 */
	private static void gatherControls(InterviewControlContainer container, List<InterviewControl> ctrls, Map<String, EntityCollectInterviewControl> entCollects, List<AttachmentInterviewControl> attachCtrls)
	{
		for (InterviewControl ctrl : container.getControls())
		{
			ctrls.add(ctrl);
			if (entCollects != null && ctrl instanceof EntityCollectInterviewControl)
			{
				// Keyed by the relationship's target entity name; a later entity collect for the
				// same entity replaces the earlier one in the map.
				entCollects.put(((EntityCollectInterviewControl) ctrl).getRelationship().getTargetEntity().getName(), (EntityCollectInterviewControl) ctrl);
			}
			else
			if (attachCtrls != null && ctrl instanceof AttachmentInterviewControl)
			{
				// Because of the else above, a control recorded as an entity collect is never also
				// recorded as an attachment.
				attachCtrls.add((AttachmentInterviewControl) ctrl);
			}

			// Explanation controls are added to the list, but their children are not visited.
			if (ctrl instanceof InterviewControlContainer && !(ctrl instanceof ExplanationInterviewControl))
			{
				gatherControls((InterviewControlContainer) ctrl, ctrls, entCollects, attachCtrls);
			}
		}
	}


	/**
	 * Null templates become constant false, and ALWAYS/NEVER become constants. Otherwise, outside
	 * JSON interviews the condition follows a related input control on the screen or is fixed from
	 * the attribute's current value. In JSON interviews the choice depends on the operator and the
	 * what-if type.
	 */
	private static StateExpression createStateExpr(InterviewControl ctrl, InterviewRelevanceData relData, ConditionalExpressionTemplate exprTemplate, HashMap<String, InputInterviewControl> attrInputCtrls)
	{
		if (exprTemplate == null)
		{
			return new ConstantExpression(false);
		}
		else
		if (exprTemplate.getOp() == ExpressionOperator.ALWAYS || exprTemplate.getOp() == ExpressionOperator.NEVER)
		{
			// ALWAYS and NEVER operators are constant, so a constant expression is used.
			boolean result = (exprTemplate.getExprType() == ExpressionType.IF && exprTemplate.getOp() == ExpressionOperator.ALWAYS) || (exprTemplate.getExprType() == ExpressionType.UNLESS && exprTemplate.getOp() == ExpressionOperator.NEVER);
			// Worked cases: IF with ALWAYS gives true and UNLESS with NEVER gives true, while IF
			// with NEVER and UNLESS with ALWAYS give false.
			return new ConstantExpression(result);
		}
		else
		if (!ctrl.getInterviewSession().useJSONInterview())
		{


			//  Evaluate against a related input control on the screen if there is one; otherwise
			//  evaluate now against the current value of the attribute.

			InputInterviewControl relatedCtrl = getRelatedControl(ctrl, exprTemplate.getAttribute(), attrInputCtrls);
			// When a matching input control is on the screen, the expression is evaluated against
			// that control's value, so it can react to edits on the page.
			if (relatedCtrl != null)
			{
				return new ClientEvalExpression(exprTemplate, relatedCtrl);
			}
			else
			{
				// Unlike the JSON branches below, a ScreenException thrown here is not caught and
				// passes to the caller.
				InterviewInstanceIdentifier evalContext = RuleSessionUtils.getEvaluationContextIdentifier(ctrl, exprTemplate.getAttribute());
				EntityInstance inst = evalContext != null ? evalContext.findEntityInstance(ctrl.getInterviewSession()) : null;
				// A missing context or instance leaves the value null, and evaluateExpression
				// decides the result for null.
				Object val = inst != null ? exprTemplate.getAttribute().getValue(inst) : null;
				return new ConstantExpression(ClientEvalExpression.evaluateExpression(exprTemplate, val));
			}
		}
		else
		{
			if (exprTemplate.getOp() == ExpressionOperator.CONTROL_NOT_OPTIONAL || exprTemplate.getOp() == ExpressionOperator.CONTROL_OPTIONAL)
			{
				// The cast requires the control that owns the state to be an InputInterviewControl
				// whenever these operators are used.
				return new ClientEvalExpression(exprTemplate, (InputInterviewControl)ctrl);
			}
			else
			if (exprTemplate.getOp() != ExpressionOperator.RELEVANT && exprTemplate.getOp() != ExpressionOperator.NOT_RELEVANT)
			{
				// With no what-if evaluation, the result is computed once here from the
				// attribute's current value and does not change afterwards.
				if (exprTemplate.getWhatIfType() == WhatIfType.NONE)
				{
					InterviewInstanceIdentifier evalContext;
					try
					{
						// A screen instance that cannot be found is treated like a missing
						// context, so the expression is evaluated against a null value.
						evalContext = RuleSessionUtils.getEvaluationContextIdentifier(ctrl, exprTemplate.getAttribute());
					}
					catch (ScreenException ex)
					{
						// Screen instance could not be found.
						evalContext = null;
					}
					EntityInstance inst = evalContext != null ? evalContext.findEntityInstance(ctrl.getInterviewSession()) : null;
					Object val = inst != null ? exprTemplate.getAttribute().getValue(inst) : null;
					return new ConstantExpression(ClientEvalExpression.evaluateExpression(exprTemplate, val));
				}
				else
				if (exprTemplate.getWhatIfType() == WhatIfType.CLIENT)
				{
					InputInterviewControl relatedCtrl = getRelatedControl(ctrl, exprTemplate.getAttribute(), attrInputCtrls);
					// When no related control is on the screen, the client expression is built
					// against the session instead of a control.
					return relatedCtrl != null ? new ClientEvalExpression(exprTemplate, relatedCtrl) : new ClientEvalExpression(exprTemplate, ctrl.getInterviewSession());
				}
				else
				{
					InterviewInstanceIdentifier evalContext;
					try
					{
						// Every other what-if type is evaluated on the server; the context passed
						// to ServerEvalExpression may be null when lookup failed.
						evalContext = RuleSessionUtils.getEvaluationContextIdentifier(ctrl, exprTemplate.getAttribute());
					}
					catch (ScreenException ex)
					{
						// Screen instance could not be found.
						evalContext = null;
					}
					return new ServerEvalExpression(exprTemplate, ctrl.getInterviewSession(), evalContext);
				}
			}
			else
			{
				// RELEVANT and NOT_RELEVANT use the relevance data generated once for the whole
				// initRulesAndFilters pass.
				return new RelevanceEvalExpression(exprTemplate, ctrl, relData);
			}
		}
	}

	/**
	 * Builds the same name%identifier key used when attrInputCtrls is filled, so a lookup only
	 * succeeds when both the attribute name and the instance identifier string match.
	 */
	private static InputInterviewControl getRelatedControl(InterviewControl ctrl, Attribute attr, HashMap<String, InputInterviewControl> attrInputCtrls)
	{
		if (attr.getEntity().isGlobal())
		{
			// Global attributes always use GLOBAL_IDENTIFIER as the instance part of the key,
			// whatever the control's own context.
			return attrInputCtrls.get(attr.getName() + "%" + InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
		}
		else
		{
			// Find the instance in scope for this screen instance:
			EntityInstance baseInst = ctrl.getContext().findEntityInstance(ctrl.getInterviewSession());
			if (baseInst != null)
			{
				// Moves from the control's own instance to the instance that actually holds attr,
				// so a control in a child context can find an input for a parent-entity attribute.
				EntityInstance evalInst = RuleSessionUtils.getEvaluationContext(baseInst, attr);
				String key = attr.getName() + "%" + new InterviewInstanceIdentifier(evalInst).toString();
				return attrInputCtrls.get(key);
			}
			else
			{
				// The instance in context does not exist yet.  Hunt upwards through the parent
				// containers for one with the target entity and return any control in it
				// with the same attribute:
				String entityName = attr.getEntity().getName();
				// Steps to the parent only while the current container is itself a control; the
				// first non-control container, such as the screen, is checked once and then the
				// loop ends.
				for (InterviewControlContainer parentCtl = ctrl.getParent(); parentCtl != null; parentCtl = (parentCtl instanceof InterviewControl ? ((InterviewControl)parentCtl).getParent() : null))
				{
					// Matches when the container's entity id equals the attribute's entity name.
					if (parentCtl.getContext().getEntityId().equals(entityName))
					{
						// Returns the first match in depth-first order; when there is none, the
						// search continues with the next container up.
						InputInterviewControl inCtrl = findControl(parentCtl, attr);
						if (inCtrl != null)
						{
							return inCtrl;
						}
					}
				}
				// No matching control found.
				return null;
			}
		}
    }

    /**
     * Matches on the identical Attribute object (==), not on its name. An input control that is
     * also a container is returned or skipped but never searched inside, and explanation
     * containers are searched here even though gatherControls skips their children.
     */
    private static InputInterviewControl findControl(InterviewControlContainer container, Attribute attr)
    {
    	for (Object ctrl : container.getControls())
    	{
			if (ctrl instanceof InputInterviewControl && ((InputInterviewControl)ctrl).getAttribute() == attr)
			{
				return (InputInterviewControl)ctrl;
			}
			else if (ctrl instanceof InterviewControlContainer)
        	{
        		// Go recursive on any other kinds of container:
        		InputInterviewControl inCtrl = findControl((InterviewControlContainer)ctrl, attr);
        		if (inCtrl != null)
        		{
        			return inCtrl;
        		}
        	}
    	}
		return null;
    }

    /**
     * Returns the first control whose id equals the given one, checking a control before its
     * children. The recursion goes through each container's own findControl, so container types
     * can supply their own search.
     */
    public static InterviewControl findControlByID(InterviewControlContainer container, String id)
    {
    	for (Object obj : container.getControls())
    	{
    		// Each child is cast to InterviewControl, so every child of a container must be an
    		// InterviewControl.
    		if (((InterviewControl)obj).getId().equals(id))
    		{
    			return (InterviewControl)obj;
    		}
    		
        	if (obj instanceof InterviewControlContainer)
        	{
        		// Go recursive on any other kinds of container:
        		InterviewControl ctrl = ((InterviewControlContainer)obj).findControl(id);
        		if (ctrl != null)
        		{
        			return ctrl;
        		}
        	}
    	}
		return null;
    }


    // --------------------------------------------------------------- //
	// ----- Member Vars ------------------------------------------- //
	// --------------------------------------------------------------- //

	private final ScreenTemplate abstractScreen;

	/**
	 * The entity instance identifier that the screen was built for; it was checked against the
	 * template's context entity in the constructor.
	 */
	private final InterviewInstanceIdentifier context;
	@Override
	public InterviewInstanceIdentifier getContext()
	{
		return context;
	}

	private final InterviewSession iSession;

	/**
	 * The per-instance id given to the constructor; generateUniqueID also uses it as the prefix
	 * for generated control ids.
	 */
	private final String id;
	public String getId()
	{
		return this.id;
	}
	/**
	 * getTemplateId and getName both return the template's id, while getId returns this instance's
	 * id.
	 */
	public String getTemplateId()
	{
		return abstractScreen.getId();
	}
	public String getName()
	{
	    return abstractScreen.getId();
	}


	/** The screen title.
	 *  Dynamic title is evaluated at the time the screen is new'ed. */
	private String title;
	/**
	 * Returns the template title before substitution, while getTitle returns the text substituted
	 * once in init, which does not follow later attribute changes.
	 */
	public String getRawTitle()
	{
		return abstractScreen.getTitle();
	}
	public String getTitle()
	{
		return title;
	}

	/**
	 * Returns the template's custom-property map itself, with no copy made here.
	 */
	public Map<String,String> getProperties()
	{
		return abstractScreen.getCustomProperties();
	}

	public String getPropertyValue(String key)
	{
		return abstractScreen.getCustomProperties().get(key);
	}

	/**
	 * Lazily rebuilt by the getters when null; init always calls initCaches, so after construction
	 * the three caches are already filled.
	 */
	private List<InterviewControl> allControlsCache = null;
	public List<InterviewControl> getAllControls()
	{
		if (allControlsCache == null)
		{
			initCaches();
		}
		// An unmodifiable view, not a copy; after a later initCaches call it still shows the old
		// list, because the cache field is then replaced.
		return Collections.unmodifiableList(allControlsCache);
	}

	private Map<String, EntityCollectInterviewControl> entityCollects = null;
	public Map<String, EntityCollectInterviewControl> getEntityCollects()
	{
		if (entityCollects == null)
		{
			initCaches();
		}
		return Collections.unmodifiableMap(entityCollects);
	}

	private List<AttachmentInterviewControl> attachControls = null;
	public List<AttachmentInterviewControl> getAttachmentControls()
	{
		if (attachControls == null)
		{
			initCaches();
		}
		// Returned without an unmodifiable wrapper, so changes made by callers alter the cached
		// list.
		return attachControls;
	}


	public String getPropertyValue(String key, String defaultValue)
	{
		String val = getPropertyValue(key);
		return val != null ? val : defaultValue;
	}

	public Attribute getLatitudeAttribute()
	{
		return this.abstractScreen.getLatitudeAttribute();
	}

	public Attribute getLongitudeAttribute()
	{
		return this.abstractScreen.getLongitudeAttribute();
	}

	/**
	 * Filled in init from the latitude attribute's value and replaceable through the setter;
	 * longitude works the same way.
	 */
	private Object latitude = null;
	public Object getLatitude()
	{
		return this.latitude;
	}
	public void setLatitude(Object latitude)
	{
		this.latitude = latitude;
	}

	private Object longitude = null;
	public Object getLongitude()
	{
		return this.longitude;
	}
	public void setLongitude(Object longitude)
	{
		this.longitude = longitude;
	}

	private int ctrlCounter = 0;
	public String generateUniqueID()
	{
		// The counter is per screen and is never reset; for example, a screen with id s1 produces
		// s10, s11, s12 and so on.
		return this.id + "" + (ctrlCounter++);
	}

	public boolean isAutomatic()
	{
		return abstractScreen.isAutomatic();
	}

	public boolean serverValidate()
	{
		return abstractScreen.isServerSideValidate();
	}

	public boolean hasBackButton()
	{
		return abstractScreen.hasBackButton();
	}

	public boolean useDynamicErrors()
	{
		return abstractScreen.useDynamicErrors();
	}

	public InterviewSession getInterviewSession()
	{
		return iSession;
	}

	/**
	 * Set once in init; it does not change if the show-screen expression's attribute changes
	 * later.
	 */
	private ShowScreenState showScreen;
	public ShowScreenState getShowScreenState()
	{
		return showScreen;
	}

	private List<InterviewControl> controls;

	public ScreenAction getScreenAction()
	{
		return abstractScreen.getScreenAction();
	}

	public boolean getCheckpointAfterSubmit()
	{
		return abstractScreen.getCheckpointAfterSubmit();
	}

	public String getSubmitCaption()
	{
		return submitCaption;
	}

	public String getRawSubmitCaption()
	{
		return abstractScreen.getSubmitCaption();
	}

	public String getBackCaption()
	{
		return backCaption;
	}

	public String getRawRestartCaption()
	{
		return rawRestartCaption;
	}

	public String getRawExitCaption()
	{
		return rawExitCaption;
	}

	public String getRestartCaption()
	{
		return restartCaption;
	}

	public String getExitCaption()
	{
		return exitCaption;
	}

	public String getRawExitURL()
	{
    	return rawExitURL;
    }

	public String getExitURL()
	{
    	return exitURL;
    }

	public String getExitURLTarget()
	{
    	return exitURLTarget;
    }

	public String getQuestionLayout()
	{
	    // The screen property getters below fall back to the default given in each call when the
	    // template has no value.
	    return (String)abstractScreen.getScreenProperty("question-layout", "");
	}
	public int getQuestionWidth()
	{
	    // The cast requires the question-width property to be stored as an Integer; when it is
	    // absent the default is 150.
	    return (Integer)abstractScreen.getScreenProperty("question-width", 150);
	}
    public String getButtonPosition()
    {
        return (String)abstractScreen.getScreenProperty("button-position", "BL");
    }
    public String getRawBackCaption()
    {
        return (String)abstractScreen.getScreenProperty("back-button-caption", "");
    }
	public String getRawSubmitRedirectURL()
	{
		return (String)abstractScreen.getScreenProperty("submit-redirect-url", null);
	}
	/**
	 * Substitution happens on each call against the current screen instance, unlike the title and
	 * captions fixed in init.
	 */
	public String getSubmitRedirectURL()
	{
		EntityInstance screenInst = context.findEntityInstance(iSession);
		String rawRedirect = getRawSubmitRedirectURL();
		if (rawRedirect != null)
		{
			// A value that starts with % is substituted without the URL sanitiser, so a URL taken
			// whole from a substitution keeps its characters unencoded. In any other template only
			// the substituted parts are URL-encoded.
			if (rawRedirect.startsWith("%"))
			{
				return SubstitutionUtils.getSubstitutedText(rawRedirect, screenInst);
			}
			else
			{
				return SubstitutionUtils.getSubstitutedText(rawRedirect, screenInst, URL_SANITISER);
			}
		}
		else
		{
			return null;
		}
	}
	public String getSubmitRedirectURLTarget()
	{
		return (String)abstractScreen.getScreenProperty("submit-redirect-url-target", "_self");
	}

	public boolean refreshSeedData()
	{
		return abstractScreen.isRefreshSeedData();
	}

	/**
	 * Re-evaluates the client-side control state rules and applies
	 * the resulting states to their controls.  The evaluation is
	 * repeated until there are no further changes (since one state
	 * rule can affect the evaluation of another).
	 */
	public void evaluateClientStateRules()
	{
		// Repeats full passes until a pass makes no change. For example, if the third pass (loops
		// = 2) finds no change, the loop breaks with loops = 2 and returns normally. The exception
		// is thrown only when every one of the MAX_STATE_RULE_LOOPS passes changed at least one
		// control.
		int loops;
		for (loops = 0; loops < MAX_STATE_RULE_LOOPS;  loops++)
		{
			boolean change = false;
			for (ControlStateRule rule : dynamicControlStateCache)
			{
				ControlState result = rule.evaluate();
				// Explanation controls without a value are left unchanged.
				if (!((rule.getControl() instanceof ExplanationInterviewControl && ((ExplanationInterviewControl)rule.getControl()).getValue() == null)))
				{
					// Compares the states by reference; only a real change marks the pass as
					// changed, which lets the loop end.
					if (rule.getControl().getControlState() != result)
					{
						rule.getControl().setControlState(result);
						change = true;
					}
				}
			}
			if (!change)
			{
				break;
			}
		}
		if (loops >= MAX_STATE_RULE_LOOPS)
		{
			// Reached only when the loop ran out of passes without a pass that made no change.
			throw new ControlStateLoopException("Control state(s) on screen \"" + getId() + "\" could not be stabilised within " + MAX_STATE_RULE_LOOPS + " iterations.");
		}
	}


	// --------------------------------------------------------------- //
	// ----- Control Containment Methods --------------------------- //
	// --------------------------------------------------------------- //
	@Override
	public List<InterviewControl> getControls()
	{
		// Returns a copy wrapped as unmodifiable, so later changes to the screen's controls do not
		// show through to callers.
		return Collections.unmodifiableList(new ArrayList<InterviewControl>(controls));
	}

	@Override
	public InterviewControl findControl(String id)
	{
		// Searches from the top-level controls down through nested containers.
		return findControlByID(this, id);
	}


	// --------------------------------------------------------------- //
	// ----- Other Methods ----------------------------------------- //
	// --------------------------------------------------------------- //
	public ScreenTemplate getTemplate()
	{
	    return abstractScreen;
	}

	/**
	 * Holds only the rules for which canEvaluateClientSide was true when the caches were built;
	 * evaluateClientStateRules iterates this list.
	 */
	private List<ControlStateRule> dynamicControlStateCache = null;
	public List<ControlStateRule> getClientStateRules()
	{
		return Collections.unmodifiableList(dynamicControlStateCache);
	}

	private List<ListOptionFilter> dynamicEnumFiltersCache = null;
	public List<ListOptionFilter> getDynamicOptionFilters()
	{
		// Holds only the filters linked to a parent control on the screen, and is returned without
		// a wrapper.
		return dynamicEnumFiltersCache;
	}


	/**
	 * Public, static and not final, so changing it changes the pass limit for every screen.
	 */
	public static int MAX_STATE_RULE_LOOPS = 20;

	// --------------------------------------------------------------- //
	// ----- Internal Methods ------------------------------------- //
	// --------------------------------------------------------------- //
	private void init(ScreenTemplate screenTemplate, InterviewInstanceIdentifier context, InterviewSession iSession)
    {
		// Resolved once and reused for the location values, the substitutions and the show-screen
		// expression.
		EntityInstance screenInst = context.findEntityInstance(iSession);
		if (abstractScreen.getLatitudeAttribute() != null)
		{
			// Each location attribute is read from the instance that holds it, reached from the
			// screen's own instance.
			EntityInstance inst = RuleSessionUtils.getEvaluationContext(screenInst, abstractScreen.getLatitudeAttribute());
			latitude = abstractScreen.getLatitudeAttribute().getValue(inst);
		}
		if (abstractScreen.getLongitudeAttribute() != null)
		{
			EntityInstance inst = RuleSessionUtils.getEvaluationContext(screenInst, abstractScreen.getLongitudeAttribute());
			longitude = abstractScreen.getLongitudeAttribute().getValue(inst);
		}

		List<ControlTemplate> controlTemplates = screenTemplate.getControls();
		controls = new ArrayList<InterviewControl>(controlTemplates.size());

		// The title and captions are substituted once here against the screen instance as it is
		// now.
		this.title = SubstitutionUtils.getSubstitutedText(screenTemplate.getTitle(), screenInst);
		this.submitCaption = SubstitutionUtils.getSubstitutedText(screenTemplate.getSubmitCaption(), screenInst);
		this.backCaption = SubstitutionUtils.getSubstitutedText(getRawBackCaption(), screenInst);

		this.rawExitCaption = (String)screenTemplate.getScreenProperty("exit-button-caption", null);
		// Outside JSON interviews, or when there is no exit caption, exitCaption, rawExitURL,
		// exitURL and exitURLTarget all stay null.
		if (iSession.useJSONInterview() && rawExitCaption != null)
		{
			// The exit button properties are only applied for JSON interviews:
			JSONObject appearanceJSON = iSession.getRulebase().getJsonConfig("appearance.json");
			this.exitCaption = SubstitutionUtils.getSubstitutedText(rawExitCaption, screenInst);
			this.rawExitURL = appearanceJSON.getString("exit-url");
			// When appearance.json gives no target, the target defaults to _self.
			this.exitURLTarget = appearanceJSON.optString("exit-url-target", "_self");
			this.exitURL = SubstitutionUtils.getSubstitutedText(this.rawExitURL, screenInst);
		}
		// Unlike the exit button, the restart caption is substituted in any interview mode, as
		// long as the property is present.
		this.rawRestartCaption = (String)screenTemplate.getScreenProperty("restart-button-caption", null);
		if (this.rawRestartCaption != null)
		{
			this.restartCaption = SubstitutionUtils.getSubstitutedText(rawRestartCaption, screenInst);
		}
		// Comparing with Boolean.TRUE means that a missing property, false, or any non-Boolean
		// value all count as false.
		this.hideProgressStages = Boolean.TRUE.equals(screenTemplate.getScreenProperty("hide-progress-stages", false));



		// Show screen calculation (may be dynamic):
		ShowScreenCondition condition = screenTemplate.getShowScreenCondition();
		// SHOW always shows the screen. Otherwise the default is RELEVANT or HIDE, and only an
		// expression that evaluates true raises it to SHOW; for example, RELEVANT with a false
		// expression stays RELEVANT.
		if (condition == ShowScreenCondition.SHOW)
		{
			showScreen = ShowScreenState.SHOW;
		}
		else
		{
			ShowScreenState defaultState = condition == ShowScreenCondition.RELEVANT ? ShowScreenState.RELEVANT : ShowScreenState.HIDE;
			boolean exprEval = false;
			if (screenTemplate.getShowScreenExpression() != null)
			{
				Object val = RuleSessionUtils.evaluateAttribute(screenInst, screenTemplate.getShowScreenExpression().getAttribute());
				exprEval = ClientEvalExpression.evaluateExpression(screenTemplate.getShowScreenExpression(), val);
			}
			showScreen = exprEval ? ShowScreenState.SHOW : defaultState;
		}


		// Now create the controls:
		for (ControlTemplate obj : controlTemplates)
		{
			// Controls are created in template order, and the screen is passed as both factory
			// arguments; the control caches are built only after all of them exist.
			InterviewControl ctrl = LocalControlFactory.INSTANCE.createAndInitControlInstance(obj, this, this);
			controls.add(ctrl);
        }

		// Generate server-side caches (control lists, etc.)
		initCaches();


		// Form attachments:
		this.formsToAttach = screenTemplate.getFormsToSubmitInfo();
		// Attachment information is copied by reference from the template; the getters return
		// unmodifiable copies of these lists.
		this.signaturesToAttach = screenTemplate.getSignaturesToSubmitInfo();
	}

	private List<FormAttachmentTemplate> formsToAttach;
	public List<FormAttachmentTemplate> getFormsToAttach()
	{
		return Collections.unmodifiableList(new ArrayList<FormAttachmentTemplate>(formsToAttach));
	}
	private List<SignatureAttachmentTemplate> signaturesToAttach;
	public List<SignatureAttachmentTemplate> getSignaturesToAttach()
	{
		return Collections.unmodifiableList(new ArrayList<SignatureAttachmentTemplate>(signaturesToAttach));
	}

	/**
	 * The control caches must be built first, because initRulesAndFilters reads allControlsCache.
	 * Each call replaces the rule and filter lists and gives every control a new state rule and
	 * filter.
	 */
	void initCaches()
	{
		// Control caches first:
		initControlCaches();

		// Control state rule caches:
		dynamicControlStateCache = new ArrayList<ControlStateRule>();
		dynamicEnumFiltersCache = new ArrayList<ListOptionFilter>();
		// Passing allControlsCache as the given controls means both candidate loops in
		// initRulesAndFilters see the same set on this path.
		initRulesAndFilters(allControlsCache, dynamicControlStateCache, dynamicEnumFiltersCache);
	}

	/**
	 * Rebuilds the flat lists from the current control tree in a single traversal; entity collects
	 * and attachments are filled in the same pass.
	 */
	void initControlCaches()
	{
		// Generate server-side caches (control lists, etc.)
		this.allControlsCache = new ArrayList<InterviewControl>();
		this.entityCollects = new HashMap<String, EntityCollectInterviewControl>();
		this.attachControls = new ArrayList<AttachmentInterviewControl>();
		gatherControls(this, this.allControlsCache, this.entityCollects, this.attachControls);
	}

	private String submitCaption;
	private String backCaption;
	private String rawRestartCaption = null;
	private String restartCaption;

	private String rawExitCaption = null;
	private String exitCaption;
	private String rawExitURL = null;
	private String exitURL;
	private String exitURLTarget;
	private boolean hideProgressStages = false;
	public boolean isHideProgressStages()
	{
		return hideProgressStages;
	}

	public boolean collectLocation()
	{
		return this.abstractScreen.collectLocation();
	}


	@Override
	public String toString()
	{
        return "InterviewScreen { abstractScreen = " + abstractScreen + " ; context = " + getContext() + " }";
    }

	/**
	 * Builds the attribute-to-input-control lookup, then creates state rules, option filters and
	 * option-visibility expressions for the given controls. Those controls are processed from last
	 * to first, so in the pre-order list descendants are handled before their ancestors.
	 */
	void initRulesAndFilters(List<InterviewControl> controls, List<ControlStateRule> dynamicControlRules, List<ListOptionFilter> dynamicEnumFilters)
	{
    	// Generated once and shared by every relevance expression created in this pass.
    	InterviewRelevanceData relData = iSession.generateRelevanceData();
    	HashMap<String, InputInterviewControl> attrInputCtrls = new HashMap<String, InputInterviewControl>();
    	// Add control candidates from all controls on the screen first:
    	for (InterviewControl ctrl : allControlsCache)
    	{
    		if (ctrl instanceof InputInterviewControl)
    		{
    			InputInterviewControl inCtrl = (InputInterviewControl)ctrl;
    			// For example, an input for attribute a in a context whose identifier string is c
    			// is stored under a%c; when two inputs share attribute and context, the later one
    			// in the list wins.
    			String key = inCtrl.getAttribute().getName() + "%" + inCtrl.getContext().toString();
    			attrInputCtrls.put(key, inCtrl);
    		}
    	}
    	// Add control candidates from the given controls - these take precedence over the earlier candidates:
    	for (InterviewControl ctrl : controls)
    	{
    		if (ctrl instanceof InputInterviewControl)
    		{
    			InputInterviewControl inCtrl = (InputInterviewControl)ctrl;
    			String key = inCtrl.getAttribute().getName() + "%" + inCtrl.getContext().toString();
    			attrInputCtrls.put(key, inCtrl);
    		}
    	}
    	for (int i = controls.size() - 1; i >= 0; i--)
    	{
    		InterviewControl ctrl = controls.get(i);

        	// Create state and relevance rules if the control has a template:
    		if (ctrl.getControlTemplate() != null)
    		{
    			ControlStateTemplate ctrlState = ctrl.getControlTemplate().getControlState();
    			// Every control with a template gets a rule that starts from the template's
    			// default state.
    			ControlStateRule stateRule = new ControlStateRule(ctrl, ctrlState.getDefaultState());
    			// Entity instance controls keep a rule without expressions, and it is neither
    			// attached nor applied here, but it can still enter the client rule list below.
    			if (!(ctrl instanceof EntityInstanceInterviewControl))
    			{
        			if (ctrlState.getHideIfExpression() != null)
        			{
        				stateRule.setHideIfExpr(createStateExpr(ctrl, relData, ctrlState.getHideIfExpression(), attrInputCtrls));
        			}
        			if (ctrlState.getReadOnlyIfExpression() != null)
        			{
                		stateRule.setReadOnlyIfExpr(createStateExpr(ctrl, relData, ctrlState.getReadOnlyIfExpression(), attrInputCtrls));
        			}
        			if (ctrlState.getOptionalIfExpression() != null)
        			{
                		stateRule.setOptionalIfExpr(createStateExpr(ctrl, relData, ctrlState.getOptionalIfExpression(), attrInputCtrls));
        			}
        			// The rule is attached before the initial state is applied.
        			ctrl.setControlStateRule(stateRule);
        			// Set initial visibility:
    				ctrl.setControlState(stateRule.evaluate());
    			}
    			// Rules that cannot be evaluated client-side stay only on their control and are
    			// never rerun by evaluateClientStateRules.
    			if (stateRule.canEvaluateClientSide())
    			{
    				dynamicControlRules.add(stateRule);
    			}


    			// Create the filters here - these are only used for input controls:
    			if (ctrl instanceof InputInterviewControl)
    			{
    				InputInterviewControl inputCtrl = (InputInterviewControl)ctrl;
    				// The cast requires every input control with a template to have an
    				// AttributeControlTemplate.
    				AttributeControlTemplate attrCtrlTempl = (AttributeControlTemplate)inputCtrl.getControlTemplate();

    				// 1) Setup the dynamic filter - any enumeration will be pre-populated with the allowed values
    				// in accordance with any enumeration value filtering attribute:
    				if (inputCtrl.getAttribute().getEnumFilterAttribute() != null)
    				{
    					InputInterviewControl parentCtrl = getRelatedControl(inputCtrl, inputCtrl.getAttribute().getEnumFilterAttribute(), attrInputCtrls);
    					// When the filtering attribute has an input on this screen, the filter
    					// follows that control; otherwise a filter without a parent is built from
    					// the input control alone.
    					ListOptionFilter filter = parentCtrl != null ? new ListOptionFilter(parentCtrl, inputCtrl) : new ListOptionFilter(inputCtrl);
    					inputCtrl.setOptionFilter(filter);

    					if (parentCtrl != null)
    					{
    						// Only filters that depend on another control are added to the dynamic
    						// list.
    						dynamicEnumFilters.add(filter);
    					}
    				}
    				// 2) Setup visibility of enumeration options (if this control is an enumeration):
    				if (attrCtrlTempl.getEnumValVisExpr() != null)
    				{
    					// Maps each enumeration value to its visibility expression; each
    					// expression is built through createStateExpr, so a null template for a
    					// value becomes constant false.
    					HashMap<Object, StateExpression> enumExprs = new HashMap<Object, StateExpression>(attrCtrlTempl.getEnumValVisExpr().size());
    					for (Map.Entry<Object, ConditionalExpressionTemplate> entry : attrCtrlTempl.getEnumValVisExpr().entrySet())
    					{
    						enumExprs.put(entry.getKey(), createStateExpr(ctrl, relData, entry.getValue(), attrInputCtrls));
    					}
    					inputCtrl.setEnumValVisExpressions(enumExprs);
    				}
    			}
    		}
    	}
	}
	
    

// --------------------------------------------------------------- //
// ----- Screen SubstitutionSanitiser Objects --------------------- //
// ----------------------------------------------------------------//

   	/**
   	 * SubstitutionSanitiser class for URL substitution values.
   	 */
    public static final class URLSubstitutionSanitiser implements SubstitutionSanitiser
    {
        /**
         * The private constructor leaves URL_SANITISER as the only instance.
         */
        private URLSubstitutionSanitiser() {}

        @Override
        public String sanitise(String rawValue)
        {
        	// Each substituted value is passed through URLUTF8Encoder before it is inserted into
        	// the URL text.
        	return URLUTF8Encoder.encode(rawValue);
        }
    }
}
