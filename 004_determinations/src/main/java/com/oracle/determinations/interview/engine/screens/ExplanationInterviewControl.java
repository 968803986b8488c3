/*
 * Builds and exposes a decision report for one attribute as a tree of node controls. initialise
 * reads the attribute from the template, may take the caption from the attribute's text, and
 * records the attribute's current value, which decides whether the control is shown. The first
 * call to getControls builds the tree from the attribute's decision report. populateChildNodes
 * walks the report recursively and uses allNodes to link repeated non-leaf nodes to the first
 * control made for them rather than expanding them again.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ExplanationControlTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This model class is a "top level" control that represents an attribute on which the user can request
 * a decision report.
 */
public final class ExplanationInterviewControl extends GroupInterviewControl {
    /**
     * Root of the report tree; stays null until getControls manages to build it, and getContext
     * and getRuleTags depend on whether it is set.
     */
    private ExplanationNodeInterviewControl topLevelNode = null;
    /**
     * Node controls already created, keyed by generateIDForNode; the root is stored under its
     * control id instead.
     */
    private HashMap<String,ExplanationNodeInterviewControl> allNodes = new HashMap();
    private Attribute attr;
    /**
     * Options passed to getDecisionReport; starts as RELEVANT and nothing in this class changes
     * it.
     */
    private DecisionReportOptions opts = DecisionReportOptions.RELEVANT;
    /**
     * Null when the evaluation instance cannot be found, which hides the control.
     */
    private Object value;
    private boolean showRuleTags;

    void initialise() {
        super.initialise();

        ExplanationControlTemplate template = (ExplanationControlTemplate)controlTemplate;

        attr = template.getAttribute();
        showRuleTags = template.getShowRuleTags();
        
        final EntityInstance subContext = RuleSessionUtils.getSubstitutionContext(this);
        // The attribute's own sentence becomes the caption only when the template gives none and
        // the substitution instance belongs to the attribute's entity.
        if ((template.getCaption() == null) && subContext.getEntity().equals(attr.getEntity())) {
            rawText = attr.getRawText(subContext, SentenceForm.CURRENT);
            substitutedText = attr.getSubstitutedText(subContext, SentenceForm.CURRENT);
            isUserSetCaption = false;
        }
        // topLevelNode is still null here, so getContext resolves to the parent's context.
        final EntityInstance evalContext = getContext().findEntityInstance(getInterviewSession());
        value = evalContext != null ? attr.getValue(evalContext) : null;
    }

    /**
     * Retrieves the attribute that this explanation report is about.
     */
    public Attribute getAttribute() {
        return attr;
    }

    void setAttribute(final Attribute attr) {
        this.attr = attr;
    }

    /**
     * Retrieves a flag that indicates whether the explanation should include the rule tag used for decisioning.
     */
    public boolean getShowRuleTags() {
        return showRuleTags;
    }

    void setShowRuleTags(final boolean showRuleTags) {
        this.showRuleTags = showRuleTags;
    }

    /**
     * Retrieves the value of the attribute for which we are exposing the decision report. This value may be null,
     * in which case the control is hidden.
     */
    public Object getValue() {
        return value;
    }

    void setValue(final Object value) {
        this.value = value;
    }

    private void populateChildControls() {
        // Leaves topLevelNode null when there is no attribute or no matching entity instance, so a
        // later getControls call tries again.
        if (attr != null) {
            final EntityInstance inst = getContext().findEntityInstance(screen.getInterviewSession());
            if (inst != null) {
                final DecisionReportNode n = attr.getDecisionReport(inst, opts);

                topLevelNode = createControlForNode(n, this);
                allNodes.put(topLevelNode.getId(), topLevelNode);
                populateChildNodes(n, topLevelNode);
            }
        }
    }

    public List<InterviewControl> getControls() {
        // Built lazily on first access; the returned list holds the root node alone, or is empty
        // if the tree could not be built.
        if (topLevelNode == null)
            populateChildControls();
        final ArrayList<InterviewControl> l = new ArrayList(1);
        if (topLevelNode != null)
            l.add(topLevelNode);
        return l;
    }

