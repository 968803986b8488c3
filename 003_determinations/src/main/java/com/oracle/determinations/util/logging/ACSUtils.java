/*
 * Supplies the values that ACS log records carry: a per-session ACS id kept as an HTTP session
 * attribute, subject and verb strings built from shared prefixes, request headers copied into a
 * LogRecord, and a salted digest of a user identity. All members are static. The only mutable
 * state is the digest encoder, which is looked up once when the class initializes and reused by
 * encodeIdentity. getACSSessionId both reads and writes the session attribute, so after the first
 * call every call for the same session returns the stored value.
 */
package com.oracle.determinations.util.logging;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilities for ACS logging: session ids, request details and identity encoding.
 */
public class ACSUtils {

	/**
	 * Session attribute name under which getACSSessionId caches the id it generates; any code that
	 * reads that id from the session must use the same key.
	 */
	public static final String ACS_SESSION_ID_SESSION_KEY = "opa.ACS-Session-ID";

	private static final Logger LOGGER = LogManager.getLogger(ACSUtils.class);

	/**
	 * The prefixes stay private, and callers use the subjects composed from them; for example,
	 * SUBJECT_AGENT_PAGE is "agent-page".
	 */
	private static final String SUBJECT_PREFIX_AGENT = "agent-";
	private static final String SUBJECT_PREFIX_OPA_USER = "opa-user-";
	private static final String SUBJECT_PREFIX_EMPLOYEE = "employee-";
	public static final String PRODUCT_WEB_DETERMINATIONS = "web-determinations";
	public static final String PRODUCT_DETERMINATIONS_SERVER = "determinations-server";

	//fixed Verbs and Subjects
	public static final String SUBJECT_INTERVIEW = "interview";
	public static final String SUBJECT_AGENT_INTERVIEW = SUBJECT_PREFIX_AGENT + "interview";
	public static final String SUBJECT_OPA_USER_INTERVIEW = SUBJECT_PREFIX_OPA_USER + "interview";
	public static final String SUBJECT_EMPLOYEE_INTERVIEW = SUBJECT_PREFIX_EMPLOYEE + "interview";

	public static final String VERB_STARTSESSION = "startsession";
	public static final String VERB_INVESTIGATE = "investigate";
	public static final String VERB_DOCUMENT = "document";

	public static final String SUBJECT_PAGE = "page";
	public static final String SUBJECT_AGENT_PAGE = SUBJECT_PREFIX_AGENT + "page";
	public static final String SUBJECT_OPA_USER_PAGE = SUBJECT_PREFIX_OPA_USER + "page";
	public static final String SUBJECT_EMPLOYEE_PAGE = SUBJECT_PREFIX_EMPLOYEE + "page";

	public static final String VERB_VIEW = "view";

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

	public static final String SUBJECT_PREFIX_CHATBOT = "chat-";
	public static final String SUBJECT_CHAT_INTERVIEW = SUBJECT_PREFIX_CHATBOT + "interview";
	public static final String SUBJECT_CHAT_PAGE = SUBJECT_PREFIX_CHATBOT + "page";

	/**
	 * Joins two prefixes into "chat-employee-", so SUBJECT_CHAT_EMPLOYEE_INTERVIEW is
	 * "chat-employee-interview".
	 */
	public static final String SUBJECT_PREFIX_CHATBOT_EMPLOYEE = SUBJECT_PREFIX_CHATBOT + SUBJECT_PREFIX_EMPLOYEE;
	public static final String SUBJECT_CHAT_EMPLOYEE_INTERVIEW = SUBJECT_PREFIX_CHATBOT_EMPLOYEE + "interview";
	public static final String SUBJECT_CHAT_EMPLOYEE_PAGE = SUBJECT_PREFIX_CHATBOT_EMPLOYEE + "page";

	public static final String SUBJECT_EMBEDDED_MODEL = "embedded-model";
	public static final String VERB_GENERATE = "generate";

	public static final String VERB_ACTIVE = "active";

	public static final String HEADER_FORWARDED_FOR = "X-Forwarded-For";

	public static final String HEADER_USER_AGENT = "User-Agent";

	public static final String HEADER_REFERRER = "Referer";

	/**
	 * Read next to the socket address in captureRequestDetails, so the record keeps both the
	 * direct peer and the address this header reports.
	 */
	public static final String HEADER__OWD_PROXY_REMOTE = "X-OWD-Proxy-Remote-Address";

	/**
	 * Appended to every identity before hashing, so the digest differs from one taken over the
	 * identity alone.
	 */
	private static final String ID_SALT = "ID_SALT_PLACEHOLDER";

	/**
	 * Set once by the static block and shared by every encodeIdentity call.
	 */
	private static Encoder encoder;

	static {
		// A failed lookup is logged rather than rethrown, so the class still initializes and the
		// session and request helpers stay usable.
		try {
			encoder = EncoderFactory.getMDEncoder("MD5");
		} catch (final Exception ex) {
			LOGGER.error("Unable to get MD5 encoder");
		}
	}

	/**
	 * Prevents instances, since every member is static.
	 */
	private ACSUtils() {
	}

	/**
	 * Retrieves the existing "ACS-Session-ID" value from the HTTP session if set.
	 * Otherwise generate a new "ACS-Session-ID" based on the HTTP session ID, and set it against the HTTP session.
	 * @param session The HTTP session.
	 * @return String The ACS-Session-ID.
	 */
	public static String getACSSessionId(HttpSession session) {
		// If a value under this key is not a String, the cast throws ClassCastException.
		String sessionId = (String) session.getAttribute(ACS_SESSION_ID_SESSION_KEY);

		// A value that is only whitespace counts as missing, so a blank attribute is replaced
		// rather than returned.
		if (sessionId == null || sessionId.trim().length() < 1) {
			// nameUUIDFromBytes derives a name-based UUID from the bytes of the container session
			// id, so the same session id always yields the same value. Removing the four dashes
			// turns the 36-character form into 32 hex digits. The bytes come from the platform
			// default charset.
			sessionId = UUID.nameUUIDFromBytes(session.getId().getBytes()).toString().replace("-", "");
			session.setAttribute(ACS_SESSION_ID_SESSION_KEY, sessionId);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("New ACS session id generated and stored against HTTP session: " + sessionId);
			}
		}
		return sessionId;
	}

	/**
	 * Copies into the record the remote address, the proxy address header, X-Forwarded-For,
	 * User-Agent, Referer and the request URL, which excludes the query string. getHeader returns
	 * null for any header the request lacks, and those nulls are passed straight to the setters.
	 */
	public static void captureRequestDetails(LogRecord result, HttpServletRequest request) {
		result.setIpSender(request.getRemoteAddr(), request.getHeader(HEADER__OWD_PROXY_REMOTE));
		result.setIpForwardedFor(request.getHeader(HEADER_FORWARDED_FOR));
		result.setUserAgent(request.getHeader(HEADER_USER_AGENT));
		result.setReferrer(request.getHeader(HEADER_REFERRER));
		result.setUrl(request.getRequestURL().toString());
	}

	/**
	 * Hashes the identity with the salt appended, using the encoder set up by the static block. A
	 * null identity becomes the text "null" before the salt, through Java string concatenation.
	 */
	public static String encodeIdentity(String identity) throws HubEncodingException {
		return encoder.encodeToString(identity + ID_SALT);
	}

}
