/*
 * Binds the shared application context to a servlet container. Resources come through a
 * ServletResourceLoader over the servlet context, the plugin registry starts empty and the default
 * locale is fixed at en-US. It also keeps its own reference to the configuration provider so that
 * callers can reach it.
 */
package com.oracle.determinations.interview.web.common;

import com.oracle.determinations.interview.web.common.resources.ServletResourceLoader;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.plugins.PluginRegistry;

import javax.servlet.ServletContext;

/**
 * The application context of the web interview server: one per web application, over the
 * policy models of its configuration provider and the web application's own resources.
 */
public class WebApplicationContext extends ApplicationContext
{
    /**
     * The same provider passed to the superclass, which keeps its copy private and never exposes
     * it.
     */
    private final RuntimeConfigurationProvider configProvider;

    public WebApplicationContext(ServletContext servletContext, RuntimeConfigurationProvider configProvider)
    {
        super(configProvider, new ServletResourceLoader(servletContext), new PluginRegistry(), "en-US");
        this.configProvider = configProvider;
    }

    /**
     * Interview sessions take their file store and virus scanner from it.
     */
    public RuntimeConfigurationProvider getConfigProvider()
    {
        return configProvider;
    }
}
