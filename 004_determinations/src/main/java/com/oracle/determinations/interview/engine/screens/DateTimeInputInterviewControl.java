/*
 * Date-time input control that reads time step sizes and a year range from template properties
 * during initialisation, after the inherited input setup.
 */
package com.oracle.determinations.interview.engine.screens;

public final class DateTimeInputInterviewControl extends InputInterviewControl
{
    private int minuteIncrement;
    private int secondIncrement;
    private String yearStart;
    private String yearEnd;

    @Override
    void initialise()
    {
        super.initialise();
        // Steps default to 1 and must be Integer properties, as the casts require.
        minuteIncrement = (Integer) controlTemplate.getControlProperty("minute-increment", 1);
        secondIncrement = (Integer) controlTemplate.getControlProperty("second-increment", 1);
        // Year bounds default to the strings "1" and "9999".
        yearStart = (String) controlTemplate.getControlProperty("year-start", "1");
        yearEnd = (String) controlTemplate.getControlProperty("year-end", "9999");
    }

    public int getMinuteIncrement()
    {
        return minuteIncrement;
    }

    public int getSecondIncrement()
    {
        return secondIncrement;
    }

    public String getYearStart()
    {
        return yearStart;
    }

    public String getYearEnd()
    {
        return yearEnd;
    }
}
