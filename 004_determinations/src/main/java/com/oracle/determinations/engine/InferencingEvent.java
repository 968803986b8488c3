package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Relevance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Provides information about a particular step in the inferencing process.
 * These Events are passed to an {@link InferencingListener}.
 *
 * @see InferencingListener
 */
public final class InferencingEvent extends EventObject implements Serializable
{
    // -------------------------------------------------------------------------
    //  Serialization constants
    // -------------------------------------------------------------------------
    /**
     * The serial version UID for this class.
     */
    private static final long serialVersionUID   = 1487192493424059670L;

    // -------------------------------------------------------------------------
    //  Private constants
    // -------------------------------------------------------------------------
    private static final int    INITIAL_STATE    = 0;
    /**
     * Inside an unquoted token: a comma ends it, and a quote opens a quoted section.
     */
    private static final int    TOKEN_STATE      = 1;
    /**
     * Inside quotes, commas are part of the token. A quote switches back to TOKEN_STATE; there is
     * no escape sequence.
     */
    private static final int    QUOTED_TOKEN_STATE = 2;

    /**
     * Shared zero-length result for null or empty parameters, so no new array is allocated.
     */
    private static final String[] EMPTY_PARAMETER_LIST = new String[0];

    // -------------------------------------------------------------------------
    //  Instance data members
    // -------------------------------------------------------------------------
    /**
     * The name of the event.
     */
    private final String                m_Name;
    /**
     * The parameters associated with the name.
     */
    private final String                m_Parameters;
    /**
     * The context in which the event occurs.
     */
    private final transient EntityInstance  m_ContextEntityInstance;
    /**
     * May be null. If the event resulted in a rule firing then this will be the rule that fired.
     */
    private transient AbstractRule m_RuleInferred;


    /**
     * Creates an {@link InferencingEvent}.
     *
     * @param source The object on which the Event initially occurred.
     */
    public InferencingEvent(Object source)
    {
        super(source);
        m_Name = null;
        m_Parameters = null;
        m_ContextEntityInstance = null;
        // With no context instance, getDecisionReport returns null.
        m_RuleInferred = null;
    }


    /**
     * Creates an {@link InferencingEvent}.
     *
     * @param source The object on which the Event initially occurred.
     */
    public InferencingEvent(Object source, String name, String parameters, AbstractRule eventRule, EntityInstance instance)
    {
        super(source);
        m_Name = name;
        m_Parameters = parameters;
        // Both the instance and the rule are transient, so after deserialization they are null and
        // getDecisionReport returns null.
        m_ContextEntityInstance = instance;
        m_RuleInferred = eventRule;
    }


    /**
     * Returns the fired Rule, or null if no Rule was given.
     *
     * @return the {@link AbstractRule} associated with the event or null.
     */
    public AbstractRule getRule()
    {
        return m_RuleInferred;
    }


    /**
     * Returns the event name.
     *
     * @return the name of the event.
     */
    public final String getName()
    {
        return m_Name;
    }


    /**
     * Returns the parameter associated with the name.
     *
     * @return the parameters associated with the event.
     */
    public final String getParameters()
    {
        return m_Parameters;
    }


    public EntityInstance getEntityInstance()
    {
        return m_ContextEntityInstance;
    }


    /**
     * Splits the parameters at commas outside of quotes, in the order they
     * were given.
     *
     * @return the parsed list of parameters, in the order they were defined, or an empty list.
     */
    public String[] getParsedParameters()
    {
        // Null and "" both give the empty array, never null.
        if (m_Parameters == null || m_Parameters.length() == 0)
        {
            return EMPTY_PARAMETER_LIST;
        }

        List<String> parameters = new ArrayList<String>();
        int state = INITIAL_STATE;
        int count = m_Parameters.length();
        int prevPos = 0;
        for (int i=0; i<count; i++)
        {
            char ch = m_Parameters.charAt(i);
            switch (state)
            {
                // Scanning for start of token
                case INITIAL_STATE:
                    // Moves forward on each leading whitespace character, so tokens start at their
                    // first non-space character.
                    prevPos = i;
                    if (ch == '"')
                    {
                        state = QUOTED_TOKEN_STATE;
                    }
                    else if (!Character.isWhitespace(ch))
                    {
                        state = TOKEN_STATE;
                    }
                    break;
                // Scanning within an unquoted token
                case TOKEN_STATE:
                    if (ch == ',')
                    {
                        // The comma is excluded, but trailing spaces and quote characters stay.
                        // For example, a, "b,c" ,d gives a, "b,c" with its trailing space, and d.
                        parameters.add(m_Parameters.substring(prevPos, i));
                        prevPos = i + 1;
                        state = INITIAL_STATE;
                    }
                    else if (ch == '"')
                    {
                        // A quote inside a token opens a quoted section within the same token, so
                        // a"x,y" stays one parameter.
                        state = QUOTED_TOKEN_STATE;
                    }
                    break;
                // Scanning within a quoted token
                case QUOTED_TOKEN_STATE:
                    // An unclosed quote runs to the end, so the rest of the string becomes one
                    // token.
                    if (ch == '"')
                    {
                        state = TOKEN_STATE;
                    }
                    break;
                default:
                    throw new IllegalStateException("Parsed parameter tokenizer reached an unexpected state");
            }
        }
        // Adds the last token. A trailing comma leaves prevPos equal to count, so no empty
        // parameter is added.
        if (prevPos < count)
        {
            parameters.add(m_Parameters.substring(prevPos));
        }

        String[] result = new String[parameters.size()];
        parameters.toArray(result);
        return result;
    }


    /**
     * Returns the decision report defined by this event. This method is
     * equivalent to calling {@link #getDecisionReport(DecisionReportOptions)}
     * with {@link DecisionReportOptions#RELEVANT}.
     *
     * @return a {@link DecisionReportNode} representing a node in the tree (or
     *         null if there is no context).
     */
    public DecisionReportNode getDecisionReport()
    {
        return getDecisionReport(DecisionReportOptions.RELEVANT);
    }


    /**
     * Returns the decision report defined by this rule, using the specified
     * report options.
     *
     * @return a {@link DecisionReportNode} representing a node in the tree (or
     *         null if there is no context).
     *
     * @see DecisionReportOptions
     *
     * @see DecisionReportOptions#getStartDate
     *
     * @see DecisionReportOptions#getEndDate
     */
    public DecisionReportNode getDecisionReport(DecisionReportOptions options)
    {
        // The null-context check comes first, so null options are only rejected when a report
        // would actually be built.
        if (m_ContextEntityInstance == null || m_RuleInferred == null)
        {
            return null;
        }
        else
        {
            if (options == null)
            {
                throw new IllegalArgumentException("decision report options cannot be null");
            }
            // Options are validated before any chaining starts.
            options.validate();

            DecisionReporter reporter = new DecisionReporter(options, true);
            EntityInstance localInstance = m_ContextEntityInstance;
            reporter.startBackwardChain(localInstance);
            // The rule is non-null here, as an event without one returns null above.
            m_RuleInferred.backwardChain(localInstance, reporter,
                                         new Relevance(options.getStartDate(), options.getEndDate()));
            reporter.endBackwardChain();

            return reporter.getRootNode();
        }
    }
}
