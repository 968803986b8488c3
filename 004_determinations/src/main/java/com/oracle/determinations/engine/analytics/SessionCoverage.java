/*
 * Gathers coverage for the goal attributes of one session. Each addGoal records the attribute's
 * entity:attribute name and then backward-chains the attribute with Relevance.ALWAYS into a single
 * CoverageReporter. The reporter is kept across calls, so coverage builds up with each goal added.
 */
package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.eval.Relevance;

import java.util.HashSet;
import java.util.Set;

public final class SessionCoverage {

  private final Session m_Session;
  private final CoverageReporter m_Reporter = new CoverageReporter();
  private final Set<EntityAttributeName> m_Attributes = new HashSet<EntityAttributeName>();

  public SessionCoverage(Session session) {
    if (session == null)
      throw new NullPointerException("null session not allowed");

    m_Session = session;
  }

  public void addGoal(Attribute attr) {
    if (attr == null)
      throw new NullPointerException("null attribute not allowed");
    // Rulebases are compared by identity, so the attribute's entity must belong to the same
    // rulebase object as the session or IllegalArgumentException is thrown.
    if (attr.getEntity().getRulebase() != m_Session.getRulebase())
      throw new IllegalArgumentException("attribute does not apply to the current session");

    EntityAttributeName attrName = new EntityAttributeName(attr.getEntity().getName(), attr.getName());
    // The set drops a repeated name, but the chain below still runs again and reports into the
    // same reporter.
    m_Attributes.add(attrName);

    // Chains against every instance of the attribute's entity in this session; when there are no
    // instances, only the name is recorded.
    for (EntityInstance instance : attr.getEntity().getEntityInstances(m_Session))
      attr.backwardChain(instance, m_Reporter, Relevance.ALWAYS);
  }

  public void addGoal(Attribute attr, EntityInstance entityInstance) {
    if (attr == null)
      throw new NullPointerException("null attribute not allowed");
    if (attr.getEntity().getRulebase() != m_Session.getRulebase())
      throw new IllegalArgumentException("attribute does not apply to the current session");

    EntityAttributeName attrName = new EntityAttributeName(attr.getEntity().getName(), attr.getName());
    m_Attributes.add(attrName);

    // Only the given instance is chained, and this method does not check it for null or for
    // membership in the session.
    attr.backwardChain(entityInstance, m_Reporter, Relevance.ALWAYS);
  }

  CoverageReporter getCoverage() {
    return m_Reporter;
  }

  public Set<EntityAttributeName> getAttributes() {
    // Returns the live set, not a copy, so callers see goals added later.
    return m_Attributes;
  }
}
