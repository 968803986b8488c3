/*
 * A reference relationship control that is always read-only. After the parent initialisation, it
 * records the template's read-only what-if use. It then reports itself read-only and not editable
 * and refuses every change to its targets.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.screens.template.RelationshipControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;

import java.util.List;

/**
 * The relationship instances within this control are readonly; their targets can not be changed.
 * 
 */
public final class ReadOnlyRelationshipControl  extends ReferenceRelationshipInterviewControl
{
  private WhatIfType whatIfUse;
  
  @Override
  void initialise()
  {
    // The parent initialise must run first: it loads the relationship, the possible targets and
    // the currently set targets this control shows.
    super.initialise();
    
    RelationshipControlTemplate template = (RelationshipControlTemplate)getControlTemplate();
    whatIfUse = template.getReadOnlyWhatIfUse();
  }
  
  public WhatIfType getWhatIfUse()
  {
    return whatIfUse;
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
  
  @Override
  public void setTargets(List<String> targetInstanceNames)
  {
    // Throws even when the list equals the current targets, unlike the read-only attribute
    // control, which accepts an unchanged value.
    throw new UnsupportedOperationException("Can not change the value of a readonly control"); 
  }
}
