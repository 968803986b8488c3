/*
 * Date input control that adds year bounds and hint texts for the day, month and year fields.
 * initialise chooses the hint source by rulebase mode. In JSON mode it takes the locale's default
 * hints from the messages JSON file and ignores the template's hint properties. Otherwise each
 * template hint is substituted against the control's substitution context, falling back to the
 * locale's default message, and raw and substituted forms are kept separately for each hint.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONObject;

public final class DateInputInterviewControl extends InputInterviewControl
{
    private static final String DAY_HINT_PROP = "day-hint-text";
    private static final String MONTH_HINT_PROP = "month-hint-text";
    private static final String YEAR_HINT_PROP = "year-hint-text";

    private String yearStart;                    // Start year to enable
    private String yearEnd;                       // End year to enable
    /**
     * Raw texts keep the unsubstituted text; the fields below hold the text that is displayed.
     */
    private String rawDayHintText = "";
    private String rawMonthHintText = "";
    private String rawYearHintText ="";
    private String dayHintText = "";
    private String monthHintText = "";
    private String yearHintText = "";

    @Override
    void initialise()
    {
        super.initialise();

        InterviewRulebase rb = getInterviewSession().getRulebase();

        if(rb.useJSONInterview())
        {
            // The file name is built from the session locale, e.g. locale "en-US" reads
            // "messages.en-US.json".
            JSONObject msgJSON = rb.getJsonConfig("messages." + getInterviewSession().getLocale() + ".json");
            // Defaults carry no substitution, so the raw and displayed texts are the same string.
            rawDayHintText = dayHintText = msgJSON.getString("default-day-hint");
            rawMonthHintText = monthHintText = msgJSON.getString("default-month-hint");
            rawYearHintText = yearHintText = msgJSON.getString("default-year-hint");
        }
        else
        {
            OPAExtendedProperties messageProps = rb.getMessages(getInterviewSession().getLocale());
            EntityInstance subCtx = RuleSessionUtils.getSubstitutionContext(this);

            // The template hint takes precedence; when it is null and no default message exists,
            // the raw text stays null while the displayed text keeps its empty initial value.
            rawDayHintText = (String) controlTemplate.getControlProperty(DAY_HINT_PROP, null);
            if(rawDayHintText != null)
            {
                // Only template text is substituted; message defaults are used as they are.
                dayHintText = SubstitutionUtils.getSubstitutedText(rawDayHintText, subCtx);
            }
            else if(messageProps.containsKey("default-day-hint"))
            {
                rawDayHintText = dayHintText = messageProps.getString("default-day-hint");
            }

            rawMonthHintText = (String) controlTemplate.getControlProperty(MONTH_HINT_PROP,null);
            if(rawMonthHintText != null)
            {
                monthHintText = SubstitutionUtils.getSubstitutedText(rawMonthHintText, subCtx);
            }
            else if(messageProps.containsKey("default-month-hint"))
            {
                rawMonthHintText = monthHintText = messageProps.getString("default-month-hint");
            }

            rawYearHintText = (String) controlTemplate.getControlProperty(YEAR_HINT_PROP,null);
            if(rawYearHintText != null)
            {
                yearHintText = SubstitutionUtils.getSubstitutedText(rawYearHintText, subCtx);
            }
            else if(messageProps.containsKey("default-year-hint"))
            {
                rawYearHintText = yearHintText = messageProps.getString("default-year-hint");
            }
        }

        // Bounds stay strings and are not checked here; the defaults are years 1 and 9999.
        yearStart = (String) controlTemplate.getControlProperty("year-start", "1");
        yearEnd = (String) controlTemplate.getControlProperty("year-end", "9999");
    }

    public String getYearStart()
    {
        return yearStart;
    }

    public String getYearEnd()
    {
        return yearEnd;
    }

    public String getRawDayHintText()
    {
        return rawDayHintText;
    }

    public String getRawMonthHintText()
    {
        return rawMonthHintText;
    }

    public String getRawYearHintText()
    {
        return rawYearHintText;
    }

    public String getDayHintText()
    {
        return dayHintText;
    }

    public String getMonthHintText()
    {
        return monthHintText;
    }

    public String getYearHintText()
    {
        return yearHintText;
    }
}
