/*
 * Wraps one inferencing event as a fixed record: its name, its raw and parsed parameters, a
 * decision report, and the identifier of the entity instance it fired on. The constructor gathers
 * all of these, and the getters then return the stored fields.
 */
package com.oracle.determinations.assess.data;

import com.oracle.determinations.assess.AssessConfig;
import com.oracle.determinations.assess.AssessDecisionReportFlags;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.InferencingEvent;

import java.util.Set;

/**
 * Rule Events associated with an AssessEntityInstance entity
 *
 */
public class AssessRuleEvent
{
    /**
     * event name
     */
    protected String name;
    protected String params;
    protected String[] parsedParams;
    protected AssessDecisionReport decisionReport;
    protected AssessEntityInstanceIdentifier ident;

    /**
     * Reads only the ShowSilent and ShowInvisible flags from the assess config. Other flags in
     * that set have no effect on the event's report.
     */
    public AssessRuleEvent(InferencingEvent event,
            AssessConfig config)
    {
        this.name = event.getName();
        this.parsedParams = event.getParsedParameters();
        this.params = event.getParameters();

        Set<AssessDecisionReportFlags> decisionReportFlags = config.decisionReportFlags();
        boolean showSilent =
                decisionReportFlags.contains(AssessDecisionReportFlags.ShowSilent);
        boolean showInvisible =
                decisionReportFlags.contains(AssessDecisionReportFlags.ShowInvisible);

        // The presence of each flag becomes a boolean option. For example, a config holding only
        // ShowSilent asks the engine for silent nodes but not invisible ones.
        DecisionReportOptions opts =
                DecisionReportOptions.create().
                        withSilentInvisible(showSilent, showInvisible);

        // The engine report is always wrapped with the base-attributes style, whatever outcome
        // styles the config sets elsewhere.
        this.decisionReport =
                new AssessDecisionReport(event.getDecisionReport(opts), OutcomeStyle.BASE_ATTRIBUTES);


        // The identifier is built from two names, the entity's name and the instance's name.
        this.ident = new AssessEntityInstanceIdentifier(event.
                getEntityInstance().getEntity().getName(), event.
                getEntityInstance().getName()) ;

    }


    /**
     * @return event name
     */
    public String getName()
    {
        return name;
    }


    /**
     * @return event parameters
     */
    public String getParameters()
    {
        return params;
    }


    /**
     * @return event params as array of Strings
     */
    public String[] getParsedParameters()
    {
        return parsedParams;
    }

    /**
     * @return event decision report
     */
    public AssessDecisionReport getDecisionReport()
    {
        return decisionReport;
    }


    public AssessEntityInstanceIdentifier getEntityInstanceIdentifier()
    {
        return ident;
    }
}
