/*
 * Combines two layers for one interview: the application resource loader underneath and the
 * rulebase, when there is one, on top. Configuration files are merged key by key, message sets
 * come from a MessageService made per locale, and resource files come from the rulebase alone. The
 * templating engine is only held here for the callers that need it.
 */
package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.io.BufferedResource;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources of one interview: the rulebase's configuration, messages and resource files on
 * top of the application's. The default resource manager has no rulebase and gives the
 * application's alone.
 */
public class ResourceManager
{
    private final ApplicationResourceLoader loader;
    private final InterviewRulebase rulebase;
    private final TemplatingEngine templateEngine;

    public ResourceManager(ApplicationResourceLoader loader, InterviewRulebase rulebase, TemplatingEngine templateEngine)
    {
        this.loader = loader;
        this.rulebase = rulebase;
        this.templateEngine = templateEngine;
    }

    /**
     * Null for the default resource manager.
     */
    public InterviewRulebase getRulebase()
    {
        return rulebase;
    }

    public ApplicationResourceLoader getAppResourceLoader()
    {
        return loader;
    }

    /**
     * The application's configuration of that name with the rulebase's configuration of the same
     * name on top; for example "appearance" reads "appearance.properties" from both. A missing
     * application file is only an error when the rulebase has none either.
     */
    public OPAExtendedProperties getConfiguration(String configName)
    {
        // The rulebase's file is read first so that a missing application file can be excused when
        // the rulebase has one.
        OPAExtendedProperties rulebaseProps = rulebase != null ? rulebase.getConfiguration(configName) : null;
        OPAExtendedProperties props = new OPAExtendedProperties();
        try
        {
            props.combine(loader.getConfiguration(configName));
        }
        catch (MissingResourceError ex)
        {
            // If both files are missing, the application's MissingResourceError goes to the
            // caller. If only the application's is missing, the result is the rulebase's
            // configuration alone.
            if (rulebaseProps == null)
            {
                throw ex;
            }
        }
        if (rulebaseProps != null)
        {
            // Combined last so the rulebase's values replace the application's for the same key.
            props.combine(rulebaseProps);
        }
        return props;
    }

    public MessageService getMessageService(String locale)
    {
        // A new MessageService on each call, sharing this manager's loader and rulebase.
        return new MessageService(loader, rulebase, locale);
    }

    /**
     * A resource file of the rulebase, for example "images/logo.png", or null when there is no
     * rulebase or no such file. A folder, when given, is put in front of the path.
     */
    public BufferedResource getResource(String folder, String path)
    {
        if (rulebase == null)
        {
            return null;
        }
        // With folder "images" and path "logo.png", the rulebase is asked for "images/logo.png"; a
        // null folder passes the path unchanged.
        return rulebase.getResourceFile(folder != null ? folder + "/" + path : path);
    }

    /**
     * The paths of the rulebase's resource files of a MIME type, for example "text/css", in the
     * rulebase's order. Empty without a rulebase.
     */
    public List<String> getResourceNamesByType(String mimeType)
    {
        List<String> names = new ArrayList<String>();
        if (rulebase != null)
        {
            for (String name : rulebase.getResourceFiles())
            {
                // mimeType must not be null and must match the file's type exactly, so "text/css"
                // does not match "text/css; charset=UTF-8".
                if (mimeType.equals(rulebase.getResourceFile(name).getMimeType()))
                {
                    names.add(name);
                }
            }
        }
        return names;
    }

    public TemplatingEngine getTemplateEngine()
    {
        return templateEngine;
    }
}
