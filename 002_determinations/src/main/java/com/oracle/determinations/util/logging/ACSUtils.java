package com.oracle.determinations.util.logging;

import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilities that make interacting with ACS easier
 *
 */
public class ACSUtils {
	// Constants
	public static final String ACS_SESSION_ID_SESSION_KEY = "opa.ACS-Session-ID";
	private static final Logger LOGGER = LogManager.getLogger(ACSUtils.class);
	private static final String SUBJECT_PREFIX_AGENT = "agent-";
	private static final String SUBJECT_PREFIX_OPA_USER = "opa-user-";
	private static final String SUBJECT_PREFIX_EMPLOYEE = "employee-";
	
	// Product
	public static final String PRODUCT_WEB_DETERMINATIONS = "web-determinations";
	public static final String PRODUCT_DETERMINATIONS_SERVER = "determinations-server";

	// Subjects
	public static final String SUBJECT_INTERVIEW = "interview";
	/**
	 * Resolves to "agent-interview"; the OPA user and employee forms below follow the same prefix
	 * pattern.
	 */
	public static final String SUBJECT_AGENT_INTERVIEW = SUBJECT_PREFIX_AGENT + SUBJECT_INTERVIEW;
	public static final String SUBJECT_OPA_USER_INTERVIEW = SUBJECT_PREFIX_OPA_USER + SUBJECT_INTERVIEW;
	public static final String SUBJECT_EMPLOYEE_INTERVIEW = SUBJECT_PREFIX_EMPLOYEE + SUBJECT_INTERVIEW;

	// Verbs
	public static final String VERB_STARTSESSION = "startsession" ;
	public static final String VERB_JS_SESSION = "remotesession" ;
	public static final String VERB_INVESTIGATE = "investigate"; 
	public static final String VERB_DOCUMENT = "document";
	public static final String SUBJECT_PAGE = "page";
	public static final String SUBJECT_AGENT_PAGE = SUBJECT_PREFIX_AGENT + SUBJECT_PAGE;
	public static final String SUBJECT_OPA_USER_PAGE = SUBJECT_PREFIX_OPA_USER + SUBJECT_PAGE;
	public static final String SUBJECT_EMPLOYEE_PAGE = SUBJECT_PREFIX_EMPLOYEE + SUBJECT_PAGE;

	public static final String VERB_VIEW = "view";

	// Verbs/Objects Other
	public static final String SUBJECT_WEB_SERVICE = "web-service";
	public static final String VERB_ANSWER = "answer";
	public static final String VERB_ASSESS = "assess";
	public static final String SUBJECT_ASSESSMENT_API = "assessment-api";
	public static final String VERB_BATCH = "batch";
	public static final String VERB_SWAGGER = "swagger";
	public static final String OBJECT_TEN_THOUSAND = "TenThousand";
	public static final String OBJECT_ONE_THOUSAND = "OneThousand";
	public static final String OBJECT_ONE_HUNDRED = "OneHundred";
	public static final String OBJECT_TEN = "Ten";
	public static final String OBJECT_ONE = "One";
	
	// Conversational Flows 
	public static final String SUBJECT_PREFIX_CHATBOT = "chat-";
	
	public static final String SUBJECT_CHAT_INTERVIEW = SUBJECT_PREFIX_CHATBOT + SUBJECT_INTERVIEW;
	public static final String SUBJECT_CHAT_PAGE = SUBJECT_PREFIX_CHATBOT + SUBJECT_PAGE;
	
	/**
	 * Resolves to "chat-employee-". Such subjects match isACSChatSubject and
	 * isACSChatEmployeeSubject but not isACSEmployeeSubject, because that check looks only at the
	 * start of the string.
	 */
	public static final String SUBJECT_PREFIX_CHATBOT_EMPLOYEE = SUBJECT_PREFIX_CHATBOT + SUBJECT_PREFIX_EMPLOYEE;

