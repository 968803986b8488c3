/*
 * Three fixed show-screen conditions whose text round-trips through toString and fromString; the
 * private constructor makes these the only instances.
 */
package com.oracle.determinations.interview.engine.screens.template;

/**
 * Represents the condition for showing a screen.
 */
public final class ShowScreenCondition
{
    public static final ShowScreenCondition RELEVANT = new ShowScreenCondition("Relevant");
    public static final ShowScreenCondition ONLY_IF = new ShowScreenCondition("Only-If");
    /**
     * SHOW's text is "Always", so fromString("always") returns SHOW.
     */
    public static final ShowScreenCondition SHOW = new ShowScreenCondition("Always");
    
    private String m_State;
    
    
    private ShowScreenCondition(String state)
    {
        m_State = state;
    }
    
    
    @Override
    public String toString()
    {
        return m_State;
    }
    
    
    /**
     * Lower-cases both sides before comparing, so "ONLY-IF" matches ONLY_IF. The hyphen must be
     * present, and unknown text throws IllegalArgumentException.
     */
    public static ShowScreenCondition fromString(String state)
    {
        if(state.toLowerCase().equals(RELEVANT.toString().toLowerCase()))
            return RELEVANT;
        if(state.toLowerCase().equals(ONLY_IF.toString().toLowerCase()))
            return ONLY_IF;
        if(state.toLowerCase().equals(SHOW.toString().toLowerCase()))
            return SHOW;
        else 
            throw new IllegalArgumentException("Unrecognised show screen state: " + state);
    }
}
