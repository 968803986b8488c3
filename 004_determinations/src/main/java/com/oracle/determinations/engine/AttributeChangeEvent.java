/*
 * Carries one attribute change (instance, attribute, new value and whether the user set it) and
 * can rebuild a decision report explaining that value. Both getDecisionReport overloads run a
 * fresh DecisionReporter, bracket the work between startBackwardChain and endBackwardChain, and
 * return the reporter's root node. The no-argument overload uses Relevance.ALWAYS. The other one
 * validates caller options and uses a relevance built from their date range.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Relevance;

import java.util.EventObject;

public class AttributeChangeEvent extends EventObject
{

    protected final EntityInstance m_EntityInstance;
    protected final Attribute m_Attribute;
    protected final Object m_Value;
    protected final boolean m_UserSet;
    private static final long serialVersionUID = -5158893528332483455L;

    public AttributeChangeEvent(Object source, EntityInstance ei, Attribute attr, Object value, boolean userSet)
    {
        super(source);
        m_EntityInstance = ei;
        m_Attribute = attr;
        m_Value = value;
        m_UserSet = userSet;
    }

    public EntityInstance getEntityInstance()
    {
        return m_EntityInstance;
    }

    public Attribute getAttribute()
    {
        return m_Attribute;
    }

    public boolean isUserSet()
    {
        return m_UserSet;
    }

    public Object getValue()
    {
        return m_Value;
    }

    public DecisionReportNode getDecisionReport()
    {

        // With no entity instance there is nothing to explain, so null is returned rather than an
        // exception.
        if (m_EntityInstance == null)
            return null;

        // An unknown (null) value cannot be explained, so this is treated as a misuse and fails
        // fast.
        if (m_Value == null)
            throw new IllegalStateException("Cannot create decision report for an unknown attribute value");

        DecisionReporter reporter = new DecisionReporter();

        // create the decision tree
        EntityInstance localInstance = m_EntityInstance;
        Attribute attribute = m_Attribute;
        AbstractRule rule = attribute.getProvingRule();
        reporter.startBackwardChain(localInstance);
        // A user-set value, or one with no proving rule, is recorded as a leaf with null rule
        // tags, so the report stops at this attribute even when a rule exists.
        if (rule == null || m_UserSet)
        {
            reporter.markAttributeInstance(localInstance, attribute, false, Relevance.ALWAYS, null);
        }
        else
        {
            // The rule is chained and leaveAttributeInstance called only when
            // enterAttributeInstance returns true, which keeps every leave paired with a
            // successful enter.
            if (reporter.enterAttributeInstance(localInstance, attribute, false, false, Relevance.ALWAYS, rule.getRuleTags()))
            {
                rule.backwardChain(localInstance, reporter, Relevance.ALWAYS);
                reporter.leaveAttributeInstance(localInstance, attribute, false, false);
            }
        }
        reporter.endBackwardChain();

        return reporter.getRootNode();
    }

    public DecisionReportNode getDecisionReport(DecisionReportOptions options)
    {

        if (m_EntityInstance == null)
            return null;

        if (m_Value == null)
            throw new IllegalStateException("Cannot create decision report for an unknown attribute value");
        if (options == null)
            throw new IllegalArgumentException("decision report options cannot be null");

        // Options are validated before any reporter state is created, so invalid options fail
        // before chaining starts.
        options.validate();

        DecisionReporter reporter = new DecisionReporter(options, false);

        // create the decision tree
        EntityInstance localInstance = m_EntityInstance;
        Attribute attribute = m_Attribute;
        AbstractRule rule = attribute.getProvingRule();
        // This date-range relevance replaces Relevance.ALWAYS and is passed to both the leaf mark
        // and the rule's backward chain.
        Relevance relevance = new Relevance(options.getStartDate(), options.getEndDate());
        reporter.startBackwardChain(localInstance);
        if (rule == null || m_UserSet)
        {
            reporter.markAttributeInstance(localInstance, attribute, false, relevance, null);
        }
        else
        {
            if (reporter.enterAttributeInstance(localInstance, attribute, false, false, relevance, rule.getRuleTags()))
            {
                rule.backwardChain(localInstance, reporter, relevance);
                reporter.leaveAttributeInstance(localInstance, attribute, false, false);
            }
        }
        reporter.endBackwardChain();

        return reporter.getRootNode();
    }
}
