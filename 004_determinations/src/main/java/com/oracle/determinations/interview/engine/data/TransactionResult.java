package com.oracle.determinations.interview.engine.data;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.event.RuleEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the errors, warnings and rule events of one transaction, plus whether data was saved.
 * Entries are only ever appended, never removed.
 */
public final class TransactionResult implements Serializable
{
  private final List<Error> errors   = new ArrayList<Error>();
  private final List<Warning> warnings = new ArrayList<Warning>();
  private final List<RuleEvent> events   = new ArrayList<RuleEvent>();
  private boolean dataSaved = false;
  
  private static final long serialVersionUID = -7194706430107799332L;

  /**
   * Return true if no errors, false otherwise.
   * 
   * @return true if no errors, false otherwise.
   */
  public boolean isSuccess()
  {
    // Warnings and events never affect success. Only a non-empty error list makes this false.
    return errors.size() == 0;
  }
  
  /**
   * Return list of errors if there are any, empty list otherwise.
   * 
   * @return list of errors if there are any, empty list otherwise.
   * May not be null.
   */
  public List<Error> getErrors()
  {
    // Callers get a read-only view that reflects later additions, so changes must go through the
    // add methods.
    return Collections.unmodifiableList(errors);
  }
  
  /**
   * Return list of warnings if there are any, empty list otherwise.
   * 
   * @return list of warnings if there are any, empty list otherwise.
   * May not be null.
   */
  public List<Warning> getWarnings()
  {
    return Collections.unmodifiableList(warnings);
  }
  
  /**
   * Return list of events
   * 
   * @return list of events
   * May not be null.
   */
  public List<RuleEvent> getEvents()
  {
    return Collections.unmodifiableList(events);
  }
  
  public void addError(List<Error> errors) {this.errors.addAll(errors);}
  
  public void addError(Error error){errors.add(error);}
  
  public void addWarning(List<Warning> warnings){this.warnings.addAll(warnings);}
  
  public void addWarning(Warning warning){warnings.add(warning);}
  
  public void addEvent(List<RuleEvent> events){this.events.addAll(events);}
  
  public void addEvent(RuleEvent event)
  {
    events.add(event);
  }
  
  public void markDataSaved()
  {
    dataSaved = true;
  }
  
  public boolean isDataSaved()
  {
    return dataSaved;
  }
  
  /**
   * Appends the entries from src after the existing ones, keeping their order. The saved flag can
   * only be set here, never cleared, so a merged result stays saved.
   */
  public void copyAllFrom(TransactionResult src)
  {
    errors.addAll(src.getErrors());
    warnings.addAll(src.getWarnings());
    events.addAll(src.getEvents());
    if (src.isDataSaved())
    {
      markDataSaved();
    }
  }
  
  

}
