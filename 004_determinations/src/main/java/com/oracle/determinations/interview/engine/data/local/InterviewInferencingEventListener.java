package com.oracle.determinations.interview.engine.data.local;

import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.InferencingListener;
import com.oracle.determinations.engine.util.AttributeValueResetListener;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.event.GenericRuleEvent;
import com.oracle.determinations.interview.engine.data.event.RuleEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures the inferencing events that we receive during inferencing.
 * Events received during inferencing on a rule are captured as error,
 * warning or other event categories. Attribute value reset events are
 * collected as well. A 'clear all' is supplied to reset the data.
 * Event here is not related to UI events.
 *
 */
public final class InterviewInferencingEventListener   implements InferencingListener, AttributeValueResetListener {
    /**
     * Getters return these live lists, not copies. Callers see later additions, and clearAll
     * empties lists they already hold.
     */
    private final List<Error> errors;
    private final List<RuleEvent> events;
    private final List<Warning> warnings;
    private final List<AttributeValueResetEvent> valueResetEvents;
    private final List<InferencingEvent> inferencingEvents;
    
    public InterviewInferencingEventListener() {
        errors = new ArrayList<Error>();
        events = new ArrayList<RuleEvent>();
        warnings = new ArrayList<Warning>();
        valueResetEvents = new ArrayList<AttributeValueResetEvent>();
        inferencingEvents = new ArrayList<InferencingEvent>();
    }
            
    /**
     * Begin and end are ignored; only per-rule events and value resets are recorded.
     */
    @Override
    public void beginInferencing(InferencingEvent event) {
        
    }

    @Override
    public void ruleInferenced(InferencingEvent event) {
        // The name alone picks the category, matched exactly and case-sensitively. Every other
        // name becomes a GenericRuleEvent.
        if ("error".equals(event.getName())) {
            errors.add(new RuleEventError(event));
        } else if ("warning".equals(event.getName())) {
            warnings.add(new RuleEventWarning(event));
        } else {
            events.add(new GenericRuleEvent(event));
        }
        // Every event is also kept raw, whatever its category, so this list holds all of them in
        // arrival order.
        inferencingEvents.add(event);
    }

    @Override
    public void endInferencing(InferencingEvent event) {
       
    }

    @Override
    public void handle(AttributeValueResetEvent event) {
       valueResetEvents.add(event);
        
    }
    
   /**
    * @return the errors
    */
   public List<Error> getErrors() {
       return errors;
   }

   /**
    * @return the events
    */
   public List<RuleEvent> getEvents() {
       return events;
   }

   /**
    * @return the warnings
    */
   public List<Warning> getWarnings() {
       return warnings;
   }

   /**
    * @return the value reset events
    */
   public List<AttributeValueResetEvent> getValueResetEvents() {
       return valueResetEvents;
   }

   public List<InferencingEvent> getInferencingEvents() {
       return inferencingEvents;
   }

   /**
    * Nothing else clears these lists, so without this call events pile up across inferencing runs.
    */
   public void clearAll() {
       errors.clear();
       warnings.clear();
       events.clear();
       inferencingEvents.clear();
       valueResetEvents.clear();
   }

   
}
