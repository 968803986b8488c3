/*
 * Three what-if modes (server, client and none) that a private constructor keeps as the only
 * instances and that convert to and from their names.
 */
package com.oracle.determinations.interview.engine.screens.template;

public final class WhatIfType
{
    public static final WhatIfType SERVER = new WhatIfType("server");
    public static final WhatIfType CLIENT = new WhatIfType("client");
    public static final WhatIfType NONE = new WhatIfType("none");
    
    private final String name;

    
    private WhatIfType(String name)
    {
        this.name = name;
    }
   
    
    @Override
    public String toString()
    {
        return name;
    }
    
    
    /**
     * Matching is exact and case-sensitive, so "Server" throws IllegalArgumentException, and a
     * null type throws NullPointerException.
     */
    public static final WhatIfType fromString(String type)
    {
        if(type.equals(SERVER.name))
            return SERVER;
        else if(type.equals(CLIENT.name))
            return CLIENT;
        else if(type.equals(NONE.name))
            return NONE;
        else
            throw new IllegalArgumentException("Unrecognised type: " + type);
    }
}
