/*
 * Builds the set of rules that must be active to derive a chosen group of outcomes, as a BitSet of
 * rule IDs and a flag per entity slot recording which entities must be contained. The constructor
 * seeds rules that are always needed, and addOutcome adds the entity and proving rule of an
 * attribute or relationship. addRule walks the new rule's expressions with the visitor, which
 * calls addOutcome for every attribute and relationship they reference. The closure is therefore
 * transitive. addContainment climbs the chain of parent entities and adds each containing
 * relationship's proving rule.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.ExpressionVisitor;

import java.util.BitSet;

public
class ThinkSet
  {
  public ThinkSet(final Rulebase rulebase)
    {
    // A rulebase with a script context is rejected before any state is built.
    if (rulebase.getRulebaseScriptContext() != null)
      throw new IllegalArgumentException("Rule scripts cannot use a ThinkSet");

    this.rulebase = rulebase;
    // Bits are indexed by rule.getID() and containment flags by entity.getSlot(), so both depend
    // on the sizes the rulebase reports.
    this.activeRules = new BitSet(rulebase.getRuleCount());
    this.containment = new boolean[rulebase.getEntityCount()];

    // Event rules and reverse rules of single-target relationships are always active.
    for (final AbstractRule rule : rulebase.getOrderedRules())
      {
      if (rule instanceof EventRule)
        {
        addRule(rule);
        }
      else if (rule instanceof RelationshipReverseRule)
        {
        final RelationshipReverseRule reverseRule = (RelationshipReverseRule)rule;
        if (reverseRule.getConcludingRelationship().isSingleTarget())
          addRule(rule);
        }
      }

    // Rules proving the source attributes of enum filters are always active.
    for (final EnumFilter filter : rulebase.getEnumFilters())
      {
      if (filter.getSourceAttribute().getProvingRule() != null)
        addRule(filter.getSourceAttribute().getProvingRule());
      }
    }

  private final Rulebase rulebase;
  private final BitSet activeRules;
  private final boolean[] containment;

  /**
   * Visits each expression and then its children, so nested references are reached. For a
   * relationship with hypothetical targets that is not a containment relationship, the target
   * entity is also marked as contained.
   */
  private ExpressionVisitor visitor = new ExpressionVisitor()
  {
    public void visitExpression(final Expression expr, final Object arg)
      {
      if (expr instanceof ExpressionAttributeRef)
        ThinkSet.this.addOutcome(((ExpressionAttributeRef)expr).getAttribute());
      expr.acceptChildren(this, arg);
      }

    public void enterRelationship(final Relationship relationship,
                                  final boolean hypotheticalTargets,
                                  final Object arg)
      {
      ThinkSet.this.addOutcome(relationship);
      if (hypotheticalTargets && !relationship.isContainmentRelationship())
        ThinkSet.this.addContainment(relationship.getTargetEntity());
      }
  };

  public Rulebase getRulebase()
    {
    return rulebase;
    }

  /**
   * Returns the live BitSet rather than a copy, so later addOutcome calls change what the caller
   * already holds.
   */
  public BitSet getRuleMask()
    {
    return activeRules;
    }

  public void addOutcome(final Attribute attr)
    {
    addContainment(attr.getEntity());
    if (attr.getProvingRule() != null)
      addRule(attr.getProvingRule());
    }

  public void addOutcome(final Relationship rel)
    {
    addContainment(rel.getSourceEntity());
    if (rel.getProvingRule() != null)
      addRule(rel.getProvingRule());
    }

  /**
   * Model items that are not an entity, relationship or attribute are ignored.
   */
  public void addOutcome(final ModelItem item)
    {
    if (item instanceof Entity)
      {
      addContainment((Entity)item);
      }
    else if (item instanceof Relationship)
      {
      final Relationship rel = (Relationship)item;
      addOutcome(rel);
      }
    else if (item instanceof Attribute)
      {
      final Attribute attr = (Attribute)item;
      addOutcome(attr);
      }
    }

  private void addContainment(final Entity entity)
    {
    // Marking the slot before recursing ends the climb at entities already handled, including
    // shared ancestors.
    if (!containment[entity.getSlot()])
      {
      containment[entity.getSlot()] = true;
      final Relationship containmentRel = entity.getContainingRelationship();
      if (containmentRel != null)
        {
        addContainment(entity.getParentEntity());
        if (containmentRel.getProvingRule() != null)
          addRule(containmentRel.getProvingRule());
        }
      }
    }

  private void addRule(final AbstractRule rule)
    {
    // The bit is set before the expressions are visited, so a rule reached again through its own
    // references returns at once instead of recursing.
    if (!activeRules.get(rule.getID()))
      {
      activeRules.set(rule.getID());
      rule.visitExpressions(visitor, null);
      addContainment(rule.getEntity());
      }
    }
  }
