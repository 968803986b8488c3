package com.oracle.determinations.assess;

import com.oracle.determinations.assess.data.AssessData;
import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.assess.data.AssessOutcome;
import com.oracle.determinations.assess.data.AssessValueError;
import com.oracle.determinations.assess.data.AttributeOutcome;
import com.oracle.determinations.assess.data.RelationshipOutcome;
import com.oracle.determinations.assess.exception.AssessException;
import com.oracle.determinations.assess.exception.ThinkException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.ThinkSet;
import com.oracle.determinations.util.ExecutionTimer;

import java.util.List;

/**
 * Assess Engine root class. Exposes API to evaluate a set of outcomes against a
 * given assess data.
 */
public final class AssessEngine {
	// we don't want an instance of this.
	private AssessEngine() {
	}

	/**
	 * Returns an <code>AssessResult</code> result by evaluating a set of
	 * outcomes configured in <code>config</code> against a given
	 * <code>assessData</code>
	 * 
	 * @param rulebase
	 *            A Rulebase on which the assess operations to be performed.
	 * @param locale
	 *            The locale for execution.
	 * @param config
	 *            The configuration of the requested outcomes and options.
	 * @param assessData
	 *            The data to evaluate.
	 * @return the result of the evaluation.
	 * @throws AssessException
	 *             if the engine encounters any errors during certification.
	 */
	public static AssessResult assess(Rulebase rulebase, String locale,
			AssessConfig config, AssessData assessData) throws AssessException {

		// Runs with no ThinkSet and no external entity handler.
		return assess(rulebase, locale, config, assessData, null, null);
	}

	public static AssessResult assess(Rulebase rulebase, String locale,
			AssessConfig config, AssessData assessData, ThinkSet thinkSet,
			ExternalEntityHandler extEntityHandler) throws AssessException {
		ExecutionTimer timer = null;

		Session session = new Session(rulebase, locale, null, extEntityHandler);
		session.setThinkSet(thinkSet);

		if (config.profilerEnabled()) {
			session.enablePerformanceProfiler();
		}

		// Registered before think so every rule firing and value reset of this run is collected
		// for the result.
		AssessInferencingListener eventListener = new AssessInferencingListener(
				config);
		session.addInferencingListener(eventListener);

		// The timer covers only data mapping. Its time is added to the profiler's input time when
		// profiling is on.
		timer = new ExecutionTimer();

		List<AssessValueError> valueErrors = RuleSessionUtils.mapData(session,
				assessData);
		final long loadTime = timer.step();
		if (config.profilerEnabled()) {
			session.getPerformance().inputTime += loadTime;
		}
		try {
			// Any failure during inferencing is rethrown as a ThinkException that carries the
			// original exception.
			session.think();
		} catch (Exception ex) {
			throw new ThinkException(ex);
		}
		// Add value errors for values reset during inferencing.
		for (AttributeValueResetEvent e : eventListener.getValueResetEvents()) {
			String reason = e.getAttribute().getUserValidationMessage(
					e.getInstance());
			if (reason == null) {
				// Used when the attribute has no validation message for this instance.
				reason = "Invalid value";
			}
			AssessEntityInstance instance = assessData
					.getInstance(new AssessEntityInstanceIdentifier(e
							.getInstance()));
			AssessEntityInstanceIdentifier id = instance.getIdentifier();
			// Reset errors are appended after the mapping errors, so mapping errors always come
			// first in the list.
			valueErrors.add(new AssessValueError(id.getEntityId(), id
					.getInstanceId(), e.getAttribute().getName(), e.getValue(),
					reason));
		}
		return new AssessResult(config, assessData, session, eventListener,
				valueErrors);
	}

	public static ThinkSet createThinkSet(Rulebase rulebase,
			AssessConfig config) {
		// A rulebase with a script context gets no ThinkSet, and null is returned.
		if (rulebase.getRulebaseScriptContext() != null) {
			return null;
		}
		ThinkSet set = new ThinkSet(rulebase);
		for (String entName : config.getEntityNamesWithOutcomes()) {
			Entity entity = rulebase.getEntity(entName);
			// Entity, attribute and relationship names missing from the rulebase are skipped
			// silently rather than reported.
			if (entity != null) {
				for (AssessOutcome outcome : config
						.getOutcomesForEntity(entName)) {
					if (outcome instanceof AttributeOutcome) {
						Attribute attr = entity.getAttribute(outcome.getId());
						if (attr != null)
							set.addOutcome(attr);
					} else if (outcome instanceof RelationshipOutcome) {
						Relationship rel = entity.getRelationship(outcome
								.getId());
						if (rel != null)
							set.addOutcome(rel);
					}
				}
			}
		}
		return set;
	}
}
