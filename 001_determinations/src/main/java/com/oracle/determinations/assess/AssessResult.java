package com.oracle.determinations.assess;

import com.oracle.determinations.assess.data.AssessData;
import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.assess.data.AssessErrorRuleEvent;
import com.oracle.determinations.assess.data.AssessOutcome;
import com.oracle.determinations.assess.data.AssessRuleEvent;
import com.oracle.determinations.assess.data.AssessValueError;
import com.oracle.determinations.assess.data.AssessWarningRuleEvent;
import com.oracle.determinations.assess.data.AttributeOutcome;
import com.oracle.determinations.assess.data.RelationshipOutcome;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;

import java.util.List;

/*
 * Class for the result of assess.
 */
public final class AssessResult {
	private final Session session;
	private final List<AssessErrorRuleEvent> errorEvents;
	private final List<AssessWarningRuleEvent> warningEvents;
	private final List<AssessRuleEvent> events;
	private final List<AssessValueError> valueErrors;
	private final AssessConfig config;
	private final AssessData data;

	/*
	 * This constructor also arranges for certify and decision report entries in
	 * the data.
	 */
	AssessResult(AssessConfig config, AssessData data, Session session,
			AssessInferencingListener listner, List<AssessValueError> valueErrors) {
		// The event lists are shared with the listener, not copied. The constructor changes the
		// given data: outcome entries must be added before the populate loop, or entries for newly
		// found instances would get no result.
		this.session = session;
		this.errorEvents = listner.getErrorEvents();
		this.warningEvents = listner.getWarningEvents();
		this.events = listner.getEvents();
		this.valueErrors = valueErrors;
		this.data = data;
		this.config = config;
		// Add entity instances needed to cover outcomes to the data
		addEntityOutcomes(session.getGlobalEntityInstance(),
				data.getGlobalEntityInstance(), config);
		// Populate outcome results from session
		for (Object outcome : data.getAllOutcomes()) {
			((AssessOutcome) outcome).populateResult(config, session);
		}
	}

	/**
	 * Add entity outcomes as new outcome entries in the data
	 * 
	 * @param inst
	 *            The inference engine entity instance to examine
	 * @param assessInst
	 *            The data entity instance to use to determine what entity
	 *            instance outcomes have been generated already
	 * @param config
	 *            The config with details of the requested outcomes
	 */
	private static void addEntityOutcomes(EntityInstance inst,
			AssessEntityInstance assessInst, AssessConfig config) {
		// Walks the session's instance tree rather than the data's, so instances created during
		// inferencing get data entries too.
		Entity ent = inst.getEntity();
		List<AssessOutcome> outcomesForEnt = config.getOutcomesForEntity(ent
				.getName());
		// Entities with no configured outcomes add nothing here but are still recursed into.
		if (outcomesForEnt != null) {
			for (AssessOutcome outcome : outcomesForEnt) {
				// An entry already present with the same id is kept. Only missing ids get a new
				// entry, built with the configured decision report settings. Any outcome that is
				// not an AttributeOutcome is treated as a relationship outcome.
				if (outcome instanceof AttributeOutcome) {
					if (!assessInst.getAttributeOutcomes().containsKey(
							outcome.getId())) {
						assessInst
								.addOutcome(new AttributeOutcome(
										outcome.getId(), outcome
												.getDecisionReportConfig()));
					}
				} else { // RelationshipOutcome
					if (!assessInst.getRelationOutcomes().containsKey(
							outcome.getId())) {
						assessInst
								.addOutcome(new RelationshipOutcome(
										outcome.getId(), outcome
												.getDecisionReportConfig()));
					}
				}
			}
		}
		for (Object childEnt : ent.getChildEntities()) {
			for (Object childObj : inst.getChildren((Entity) childEnt)) {
				EntityInstance childInst = (EntityInstance) childObj;
				AssessData data = assessInst.getOwner();
				AssessEntityInstance childAssessInst = null;
				AssessEntityInstanceIdentifier childIdent = new AssessEntityInstanceIdentifier(
						childInst);
				// An existing data instance is reused. Otherwise a new one is added under the
				// current instance's identifier.
				if (data.hasInstance(childIdent)) {
					childAssessInst = data.getInstance(childIdent);
				} else {
					childAssessInst = data.addEntityInstance(assessInst
							.getIdentifier(), new AssessEntityInstance(
							childIdent));
				}
				// Recursion depth follows the containment depth of the session tree.
				addEntityOutcomes(childInst, childAssessInst, config);
			}
		}
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Return a list of error events fired as a result of inference.
	 * 
	 * @return a list of error events fired as a result of inference.
	 */
	public List<AssessErrorRuleEvent> getErrorEvents() {
		return errorEvents;
	}

	/**
	 * Return a list of warning events fired as a result of inference.
	 * 
	 * @return a list of warning events fired as a result of inference.
	 */
	public List<AssessWarningRuleEvent> getWarningEvents() {
		return warningEvents;
	}

	/**
	 * Return a list of generic events fired as a result of inference.
	 * 
	 * @return a list of generic events fired as a result of inference.
	 */
	public List<AssessRuleEvent> getGenericEvents() {
		return events;
	}

	/**
	 * Returns a list of value errors. A value error is created when data is
	 * mapped into Session.
	 * 
	 * @return a list of value errors.
	 */
	public List<AssessValueError> getValueErrors() {
		return valueErrors;
	}

	/**
	 * Returns the data which this result was generated for.
	 * 
	 * @return the data which this result was generated for.
	 */
	public AssessData getData() {
		return data;
	}

	/**
	 * Returns config of this AssessResult
	 * 
	 * @return config of this AssessResult
	 */
	public AssessConfig getConfig() {
		return config;
	}
}
