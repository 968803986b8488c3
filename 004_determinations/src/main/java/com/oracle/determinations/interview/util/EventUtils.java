package com.oracle.determinations.interview.util;

import com.oracle.determinations.util.plugins.events.Event;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.reflection.ReflectionTargetWrapperException;

public final class EventUtils
{
    private EventUtils()
    {
        // nothing, utility class
    }
    
    /**
     * Uses the container itself as the event sender.
     */
    public static void fireEvent(EventDispatchContainer container, Event event)
    {
        fireEvent(container, container, event);
    }
    
    public static void fireEvent(EventDispatchContainer container, Object sender, Event event)
    {
        // A null container, or one without a dispatcher, means the event is silently dropped
        // rather than reported.
        if(container != null)
        {
            EventDispatcher eventDispatcher = container.getEventDispatcher();
            if(eventDispatcher != null)
            {
                try
                {
                    // Handler failures arrive wrapped; only a RuntimeException cause is rethrown,
                    // and it is rethrown unwrapped.
                    eventDispatcher.fireEvent(sender, event);
                }
                catch(ReflectionTargetWrapperException e)
                {
                    // Just pass catch RuntimeExceptions, if there is a runtime exception thrown back from calling the 
                    // event handlers, then we should let that percolate up as expected, however if its some non-runtime
                    // exception then it isn't something that we should be throwing here which is why we don't rethrow
                    if (e.getCause() instanceof RuntimeException)
                        throw (RuntimeException) e.getCause();
                }
            }
        }
    }
}