    public InterviewInstanceIdentifier getContext() {
        // Before the tree exists, this falls back to the parent's context, which is also the
        // context the tree itself is built from.
        return topLevelNode != null ? topLevelNode.getContext() : parent.getContext();
    }

    public ControlState getControlState() {
        // A null value hides the control whatever state the superclass holds.
        if (value == null) {
            return ControlState.HIDDEN;
        }
        return super.getControlState();
    }

    public ControlStateRule getControlStateRule() {
        // Builds a fresh HIDDEN rule on each call while the value is null.
        if (value == null) {
            return new ControlStateRule(this, ControlState.HIDDEN);
        }
        return super.getControlStateRule();
    }

    public ExplanationNodeInterviewControl getTopLevelNode() {
        return topLevelNode;
    }

    public DecisionReportOptions getOptions() {
        return opts;
    }

    static String generateIDForNode(final DecisionReportNode n) {
        // For example, an attribute node gives "attr" + attribute name + entity name + ':' +
        // instance name + start relevance + end relevance, so the same attribute on the same
        // instance over the same relevance period always yields the same key.
        String id = n.getAttribute() == null ? "rel" + n.getRelationship().getName() : "attr" + n.getAttribute().getName();
        id += n.getEntityInstance().getEntity().getName() + ':' + n.getEntityInstance().getName()
            + n.getStartRelevance().toString() + n.getEndRelevance().toString();
        return id;
    }

    private void populateChildNodes(final DecisionReportNode n, final ExplanationNodeInterviewControl ctrl) {
        for (DecisionReportNode childNode : n.getChildren()) {
            final ExplanationNodeInterviewControl childCtrl = createControlForNode(childNode, ctrl);
            ctrl.addChildNode(childCtrl);

            final String nodeKey = generateIDForNode(childNode);

            // A non-leaf node seen before is not expanded again; its control points at the first
            // one, so a shared subtree appears once in full.
            if (!childNode.isLeaf() && allNodes.containsKey(nodeKey)) {
                childCtrl.setRefNode(allNodes.get(nodeKey));
            } else {
                // These can be null.
                if (childNode.getRelationship() != null) {
                    // Relationship nodes get one entity node per known target, added before the
                    // node's own report children.
                    final List<EntityInstance> target = childNode.getRelationship().getKnownTargets(childNode.getEntityInstance());
                    if (target != null) {
                        for (EntityInstance targetObj : target) {
                            final ExplanationNodeInterviewControl entNode = new EntityExplanationNodeInterviewControl(
                                targetObj, screen, this, screen.generateUniqueID());
                            childCtrl.addChildNode(entNode);
                        }
                    }
                }
                // Leaf nodes always take this path, so a repeated leaf replaces the earlier map
                // entry under the same key.
                allNodes.put(nodeKey, childCtrl);
                populateChildNodes(childNode, childCtrl);
            }
        }
    }

    /**
     * Retrieves a list of RuleTag's that are associated with the decisioning for the value of this explanation control template's
     * attribute.
     */
    public List<RuleTag> getRuleTags() {
        if (topLevelNode != null) {
            // Null until getControls has built the tree.
            return topLevelNode.getRuleTags();
        }
        return null;
    }

    private ExplanationNodeInterviewControl createControlForNode(final DecisionReportNode n, final GroupInterviewControl parent) {
        ExplanationNodeInterviewControl ctrl;

        // The control type follows the node: an attribute node gets an attribute control,
        // otherwise a relationship control.
        if (n.getAttribute() != null) {
            ctrl = new AttributeExplanationNodeInterviewControl(screen, parent, isVisible(), screen.generateUniqueID(), n);
        } else {
            // The node represents a relationship, not an attribute...
            ctrl = new RelationshipExplanationNodeInterviewControl(screen, parent, isVisible(), screen.generateUniqueID(), n);
        }

        return ctrl;
    }
}
