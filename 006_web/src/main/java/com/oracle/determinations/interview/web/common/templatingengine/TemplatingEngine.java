/*
 * Wraps one VelocityEngine set up to read templates only through the application's loader.
 * mergeTemplate renders a named template and turns Velocity's not-found and parse exceptions into
 * the runtime's MissingResourceError and ResourceLoadError; evaluate renders template text given
 * as a string. Both copy the properties into a new map for the Velocity context, so the template's
 * own assignments do not reach the caller's property set.
 */
package com.oracle.determinations.interview.web.common.templatingengine;

import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.exceptions.error.ResourceLoadError;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.util.OPAExtendedProperties;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;

/**
 * Merges Velocity templates with a property set. Templates, including those a template parses or
 * includes, are read through the application resource loader's templates path, and are cached
 * only when the loader caches. Property names may contain hyphens, so "$page-json" names the
 * property "page-json".
 */
public class TemplatingEngine
{
    private final VelocityEngine engine;

    public TemplatingEngine(final ApplicationResourceLoader loader)
    {
        engine = new VelocityEngine();
        // Naming a single loader, "app", means Velocity looks nowhere else for templates, not on
        // the classpath or in the file system.
        engine.setProperty("resource.loaders", "app");
        // The instance is passed ready-made, so Velocity uses it as is; that is why its init has
        // nothing to do.
        engine.setProperty("resource.loader.app.instance", new AppTemplateLoader(loader));
        engine.setProperty("resource.loader.app.cache", loader.isCaching());
        engine.setProperty("parser.allow_hyphen_in_identifiers", true);
        engine.setProperty("resource.default_encoding", "UTF-8");
        // init reads the properties set above, so they must all be set before it.
        engine.init();
    }

    /**
     * Merges the named template with the properties. A template that does not exist gives a
     * MissingResourceError, one that does not parse a ResourceLoadError.
     */
    public String mergeTemplate(String templateName, OPAExtendedProperties properties)
    {
        StringWriter out = new StringWriter();
        try
        {
            // The "UTF-8" here matches resource.default_encoding set in the constructor. A
            // not-found exception raised by the loader below, whether the template is absent, null
            // or unreadable, comes back as a MissingResourceError.
            engine.mergeTemplate(templateName, "UTF-8", new VelocityContext(new HashMap<String, Object>(properties)), out);
        }
        catch (ResourceNotFoundException ex)
        {
            throw new MissingResourceError("Template not found: " + templateName);
        }
        catch (ParseErrorException ex)
        {
            throw new ResourceLoadError(templateName, ex);
        }
        return out.toString();
    }

    /**
     * Evaluates template text, such as a message with references to its context, for example
     * "Value $e.message is wrong" with the property "e".
     */
    public String evaluate(OPAExtendedProperties context, String templateText)
    {
        StringWriter out = new StringWriter();
        // "evaluate" is the name Velocity gives this text in its messages. Unlike in
        // mergeTemplate, a parse failure is not translated and reaches the caller as Velocity's
        // own exception.
        engine.evaluate(new VelocityContext(new HashMap<String, Object>(context)), out, "evaluate", templateText);
        return out.toString();
    }

    /**
     * Hands Velocity the templates of the application resource loader.
     */
    private static final class AppTemplateLoader extends ResourceLoader
    {
        private final ApplicationResourceLoader loader;

        AppTemplateLoader(ApplicationResourceLoader loader)
        {
            this.loader = loader;
        }

        @Override
        public void init(ExtProperties configuration)
        {
        }

        @Override
        public Reader getResourceReader(String source, String encoding)
        {
            InputStream in;
            try
            {
                in = loader.getTemplate(source);
            }
            catch (MissingResourceError ex)
            {
                // Translated to Velocity's exception so that mergeTemplate can translate it back;
                // the original's message is kept.
                throw new ResourceNotFoundException(ex.getMessage());
            }
            // A null stream from the loader is treated like an absent template.
            if (in == null)
            {
                throw new ResourceNotFoundException("Template not found: " + source);
            }
            try
            {
                // buildReader decodes with the encoding Velocity passes, which is UTF-8 here.
                return buildReader(in, encoding);
            }
            catch (java.io.IOException ex)
            {
                throw new ResourceNotFoundException("Template can not be read: " + source, ex);
            }
        }

        /**
         * Cached templates are kept for the loader's lifetime, as its other resources are.
         */
        @Override
        public boolean isSourceModified(Resource resource)
        {
            return false;
        }

        @Override
        public long getLastModified(Resource resource)
        {
            // 0 together with the false above means a cached template is never reloaded.
            return 0;
        }
    }
}
