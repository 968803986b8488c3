/*
 * Forwards the conclusion of output attributes and containment relationships to a remote decision
 * service. Both mappings are nested maps from JSON field names to a ModuleRuleAttribute or to a
 * ModuleRuleArray, which holds a relationship and its own mapping for each target instance. think
 * builds one JSON request per dirty instance from the input mapping. Instances with unknown or
 * uncertain inputs get their outputs cleared to that state. The rest go to DecisionServiceInvoker
 * in one batch, and the results are written back through the output mapping. The output mapping
 * also fixes the proved objects, so setOutputMapping must run before getProvedObjects, and
 * setInputMapping before think, backward chaining or visiting.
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

/**
 * Implements the internal representation of a module rule. This is a rule that forwards the task of concluding certain
 * attributes to a remote decision service.
 */
public class ModuleRule extends AbstractRule
{
	/**
	 * Only the service name, source and project flag are fixed here; the two mappings are supplied
	 * afterwards through the package-private setters.
	 */
	protected ModuleRule(String moduleName, String source, boolean isProject, Entity entity)
	{
		super(entity);
		m_moduleName = moduleName;
		m_source = source;
		m_isProject = isProject;
	}

	void setInputMapping(Map<String, Object> mapping)
	{
		m_inputMapping = mapping;
	}

	void setOutputMapping(Map<String, Object> mapping)
	{
		m_outputMapping = mapping;
		// Proved objects are appended to the existing list rather than replacing it, so calling
		// this twice keeps the entries from the first mapping as well.
		extractProvedObjects(mapping);
	}

	/**
	 * Walks the mapping depth first. It adds each output attribute and, for each array, its
	 * relationship, the relationship's target entity and then everything in the nested mapping;
	 * the contains checks mean two keys mapped to the same attribute add it only once.
	 */
	private void extractProvedObjects(Map<String, Object> mapping)
	{
		for (Object o : mapping.values())
		{
			if (o instanceof ModuleRuleAttribute)
			{
				ModuleRuleAttribute mra = (ModuleRuleAttribute) o;
				if (!m_provedObjects.contains(mra.attr))
				{
					m_provedObjects.add(mra.attr);
				}
			}
			else if (o instanceof ModuleRuleArray)
			{
				ModuleRuleArray mra = (ModuleRuleArray) o;
				if (!m_provedObjects.contains(mra.reln))
				{
					m_provedObjects.add(mra.reln);
				}
				if (!m_provedObjects.contains(mra.reln.getTargetEntity()))
				{
					m_provedObjects.add(mra.reln.getTargetEntity());
				}
				extractProvedObjects(((ModuleRuleArray) o).mapping);
			}
		}
	}

	@Override
	public List<Object> getProvedObjects()
	{
		// Returns the field itself, so callers see entries added by later setOutputMapping calls.
		return m_provedObjects;
	}

	//
	// Returns Boolean.TRUE if the request can be completely composed, null if one of the inputs is unknown or Uncertain if one of the inputs is uncertain
	//
	private Object buildRequest(JSONObject request, Map<String, Object> mapping, EntityInstance instance)
	{
		// Unknown outranks uncertain: with one input null and another Uncertain the method still
		// returns null.
		boolean anyUnknown = false;
		boolean anyUncertain = false;

		EvaluationContext ctx = new EvaluationContext(null, "global0", instance);
		for (Map.Entry<String, Object> entry : mapping.entrySet())
		{
			String key = entry.getKey();
			Object m = entry.getValue();
			if (m instanceof ModuleRuleAttribute)
			{
				ModuleRuleAttribute mra = (ModuleRuleAttribute) m;
				Expression expr = new ExpressionAttributeRef(mra.attr);
				Object v = expr.evaluate(ctx, instance);
				if (v == null)
				{
					anyUnknown = true;
				}
				else if (v == Uncertain.INSTANCE)
				{
					// An optional uncertain input adds no key to the request and does not block
					// the call, so the service simply receives the request without that field.
					if (!mra.optional)
					{
						anyUncertain = true;
					}
				}
				else if (v instanceof TemporalValue)
				{
					// We can't pass temporal values to the service so treat a temporal as uncertain.
					anyUncertain = true;
				}
				else if (v instanceof YearMonthDay)
				{
					// We can't pass YearMonthDay objects to the service, so send
					// their string form instead
					YearMonthDay ymd = (YearMonthDay) v;
					// The date is sent as its string form, which mapResponseAttribute parses back
					// with YearMonthDay.fromString when a date comes back.
					request.put(key, ymd.toString());
				}
				else
				{
					request.put(key, v);
				}
				continue;
			}

			if (m instanceof ModuleRuleArray)
			{
				ModuleRuleArray mra = (ModuleRuleArray) m;
				// Each item is appended to the array before it is filled; a nested result other
				// than TRUE returns at once and leaves a partial request, which think then
				// discards.
				if (mra.reln.isKnown(instance))
				{
					JSONArray items = new JSONArray();
					request.put(key, items);
					for (EntityInstance target : mra.reln.getAllTargets(instance))
					{
						JSONObject item = new JSONObject();
						items.put(item);
						Object valid = buildRequest(item, mra.mapping, target);
						if (valid != Boolean.TRUE)
						{
							return valid; // propagate uncertain or unknown status up the stack immediately
						}
					}
				}
				else
				{
					anyUnknown = true;
				}
				continue;
			}

			// A mapping value of neither known kind is treated as an unknown input.
			anyUnknown = true;
		}

		if (anyUnknown)
		{
			return null;
		}

		if (anyUncertain)
		{
			return Uncertain.INSTANCE;
		}

		return Boolean.TRUE;
	}

