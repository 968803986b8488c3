/*
 * Captures an interview session as a serialisable snapshot: its locale, its rule session data and
 * the names of the screens it has visited. A new session can later be rebuilt from this snapshot.
 * The snapshot is refused while the source session has an active transaction. When rebuilding,
 * create applies the saved data and then marks each saved screen as visited.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.interview.engine.exceptions.InterviewSerialisationException;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.Serializable;
import java.util.Set;

/**
 * A serialisable version of the current execution state of the {@link InterviewSession}.
 *
 */
public final class SerialInterviewSession implements Serializable {
    private static final long serialVersionUID = 6965095548952966639L;

    private String locale;
    private SerialSessionData sessionData;
    private String[] visitedScreens;

    public SerialInterviewSession(InterviewSession session) {
        // This check runs before anything is captured, so no partial snapshot is built from a
        // session with an open transaction.
        if (session.hasActiveTransaction()) {
            throw new InterviewSerialisationException("Can not serialise Interview Session with currently active transaction.");
        }

        this.locale = session.getLocale();
        this.sessionData = SerialSessionData.extractData(session.getRuleSession());

        Set<String> screens = session.getVisitedScreens();
        // A null screen set is stored as an empty array, so create never has to loop over null.
        if (screens == null) {
            this.visitedScreens = new String[0];
        } else {
            this.visitedScreens = new String[screens.size()];
            // The screens are copied into a plain array, so later changes to the session's set do
            // not affect this snapshot.
            screens.toArray(this.visitedScreens);
        }
    }

    public InterviewSession create(PluginRegistry plugins, RuntimeConfigurationProvider configProvider, InterviewRulebase iRulebase, ExternalEntityHandler queryHandler) {
        // A fresh session is built from the supplied rulebase and the saved locale. Its rule data
        // is restored first, and its visited screens are replayed after that.
        InterviewSession session = new InterviewSession(iRulebase, this.locale, plugins, configProvider, null, queryHandler);

        this.sessionData.applyData(session.getRuleSession());
        for (String s : this.visitedScreens) {
            session.markScreenVisited(s);
        }

        return session;
    }
}
