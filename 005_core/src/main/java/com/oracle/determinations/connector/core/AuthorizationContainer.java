package com.oracle.determinations.connector.core;

/**
 * An interface used to instruct the interview framework to store
 * authorization information for use by the adapter.
 */
public interface AuthorizationContainer
{
  /**
   * Set the role that was used to access the interview.
   * 
   * @param role The role
   */
  public void setAuthorizedRole(String role);
  
  /**
   * Get the role that was set by calling setAuthorizedRole().
   * 
   * @return The role
   */
  public String getAuthorizedRole();
  
  /**
   * Set the authorized user for the current interview.
   * 
   * @param user The user
   */
  public void setAuthorizedUser(String user);
  
  /**
   * Get the authorized user that was set by calling setAuthorizedUser().
   * 
   * @return The user
   */
  public String getAuthorizedUser();
  
  /**
   * Returns true if the AuthorizationContainer is being used for an agent
   * assisted interview.
   * 
   * @return True if this is an agent interview
   */
  public boolean isAgentInterview();
}
