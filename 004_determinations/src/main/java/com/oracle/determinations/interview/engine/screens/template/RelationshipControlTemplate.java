/*
 * Control template bound to a relationship, adding the relationship, an identifying attribute, a
 * select style, an optional filter expression and two what-if modes to the base ControlTemplate.
 * The constructor and most setters are package-private, so same-package loading code fills it in;
 * only setReadOnlyWhatIfUse is public. The exclude-self flag and the display template are not
 * fields but are read from the base class's control properties.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Relationship;

public final class RelationshipControlTemplate extends ControlTemplate
{
    private Relationship rel;
    private Attribute identifyingAttr;
    /**
     * Both what-if modes default to NONE and the select style to an empty string, so these getters
     * return null only if a setter stored null.
     */
    private WhatIfType controlWhatIfUse = WhatIfType.NONE;
    private WhatIfType readOnlyWhatIfUse = WhatIfType.NONE;
    private String selectStyle = "";
    private ConditionalExpressionTemplate filter = null;
    
    
    RelationshipControlTemplate(ScreenTemplate screen, ControlType type)
    {
        super(screen, type);
    }
    
    
    public Relationship getRelationship()
    {
        return rel;
    }
    
    
    public String getSelectStyle()
    {
        return selectStyle;
    }
    
    
    public Attribute getIdentifyingAttribute()
    {
        return identifyingAttr;
    }
    
    
    public ConditionalExpressionTemplate getFilter()
    {
        return filter;
    }

    
    /**
     * Casts the stored exclude-self property to Boolean, defaulting to false when it is absent; a
     * stored value of another type throws ClassCastException.
     */
    public boolean getFilterExcludeSelf()
    {
        return (Boolean)super.getControlProperty("exclude-self", false);
    }
    
    
    /**
     * Returns null when no display-template property is stored.
     */
    public String getDisplayItemTemplate()
    {
        return (String)super.getControlProperty("display-template", null);
    }
    
    
    public WhatIfType getControlWhatIfUse()
    {
        return controlWhatIfUse;
    }
    
    
    public WhatIfType getReadOnlyWhatIfUse()
    {
        return readOnlyWhatIfUse;
    }
    
    
    public void setReadOnlyWhatIfUse(WhatIfType readOnlyWhatIfUse)
    {
        this.readOnlyWhatIfUse = readOnlyWhatIfUse;
    }

    
    void setControlWhatIfUse(WhatIfType controlWhatIfUse)
    {
        this.controlWhatIfUse = controlWhatIfUse;
    }
    
    
    void setFilter(ConditionalExpressionTemplate filter)
    {
        this.filter = filter;
    }
    
    
    void setIdentifyingAttribute(Attribute identifyingAttr)
    {
        this.identifyingAttr = identifyingAttr;
    }
    
    
    void setSelectStyle(String selectStyle)
    {
        this.selectStyle = selectStyle;
    }
    
    
    void setRelationship(Relationship rel)
    {
        this.rel = rel;
    }
}
