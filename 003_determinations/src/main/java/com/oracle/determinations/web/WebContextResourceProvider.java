package com.oracle.determinations.web;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Interface to web context resource provider.
 */
public interface WebContextResourceProvider {

    /**
     * Get the URL of a context resource
     *
     * @param resourceName      The name of the context resource.
     * @return                  The URL for the resource.
     * @throws MalformedURLException
     */
    public URL getResource(String resourceName) throws MalformedURLException;

    /**
     * Read content from a context resource
     *
     * @param resourceName      The name of the context resource to read.
     * @return                  The stream with the resource content.
     */
    public InputStream getResourceAsStream(String resourceName);

}
