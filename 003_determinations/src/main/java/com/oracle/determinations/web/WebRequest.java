/*
 * Describes an incoming HTTP request so callers can read its address parts, headers, cookies,
 * parameters, body and attributes without depending on a particular server API. It also exposes a
 * resource provider for reading resources of the web context.
 */
package com.oracle.determinations.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Interface for encapsulating an incoming web request.
 */
public interface WebRequest {

    public boolean isSecure();

    public String getServerName();

    public String getPathInfo();

    public int getServerPort();

    public String getContextPath();

    public String getServletPath();

    public String getCookie(String name);

    public String getParameter(String name);

    public Map<String, String[]> getParameterMap();

    public String getURI();

    public String getHeader(String name);

    /**
     * Returns every value sent under the header name, where getHeader yields a single string.
     */
    public List<String> getHeaders(String name);

    public String getMethod();

    public BufferedReader getReader() throws IOException;

    public Object getAttribute(String att);

    public void setAttribute(String att, Object value);

    public String getRequestURI();

    public String getRequestURL();

    public String getQueryString();

    public String getRemoteAddr();

    public WebContextResourceProvider getResourceProvider();

}
