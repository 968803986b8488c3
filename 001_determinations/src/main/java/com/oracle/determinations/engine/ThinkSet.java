/*
 * Collects the IDs of the rules needed to produce chosen outcomes, together with every rule those
 * rules depend on. addOutcome, addRule and addContainment call each other recursively. Adding a
 * rule visits its expressions, and each attribute or relationship it references pulls in that
 * item's proving rule and the containment chain of its entity up to the root. Two guards, the
 * activeRules bit set and the containment flags indexed by entity slot, are set before recursing,
 * so each rule and entity is handled once and cycles end. The result is read through getRuleMask.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.ExpressionVisitor;

import java.util.BitSet;

/**
 * <p>A description of a set of rules to fire during evaluation of a session.</p>
 * <p>A ThinkSet provides a mechanism to explicitly define which rules within
 * a ruleset should be evaluated.</p>
 * <p>Rules can be specified according to their outcomes
 * (attributes, relationships and entities), and an automatic graph resolution
 * will be performed to include any rules that may affect their outcomes.</p>
 */
public class ThinkSet {

    private final Rulebase rulebase;
    private final BitSet activeRules;
    private final boolean[] containment;

    /**
     * Created by a field initializer, which runs before the constructor body, so it is ready when
     * the constructor's addRule calls visit expressions. visitExpression reaches the whole
     * expression tree through acceptChildren.
     */
    private ExpressionVisitor visitor = new ExpressionVisitor() {

        @Override
        public void visitExpression(final Expression expr, final Object arg) {
            if (expr instanceof ExpressionAttributeRef) {
                addOutcome(((ExpressionAttributeRef)expr).getAttribute());
            }
            expr.acceptChildren(this, arg);
        }
        @Override
        public void enterRelationship(Relationship relationship, boolean hypotheticalTargets, Object arg) {
            addOutcome(relationship);
            // For a relationship evaluated with hypothetical targets, the target entity's
            // containment chain is also needed; containment relationships are skipped here.
            if (hypotheticalTargets && !relationship.isContainmentRelationship()) {
                addContainment(relationship.getTargetEntity());
            }
        }
    };

    /**
     * Create a ThinkSet for a Rulebase.
     * ThinkSets can only be created for Rulebase objects that have no
     * rulebase script context.
     * @param rb The Rulebase to create a ThinkSet for
     * @throws IllegalArgumentException The Rulebase has a rulebase script context.
     */
    public ThinkSet(final Rulebase rb) {
        if (rb.getRulebaseScriptContext() != null) {
            throw new IllegalArgumentException(
                "Rule scripts cannot use a ThinkSet"
            );
        }
        rulebase = rb;
        activeRules = new BitSet( rb.getRuleCount());
        containment = new boolean[rb.getEntityCount()];
        // These rules are included whatever outcomes are requested later: every event rule, and
        // each reverse rule whose concluding relationship has a single target.
        for (final AbstractRule rule : rb.getOrderedRules()) {
            if (rule instanceof EventRule) {
                addRule( rule );
            } else if (rule instanceof RelationshipReverseRule) {
                if (((RelationshipReverseRule)rule).getConcludingRelationship().isSingleTarget()) {
                    addRule( rule );
                }
            }
        }
        // Also include the proving rules of the source attributes of enum filters
        for (final EnumFilter filter : rb.getEnumFilters()) {
            if (filter.getSourceAttribute().getProvingRule() != null) {
                addRule( filter.getSourceAttribute().getProvingRule() );
            }
        }
    }

    /**
     * Get the Rulebase that this ThinkSet was created against.
     * @return The Rulebase that this ThinkSet was created against
     */
    public Rulebase getRulebase() {
        return rulebase;
    }

    /**
     * Get the rule set represented by this ThinkSet.
     * @return BitSet containing the IDs of rules represented by this ThinkSet
     * (can be empty, but never null)
     */
    public BitSet getRuleMask() {
        // Returns the live bit set rather than a copy, so outcomes added later also appear in a
        // mask that was already handed out.
        return activeRules;
    }

    /**
     * Add an attribute as an outcome
     * @param attr The attribute
     */
    public void addOutcome(final Attribute attr) {
        addContainment(attr.getEntity());
        if (attr.getProvingRule() != null) {
            addRule(attr.getProvingRule());
        }
    }

    /**
     * Add a relationship as an outcome
     * @param rel The relationship
     */
    public void addOutcome(final Relationship rel) {
        addContainment(rel.getSourceEntity());
        if (rel.getProvingRule() != null) {
            addRule(rel.getProvingRule());
        }
    }

    /**
     * Add the outcome represented by a ModelItem
     * @param item The ModelItem to add
     */
    public void addOutcome(final ModelItem item) {
        if (item instanceof Entity) {
            addContainment((Entity)item);
        } else if (item instanceof Relationship) {
            final Relationship rel = (Relationship)item;
            addOutcome(rel);
        } else if (item instanceof Attribute) {
            final Attribute attr = (Attribute)item;
            addOutcome(attr);
        }
    }

    private void addContainment(final Entity entity) {
        // Marking the slot before recursing stops repeat visits. For example, if C is contained in
        // B and B in A, addContainment(C) marks C, then B, then A, and adds the proving rules of
        // the C-to-B and B-to-A containment relationships; A has no containing relationship, so
        // the walk stops there.
        if (!containment[entity.getSlot()]) {
            containment[entity.getSlot()] = true;
            // Add containment relationship
            Relationship containmentRel = entity.getContainingRelationship();
            if (containmentRel != null) {
                addContainment(entity.getParentEntity());
                if (containmentRel.getProvingRule() != null) {
                    addRule(containmentRel.getProvingRule());
                }
            }
        }
    }

    /**
     * Adds a rule to this ThinkSet's ruleset
     */
    private void addRule(final AbstractRule rule) {
        // The bit is set before the expressions are visited, so a rule reached again through its
        // own dependencies returns at once instead of recursing forever.
        if (!activeRules.get(rule.getID())) {
            // Add the rule
            activeRules.set(rule.getID());
            // Identify outcome dependencies
            rule.visitExpressions(visitor, null);
            // Include the containment of the rule's entity
            addContainment(rule.getEntity());
        }
    }
}
