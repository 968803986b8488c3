/*
 * Enumerates the client interface services and maps each to an external string name. toString and
 * fromString convert in both directions, so a value printed with toString parses back to the same
 * constant. The built-in valueOf expects constant names such as WEB_INTERVIEW, whereas fromString
 * expects names such as webInterview.
 */
package com.oracle.determinations.util.configuration;

/**
 * Identifies a specific client interface service.
 */
public enum DeploymentService{
	/**
	 * The interview.html service
	 */
	INTERVIEW("interview"),
	/**
	 * The webInterview service
	 */
	WEB_INTERVIEW("webInterview"), 
	/**
	 * The mobile W2H service
	 */
	MOBILE("mobile"),
	/**
	 * The embedjs service
	 */
	EMBEDJS("embedjs"), 
	/**
	 * The assessServices REST service
	 */
	ASSESS_SERVICES("assessServices"), 
	/**
	 * The interviewService REST service
	 */
	INTERVIEW_SERVICE("interviewService"), 
	/**
	 * The swagger assess service
	 */
	SWAGGER_ASSESS("swaggerAssess"),
	/**
	 * The chat service
	 */
	CHATSERVICE("chatservice"),
	/**
	 * The data-services SOAP registry service
	 */
	DS_SOAP_REGISTRY("dsSoapRegistry");
	
	
	/**
	 * External name returned by toString and matched by fromString; it is separate from the enum's
	 * own name().
	 */
	private final String name;
	
	private DeploymentService(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Matching is exact and case-sensitive: webInterview gives WEB_INTERVIEW, while WebInterview
	 * and null both fall through to the exception. Each constant is checked by its own branch, so
	 * a new constant also needs a branch here.
	 */
	public static DeploymentService fromString(String service) {
		if (INTERVIEW.name.equals(service)) {
			return INTERVIEW;
		}
		if (WEB_INTERVIEW.name.equals(service)) {
			return WEB_INTERVIEW;
		}
		if (MOBILE.name.equals(service)) {
			return MOBILE;
		}
		if (EMBEDJS.name.equals(service)) {
			return EMBEDJS;
		}		
		if (ASSESS_SERVICES.name.equals(service)) {
			return ASSESS_SERVICES;
		}		
		if (INTERVIEW_SERVICE.name.equals(service)) {
			return INTERVIEW_SERVICE;
		}		
		if (SWAGGER_ASSESS.name.equals(service)) {
			return SWAGGER_ASSESS;
		}		
		if (CHATSERVICE.name.equals(service)) {
			return CHATSERVICE;
		}		
		if (DS_SOAP_REGISTRY.name.equals(service)) {
			return DS_SOAP_REGISTRY;
		}		
		throw new IllegalArgumentException("Unrecognised service: "+service);
	}
}
