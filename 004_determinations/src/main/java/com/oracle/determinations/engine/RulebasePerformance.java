package com.oracle.determinations.engine;

import com.oracle.determinations.util.text.CSVUtil;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores raw rule-atom performance information for a ruleflow run against a given rule base.
 *
 * <p>Recorded times are in microseconds (CPU).
 */
public class RulebasePerformance {

    /**
     * The rulebase whose rules this object collects performance stats for.
     */
    public final Rulebase rulebase;

    /**
     * Total CPU time spent processing rules.
     * Written in the "session" column, in the <code>&lt;total think time&gt;</code> row.
     */
    public long thinkTotalTime = 0;

    /**
     * "Apply rule admin" time.
     * Written in the "session" column, in the <code>&lt;think admin time&gt;</code> row.
     */
    public long thinkAdminTime = 0;

    /**
     * Accumulates rule "apply" times.  The time for a given rule is
     * recorded at the index given by its ID.
     */
    public long[] ruleThinkTime;

    /**
     * Time spent reading case via input handler.
     */
    public long inputTime = 0;

    /**
     * Time spent writing instance graph to output handler.
     */
    public long outputTime = 0;

    /**
     * Time spent processing a Determination report.
     */
    public final Map<ModelItem, Long> decisionReportThinkTime = new HashMap<>();

    /**
     * Constructs from the Rulebase whose rules stats will be stored in the instance.
     *
     * @param rulebase rule base
     */
    public RulebasePerformance(Rulebase rulebase) {
        // One slot per rule, indexed by rule ID. Every rule ID must be below getRuleCount(), or
        // the lookup in toCSV goes out of bounds.
        this.rulebase = rulebase;
        this.ruleThinkTime = new long[rulebase.getRuleCount()];
    }

