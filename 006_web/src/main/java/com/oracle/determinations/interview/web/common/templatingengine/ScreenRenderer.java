package com.oracle.determinations.interview.web.common.templatingengine;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.RedirectResponse;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.StringUtils;

/**
 * Static helpers that gather the Velocity property set for a page and merge it into "screen.vm".
 */
public final class ScreenRenderer
{

    /**
     * This should be called when a screen is to be rendered within the context of a session. The
     * {@link NativeScreen} must not be null.
     * 
     * @param ctx
     *            the session context from which rendering is occuring
     * @param screen
     *            the screen to render
     * @param postURI
     *            the URL to POST screen data to
     * @param currentRequest
     *            current request URL
     * @param extraProperties
     *            extra properties to be passed to Velocity
     * @return the screen HTML
     */
    public static String getHTMLPage(SessionContext ctx, NativeScreen screen, URI postURI, URI currentRequest, OPAExtendedProperties extraProperties)
    {
        // ctx is dereferenced first, so a null ctx fails with a NullPointerException before either
        // of these checks.
        if (!ctx.hasActiveSession())
        {
            throw new IllegalArgumentException("A screen must be rendered in the context of an an active session");
        }

        if (screen == null)
        {
            throw new IllegalArgumentException("Cannot render null-valued screen.");
        }

        ResourceManager resourceManager = ctx.getResourceManager();
        String template = "interview-content.vm";
        // A new property set is used, so extraProperties itself never receives the "screen" entry.
        OPAExtendedProperties props = new OPAExtendedProperties();
        if (extraProperties != null)
        {
            props.combine(extraProperties);
        }
        props.addProperty("screen", screen);

        return getHTMLPage(ctx, resourceManager, ctx.getInterviewSession().getLocale(), props, template, postURI, currentRequest);
    }


    /**
     * Returns the html page rendered from the "screen.vm" template with the given content template.
     * 
     * @param ctx
     *            the session context from which rendering is occurring
     * @param resourceManager
     *            the resource manager supplying configuration, messages and templates
     * @param locale
     *            the client locale
     * @param extraProperties
     *            extra properties to be passed to Velocity
     * @param contentTemplate
     *            the name of the VM template that provides the content of the page (will be passed to Velocity)
     * @param postURI
     *            the URL to POST screen data to
     * @param currentRequest
     *            the current request URL
     *
     * @return a string representing the HTML page that corresponds to the arguments
     */
    public static String getHTMLPage(SessionContext ctx, ResourceManager resourceManager, String locale,
            OPAExtendedProperties extraProperties, String contentTemplate, URI postURI, URI currentRequest)
    {

        // Properties are added in a fixed order: application basics, caller extras, CSS and JS
        // resource names, post URI, then regional, appearance and messages. Debugger overrides are
        // applied last.
        OPAExtendedProperties properties = getApplicationProperties(ctx, currentRequest);
        properties.combine(extraProperties);
        properties.addProperty("extra-css-files", resourceManager.getResourceNamesByType("text/css"));
        properties.addProperty("extra-js-files", resourceManager.getResourceNamesByType("text/javascript"));

        if (postURI != null)
        {
            properties.addProperty("post-uri", RedirectResponse.makeEncodedURIString(ctx.getVirtualContextPath(), postURI));
        }

        OPAExtendedProperties appearanceProperties = resourceManager.getConfiguration("appearance");
        OPAExtendedProperties messagesProperties = resourceManager.getMessageService(locale).getAllMessageProperties();

        // Both lookups run before either check. A null result from either one stops rendering with
        // a MissingResourceError.
        if (appearanceProperties == null)
        {
            throw new MissingResourceError("Expected styling properties file for Locale '" + locale + "'.");
        }

        if (messagesProperties == null)
        {
            throw new MissingResourceError("Expected message properties or default locale file for Locale '" + locale + "'.");
        }

        // Regional formatting settings are added only when an interview session is active.
        if (ctx.hasActiveSession())
        {

            OPAExtendedProperties formatterProps = resourceManager.getConfiguration("regional");

            properties.combine(formatterProps);
        }

        properties.combine(appearanceProperties);
        properties.combine(messagesProperties);
        properties.addProperty("screen-content-template", contentTemplate);

        // With the compatibility stylesheet, the default "calendar.png" icon is replaced by
        // "calendar1221.png", unless the icon is marked external. getApplicationProperties sets
        // "alternate-css-file" for rulebases released at 12.2.1 or earlier.
        if (properties.containsKey("alternate-css-file") && properties.getString("alternate-css-file").equals("compat1221.css")
                && !properties.getBoolean("calendar-icon-external")
                && properties.containsKey("calendar-icon") && properties.getString("calendar-icon").equals("calendar.png"))
        {
            properties.setProperty("calendar-icon", "calendar1221.png");
        }

        // add session attributes
        if (!ctx.getSessionAttributes().isEmpty())
        {
            properties.addProperty("session-attributes", ctx.getSessionAttributes());
        }
        
        // This runs after every combine, so the debugger values are the last ones written for
        // "debug" and "warn-unsubmitted-pages".
        setDebuggerOverrides(ctx, properties);
        
        TemplatingEngine engine = resourceManager.getTemplateEngine();
        return engine.mergeTemplate("screen.vm", properties);
    }


