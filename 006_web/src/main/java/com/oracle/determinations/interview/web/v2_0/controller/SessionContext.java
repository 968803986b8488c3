package com.oracle.determinations.interview.web.v2_0.controller;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionInstrumentationDispatchContainer;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlFactory;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;

/**
 * Maintains an interview session and the related resources, such as the current screen, messages, encoders and formatters.
 *
 */
public interface SessionContext extends EventDispatchContainer, InterviewSessionInstrumentationDispatchContainer
{
	ControlFactory getControlFactory();
	
	/**
	 * getInterviewProps reads the session locale from this only after hasActiveSession returns
	 * true.
	 */
	InterviewSession getInterviewSession();
	
	/**
	 * iAuth carries the subject, role and user ID. A subject-only InterviewAuthentication has no
	 * user, so it never counts as an agent interview.
	 */
	TransactionResult startNewInterview(String rulebaseUri, String locale, Map<String, String> attributes, InterviewAuthentication iAuth);
	
	TransactionResult changeLanguage(String locale);
	
	TransactionResult restartSession();
	
	TransactionResult doConnectorSubmit(InterviewScreen screen);
	
	RestoredSession restoreFromCheckpoint(InterviewRulebase rb, String rulebaseStamp, InputStream in, Map<String, String> attributes, InterviewAuthentication iAuth);
			
	TransactionResult connectorCheckpointSession(InterviewGoal fenceGoal, boolean returnGoal);

	Formatter getFormatter();
	
	DataAdaptor getDataAdaptor();
	
	/**
	 * Callers check this before using the interview session. JSONConfigWriter falls back to the
	 * application default locale when it is false.
	 */
	boolean hasActiveSession();
	
	/**
	 * This holds the same screen names that markVisitedScreen records and hasVisitedScreen tests.
	 */
	HashSet<String> getVisitedScreens();
	
	/**
	 * Returns a map of IDs to plain text captcha answers
	 */
	Map<String, String> getCaptchaAnswers();
	
	Map<String, String> getSessionAttributes();
	
	void setAuthorizedUser(String username);
	
	String getAuthorizedUser();
	
	/** This is the number of seconds until the session expires. */
	int getInterviewTimeout();
	
	ApplicationContext getApplicationContext();
	
	void destroySession();
	
	@Deprecated
	ResourceManager getResourceManager();

	MessageService getMessageService();
	
	boolean isCaptchaComplete(CaptchaInterviewControl captchaCtl);
	
	void markCaptchaComplete(CaptchaInterviewControl captchaCtl);
	
	HashSet<String> getCompletedCaptchas();
	
	void setCompletedCaptchas(HashSet<String> completed);
	
	String getInterviewFence();
	
	void setInterviewFence(String dataFence);
	
	boolean hasVisitedScreen(String name);
	
	void markVisitedScreen(String name);
	
	String constructDocumentURI(String pageName, String refType, String refID, String refName, String refResponse);
	
	/**
	 * Returns the path to the shared static resources space for plugins (e.g., static files shared between
	 * rulebases and locales), without trailing slash.
	 * 
	 * @return URL path to the static resource directory, relative to the application root, with a leading but not trailing slash
	 */
	String getStaticResourcesRoot();

	/**
	 * Returns the path to where static resources, such as images, for the given URI are hosted, without trailing slash.
	 * Useful when referencing an image that is specific to a given rulebase, version and locale.
	 * 
	 * @param uri URI indicating the rulebase/version/locale for which static files need to be obtained
	 * @return URL path to the static resource directory, relative to the application root, with a leading but not trailing slash
	 */
	@Deprecated
	String getResourcesRoot(URI uri);
	
	/**
	 * This value is written as "contextPath" in the interview config and is the base of the
	 * generated resource path. A change here moves every resource URL the client builds.
	 */
	String getVirtualContextPath();
	
	String getContextPath();
	
	String getUid();
	
}
