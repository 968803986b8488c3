/*
 * One option of a list control. Its display text and value are fixed at construction, and only
 * same-package code can set its visibility attribute and default visibility, through
 * package-private setters.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;

public final class ListOptionTemplate
{
    private String displayText;
    private Object val;
    private Attribute visAttr;
    /**
     * Options are visible unless a package setter turns this off, and visAttr stays null when no
     * visibility attribute is assigned.
     */
    private boolean isVisibleByDefault = true;

    public ListOptionTemplate(String displayText, Object val)
    {
        this.displayText = displayText;
        this.val = val;
    }
    
    
    public String getDisplayText()
    {
        return displayText;
    }
    
    
    public Object getVal()
    {
        return val;
    }
    
    
    public Attribute getVisibilityAttr()
    {
        return visAttr;
    }
    
    
    public boolean isVisibleByDefault()
    {
        return isVisibleByDefault;
    }

    
    void setVisibilityAttr(Attribute visAttr)
    {
        this.visAttr = visAttr;
    }

    
    void setVisibleByDefault(boolean visibleByDefault)
    {
        this.isVisibleByDefault = visibleByDefault;
    }
}