	public static final String SUBJECT_CHAT_EMPLOYEE_INTERVIEW = SUBJECT_PREFIX_CHATBOT_EMPLOYEE + SUBJECT_INTERVIEW;
	public static final String SUBJECT_CHAT_EMPLOYEE_PAGE = SUBJECT_PREFIX_CHATBOT_EMPLOYEE + SUBJECT_PAGE;
	
	
	// Embedded Models
	public static final String SUBJECT_EMBEDDED_MODEL = "embedded-model";
	public static final String VERB_GENERATE = "generate";
	public static final String VERB_ACTIVE = "active";

	public static final String HEADER_FORWARDED_FOR = "X-Forwarded-For";
	public static final String HEADER_USER_AGENT = "User-Agent";
	public static final String HEADER_REFERRER = "Referrer";

	
	/**
	 * Holds only constants and static helpers, so it is never instantiated.
	 */
	private ACSUtils() {
	}
	
	/**
	 * Check whether the specified subject is an agent interview. This is a quick and easy check based only on the subject prefix.
	 * 
	 * @param subject The subject
	 * 
	 * @return <code>true</code> if the subject starts with "agent-"
	 */
	public static boolean isACSAgentSubject(final String subject) {
		// A null subject is never treated as a match by any of these prefix checks.
		return subject != null && subject.startsWith(SUBJECT_PREFIX_AGENT);
	}

	/**
	 * Check whether the specified subject is for an OPA User. This is a quick and easy check based only on the subject prefix.
	 * 
	 * @param subject The subject
	 * 
	 * @return <code>true</code> if the subject starts with "opa-user-"
	 */
	public static boolean isACSOpaUserSubject(final String subject) {
		return subject != null && subject.startsWith(SUBJECT_PREFIX_OPA_USER);
	}

	/**
	 * Check whether the specified subject is for an OPA Employee. This is a quick and easy check based only on the subject prefix.
	 * 
	 * @param subject The subject
	 * 
	 * @return <code>true</code> if the subject starts with "employee-"
	 */
	public static boolean isACSEmployeeSubject(final String subject) {
		return subject != null && subject.startsWith(SUBJECT_PREFIX_EMPLOYEE);
	}

	/**
	 * Check whether the specified subject is for an OPA Chatbot. Note that this method simply checks whether the subject starts with "chat-".
	 * 
	 * @param subject The subject
	 * 
	 * @return <code>true</code> if the subject is for an OPA Chatbot.
	 */
	public static boolean isACSChatSubject(final String subject) {
		return subject != null && subject.startsWith(SUBJECT_PREFIX_CHATBOT);
	}

	/**
	 * Check whether the specified subject is for an OPA Employee only Chatbot. This is a quick and easy check based only on the subject prefix.
	 * 
	 * @param subject The subject
	 * 
	 * @return <code>true</code> if the subject starts with "chat-employee-"
	 */
	public static boolean isACSChatEmployeeSubject(final String subject) {
		return subject != null && subject.startsWith(SUBJECT_PREFIX_CHATBOT_EMPLOYEE);
	}

	/**
	 * Get the ACS Session ID. Note that this will generate one if it has not already been calculated.
	 * 
	 * @param session The current HTTP session
	 * 
	 * @return The ACS Session ID
	 */
	public static String getACSSessionId(final HttpSession session) {
		// The session must be non-null. The id is cached on the session under
		// ACS_SESSION_ID_SESSION_KEY.
		String sessionId = (String) session.getAttribute(ACS_SESSION_ID_SESSION_KEY);
		// A blank or whitespace-only stored value is regenerated, the same as a missing one.
		if (sessionId == null || sessionId.trim().length() < 1) {
			// A name-based UUID of the HTTP session id always gives the same value for the same
			// id. With the dashes removed, 36 characters become 32 hex characters. getBytes uses
			// the platform default charset.
			sessionId = UUID.nameUUIDFromBytes(session.getId().getBytes()).toString().replace("-", "");
			// Storing the value lets later calls return it without hashing again.
			session.setAttribute(ACS_SESSION_ID_SESSION_KEY, sessionId);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("New ACS session id generated and stored against HTTP session: " + sessionId);
			}
		}
		return sessionId;
	}

}
