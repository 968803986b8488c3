/*
 * Explanation-tree control that captures one attribute's state for a decision report node when it
 * is constructed. The constructor resolves the node's entity instance through the session and
 * reads the value, known, uncertain, user-set and base-level flags and the current-form texts
 * once, so later changes in the session are not reflected by the getters.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.ScreenException;

import java.util.List;

public final class AttributeExplanationNodeInterviewControl extends ExplanationNodeInterviewControl
{
    private final Attribute attr;
    private final Object val;
    private final boolean isKnown;
    private final boolean isUserSet;
    private final boolean isBaseLevel;
    private final boolean isUncertain;
    private final boolean visible;
    private final List<RuleTag> ruleTags;

    AttributeExplanationNodeInterviewControl(InterviewScreen screen, InterviewControlContainer parent, boolean visible, String id, DecisionReportNode node)
    {
        // The context comes from the node's own entity instance, and that instance is looked up
        // again below from the context.
        super(screen, id, parent, new InterviewInstanceIdentifier(node.getEntityInstance()));
        if (node.getAttribute() == null)
        {
            // Only nodes carrying an attribute can be shown by this control; other nodes are
            // rejected before any field is set.
            throw new ScreenException("Explanation node does not contain an attribute");
        }
        this.attr = node.getAttribute();
        EntityInstance inst = getContext().findEntityInstance(this.screen.getInterviewSession());
        this.val = attr.getValue(inst);
        this.isKnown = !attr.isUnknown(inst);
        // Base level means the inferencing type is BASE_LEVEL_ATTR; any other type gives false.
        this.isBaseLevel = attr.getInferencingType() == InferencingType.BASE_LEVEL_ATTR;
        this.isUncertain = attr.isUncertain(inst);
        this.substitutedText = attr.getSubstitutedText(inst, SentenceForm.CURRENT);
        this.rawText = attr.getRawText(inst, SentenceForm.CURRENT);
        this.isUserSet = attr.isUserSet(inst);
        // Visibility is fixed by the caller rather than computed from control state.
        this.visible = visible;
        this.ruleTags = node.getRuleTags();
    }

    @Override
    public boolean isKnown()
    {
        return isKnown;
    }

    @Override
    public boolean isUserSet()
    {
        return isUserSet;
    }

    @Override
    public boolean isBaseLevel()
    {
        return isBaseLevel;
    }

    @Override
    public boolean isUncertain()
    {
        return isUncertain;
    }

    @Override
    public List<RuleTag> getRuleTags()
    {
        return ruleTags;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    public Attribute getAttribute()
    {
        return attr;
    }

    public Object getValue()
    {
        return val;
    }
}