	/**
	 * A missing field or JSON null infers Uncertain. Other values are checked against the
	 * attribute type, and a mismatch throws a RuleScriptException at position 0. Number and
	 * currency accept Integer and widen it, so 5 becomes 5.0. Dates must be parseable strings. Any
	 * other attribute type passes the value through unchecked.
	 */
	void mapResponseAttribute(EntityInstance instance, Attribute attr, Object v, String field)
	{
		if (v == null || (v == JSONObject.NULL))
		{
			attr.inferValue(instance, Uncertain.INSTANCE);
			return;
		}

		switch (attr.getValueType())
		{
		case AttributeType.BOOLEAN:
			if (!(v instanceof Boolean))
			{
				throw new RuleScriptException("Error while invoking Decision Service '" + m_moduleName + "'. Unexpected type for field '" + field + "'", m_source, 0);
			}
			break;

		case AttributeType.TEXT:
			if (!(v instanceof String))
			{
				throw new RuleScriptException("Error while invoking Decision Service '" + m_moduleName + "'. Unexpected type for field '" + field + "'", m_source, 0);
			}
			break;

		case AttributeType.NUMBER:
		case AttributeType.CURRENCY:
			if (v instanceof Integer)
			{
				v = Double.valueOf(((Integer) v).intValue());
			}
			else if (!(v instanceof Double))
			{
				throw new RuleScriptException("Error while invoking Decision Service '" + m_moduleName + "'. Unexpected type for field '" + field + "'", m_source, 0);
			}
			break;
		case AttributeType.DATE:
			if (v instanceof String)
			{
				try
				{
					v = YearMonthDay.fromString((String) v);
				}
				catch (Exception ex)
				{
					throw new RuleScriptException("Error while invoking Decision Service '" + m_moduleName + "'. Invalid date for field '" + field + "'", m_source, 0);
				}
			}
			else
			{
				throw new RuleScriptException("Error while invoking Decision Service '" + m_moduleName + "'. Unexpected type for field '" + field + "'", m_source, 0);
			}
			break;
		default:
			break;
		}

		attr.inferValue(instance, v);
	}

