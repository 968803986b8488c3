/*
 * Supplies the base loader's file access from the servlet context, with paths under the web
 * application's root. An absent file becomes a MissingResourceError, and an unknown date becomes
 * 0.
 */
package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;

import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletContext;

/**
 * Reads the application's resources, templates and configuration from the web application,
 * under WEB-INF/resources, WEB-INF/templates and WEB-INF/config.
 */
public class ServletResourceLoader extends ApplicationResourceLoader
{
    private final ServletContext servletContext;

    public ServletResourceLoader(ServletContext servletContext)
    {
        super(true, "/WEB-INF/resources", "/WEB-INF/templates", "/WEB-INF/config");
        this.servletContext = servletContext;
    }

    @Override
    protected InputStream getFile(String path)
    {
        // getResourceAsStream returns null when no resource is at the path, which is turned into
        // the MissingResourceError that callers catch.
        InputStream in = servletContext.getResourceAsStream(path);
        if (in == null)
        {
            throw new MissingResourceError("Resource not found: " + path);
        }
        return in;
    }

    @Override
    protected long getLastModified(String path)
    {
        try
        {
            URL url = servletContext.getResource(path);
            // 0 stands for "unknown", as URLConnection itself returns when it has no date; any
            // failure opening the connection gives 0 too.
            return url != null ? url.openConnection().getLastModified() : 0;
        }
        catch (Exception ex)
        {
            return 0;
        }
    }
}
