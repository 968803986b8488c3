package com.oracle.determinations.interview.web.v2_0.controller;

/**
 * Passed to {@link SessionContext#startNewInterview(String, String, java.util.Map, InterviewAuthentication)}.
 * Contains the registered subject as well as user roles and user ID. 
 */
public class InterviewAuthentication
{
	private final String subject;
	private final String userRole;
	private final String userId;
	
	public InterviewAuthentication(String subject, String userRole, String userId)
	{
		this.subject = subject;
		this.userRole = userRole;
		this.userId = userId;
	}
	
	/**
	 * Role and user ID are null, so hasUser and isAgentInterview both return false.
	 */
	public InterviewAuthentication(String subject)
	{
		this(subject, null, null);
	}
	
	public String getSubject() {
		return subject;
	}
	
	/**
	 * True only for the subject "agent-interview" together with a non-blank user ID. A null
	 * subject or an ID of only spaces gives false.
	 */
	public boolean isAgentInterview() 
	{
		return subject != null && subject.equals("agent-interview") && hasUser();
	}
	
	public boolean hasUser() 
	{
		return userId != null && userId.trim().length() > 0;
	}
	
	public String getUserRole() {
		return userRole;
	}

	public String getUserId()
	{
		return userId;
	}
	
}
