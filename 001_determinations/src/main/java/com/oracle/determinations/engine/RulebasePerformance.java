/*
 * Collects timing totals and per-rule think counts for one rulebase, and merges instances taken on
 * that same rulebase. Callers update the public counters directly. They pass per-item decision
 * report times through addDecisionReportTime. toCSV reports session totals first, then one line
 * per attribute or relationship rule, then the event-rule and decision-service aggregates, and
 * finally the decision report times. getProvedObject maps a rule to the attribute or relationship
 * it concludes, which gives each rule line its text.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.text.CSVUtil;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class RulebasePerformance
{
	/**
	 * Fixed at construction. add uses its identity to decide whether two instances can be merged.
	 */
	public final Rulebase rulebase;
	public long thinkTotalTime = 0;
	public long thinkAdminTime = 0;
	public long[] ruleThinkTime;
	public long[] ruleThinkCount;
	public long inputTime = 0;
	public long outputTime = 0;
	public final Map<ModelItem, Long> decisionReportThinkTime = new HashMap<>();


	public RulebasePerformance(Rulebase rulebase)
	{
		this.rulebase = rulebase;
		// Both arrays have one slot per rule and are indexed by rule ID, as toCSV does with
		// rule.getID(). Any rule ID must therefore be below getRuleCount() at construction time.
		ruleThinkTime = new long[rulebase.getRuleCount()];
		ruleThinkCount = new long[rulebase.getRuleCount()];
	}

	/**
	 * Adds the totals of the specified object, which must be for the same rulebase, to this object.
	 */
	public void add(RulebasePerformance other)
	{
		// Compares by reference, not equals. Only instances built on the same Rulebase object have
		// per-rule arrays that are sure to match in length.
		if (other.rulebase != rulebase)
			throw new IllegalArgumentException("rulebase does not match");
		thinkTotalTime += other.thinkTotalTime;
		thinkAdminTime += other.thinkAdminTime;
		inputTime += other.inputTime;
		outputTime += other.outputTime;

		// Loops over this object's array length and reads the other object's arrays at the same
		// index. This relies on the rulebase check above.
		for (int i = 0; i < ruleThinkTime.length; ++i) {
			ruleThinkTime[i] += other.ruleThinkTime[i];
			ruleThinkCount[i] += other.ruleThinkCount[i];
		}

		// Goes through addDecisionReportTime, so an item present in both maps gets the sum of its
		// times.
		for (Map.Entry<ModelItem, Long> entry : other.decisionReportThinkTime.entrySet())
			addDecisionReportTime(entry.getKey(), entry.getValue());
	}

	public void addDecisionReportTime(ModelItem item, long microTime)
	{
		// Accumulates per item. If the stored value is 40 and 15 is added, the result is 55; if
		// the item is absent, 15 is stored.
		long t = decisionReportThinkTime.containsKey(item) ? decisionReportThinkTime.get(item) + microTime : microTime;
		decisionReportThinkTime.put(item, t);
	}


	/**
	 * Returns a CSV text representation of this object.
	 */
	public String toCSV()
	{
		ProjectMetaData proj = rulebase.getProjectMetaData();
		try (StringWriter wr = new StringWriter()) {
			wr.write(CSVUtil.formatValues(inputTime, "session", "<case read time>") + "\n");
			wr.write(CSVUtil.formatValues(outputTime, "session", "<case write time>") + "\n");
			wr.write(CSVUtil.formatValues(thinkTotalTime, "session", "<total think time>") + "\n");
			wr.write(CSVUtil.formatValues(thinkAdminTime, "session", "<think admin time>") + "\n");

			// Event rules and decision-service rules are summed into one line each instead of
			// getting per-rule lines.
			long eventRuleThinkTime = 0;
			long eventRuleThinkCount = 0;
			long decisionServiceThinkTime = 0;
			long decisionServiceThinkCount = 0;

			for (AbstractRule rule : rulebase.getOrderedRules()) {
				long time = ruleThinkTime[rule.getID()];
				long count = ruleThinkCount[rule.getID()];

				if (rule instanceof EventRule) {
					eventRuleThinkTime += time;
					eventRuleThinkCount += count;
				} else if (rule instanceof ModuleRule) {
					decisionServiceThinkTime += time;
					decisionServiceThinkCount += count;
				} else {
					ModelItem obj = getProvedObject(rule);
					// Left null when the rulebase has no project metadata or the rule proves no
					// object.
					String docName = proj != null && obj != null ? proj.getConcludingRuleDocument(obj) : null;

					if (obj instanceof Attribute) {
						String attrText = ((Attribute) obj).getStaticText(rulebase.getDefaultLocale(), SentenceForm.BASIC);
						wr.write(CSVUtil.formatValues(time, "attribute", attrText, docName, count) + "\n");
					} else if (obj instanceof Relationship) {
						String relText = ((Relationship) obj).getText();
						wr.write(CSVUtil.formatValues(time, "relationship", relText, docName, count) + "\n");
					} else {
						// Reached by any rule that is neither an event nor a module rule and whose
						// proved object is not an Attribute or Relationship, including a null
						// object. The catch below rethrows it wrapped.
						throw new RuntimeException("unknown rule type");
					}
				}
			}

			wr.write(CSVUtil.formatValues(eventRuleThinkTime, "events", "<think time for event rules>", "", eventRuleThinkCount) + "\n");

			// The decision-service line appears only when its time is positive. The events line
			// above is always written, even with zero totals.
			if (decisionServiceThinkTime > 0)
				wr.write(CSVUtil.formatValues(decisionServiceThinkTime, "decisionServices", "<think time for decision service rules>", "", decisionServiceThinkCount) + "\n");

			for (Map.Entry<ModelItem, Long> entry : decisionReportThinkTime.entrySet()) {
				if (entry.getKey() instanceof Attribute) {
					String attrText = ((Attribute) entry.getKey()).getStaticText(rulebase.getDefaultLocale(), SentenceForm.BASIC);
					wr.write(CSVUtil.formatValues(entry.getValue(), "decision report", attrText) + "\n");
				} else
					wr.write(CSVUtil.formatValues(entry.getValue(), "decision report", ((Relationship) entry.getKey()).getText()) + "\n");
			}

			return wr.toString();
		 }
		catch (Exception e) {
			// Wraps every failure, including the checked IOException that closing the StringWriter
			// can declare, so toCSV throws only unchecked exceptions.
			throw new RuntimeException(e);
        }
	}

	/**
	 * Tests the rule types in this order and returns for the first match. It returns null when no
	 * type matches.
	 */
	public static ModelItem getProvedObject(AbstractRule rule) {
		if (rule instanceof AbstractAttributeRule) {
			return ((AbstractAttributeRule) rule).getConcludingAttribute();
		}

		if (rule instanceof RelationshipRule) {
			return ((RelationshipRule) rule).getConcludingRelationship();
		}

		if (rule instanceof RelationshipValueRule) {
			return ((RelationshipValueRule) rule).getConcludingRelationship();
		}

		if (rule instanceof AssociativeEntityInstanceRule) {
			// Reports the relationship that contains the concluded entity, not the entity itself.
			return ((AssociativeEntityInstanceRule) rule).getConcludedEntity().getContainingRelationship();
		}

		if (rule instanceof EntityInstanceRule) {
			return ((EntityInstanceRule) rule).getConcludingRelationship();
		}

		if (rule instanceof EntityInstanceContainmentRule) {
			return ((EntityInstanceContainmentRule) rule).getConcludingRelationship();
		}

		if (rule instanceof RelationshipReverseRule) {
			return ((RelationshipReverseRule) rule).getConcludingRelationship();
		}

		if (rule instanceof ExternalEntityInstanceRule) {
			return ((ExternalEntityInstanceRule) rule).getConcludingEntity().getContainingRelationship();
		}

		return null;
	}
}
