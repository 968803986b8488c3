/*
 * Supplies decision-service URLs, the authorization header and the proxy from three property keys
 * read once in the constructor. Pending responses are kept as Futures in a concurrent map keyed by
 * service name and request text, so a later lookup of the same pair can share one call. Entries
 * leave only through clearCachedResponse.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.util.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Decision service settings read from properties: each service (or project) is reached at
 * {@code <decisionservice.url>/<name>}; {@code decisionservice.authorization}, when set, is sent as
 * the Authorization header, and {@code decisionservice.proxy}, when set, is the outbound proxy.
 * Every deployment may call every service. Responses are cached per service and request for the
 * life of the provider.
 */
public class PropertiesDecisionServiceConfigurationProvider implements DecisionServiceConfigurationProvider {

    public static final String URL_SETTING = "decisionservice.url";

    public static final String AUTHORIZATION_SETTING = "decisionservice.authorization";

    public static final String PROXY_SETTING = "decisionservice.proxy";

    private final String baseURL;

    private final String authorization;

    private final String proxy;

    /**
     * Keys are [service name, request]. List.of refuses null elements and ConcurrentHashMap
     * refuses null values, so null arguments throw NullPointerException.
     */
    private final Map<List<String>, Future<JSONObject>> responses = new ConcurrentHashMap<>();

    public PropertiesDecisionServiceConfigurationProvider(Properties settings) {
        // Missing properties stay null: the URL then fails on lookup, while the other two mean no
        // header and no proxy.
        this.baseURL = settings.getProperty(URL_SETTING);
        this.authorization = settings.getProperty(AUTHORIZATION_SETTING);
        this.proxy = settings.getProperty(PROXY_SETTING);
    }

    // DecisionServiceInvoker passes the request first and the service name after it to the cache
    // methods, the other way round from the interface's parameter names.

    @Override
    public Future<JSONObject> getCachedResponse(String pRequest, String pServiceName) {
        // null when nothing is cached for the pair.
        return this.responses.get(List.of(pServiceName, pRequest));
    }

    @Override
    public void clearCachedResponse(String pRequest, String pServiceName) {
        this.responses.remove(List.of(pServiceName, pRequest));
    }

    @Override
    public void setCachedResponse(String pRequest, Future<JSONObject> pFuture, String pServiceName) {
        this.responses.put(List.of(pServiceName, pRequest), pFuture);
    }

    /**
     * The invoker passes the response's policy ETag as the last argument; it plays no part in the
     * cache key.
     */
    @Override
    public void setCachedResponse(String pRequest, Future<JSONObject> pFuture, String pServiceName, String pETag) {
        // Shares the three-argument entry, so a later call for the same pair overwrites it
        // whatever the ETag.
        setCachedResponse(pRequest, pFuture, pServiceName);
    }

    @Override
    public void assertDecisionServicePermission(String pServiceName, String pCurrentUser) {
    }

    @Override
    public String[] getAuthorizationHeaders(String pServiceName, String pCurrentUser) {
        // Either empty or one name/value pair; the service name and user do not affect it.
        return this.authorization == null ? new String[0] : new String[] {"Authorization", this.authorization};
    }

    @Override
    public String getDecisionServiceURL(String pServiceName) {
        if (this.baseURL == null) {
            throw new RuleScriptException("Error while invoking decision service '" + pServiceName + "'. No decision service URL has been set (" + URL_SETTING + ").");
        }
        // The name is appended after a single '/' as it stands, e.g. base B and name Tax give
        // B/Tax.
        return this.baseURL + "/" + pServiceName;
    }

    @Override
    public String getProjectDecisionServiceURL(String pProjectName) {
        // Projects use the same URL scheme and so the same missing-URL error.
        return getDecisionServiceURL(pProjectName);
    }

    @Override
    public String getDecisionServiceProxy() {
        return this.proxy;
    }
}
