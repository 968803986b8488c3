package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.Collections;
import java.util.List;

/**
 * Fires a named inferencing event when its condition evaluates to true. It proves no attributes or
 * relationships.
 */
public final class EventRule extends AbstractRule
{
    private Expression m_Condition;
    private String     m_ScopeId;
    private final String m_EventName;
    private final String m_Parameters;

    /**
     * Construct an EventRule for the specified entity
     *
     * @param entity       the owning entity
     * @param eventName    the event name
     * @param parameters   the event parameters
     */
    public EventRule(Entity entity, String eventName, String parameters) {

        super(entity);

        m_EventName = eventName;
        m_Parameters = parameters;
    }

    /**
     * set the condition for the expression rule
     * @param condition The expression rule condition of type boolean.
     * @throws IllegalArgumentException if the expression is not of type boolean
     */
    public void setCondition(Expression condition) {
        // Only the lowest bit of the value type is tested. Any expression with that bit set is
        // accepted, whatever other bits it carries.
        if ((condition.getValueType() & AttributeType.BOOLEAN) != 0) {
            m_Condition = condition;
        } else {
            throw new IllegalArgumentException("Condition for expression rule value must be boolean: " + condition.toString() + " (expression rule)");
        }
    }

    /**
     * set the scope id for the rule
     * @param scopeId the scope id of the rule
     */
    public void setScopeId(String scopeId) {
        m_ScopeId = scopeId;
    }

    /**
     * Whether the rules condition is satisfied.  This is determined by testing
     * the rules contribution for the given instance.
     *
     * @param instance       an instance of this entity
     * @return true if the rule condition is satisfied; false if it is not
     */
    public boolean evaluate(EntityInstance instance) {
        Object value;
        if (m_Condition != null) {
            // Each evaluation gets a fresh context with no call scope, carrying the rule's scope
            // id.
            EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
            value = m_Condition.evaluate(ctx, instance);
        } else {
            value = null;
        }
        // Identity comparison with Boolean.TRUE. False, unknown, uncertain, and a missing
        // condition all count as not satisfied.
        return (value == Boolean.TRUE);
    }

    /**
     * @return the event name
     */
    public String getEventName() {
        return m_EventName;
    }

    /**
     * @param instance   an instance of this entity
     * @return the event parameters with substitutions
     */
    public String getSubstitutedParameters(EntityInstance instance) {
        String parameters = m_Parameters;
        Session session = instance.getSession();
        // Only quoted error and warning parameters are translated and substituted. All other
        // parameters are returned unchanged.
        if ((m_EventName.equals("error") || m_EventName.equals("warning")) &&
            parameters.startsWith("\"") && parameters.endsWith("\"")) {
            // Quotes are stripped for the lookup and restored afterwards. For example, "Too old"
            // (quoted) is looked up as Too old.
            String eventText = parameters.substring(1, parameters.length() - 1);
            SentenceText sentenceText = session.getRulebase().sentenceTextForLocale(session.getLanguage());
            // With no text for the session language, the rule's own text is used.
            if (sentenceText != null) {
                eventText = sentenceText.getEventText(eventText);
            }
            parameters = "\"" + com.oracle.determinations.engine.SubstitutionUtils.getSubstitutedText(eventText, instance) + "\"";
        }
        return parameters;
    }

    /**
     * Perform the rule's operation for an instance of this entity.
     *
     * @param instance       an instance of this entity
     */
    @Override
    protected void think(EntityInstance instance) {
        if (evaluate(instance)) {
            instance.getSession().fireInferencingEvent(m_EventName, getSubstitutedParameters(instance), this, instance);
        }
    }

    /**
     * Perform the backward chain operation for an instance of this entity.
     * @param instance   an instance of this entity
     * @param reporter   the chain reporter
     * @param ruleRelevance Pull chaining event rule relevance
     */
    @Override
    public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance) {
        EvaluationContext ctx = new EvaluationContext(null, m_ScopeId, instance);
        // Without a condition there is nothing to chain.
        if (m_Condition != null) {
            m_Condition.backwardChain(ctx, instance, reporter, ruleRelevance);
        }
    }

    @Override
    public void visitExpressions(ExpressionVisitor visitor, Object arg) {
        if (m_Condition != null) {
            visitor.visitExpression(m_Condition,arg);
        }
    }

    @Override
    public List<Object> getProvedObjects() {
        return Collections.emptyList();
    }

}
