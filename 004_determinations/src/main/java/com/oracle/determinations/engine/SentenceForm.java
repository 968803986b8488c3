package com.oracle.determinations.engine;

/**
 * Indicates different sentence forms.
 */
public enum SentenceForm {
    /**
     * Basic form of the sentence.
     */
    BASIC("Basic"),

    /**
     * Current form of the sentence.
     */
    CURRENT("Current"),

    /**
     * Construct a question referring to the clause.
     */
    QUESTION("Question"),

    /**
     * Construct a positive sentence from the clause.
     */
    POSITIVE("Positive"),

    /**
     * Construct a negative sentence from the clause.
     */
    NEGATIVE("Negative"),

    /**
     * Construct an uncertain sentence from the clause.
     */
    UNCERTAIN("Uncertain"),

    /**
     * Construct an unknown sentence from the clause.
     */
    UNKNOWN("Unknown"),

    /**
     * Simply use the text phrase.
     */
    TEXT("Text");

    /**
     * The human-readable phrase.
     */
    private final String m_Value;

    /**
     * Construct the enumeration value using the phrase.
     *
     * @param p_Phrase the human-readable phrase.
     */
    SentenceForm(final String p_Phrase) {
        // The phrase is separate from name(). For QUESTION, getName() gives "Question", while
        // name() gives "QUESTION".
        m_Value = p_Phrase;
    }

    /**
     * Gets the human readable sentence form name.
     *
     * @return The name describing the sentence form.
     */
    public String getName() {
        return m_Value;
    }

    /**
     * Gets easily identifiable name for diagnostic purposes.
     *
     * @return The name.
     */
    @Override
    public String toString() {
        // This output is for diagnostics only. CSV and display text use getName(), which for BASIC
        // returns "Basic" rather than "SentenceForm {Basic}".
        return "SentenceForm {" + m_Value + "}";
    }
}
