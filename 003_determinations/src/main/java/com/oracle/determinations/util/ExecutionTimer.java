package com.oracle.determinations.util;

/**
 *Provides a simple way to record how long a series of routines takes to complete
 */
public class ExecutionTimer
{
    private long time = System.nanoTime();

    public ExecutionTimer()
    {
    }

    /**
     * @return Returns the time elapsed since the last step in microseconds. Resets the timer
     */
    public long step()
    {
        long startTime = this.time;
        long newTime = System.nanoTime();
        // Truncates to whole microseconds and moves the base by exactly that much. 2,500 ns
        // returns 2, and the other 500 ns carry into the next step.
        long timeDet = (newTime - startTime) / 1000L;
        this.time = (startTime + timeDet * 1000L);
        return timeDet;
    }
}
