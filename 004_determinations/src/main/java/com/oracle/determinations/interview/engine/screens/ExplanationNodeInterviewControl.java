/*
 * Base type for the nodes of a decision report tree. Each node carries a fixed id and instance
 * context, and holds its children in the inherited controls list through addChildNode. A node
 * whose subtree was already shown elsewhere points at that node through refNode, and isLeaf and
 * isAlreadyProven answer through it. Nodes have no template, so the property lookups return empty
 * results.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This model class is the base class of the nodes of the tree structure that represents a decision report.
 */
@SuppressWarnings("unchecked")
public abstract class ExplanationNodeInterviewControl extends GroupInterviewControl {
	/**
	 * Set when this node repeats one that was already expanded; such a node has no report children
	 * of its own.
	 */
	private ExplanationNodeInterviewControl refNode;
	private final InterviewInstanceIdentifier context;
	private final String id;

	protected ExplanationNodeInterviewControl(final InterviewScreen screen, final String id, final InterviewControlContainer parent,
		final InterviewInstanceIdentifier ctx) {
		this.screen = screen;
		this.parent = parent;

		isUserSetCaption = false;
		controlTemplate = null;
		// Nodes start ENABLED and have no control template.
		controlState = ControlState.ENABLED;
		isUserSetCaption = false;
		customRenderURL = null;
		rawCustomRenderURL = null;

		this.context = ctx;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public abstract boolean isBaseLevel();

	public abstract boolean isUserSet();

	public abstract boolean isKnown();

	public abstract boolean isUncertain();

	public boolean isAlreadyProven() {
		return refNode != null;
	}

	public ExplanationNodeInterviewControl getReferenceNode() {
		return refNode;
	}

	public boolean isLeaf() {
		// A repeated node reports the leaf status of the node it points to, since its own children
		// list stays empty.
		return isAlreadyProven() ? refNode.isLeaf() : controls.size() == 0;
	}
    
    public abstract List<RuleTag> getRuleTags();

	void addChildNode(final ExplanationNodeInterviewControl node) {
	    controls.add(node);
	}

	void setRefNode(final ExplanationNodeInterviewControl refNode) {
		this.refNode = refNode;
	}

    public InterviewInstanceIdentifier getContext() {
        return context;
    }

    public Map<String,String> getProperties() {
        // Nodes have no template properties, so this map is always empty and lookups give null or
        // the caller's default.
        return Collections.<String,String>emptyMap();
    }

    public String getPropertyValue(String key) {
        return null;
    }
    
    public String getPropertyValue(String key, String defaultValue) {
        return defaultValue;
    }
}