	/**
	 * Reconciles the existing children of the target entity with the response array, keyed by the
	 * identifying attribute. For existing ids {1.0, 2.0} and items with ids 2 and 3, child 2.0 is
	 * reused and refilled, a new child is created for 3.0, and 1.0 is deleted. A value that is not
	 * an array deletes every child instead.
	 */
	void mapArrayResponse(EntityInstance instance, ModuleRuleArray sub, Object v)
	{
		Relationship reln = sub.reln;
		Entity target = reln.getTargetEntity();
		Session session = instance.getSession();

		if (v != null && v instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) v;

			Map<Object, EntityInstance> existingInstances = new HashMap<>();
			Set<Object> newInstances = new HashSet<>();

			Attribute identifyingAttribute = target.getIdentifyingAttribute();
			// Null when the identifying attribute is not mapped at this level, which makes every
			// item of a non-empty array throw below.
			String identifyingProperty = sub.findAttributeField(identifyingAttribute);

			for (EntityInstance ei : instance.getChildren(target))
			{
				Object ident = identifyingAttribute.getValue(ei);
				if (ident != null)
				{
					existingInstances.put(ident, ei);
				}
				else
				{
					// A child without an identifying value cannot be matched to any item, so it is
					// removed up front.
					session.deleteEntityInstanceInternal(ei);
				}
			}

			for (int idx = 0; idx < arr.length(); idx++)
			{
				JSONObject item = arr.getJSONObject(idx);

				// match this item against existing instances.
				EntityInstance child;

				Object identifyingValue = null;
				if (identifyingProperty != null)
				{
					identifyingValue = item.opt(identifyingProperty);
					if (identifyingValue instanceof Integer && (identifyingAttribute.getValueType() == AttributeType.NUMBER || identifyingAttribute.getValueType() == AttributeType.CURRENCY))
					{
						// Stored numeric values are Doubles, so widen to match existing instances.
						identifyingValue = Double.valueOf(((Integer) identifyingValue).intValue());
					}
					if (identifyingValue instanceof String && identifyingAttribute.getValueType() == AttributeType.DATE)
					{
						try
						{
							// Stored dates are YearMonthDay values, so parse to match existing instances.
							identifyingValue = YearMonthDay.fromString((String) identifyingValue);
						}
						catch (Exception ex)
						{
							// Left as is; mapResponse reports the invalid date.
						}
					}
				}

				if (identifyingValue == null)
				{
					throw new RuleScriptException("Error while invoking Decision Service '" + m_moduleName + "'. Identifying value not provided.", m_source, 0);
				}

				if ((identifyingValue != null) && existingInstances.containsKey(identifyingValue))
				{
					child = existingInstances.get(identifyingValue);
				}
				else
				{
					child = instance.getSession().createEntityInstanceInternal(target, instance);
				}

				mapResponse(item, sub.mapping, child);
				// Recording the key protects the matched or created child from the deletion pass
				// that follows.
				newInstances.add(identifyingValue);
			}

			for (Map.Entry<Object, EntityInstance> existing : existingInstances.entrySet())
			{
				if (!newInstances.contains(existing.getKey()))
				{
					session.deleteEntityInstanceInternal(existing.getValue());
				}
			}
			// Marking containment complete tells the session the returned array is the full set of
			// children.
			instance.markContainmentCompleteInternal(true, target);
		}
		else
		{
			// remove all items and mark containment complete as unknown
			for (EntityInstance ei : instance.getChildren(target))
			{
				session.deleteEntityInstanceInternal(ei);
			}
			instance.markContainmentCompleteInternal(false, target);
		}
	}

	/**
	 * Keys absent from the result give null from opt, so attributes become Uncertain and arrays
	 * lose all their children with containment marked incomplete.
	 */
	void mapResponse(JSONObject result, Map<String, Object> mapping, EntityInstance instance)
	{
		for (Map.Entry<String, Object> entry : mapping.entrySet())
		{
			String key = entry.getKey();
			Object m = entry.getValue();
			if (m instanceof ModuleRuleAttribute)
			{
				mapResponseAttribute(instance, ((ModuleRuleAttribute) m).attr, result.opt(key), key);
				continue;
			}

			if (m instanceof ModuleRuleArray)
			{
				mapArrayResponse(instance, (ModuleRuleArray) m, result.opt(key));
			}
		}
	}

	/**
	 * Sets every top-level output attribute to the passed null or Uncertain, deletes the children
	 * of each mapped relationship and marks its containment incomplete. Nested mappings are not
	 * walked, because their instances are the children being deleted.
	 */
	private void uninferOutput(Map<String, Object> mapping, EntityInstance instance, Object unknownOrUncertainValue)
	{
		Session session = instance.getSession();
		for (Map.Entry<String, Object> entry : mapping.entrySet())
		{
			Object m = entry.getValue();
			if (m instanceof ModuleRuleAttribute)
			{
				Attribute attr = ((ModuleRuleAttribute) m).attr;
				attr.inferValue(instance, unknownOrUncertainValue);
				continue;
			}

			if (m instanceof ModuleRuleArray)
			{
				ModuleRuleArray sub = (ModuleRuleArray) m;
				Relationship reln = sub.reln;
				Entity target = reln.getTargetEntity();
				for (EntityInstance ei : instance.getChildren(target))
				{
					session.deleteEntityInstanceInternal(ei);
				}
				instance.markContainmentCompleteInternal(false, target);
				continue;
			}
		}
	}

	@Override
	public int think(Session session, List<EntityInstance> instances)
	{
		int icount = instances.size();

		int ruleId = getID();

		int thinkCount = 0;

		List<JSONObject> requests = new ArrayList<>();
		List<EntityInstance> requestInstances = new ArrayList<>();

		for (int j = 0; j < icount; j++)
		{
			EntityInstance instance = instances.get(j);

			// The dirty flag is cleared before the request is built, and thinkCount counts every
			// dirty instance, including those whose outputs were cleared instead of sent.
			boolean isDirty = instance.isDirty(ruleId);
			if (isDirty)
			{
				thinkCount++;
				instance.clearDirty(ruleId);
				JSONObject request = new JSONObject();
				Object inputValid = buildRequest(request, m_inputMapping, instance);
				if (inputValid != Boolean.TRUE)
				{
					uninferOutput(m_outputMapping, instance, inputValid);
				}
				else
				{
					requests.add(request);
					requestInstances.add(instance);
				}
			}
		}
		// One batched call for all complete requests; results are paired with instances by index,
		// so the service must answer in request order with at least as many results.
		if (requestInstances.size() > 0)
		{
			try
			{
				List<JSONObject> results = DecisionServiceInvoker.invokeDecisionService(m_moduleName, session.getRulebase().getName(), m_isProject, requests);
				for (int idx = 0; idx < requestInstances.size(); idx++)
				{
					JSONObject result = results.get(idx);
					mapResponse(result, m_outputMapping, requestInstances.get(idx));
				}
			}
			catch (Exception ex)
			{
				// A RuleScriptException, whether thrown directly or wrapped in an
				// ExecutionException, and an UnknownRulebaseException are rethrown with this
				// rule's source attached. For any other ExecutionException the cause's class name
				// is appended straight after the quoted service name. Everything else becomes a
				// generic RuleScriptException.
				String causeMessage = "";
				if (ex instanceof ExecutionException)
				{
					ExecutionException eex = (ExecutionException) ex;
					Throwable cause = eex.getCause();
					if (cause instanceof RuleScriptException)
					{
						RuleScriptException rse = (RuleScriptException) cause;
						rse.source = m_source;
						throw rse;
					}

					causeMessage = cause.getClass().getCanonicalName();
				}
				else if (ex instanceof RuleScriptException)
				{
					RuleScriptException rse = (RuleScriptException) ex;
					rse.source = m_source;
					throw rse;
				}
				else if (ex instanceof UnknownRulebaseException)
				{
					UnknownRulebaseException rse = (UnknownRulebaseException) ex;
					rse.source = m_source;
					throw rse;
				}
				throw new RuleScriptException("Error while invoking Decision Service '" + m_moduleName + "'" + causeMessage, m_source, 0);
			}
		}

		// This runs even when no request was sent, so containment relationships cleared by
		// uninferOutput also notify the session that their target entity's collection changed.
		for (Object obj : m_provedObjects)
		{
			if (obj instanceof Relationship)
			{
				Relationship reln = (Relationship) obj;
				if (reln.isContainmentRelationship())
				{
					session.updateEntityCollected(reln.getTargetEntity());
				}
			}
		}

		session.processDirtyEntitiesAndRelationships();
		return thinkCount;
	}

	@Override
	protected void think(EntityInstance instance)
	{
		// All work happens in the list overload; the per-instance hook of the base class is not
		// supported.
		throw new RuntimeException("Should not be callable");
	}

	/**
	 * Reports each input attribute, using its silent and invisible expressions, and each input
	 * relationship, using its silent and invisible conditions, to the reporter. It then recurses
	 * into the nested mapping for every current target; the null check covers getAllTargets
	 * returning no list.
	 */
	private void backwardChain(Map<String, Object> mapping, EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		EvaluationContext ctx = new EvaluationContext(null, null, instance);
		for (Object o : mapping.values())
		{
			if (o instanceof ModuleRuleAttribute)
			{
				Attribute attr = ((ModuleRuleAttribute) o).attr;
				ExpressionAttributeRef ref = new ExpressionAttributeRef(attr, attr.getSilentExpression(), attr.getInvisibleExpression());
				ref.backwardChain(ctx, instance, reporter, ruleRelevance);
				continue;
			}

			if (o instanceof ModuleRuleArray)
			{
				ModuleRuleArray sub = (ModuleRuleArray) o;
				Relationship rel = sub.reln;
				EntityRelationshipExpression ref = new EntityRelationshipExpression(rel, rel.getSilentCondition(), rel.getInvisibleCondition());
				ref.backwardChain(ctx, instance, reporter, ruleRelevance);

				List<EntityInstance> targets = rel.getAllTargets(instance);
				if (targets != null)
				{
					for (EntityInstance target : targets)
					{
						backwardChain(sub.mapping, target, reporter, ruleRelevance);
					}
				}
				continue;
			}
		}
	}

	@Override
	public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		// Climbs from the given instance to the rule's entity level. Hypothetical instances are
		// replaced by the session's hypothetical instance of the parent entity, real ones by their
		// container. The loop relies on the rule's entity being an ancestor.
		while (instance.getEntity() != m_Entity)
		{
			// Explode hypo entity instances back up the hierarchy until current entity is at the level of the thinking entity
			if (instance.isHypothetical())
			{
				instance = instance.getSession().getHypotheticalEntityInstance(instance.getEntity().getParentEntity());
			}
			else
			{
				instance = instance.getContainingEntityInstance();
			}
		}
		backwardChain(m_inputMapping, instance, reporter, ruleRelevance);
	}

	@Override
	public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		// Same climb as backwardChain above, after which only the input mapping is reported.
		while (instance.getEntity() != m_Entity)
		{
			if (instance.isHypothetical())
			{
				instance = instance.getSession().getHypotheticalEntityInstance(instance.getEntity().getParentEntity());
			}
			else
			{
				instance = instance.getContainingEntityInstance();
			}
		}
		backwardChain(m_inputMapping, instance, reporter, ruleRelevance);
	}

	// -----------------------------------------------------------------------
	// Visiting
	// -----------------------------------------------------------------------

	private void visitExpressions(Map<String, Object> mapping, ExpressionVisitor visitor, Object arg)
	{
		// Each relationship's nested inputs are visited between enterRelationship and
		// leaveRelationship, so the visitor sees the same nesting that buildRequest follows.
		for (Object o : mapping.values())
		{
			if (o instanceof ModuleRuleAttribute)
			{
				Attribute attr = ((ModuleRuleAttribute) o).attr;
				visitor.visitExpression(new ExpressionAttributeRef(attr), arg);
				continue;
			}

			if (o instanceof ModuleRuleArray)
			{
				ModuleRuleArray sub = (ModuleRuleArray) o;
				visitor.enterRelationship(sub.reln, true, arg);
				visitExpressions(sub.mapping, visitor, arg);
				visitor.leaveRelationship(sub.reln, arg);
			}
		}
	}

	@Override
	public void visitExpressions(ExpressionVisitor visitor, Object arg)
	{
		// Only the input mapping is visited; the outputs are described by getProvedObjects.
		visitExpressions(m_inputMapping, visitor, arg);
	}

	private final String m_moduleName;
	private final String m_source;
	private final boolean m_isProject;

	/**
	 * Filled only by extractProvedObjects: attributes, relationships and target entities from the
	 * output mapping.
	 */
	private List<Object> m_provedObjects = new ArrayList<>();

	private Map<String, Object> m_outputMapping;
	private Map<String, Object> m_inputMapping;

	/**
	 * One mapped attribute; optional matters only when its value is Uncertain while building a
	 * request.
	 */
	public static class ModuleRuleAttribute
	{
		public Attribute attr;
		public boolean optional;
	}

	/**
	 * One mapped containment relationship whose targets become a JSON array of objects built from
	 * the nested mapping.
	 */
	public static class ModuleRuleArray
	{
		public Relationship reln;
		public Map<String, Object> mapping;

		/**
		 * Returns the first key at this level whose attribute is the same object as the one given,
		 * or null; nested mappings are not searched.
		 */
		public String findAttributeField(Attribute attr)
		{
			for (Map.Entry<String, Object> entry : mapping.entrySet())
			{
				if (entry.getValue() instanceof ModuleRuleAttribute)
				{
					ModuleRuleAttribute mra = (ModuleRuleAttribute) entry.getValue();
					if (mra.attr == attr)
					{
						return entry.getKey();
					}
				}
			}
			return null;
		}
	}
}
