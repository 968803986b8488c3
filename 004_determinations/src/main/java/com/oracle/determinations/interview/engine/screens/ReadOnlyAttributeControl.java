package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;

/**
 * Represents a control on the interview screen that is read only (not editable). As read only control,
 * its value can not be modified by the end user.
 * 
 */
public final class ReadOnlyAttributeControl extends InputInterviewControl 
{
  /**
   * Stays NONE until initialise reads the template.
   */
  private WhatIfType whatIfType = WhatIfType.NONE;
  
  @Override
  void initialise()
  {
    super.initialise();
    
    // The template must be an AttributeControlTemplate; any other type fails here with
    // ClassCastException.
    AttributeControlTemplate attrCtrlTemplate = (AttributeControlTemplate)this.controlTemplate;
   
    whatIfType = attrCtrlTemplate.getReadOnlyWhatIfUse();
  }
  
  
  /**
   * 
   * @return The what if use of the current control value, as configured by the template.
   */
  public WhatIfType getWhatIfExpressionType()
  {
    return whatIfType;
  }
  
  @Override
  public void setValue(Object v)
  {
    // Writing back the value already held, including null over null, is accepted as a no-op. Any
    // other value throws.
    Object current = getValue();
    
    if ( v == null && current == null || (current != null && current.equals(v)) )
    {
      //no change
    }
    else
    {
      throw new UnsupportedOperationException("Can not change the value of a readonly control"); 
    }
    
  }

  @Override
  public boolean isReadOnly()
  {
    return true;
  }

  @Override
  public boolean isEditable() 
  {
    return false;
  }
}
