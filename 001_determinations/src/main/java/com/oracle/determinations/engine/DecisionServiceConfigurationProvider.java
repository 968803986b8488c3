package com.oracle.determinations.engine;

import com.oracle.determinations.util.json.JSONObject;

import java.util.concurrent.Future;

/**
 * Supplies the URLs, proxy, authorization headers, permission checks and response cache for
 * outbound decision service calls. Responses are cached as futures, so an entry can be stored
 * before its result arrives.
 */
public interface DecisionServiceConfigurationProvider {
  
  /**
   * Get a cached decision service response
   * @param pServiceURL The decision service url
   * @param pRequest The request key
   * @return the cached response
   */
  public Future<JSONObject> getCachedResponse(String pServiceURL,String pRequest);

  /**
   * Clear a cached response
   */
  public void clearCachedResponse(String pServiceURL,String pRequest);


  /**
   * Set a cached decision service response
   * @param pServiceURL The decision service url
   * @param pFuture The future response to cache
   * @param pRequest The request key
   */
  public void setCachedResponse(String pServiceURL,Future<JSONObject> pFuture,String pRequest);

  /**
   * Set a cached decision service response
   * @param pServiceURL The decision service url
   * @param pFuture The future response to cache
   * @param pRequest The request key
   * @param pCurrentUser The user making the request
   */
  public void setCachedResponse(String pServiceURL,Future<JSONObject> pFuture,String pRequest,String pCurrentUser);

  /**
   * Assert that the specified user has decision service permission with this service
   * @param pServiceURL The decision service url
   * @param pCurrentUser The user making the request
   */
  public void assertDecisionServicePermission(String pServiceURL,String pCurrentUser);
  
  /**
   * Get any security headers required to process a request
   * @param pServiceURL The decision service url
   * @param pCurrentUser The user making the request
   */
  public String[] getAuthorizationHeaders(String pServiceURL,String pCurrentUser);

  /**
   * Get the decision service URL
   * @param pServiceName the decision service name
   * @return the service URL
   */
  public String getDecisionServiceURL(String pServiceName);

  /**
   * Get the decision service URL
   * @param pProjectName the decision service project name
   * @return the service URL
   */
  public String getProjectDecisionServiceURL(String pProjectName);
  
  /**
   * Get any decision service proxy used on outbound calls.
   * @return the proxy string
   */
  public String getDecisionServiceProxy();
}
