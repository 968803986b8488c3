/*
 * Fixed set of four control states, each carrying its name string; the private constructor keeps
 * these four the only instances, so comparing them by identity is reliable.
 */
package com.oracle.determinations.interview.engine.screens;

public final class ControlState
{
    public static final ControlState ENABLED = new ControlState("enabled");
    public static final ControlState HIDDEN = new ControlState("hidden");
    public static final ControlState READ_ONLY = new ControlState("readonly");
    public static final ControlState OPTIONAL = new ControlState("optional");

    private String state;

    private ControlState(String state)
    {
        this.state = state;
    }

    /**
     * The name is the form that fromString parses.
     */
    @Override
    public String toString()
    {
        return state;
    }

    /**
     * Maps a name produced by toString back to its instance; any other string, null included,
     * throws IllegalArgumentException.
     */
    public static ControlState fromString(String state)
    {
        if(ControlState.ENABLED.toString().equals(state))
        {
            return ControlState.ENABLED;
        }
        else if(ControlState.READ_ONLY.toString().equals(state))
        {
            return ControlState.READ_ONLY;
        }
        else if(ControlState.OPTIONAL.toString().equals(state))
        {
            return ControlState.OPTIONAL;
        }
        else if(ControlState.HIDDEN.toString().equals(state))
        {
            return ControlState.HIDDEN;
        }
        else
        {
            throw new IllegalArgumentException("Invalid default control state: " + state);
        }
    }
}
