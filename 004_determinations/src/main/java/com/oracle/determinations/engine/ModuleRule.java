/*
 * Connects rule evaluation to an external decision service whose JSON fields are mapped to
 * attributes (ModuleRuleAttribute) or to relationships with a nested mapping per target
 * (ModuleRuleArray). think collects every dirty instance and turns its mapped inputs into a JSON
 * request with buildRequest. It sends all complete requests in one DecisionServiceInvoker call and
 * writes each response back through mapResponse, which infers attribute values and creates, reuses
 * or deletes child instances. Instances with unknown or uncertain inputs get their outputs reset
 * by uninferOutput instead. Backward chaining and expression visiting walk only the input mapping,
 * recursing through relationships the same way.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EntityRelationshipExpression;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.engine.exceptions.UnknownRulebaseException;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class ModuleRule extends AbstractRule
{
	/**
	 * A mapped relationship: its JSON field holds an array with one object per target instance,
	 * each built from the nested mapping.
	 */
	public static class ModuleRuleArray
	{
		public Relationship	reln;
		public Map<String, Object> mapping;

		/**
		 * Searches only this level, matching the attribute by reference, and returns null if no
		 * field here holds it. mapArrayResponse uses it to find the response field that carries
		 * the identifying attribute.
		 */
		public String findAttributeField(Attribute attr)
		{
			for (Map.Entry<String, Object> entry : mapping.entrySet()) {
				if (entry.getValue() instanceof ModuleRuleAttribute) {
					ModuleRuleAttribute mra = (ModuleRuleAttribute) entry.getValue();
					if (mra.attr == attr) {
						return entry.getKey();
					}
				}
			}
			return null;
		}
	}
	/**
	 * optional only matters when building requests: an uncertain optional input is left out of the
	 * request instead of making the whole request uncertain.
	 */
	public static class ModuleRuleAttribute
	{
		public Attribute	attr;
		public boolean		optional;
	}

	private final String		moduleName;
	private final String		source;
	private final boolean		isProject;
	/**
	 * Holds every attribute, relationship and target entity the output mapping can set, each once
	 * and in first-seen order. A second setOutputMapping call adds to this list rather than
	 * replacing it.
	 */
	private List<Object>		provedObjects = new ArrayList<>();
	private Map<String, Object> outputMapping;
	private Map<String, Object> inputMapping;

	protected ModuleRule(String moduleName, String source, boolean isProject, Entity entity)
	{
		super(entity);
		this.moduleName = moduleName;
		this.source = source;
		this.isProject = isProject;
	}

	void setInputMapping(Map<String, Object> mapping)
	{
		this.inputMapping = mapping;
	}

	void setOutputMapping(Map<String, Object> mapping)
	{
		this.outputMapping = mapping;
		extractProvedObjects(mapping);
	}

	/**
	 * Walks depth-first, adding each relationship and its target entity before recursing. A
	 * mapping with an array "kids" holding attribute "age" yields the kids relationship, the kid
	 * entity, then age.
	 */
	private void extractProvedObjects(Map<String, Object> mapping)
	{
		for (Object o : mapping.values()) {
			if (o instanceof ModuleRuleAttribute) {
				ModuleRuleAttribute mra = (ModuleRuleAttribute) o;
				if (provedObjects.contains(mra.attr) == false)
					provedObjects.add(mra.attr);
			}
			else if (o instanceof ModuleRuleArray) {
				ModuleRuleArray mra = (ModuleRuleArray) o;
				if (provedObjects.contains(mra.reln) == false)
					provedObjects.add(mra.reln);
				if (provedObjects.contains(mra.reln.getTargetEntity()) == false)
					provedObjects.add(mra.reln.getTargetEntity());
				extractProvedObjects(((ModuleRuleArray) o).mapping);
			}
		}
	}

	@Override
	public List<Object> getProvedObjects()
	{
		return provedObjects;
	}

	/**
	 * Fills request with instance's mapped values and reports completeness. It returns null if any
	 * input is unknown, Uncertain.INSTANCE if some required input is uncertain or temporal, and
	 * Boolean.TRUE otherwise. Unknown wins, so one unknown and one uncertain field together give
	 * null. Dates are sent as their string form.
	 */
	private Object buildRequest(JSONObject request, Map<String, Object> mapping, EntityInstance instance)
	{
		boolean thereWereUnknowns = false;
		boolean thereWereUncertainties = false;
		EvaluationContext ctx = new EvaluationContext(null, "global0", instance);
		for (Map.Entry<String, Object> entry : mapping.entrySet()) {
			String key = entry.getKey();
			Object m = entry.getValue();
			if (m instanceof ModuleRuleAttribute) {
				ModuleRuleAttribute mra = (ModuleRuleAttribute) m;
				Expression expr = new ExpressionAttributeRef(mra.attr);
				Object v = expr.evaluate(ctx, instance);
				// An unknown input makes the request incomplete even when the attribute is
				// optional.
				if (v == null) {
					thereWereUnknowns = true;
				}
				else if (v == Uncertain.INSTANCE) {
					if (mra.optional == false)
						thereWereUncertainties = true;
				}
				else if (v instanceof TemporalValue) {
					// A value that changes over time cannot be sent as one JSON value, so it
					// counts as uncertain.
					thereWereUncertainties = true;
				}
				else if (v instanceof YearMonthDay) {
					YearMonthDay ymd = (YearMonthDay) v;
					request.put(key, ymd.toString());
				}
				else {
					request.put(key, v);
				}
			}
			else if (m instanceof ModuleRuleArray) {
				ModuleRuleArray mra = (ModuleRuleArray) m;
				if (mra.reln.isKnown(instance) == true) {
					JSONArray items = new JSONArray();
					request.put(key, items);
					for (EntityInstance target : mra.reln.getAllTargets(instance)) {
						JSONObject item = new JSONObject();
						items.put(item);
						Object valid = buildRequest(item, mra.mapping, target);
						// The first target with incomplete inputs ends the whole build at once and
						// passes up its own null or Uncertain.INSTANCE.
						if (valid != Boolean.TRUE)
							return valid;
					}
				}
				else {
					thereWereUnknowns = true;
				}
			}
			else {
				thereWereUnknowns = true;
			}
		}
		if (thereWereUnknowns) {
			return null;
		}
		if (thereWereUncertainties) {
			return Uncertain.INSTANCE;
		}
		else {
			return Boolean.TRUE;
		}
	}

	/**
	 * Checks the JSON type against the attribute's value type code before inferring. Codes 1 and 2
	 * require Boolean and String, 4 and 8 accept Integer or Double and store a Double (3 becomes
	 * 3.0), and 16 parses a date string into a YearMonthDay. A missing or JSON null field becomes
	 * uncertain. A wrong type or bad date throws RuleScriptException naming the field, and other
	 * codes pass the value through.
	 */
	void mapResponseAttribute(EntityInstance instance, Attribute attr, Object v, String field)
	{
		if (v == null || v == JSONObject.NULL) {
			attr.inferValue(instance, Uncertain.INSTANCE);
		}
		else {
			switch (attr.getValueType()) {
			case 1:
				if (v instanceof Boolean)
					break;
				else
					throw new RuleScriptException(
							"Error while invoking Decision Service '" + moduleName + "'. Unexpected type for field '" + field + "'",
							source, 0);
			case 2:
				if (v instanceof String)
					break;
				else
					throw new RuleScriptException(
							"Error while invoking Decision Service '" + moduleName + "'. Unexpected type for field '" + field + "'",
							source, 0);
			case 4:
			case 8:
				if (v instanceof Integer)
					v = new Double(((Integer) v).intValue());
				else if (v instanceof Double)
					break;
				else
					throw new RuleScriptException(
							"Error while invoking Decision Service '" + moduleName + "'. Unexpected type for field '" + field + "'",
							source, 0);
				break;

			case 16:
				if (v instanceof String) {
					try
					{
						v = YearMonthDay
								.fromString((String) v);
					}
					catch (Exception e)
					{
						throw new RuleScriptException(
								"Error while invoking Decision Service '" + moduleName + "'. Invalid date for field '" + field + "'",
								source, 0);
					}
				}
				else
					throw new RuleScriptException(
							"Error while invoking Decision Service '" + moduleName + "'. Unexpected type for field '" + field + "'",
							source, 0);
				break;

			default:
				break;
			}

			attr.inferValue(instance, v);
		}
	}

	/**
	 * Reconciles the children under sub.reln with the response array, matching on the identifying
	 * attribute. Existing children A, B and C, with a response holding B, D and one element
	 * lacking the identifier, leave B updated, two new children, and A and C deleted. A null or
	 * non-array value deletes every child and marks containment incomplete.
	 */
	void mapArrayResponse(EntityInstance instance, ModuleRuleArray sub, Object v)
	{
		Relationship reln = sub.reln;
		Entity target = reln.getTargetEntity();
		Session session = instance.getSession();

		if (v == null || !(v instanceof JSONArray)) {
			// Null or non-array: delete all
			for (EntityInstance ei : instance.getChildren(target)) {
				session.deleteEntityInstanceInternal(ei);
			}

			instance.markContainmentCompleteInternal(false, target);
		}
		else {
			JSONArray arr = (JSONArray) v;
			Map<Object, EntityInstance> existingInstances = new HashMap<>();
			Set<Object> newInstances = new HashSet<>();

			// Pass one - collect the existing instances
			Attribute identAttr = target.getIdentifyingAttribute();
			// If the identifying attribute exists but is not mapped, every element creates a new
			// child, and pass three deletes all identified existing children.
			String identName = null;
			if (identAttr != null) {
				identName = sub.findAttributeField(identAttr);
			}

			for (EntityInstance ei : instance.getChildren(target)) {
				// With no identifying attribute every child has a null identifier and is deleted
				// here.
				Object existingIdent = (identAttr != null ? identAttr.getValue(ei) : null);
				if (existingIdent != null) {
					existingInstances.put(existingIdent, ei);
				}
				else {
					// Delete those with no identifying attribute value
					session.deleteEntityInstanceInternal(ei);
				}
			}

			// Pass two - map the response
			for (int idx = 0; idx < arr.length(); idx++) {
				JSONObject elem = arr.getJSONObject(idx);
				Object identVal = null;
				if (identName != null) {
					identVal = elem.opt(identName);
					// Whole numbers arrive as Integer, but stored values are Double. Integer 7 and
					// Double 7.0 are unequal map keys, so the value is converted to keep the
					// lookup working.
					if (identVal instanceof Integer && (identAttr.getValueType() == 4 || identAttr.getValueType() == 8)) {
						identVal = new Double(((Integer) identVal).intValue());
					}
					else if (identVal instanceof String && identAttr.getValueType() == 16) {
						try {
							identVal = YearMonthDay.fromString((String) identVal);
						}
						catch (Exception e) {
							// Left as is; mapResponse reports the invalid date
						}
					}
				}
				EntityInstance child;
				// Several elements carrying the same existing identifier are all mapped onto that
				// one child.
				if (identVal != null && existingInstances.containsKey(identVal)) {
					child = existingInstances.get(identVal);
				}
				else {
					child = instance.getSession().createEntityInstanceInternal(target, instance);
				}
				mapResponse(elem, sub.mapping, child);
				if (identVal != null) {
					newInstances.add(identVal);
				}
			}

			// Pass three - delete the old instances where the returned one was not identified
			for (Map.Entry<Object, EntityInstance> existing : existingInstances.entrySet()) {
				if (newInstances.contains(existing.getKey()) == false) {
					session.deleteEntityInstanceInternal(existing.getValue());
				}
			}

			instance.markContainmentCompleteInternal(true, target);
		}
	}

	void mapResponse(JSONObject result, Map<String, Object> mapping, EntityInstance instance)
	{
		for (Map.Entry<String, Object> entry : mapping.entrySet()) {
			// Every mapped output is visited, so a field missing from the response
			// becomes uncertain.
			String key = entry.getKey();
			Object m = entry.getValue();

			if (m instanceof ModuleRuleAttribute) {
				mapResponseAttribute(instance, ((ModuleRuleAttribute) m).attr, result.opt(key), key);
			}
			else if (m instanceof ModuleRuleArray) {
				mapArrayResponse(instance, (ModuleRuleArray) m, result.opt(key));
			}
		}
	}

	/**
	 * Sets every mapped output attribute to the given null or Uncertain.INSTANCE. For each mapped
	 * relationship it deletes all children and marks containment incomplete, whatever the value.
	 * Nested mappings are not visited, because their children are deleted.
	 */
	private void uninferOutput(Map<String, Object> mapping, EntityInstance instance, Object unknownOrUncertainValue)
	{
		Session session = instance.getSession();

		for (Map.Entry<String, Object> entry : mapping.entrySet()) {
			// Only interested in outputs
			Object m = entry.getValue();
			if (m instanceof ModuleRuleAttribute) {
				Attribute attr = ((ModuleRuleAttribute) m).attr;

				attr.inferValue(instance, unknownOrUncertainValue);
			}
			else if (m instanceof ModuleRuleArray) {
				ModuleRuleArray sub = (ModuleRuleArray) m;
				Relationship reln = sub.reln;
				Entity target = reln.getTargetEntity();

				for (EntityInstance ei : instance.getChildren(target)) {
					session.deleteEntityInstanceInternal(ei);
				}

				instance.markContainmentCompleteInternal(false, target);
			}
		}
	}

	/**
	 * Builds a request for every dirty instance and sends the complete ones to the
	 * decision service in a single call. Instances with unknown or uncertain inputs
	 * have their outputs set to unknown or uncertain instead.
	 */
	@Override
	public void think(Session session, List<EntityInstance> instances)
	{
		int icount = instances.size();
		int ruleId = this.getID();

		List<JSONObject>		requests = new ArrayList<JSONObject>();
		List<EntityInstance>	requestInstances = new ArrayList<EntityInstance>();

		// Loop over entity instances
		for (int j = 0; j < icount; j++)
		{
			EntityInstance instance = instances.get(j);

			if (instance.isDirty(ruleId))
			{
				instance.clearDirty(ruleId);

				JSONObject request = new JSONObject();
				Object inputValid = buildRequest(request, inputMapping, instance);

				// inputValid is null or Uncertain.INSTANCE here and becomes the value of every
				// output.
				if (inputValid != Boolean.TRUE) {
					uninferOutput(outputMapping, instance, inputValid);
				}
				else {
					requests.add(request);
					requestInstances.add(instance);
				}
			}
		}

		if (requestInstances.size() > 0) {
			try {
				// Results are matched to instances by position, so the returned list must follow
				// request order and be at least as long.
				List<JSONObject> results = DecisionServiceInvoker.invokeDecisionService(moduleName, session.getRulebase().getName(), isProject, requests);
				for (int idx = 0; idx < requestInstances.size(); idx++) {
					JSONObject result = results.get(idx);
					mapResponse(result, outputMapping, requestInstances.get(idx));
				}
			}
			catch (Exception ex) {
				String causeMessage = "";
				if (ex instanceof ExecutionException) {
					ExecutionException eex = (ExecutionException) ex;
					Throwable cause = eex.getCause();
					if (cause instanceof RuleScriptException) {
						RuleScriptException rse = (RuleScriptException) cause;
						rse.source = source;
						throw rse;
					}
					causeMessage = cause.getClass().getCanonicalName();
				}
				else if (ex instanceof RuleScriptException) {
					RuleScriptException rse = (RuleScriptException) ex;
					rse.source = source;
					throw rse;
				} else if (ex instanceof UnknownRulebaseException) {
					UnknownRulebaseException rse = (UnknownRulebaseException) ex;
					rse.source = source;
					throw rse;
				}
				throw new RuleScriptException(
						"Error while invoking Decision Service '" + moduleName + "'" + causeMessage, source, 0);
			}
		}
	}

	@Override
	protected void think(EntityInstance instance)
	{
		// Only the batched think(Session, List) form is supported for this rule.
		throw new RuntimeException("Should not be callable");
	}

    /**
     * Attributes are chained through a reference carrying their silent and invisible expressions.
     * Relationships are chained through a relationship expression, then through the nested mapping
     * for each current target.
     */
    private void backwardChain(Map<String, Object> mapping, EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance) {
        EvaluationContext ctx = new EvaluationContext(null, null, instance);
		for (Object o : mapping.values()) {
			if (o instanceof ModuleRuleAttribute) {
		        Attribute attr = ((ModuleRuleAttribute) o).attr;
		        ExpressionAttributeRef ref = new ExpressionAttributeRef(attr, attr.getSilentExpression(), attr.getInvisibleExpression());
		        ref.backwardChain(ctx, instance, reporter, ruleRelevance);
			}
			else if (o instanceof ModuleRuleArray) {
				ModuleRuleArray sub = (ModuleRuleArray) o;
				Relationship rel = ((ModuleRuleArray) o).reln;
		        EntityRelationshipExpression ref = new EntityRelationshipExpression(rel, rel.getSilentCondition(), rel.getInvisibleCondition());
		        ref.backwardChain(ctx, instance, reporter, ruleRelevance);
		        List<EntityInstance> targets = rel.getAllTargets(instance);
		        if (targets != null) {
		        	for (EntityInstance target : targets) {
		        		backwardChain(sub.mapping, target, reporter, ruleRelevance);
		        	}
		        }
			}
		}
    }

    /**
     * Climbs to the ancestor instance of this rule's entity, following the hypothetical parent for
     * hypothetical instances and the containing instance otherwise. It then chains all inputs from
     * there, so the instance must have such an ancestor.
     */
    @Override
    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance) {
    	while (instance.getEntity() != m_Entity) {
    		if (instance.isHypothetical()) {
    			instance = instance.getSession().getHypotheticalEntityInstance(instance.getEntity().getParentEntity());
    		} else {
    			instance = instance.getContainingEntityInstance();
    		}
    	}
    	backwardChain(inputMapping, instance, reporter, ruleRelevance);
    }

    /**
     * The relationship argument is not consulted; all inputs are chained just as for an attribute
     * request.
     */
    @Override
    public void backwardChainRelationship(EntityInstance instance, Relationship relationship,
            BackwardChainReporter reporter, Relevance ruleRelevance) {
    	while (instance.getEntity() != m_Entity) {
    		if (instance.isHypothetical()) {
    			instance = instance.getSession().getHypotheticalEntityInstance(instance.getEntity().getParentEntity());
    		} else {
    			instance = instance.getContainingEntityInstance();
    		}
    	}
    	backwardChain(inputMapping, instance, reporter, ruleRelevance);
    }

    /**
     * Each relationship's nested inputs are wrapped in enter and leave calls, so visitors see the
     * same nesting as the request.
     */
    private void visitExpressions(Map<String, Object> mapping, ExpressionVisitor visitor, Object arg) {
		for (Object o : mapping.values()) {
			if (o instanceof ModuleRuleAttribute) {
		        Attribute attr = ((ModuleRuleAttribute) o).attr;
				visitor.visitExpression(new ExpressionAttributeRef(attr), arg);
			}
			else if (o instanceof ModuleRuleArray) {
				ModuleRuleArray sub = (ModuleRuleArray) o;
				visitor.enterRelationship(sub.reln, true, arg);
				visitExpressions(sub.mapping, visitor, arg);
				visitor.leaveRelationship(sub.reln, arg);
			}
		}
	}

	/**
	 * Only inputs are visited; the output mapping is not.
	 */
	@Override
	public void visitExpressions(ExpressionVisitor visitor, Object arg) {
		visitExpressions(inputMapping, visitor, arg);
	}
}
