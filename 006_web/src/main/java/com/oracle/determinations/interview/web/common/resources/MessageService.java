/*
 * Builds the message set for one locale on request, reading the application's messages file
 * through the loader and laying the rulebase's messages over it. ResourceManager creates one per
 * locale asked for. Nothing is cached here, so each call asks the loader and the rulebase again.
 */
package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.util.OPAExtendedProperties;

/**
 * The interview messages of one locale: the application's messages file for the locale (or its
 * default messages file), overridden by the messages the rulebase carries for the locale.
 */
public class MessageService
{
    private final ApplicationResourceLoader loader;
    private final InterviewRulebase rulebase;
    private final String locale;

    MessageService(ApplicationResourceLoader loader, InterviewRulebase rulebase, String locale)
    {
        this.loader = loader;
        this.rulebase = rulebase;
        this.locale = locale;
    }

    /**
     * The application's "messages.&lt;locale&gt;" configuration, or "messages.default" when there is
     * none for the locale, with the rulebase's messages for the locale on top. Null when neither the
     * application nor the rulebase has messages.
     */
    public OPAExtendedProperties getAllMessageProperties()
    {
        OPAExtendedProperties appMessages = getAppMessages(locale);
        if (appMessages == null)
        {
            appMessages = getAppMessages("default");
        }
        // A null locale skips the rulebase lookup, and getAppMessages also gives null for it, so
        // only messages.default can apply.
        OPAExtendedProperties rulebaseMessages = rulebase != null && locale != null ? rulebase.getMessages(locale) : null;
        if (appMessages == null && rulebaseMessages == null)
        {
            return null;
        }

        // A fresh set is filled, so neither source object is changed, and the rulebase's messages
        // are combined last so their entries win. For example, with no messages.de, a
        // messages.default file and German rulebase messages, the result is the default file's
        // text with the rulebase's keys replacing it.
        OPAExtendedProperties props = new OPAExtendedProperties();
        if (appMessages != null)
        {
            props.combine(appMessages);
        }
        if (rulebaseMessages != null)
        {
            props.combine(rulebaseMessages);
        }
        return props;
    }

    private OPAExtendedProperties getAppMessages(String messagesLocale)
    {
        if (messagesLocale == null)
        {
            return null;
        }
        try
        {
            return loader.getConfiguration(ApplicationResourceLoader.getResourceBundleName("messages", messagesLocale));
        }
        catch (MissingResourceError ex)
        {
            // Only a missing file counts as "no messages"; any other exception from the loader is
            // not caught.
            return null;
        }
    }
}
