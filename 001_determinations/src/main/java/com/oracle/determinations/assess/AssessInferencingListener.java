/*
 * Collects what the inference session reports during one assess run, sorting fired rules into
 * error, warning and generic lists and keeping attribute value resets. AssessEngine creates one
 * per run, reads the reset events after think() to build value errors, and AssessResult takes the
 * three rule lists.
 */
package com.oracle.determinations.assess;

import com.oracle.determinations.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.assess.data.AssessRuleEvent;
import com.oracle.determinations.assess.data.AssessWarningRuleEvent;
import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.InferencingListener;
import com.oracle.determinations.engine.util.AttributeValueResetListener;

import java.util.ArrayList;
import java.util.List;

public class AssessInferencingListener implements InferencingListener,
		AttributeValueResetListener {
	private static final long serialVersionUID = 1L;

	private final List<AssessRuleEvent> events = new ArrayList<AssessRuleEvent>();
	private final List<AssessErrorRuleEvent> errorEvents = new ArrayList<AssessErrorRuleEvent>();
	private final List<AssessWarningRuleEvent> warningEvents = new ArrayList<AssessWarningRuleEvent>();
	private final List<AttributeValueResetEvent> valueResetEvents = new ArrayList<AttributeValueResetEvent>();
	private final AssessConfig config;
	/**
	 * Compared with equalsIgnoreCase, so names such as "Error" or "WARNING" also match.
	 */
	private final static String ERROR_EVENT_NAME = "error";
	private final static String WARNING_EVENT_NAME = "warning";

	public AssessInferencingListener(AssessConfig config) {
		this.config = config;
	}

	@Override
	public void beginInferencing(InferencingEvent event) {
	}

	@Override
	public void endInferencing(InferencingEvent event) {
	}

	@Override
	public void ruleInferenced(InferencingEvent event) {
		// Error is tested before warning; any other name, including a null one, falls through to
		// the generic events list.
		if (ERROR_EVENT_NAME.equalsIgnoreCase(event.getName())) {
			errorEvents.add(new AssessErrorRuleEvent(event, config));
		} else if (WARNING_EVENT_NAME.equalsIgnoreCase(event.getName())) {
			warningEvents.add(new AssessWarningRuleEvent(event, config));
		} else {
			events.add(new AssessRuleEvent(event, config));
		}
	}

	@Override
	public void handle(AttributeValueResetEvent e) {
		// Resets are stored unfiltered, in arrival order.
		valueResetEvents.add(e);
	}

	/**
	 * Each getter returns the live list, so later events still show up in it.
	 */
	public List<AssessRuleEvent> getEvents() {
		return events;
	}

	public List<AssessWarningRuleEvent> getWarningEvents() {
		return warningEvents;
	}

	public List<AssessErrorRuleEvent> getErrorEvents() {
		return errorEvents;
	}

	public List<AttributeValueResetEvent> getValueResetEvents() {
		return valueResetEvents;
	}

}
