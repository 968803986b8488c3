package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.interview.engine.exceptions.InterviewSerialisationException;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.Serializable;

/**
 * A serial form of an interview session that can be written out to
 * a stream and loaded again later.
 */
public final class SerialInterviewSession implements Serializable {
	/**
	 * Fixed so that forms written earlier can still be read. Changing it makes them fail to
	 * deserialise.
	 */
	private static final long serialVersionUID = 6965095548952966639L;
	
	private String locale;
	private SerialSessionData sessionData;
	
	public SerialInterviewSession(InterviewSession session) {
		// A session in the middle of a transaction cannot be captured.
		if (session.hasActiveTransaction()) {
			throw new InterviewSerialisationException("Can not serialise Interview Session with currently active transaction.");
		}
		this.locale = session.getLocale();
		this.sessionData = SerialSessionData.extractData(session.getRuleSession());
	}
	
	/**
	 * Reconstitute an interview session from this serial form.
	 */
	public InterviewSession create(PluginRegistry plugins, RuntimeConfigurationProvider configProvider, 
								   InterviewRulebase iRulebase, ExternalEntityHandler queryHandler) {
		// The rulebase, plugins and configuration are not part of the serial form. The caller
		// supplies them, and only the locale and rule-session data are restored.
		InterviewSession session = new InterviewSession(iRulebase, this.locale, plugins, configProvider, null, queryHandler);
		this.sessionData.applyData(session.getRuleSession());
		return session;
	}
	
}
