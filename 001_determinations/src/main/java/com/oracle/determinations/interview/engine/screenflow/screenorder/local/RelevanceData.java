/*
 * Does all its work in the constructor. It records the rule session's state count, fills one
 * relevance report from every goal attribute over every instance of that goal's entity, and
 * completes the report. It then answers queries by delegating to that report.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.RelevanceReport;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewSession;

import java.util.List;

/**
 * Relevance data built from the rule engine's {@link RelevanceReport}: the relevance of every
 * instance of each goal attribute is reported into one report, which is then completed with the
 * data the containment model requires.
 */
public class RelevanceData implements InterviewRelevanceData {

	private final RelevanceReport report;
	private final long stateCount;

	public RelevanceData(InterviewSession session, List<Attribute> goalAttrs) {
		Session ruleSession = session.getRuleSession();
		// The count is read before the report is built, which ties the data to the state it was
		// computed from.
		this.stateCount = ruleSession.getStateCount();
		this.report = new RelevanceReport(ruleSession.getRulebase());
		for (Attribute goal : goalAttrs) {
			// A goal whose entity has no instances adds nothing to the report.
			for (EntityInstance inst : goal.getEntity().getEntityInstances(ruleSession)) {
				goal.generateRelevanceData(inst, this.report);
			}
		}
		// Completion runs once, after every goal has reported.
		this.report.complete(ruleSession);
	}

	@Override
	public long getSessionStateCount() {
		return this.stateCount;
	}

	@Override
	public boolean isAttributeRelevant(EntityInstance instance, Attribute attr) {
		return this.report.isAttributeRelevant(instance, attr);
	}

	@Override
	public boolean isRelationshipRelevant(EntityInstance instance, Relationship rel) {
		return this.report.isRelationshipRelevant(instance, rel);
	}
}