    /**
     * Adds all existing times from <code>other</code> to this instance.
     *
     * @param other thinker performance data to aggregate and add to this instance
     * @throws IllegalArgumentException if the associated rulebase of this instance does not match the rulebase of other
     */
    public void add(RulebasePerformance other) {
        // This compares references, not equals(). Per-rule slots only line up when both objects
        // index the same rulebase's rule IDs.
        if (other.rulebase != this.rulebase) {
            throw new IllegalArgumentException("rulebase does not match");
        }

        thinkTotalTime += other.thinkTotalTime;
        thinkAdminTime += other.thinkAdminTime;
        inputTime += other.inputTime;
        outputTime += other.outputTime;

        // This walks this array's length. The matching rulebase is what lets other's array be
        // indexed the same way.
        for (int i = 0; i < ruleThinkTime.length; i++) {
            ruleThinkTime[i] += other.ruleThinkTime[i];
        }

        for (Map.Entry<ModelItem, Long> entry : other.decisionReportThinkTime.entrySet()) {
            addDecisionReportTime(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Add (aggregate) a specified "CPU time" of a given Determination report to the store of think times for that report.
     *
     * @param item  model item associated with the Determination report
     * @param microTime  time to add to the "CPU time" store for the report
     */
    public void addDecisionReportTime(ModelItem item, long microTime) {
        // This sums into any existing entry. For example, an entry of 120 plus 30 gives 150, and a
        // missing entry plus 30 gives 30.
        long t = decisionReportThinkTime.containsKey(item) ? decisionReportThinkTime.get(item) + microTime : microTime;
        decisionReportThinkTime.put(item, t);
    }

    /**
     * Output the CPU performance information to a CSV-formatted string.
     * The names of the concluding rule documents are included when the rulebase has project metadata.
     *
     * The CSV is formatted as a set of records with the following fields:
     * <ol>
     * <li>Time (value in microseconds, CPU time)</li>
     * <li>Type (one of: session, events, decisionServices, attribute, relationship, decision report)</li>
     * <li>Summary (name of attribute or relationship)</li>
     * <li>Document (optional rule document name)</li>
     * </ol>
     *
     * @return the CPU time data formatted as CSV
     * @throws RuntimeException on error
     */
    public String toCSV() {
        final ProjectMetaData proj = this.rulebase.getProjectMetaData();

        // Any exception in the body is wrapped below. The "unknown rule type" RuntimeException
        // therefore reaches the caller wrapped inside another RuntimeException.
        try (StringWriter wr = new StringWriter()) {

            wr.write(CSVUtil.formatValues(inputTime, "session", "<case read time>") + "\n");
            wr.write(CSVUtil.formatValues(outputTime, "session", "<case write time>") + "\n");
            wr.write(CSVUtil.formatValues(thinkTotalTime, "session", "<total think time>") + "\n");
            wr.write(CSVUtil.formatValues(thinkAdminTime, "session", "<think admin time>") + "\n");

            long eventRuleThinkTime = 0;
            long decisionServiceThinkTime = 0;

            // Rule rows come out in getOrderedRules() order. Event and decision-service rule times
            // are folded into single summary rows instead.
            for (AbstractRule rule : this.rulebase.getOrderedRules()) {
                long time = this.ruleThinkTime[rule.getID()];
                // special case event & decision service rules
                if (rule instanceof EventRule) {
                    eventRuleThinkTime += time;
                } else if (rule instanceof ModuleRule) {
                    decisionServiceThinkTime += time;
                } else {
                    ModelItem obj = getProvedObject(rule);
                    // The document column is null when the rulebase has no project metadata or the
                    // rule proves no object.
                    String docName = proj != null && obj != null ? proj.getConcludingRuleDocument(obj) : null;

                    if (obj instanceof Attribute) {
                        String attrText = ((Attribute) obj).getStaticText(this.rulebase.getDefaultLocale(), SentenceForm.BASIC);
                        wr.write(CSVUtil.formatValues(time, "attribute", attrText, docName) + "\n");
                    } else if (obj instanceof Relationship) {
                        String relText = ((Relationship) obj).getText();
                        wr.write(CSVUtil.formatValues(time, "relationship", relText, docName) + "\n");
                    } else {
                        // A non-event, non-decision-service rule whose proved object is neither an
                        // Attribute nor a Relationship aborts the whole export. That includes a
                        // rule for which getProvedObject returns null.
                        throw new RuntimeException("unknown rule type");
                    }
                }
            }


            // event/decision service rule summary
            wr.write(CSVUtil.formatValues(eventRuleThinkTime, "events", "<think time for event rules>") + "\n");
            // The events row is always written, even at zero. The decision-service row is written
            // only when its total is positive.
            if (decisionServiceThinkTime > 0) {
                wr.write(CSVUtil.formatValues(decisionServiceThinkTime, "decisionServices", "<think time for decision service rules>") + "\n");
            }

            // decision report section
            for (Map.Entry<ModelItem, Long> entry : this.decisionReportThinkTime.entrySet()) {
                if (entry.getKey() instanceof Attribute) {
                    String attrText = ((Attribute) entry.getKey()).getStaticText(this.rulebase.getDefaultLocale(), SentenceForm.BASIC);
                    wr.write(CSVUtil.formatValues(entry.getValue(), "decision report", attrText) + "\n");
                } else {
                    // Any key that is not an Attribute is cast to Relationship here.
                    wr.write(CSVUtil.formatValues(entry.getValue(), "decision report", ((Relationship) entry.getKey()).getText()) + "\n");
                }
            }

            return wr.toString();


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Given a rule atom, get the "proven" object, which is a Relationship or Attribute.
     *
     * @param rule rule to get the proved object from
     * @return the proved object, or null if not a supported rule type.
     */
    public static ModelItem getProvedObject(AbstractRule rule) {
        // The first matching check wins. A rule class that extends another listed class must be
        // tested before its supertype.
        if (rule instanceof AbstractAttributeRule) {
            return ((AbstractAttributeRule) rule).getConcludingAttribute();
        } else if (rule instanceof RelationshipRule) {
            return ((RelationshipRule) rule).getConcludingRelationship();
        } else if (rule instanceof RelationshipValueRule) {
            return ((RelationshipValueRule) rule).getConcludingRelationship();
        } else if (rule instanceof AssociativeEntityInstanceRule) {
            // Associative entity rules report the relationship containing the concluded entity,
            // not the entity itself.
            return ((AssociativeEntityInstanceRule) rule).getConcludedEntity().getContainingRelationship();
        } else if (rule instanceof EntityInstanceRule) {
            return ((EntityInstanceRule) rule).getConcludingRelationship();
        } else if (rule instanceof EntityInstanceContainmentRule) {
            return ((EntityInstanceContainmentRule) rule).getConcludingRelationship();
        } else if (rule instanceof RelationshipReverseRule) {
            return ((RelationshipReverseRule) rule).getConcludingRelationship();
        } else if (rule instanceof ExternalEntityInstanceRule) {
            // External entity rules also report the relationship containing the concluding entity.
            return ((ExternalEntityInstanceRule) rule).getConcludingEntity().getContainingRelationship();
        }

        return null;
    }

}
