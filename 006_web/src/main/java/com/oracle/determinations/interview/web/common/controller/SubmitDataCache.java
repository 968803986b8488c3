/*
 * Holds one submit's entered form values, new uploads, errors and warnings together with the id of
 * the screen they came from, so the screen can be drawn again with what the user typed. Every
 * field is set once in the constructor and only read afterwards.
 */
package com.oracle.determinations.interview.web.common.controller;

import java.util.List;
import java.util.Map;

/**
 * What was entered on a screen and the errors and warnings its submit gave, kept so the screen can
 * be shown again as it was entered: the form values by parameter name and the new uploads by
 * control id.
 */
public class SubmitDataCache
{
    private final List errors;
    private final List warnings;
    private final Map values;
    private final Map newAttachments;
    private final String screenId;

    /**
     * Stores the given lists and maps themselves, not copies, so later changes by the caller show
     * through the getters.
     */
    public SubmitDataCache(List errors, List warnings, Map values, Map newAttachments, String screenId)
    {
        this.errors = errors;
        this.warnings = warnings;
        this.values = values;
        this.newAttachments = newAttachments;
        this.screenId = screenId;
    }

    public List getErrors()
    {
        return errors;
    }

    public List getWarnings()
    {
        return warnings;
    }

    public Map getValues()
    {
        return values;
    }

    /**
     * Control id to the list of WebInterviewFileUpload not yet stored.
     */
    public Map getNewAttachments()
    {
        return newAttachments;
    }

    public String getScreenId()
    {
        return screenId;
    }
}
