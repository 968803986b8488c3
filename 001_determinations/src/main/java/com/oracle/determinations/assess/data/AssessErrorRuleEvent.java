package com.oracle.determinations.assess.data;

import com.oracle.determinations.assess.AssessConfig;
import com.oracle.determinations.engine.InferencingEvent;

/**
 * Rule event raised as an error, holding the message with surrounding quotes removed.
 * 
 */
public final class AssessErrorRuleEvent extends AssessRuleEvent
{
    private String msg;

    /**
     * Constructor
     * @param event The event to create this instance from
     * @param config Product config
     */
    public AssessErrorRuleEvent( InferencingEvent event, AssessConfig config )
    {
        super( event, config );
        this.msg = this.params;
        // One leading and one trailing quote are stripped independently: "\"Too young\"" gives
        // "Too young", and a lone "\"" gives an empty message.
        if( this.params.startsWith( "\"" ) )
        {
            this.msg = this.msg.substring(1);
        }
        if( this.msg.endsWith( "\"" ) )
        {
            this.msg = this.msg.substring( 0, this.msg.length() - 1 );
        }
    }
    
    /**
     * @return The message itself as raised by the rule
     */
    public String getMessage()
    {
        return this.msg;
    }
    
}