    /**
     * Alters Velocity template properties for cases where the debugger is enabled: unsubmitted page warnings are
     * turned off and debug mode is indicated.
     * 
     * @param ctx 
     *             the session context
     * @param templateProperties
     *             the input properties to the Velocity template
     */
    private static void setDebuggerOverrides(SessionContext ctx, OPAExtendedProperties templateProperties)
    {
        if (ctx.getApplicationContext().isEnableDebugger())
        {
            templateProperties.setProperty("warn-unsubmitted-pages", "false");
            templateProperties.setProperty("debug", "true");
        }
    }


    /**
     * Get basic properties of the OPA application such as resource paths, application version, etc.
     *
     * @param sessionContext
     *              the session context
     * @param currentRequest
     *              the current request URL
     *              
     * @return a key-value mapping of application properties/attributes
     */
    public static OPAExtendedProperties getApplicationProperties(SessionContext sessionContext, URI currentRequest)
    {
        OPAExtendedProperties properties = new OPAExtendedProperties();

        properties.addProperty("context-root-path", sessionContext.getVirtualContextPath());
        properties.addProperty("static-resources-root", sessionContext.getStaticResourcesRoot());
        properties.addProperty("resources-root", sessionContext.getResourcesRoot(currentRequest));
        properties.addProperty("encoder", new EncodingUtils());
        // "debug" is always present as the string "true" or "false". setDebuggerOverrides writes
        // it again when the debugger is enabled.
        properties.addProperty("debug", sessionContext.getApplicationContext().isEnableDebugger() ? "true" : "false");
        // Without an active session, the application's default locale is used.
        properties.addProperty("locale", sessionContext.hasActiveSession() ? 
                sessionContext.getInterviewSession().getLocale() :
                        sessionContext.getApplicationContext().getDefaultLocale());
        properties.addProperty("version", "12.2.27.34722B");


        // Rulebase entries are added only when the request names a non-empty rulebase. The version
        // and build entries also require an interview session.
        if (currentRequest.getRulebase() != null && currentRequest.getRulebase().length() > 0)
        {
            // Commas are escaped with a backslash, so "a,b" becomes "a\,b".
            properties.addProperty("rulebase", StringUtils.replace(currentRequest.getRulebase(), ",", "\\,"));

            if (sessionContext.getInterviewSession() != null)
            {
                InterviewRulebase rb = sessionContext.getInterviewSession().getRulebase();
                if (rb.getVersion() != null)
                {
                    properties.addProperty("rulebase-version", rb.getVersion());
                }

                // The build time is formatted in ISO form in GMT.
                properties.addProperty("rulebase-build-time", DateTimeFormatter.formatISOGMT(rb.getBuildTime()));
                properties.addProperty("rulebase-release-version", rb.getReleaseVersion());
                properties.addProperty("timeout-warning", sessionContext.getApplicationContext().isTimeoutWarningActive());

                // Rulebases released at 12.2.1 or earlier get the compatibility stylesheet and no theme controls.
                if (VersionUtils.isVersionOrLower(rb.getReleaseVersion(), "12.2.1"))
                {
                    properties.addProperty("alternate-css-file", "compat1221.css");
                    properties.addProperty("disable-theme-controls", "true");
                }
                else
                {
                    // If theme images are present, add CSS that points to them under the resources root.
                    String additionalCSS = "";
                    // Each theme image is checked on its own. The second rule applies only on
                    // screens with a pixel ratio of at least 1.25 or 120dpi.
                    if (null != sessionContext.getResourceManager().getResource(null, "images/theme.png"))
                    {
                       additionalCSS += ".opm-checkbox, .opm-radio { background-image: url(" + sessionContext.getResourcesRoot(currentRequest) + "/images/theme.png)}";
                    }
                    if (null != sessionContext.getResourceManager().getResource(null, "images/theme@2x.png"))
                    {
                       additionalCSS += "@media (-o-min-device-pixel-ratio: 5/4), (-webkit-min-device-pixel-ratio: 1.25), (min-resolution: 120dpi) { .opm-checkbox, .opm-radio { background-image: url(" + sessionContext.getResourcesRoot(currentRequest) + "/images/theme@2x.png); }}";
                    }
                    // The property is added only when at least one theme image was found.
                    if (additionalCSS.length() > 0) {
                        properties.addProperty("additional-css-content", additionalCSS);
                    }
                }
            }
        }

        return properties;
    }

}
