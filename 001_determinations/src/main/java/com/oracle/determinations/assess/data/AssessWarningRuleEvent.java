/*
 * Derives a warning message from the event's raw parameter string by dropping its enclosing double
 * quotes.
 */
package com.oracle.determinations.assess.data;

import com.oracle.determinations.assess.AssessConfig;
import com.oracle.determinations.engine.InferencingEvent;

/**
 * Specialized Rule Event for warning events.
 * 
 */
public class AssessWarningRuleEvent
    extends AssessRuleEvent
{

    private String msg;

    public AssessWarningRuleEvent(InferencingEvent event,
                                  AssessConfig config)
    {
        super(event, config);

        // At most one leading and one trailing quote are removed, so "\"Check income\"" becomes
        // Check income. Both tests look at params, not at the partly trimmed msg.
        this.msg = this.params;

        if (this.params.startsWith("\""))
            this.msg = this.msg.substring(1);

        if (this.params.endsWith("\""))
            this.msg = this.msg.substring(0, this.msg.length()-1);

    }

    public String getMessage()
    {
        return msg;
    }

}
