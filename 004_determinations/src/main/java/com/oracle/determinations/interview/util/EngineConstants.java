package com.oracle.determinations.interview.util;

/**
 * Holds shared string constants only; the private constructor keeps the class from being
 * instantiated.
 */
public final class EngineConstants
{
    private EngineConstants()
    {
        // nothing to do.
    }

    public static final String GLOBAL_ENTITY_ID = "global";
    
    public static final String WARNING_EVENT_NAME = "warning";
    public static final String ERROR_EVENT_NAME = "error";

    // Special purpose names to reserve for internal use
    public static final String CONTROL_ID_SEPARATOR = "";
}
