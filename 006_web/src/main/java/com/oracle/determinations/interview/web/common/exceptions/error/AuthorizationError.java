package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown in case authorization error occured.
 */
public class AuthorizationError extends WebInterviewException
{
    private static final long serialVersionUID = 6587827587311318488L;

    /**
     * Explanatory human-readable description of the error.
     */
    final static String RAW_MSG = "One or more errors has occurred during authorization.";
    
    final List<LocalizableMessage> hubLogMessages;
    
    final String authProviderName;
    
    final String deploymentName;
    
    /**
     * Constructs the error from Hub error message.
     * @param msg Hub error message
     * @param authProviderName name of the authentication provider
     * @param deploymentName name of the deployment
     */
    public AuthorizationError(LocalizableMessage msg, String authProviderName, String deploymentName)
    {
        // Every instance carries this same fixed message; the specific details are kept in the hub
        // messages and in the provider and deployment names.
        super(RAW_MSG);
        
        // A single message is wrapped in a one-element list, so getHubLogMessages returns a list
        // for both constructors.
        this.hubLogMessages = new ArrayList<>(1);
        this.hubLogMessages.add(msg);
        
        this.authProviderName = authProviderName;
        this.deploymentName = deploymentName;
    }
    
    /**
     * Construct error from list of Hub error messages.
     * @param msgs list of Hub error messages
     * @param authProviderName name of the authentication provider
     * @param deploymentName name of the deployment
     */
    public AuthorizationError(List<LocalizableMessage> msgs, String authProviderName, String deploymentName)
    {
        super(RAW_MSG);
        
        // The list is stored as passed, without copying, so later changes by the caller show
        // through getHubLogMessages, and a null list stays null.
        this.hubLogMessages = msgs;
        
        this.authProviderName = authProviderName;
        this.deploymentName = deploymentName;
    }
    
    /**
     * Access the list of Hub error messages
     * @return list of Hub error messages
     */
    public List<LocalizableMessage> getHubLogMessages()
    {
        return this.hubLogMessages;
    }

    /**
     * Return name of the authentication provider associated with this error.
     * @return name of the authentication provider
     */
    public String getAuthProviderName()
    {
        return this.authProviderName;
    }

    /**
     * Return name of the deployment associated with this error.
     * @return name of the deployment
     */
    public String getDeploymentName()
    {
        return this.deploymentName;
    }
}
