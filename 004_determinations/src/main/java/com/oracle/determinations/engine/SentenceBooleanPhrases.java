package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * Stores the phrases for the different sentence forms of boolean-typed sentence clauses.
 */
final class SentenceBooleanPhrases implements Serializable {

    /**
     * Basic form of the phrase.
     */
    private String m_Basic;

    /**
     * Positive form of the phrase.
     */
    private String m_Positive;

    /**
     * Question form of the phrase.
     */
    private String m_Question;

    /**
     * Negative form of the phrase.
     */
    private String m_Negative;

    /**
     * Uncertain form of the phrase.
     */
    private String m_Uncertain;

    /**
     * The alternative "second person" phrase sets; never <code>null</code>.
     */
    private Map<String, SentenceBooleanPhrases> m_SecondPersonText = Collections.emptyMap();

    /**
     * The fixed serialVersionUID keeps stored serialized instances readable. Changing it makes
     * previously serialized phrase sets fail to deserialize.
     */
    private static final long serialVersionUID = -3498468064051910520L;

    /**
     * Construct the phrase set.
     */
    protected SentenceBooleanPhrases() {
    }

    /**
     * @return the basic form of the phrase
     */
    public String getBasic() {
        return m_Basic;
    }

    /**
     * @param basic the basic form of the phrase
     */
    public void setBasic(final String basic) {
        m_Basic = basic;
    }

    /**
     * @return the positive form of the phrase
     */
    protected String getPositive() {
        return m_Positive;
    }

    /**
     * @param positive the positive form of the phrase
     */
    protected void setPositive(final String positive) {
        m_Positive = positive;
    }

    /**
     * @return the question form of the phrase
     */
    protected String getQuestion() {
        return m_Question;
    }

    /**
     * @param question the question form of the phrase
     */
    protected void setQuestion(final String question) {
        m_Question = question;
    }

    /**
     * @return the negative form of the phrase
     */
    protected String getNegative() {
        return m_Negative;
    }

    /**
     * @param negative the negative form of the phrase
     */
    protected void setNegative(final String negative) {
        m_Negative = negative;
    }

    /**
     * @return the uncertain form of the phrase
     */
    protected String getUncertain() {
        return m_Uncertain;
    }

    /**
     * @param uncertain the uncertain form of the phrase
     */
    protected void setUncertain(final String uncertain) {
        m_Uncertain = uncertain;
    }

    /**
     * Gets the "2nd-person"-text phrase sets.
     *
     * @return map of second person text phrase sets
     */
    public Map<String, SentenceBooleanPhrases> getSecondPersonText() {
        return m_SecondPersonText;
    }

    /**
     * <p>Sets the "2nd-person"-text phrase sets.</p>
     * <p>This map is never <code>null</code> and an empty map means there is no alternative text.</p>
     *
     * @param secondPersonText map of second person text phrase sets
     * @throws NullPointerException if <code>secondPersonText</code> is <code>null</code>
     */
    public void setSecondPersonText(final Map<String, SentenceBooleanPhrases> secondPersonText) {
        // ensure the map is never null
        if (secondPersonText == null) {
            throw new NullPointerException("Second person text map cannot be null");
        }
        // The caller's map is kept by reference. Later changes to it show through this object, its
        // equals() and its hashCode().
        m_SecondPersonText = secondPersonText;
    }

    /**
     * @param o the reference object with which to compare
     * @return true if the object is equivalent to this one; false otherwise
     * @see Object#equals
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final SentenceBooleanPhrases that = (SentenceBooleanPhrases) o;

        // m_Basic takes no part in equals() or hashCode(). Two sets that differ only in basic form
        // compare equal. The two methods must be changed together to stay consistent.
        if ((m_Negative != null) ? !m_Negative.equals(that.m_Negative) : (that.m_Negative != null)) {
            return false;
        }
        if ((m_Positive != null) ? !m_Positive.equals(that.m_Positive) : (that.m_Positive != null)) {
            return false;
        }
        if ((m_Question != null) ? !m_Question.equals(that.m_Question) : (that.m_Question != null)) {
            return false;
        }
        // No null guard is needed because the setter rejects null and the field starts as an empty
        // map. Nested phrase sets are compared recursively through the map.
        if (!m_SecondPersonText.equals(that.m_SecondPersonText)) {
            return false;
        }
        return (m_Uncertain == null) ? (that.m_Uncertain == null) : m_Uncertain.equals(that.m_Uncertain);
    }

    /**
     * @return A hash code value for this object.
     * @see Object#hashCode
     */
    @Override
    public int hashCode() {
        int result;
        // Fields are combined in the order positive, question, negative, uncertain, then the map,
        // each step multiplying by 31. A null field contributes 0.
        result = (m_Positive != null) ? m_Positive.hashCode() : 0;
        result = (31 * result) + ((m_Question != null) ? m_Question.hashCode() : 0);
        result = (31 * result) + ((m_Negative != null) ? m_Negative.hashCode() : 0);
        result = (31 * result) + ((m_Uncertain != null) ? m_Uncertain.hashCode() : 0);
        result = (31 * result) + m_SecondPersonText.hashCode();
        return result;
    }

    /**
     * For debugging.
     * @return detail string
     */
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer(90);
        buffer.append("SentenceBooleanPhrases { ");
        buffer.append("positive = ");
        buffer.append(m_Positive);
        buffer.append(" ; question = ");
        buffer.append(m_Question);
        buffer.append(" ; negative = ");
        buffer.append(m_Negative);
        buffer.append(" ; uncertain = ");
        buffer.append(m_Uncertain);
        // The second-person part appears only when alternatives exist. An empty map leaves the
        // output unchanged.
        if (!m_SecondPersonText.isEmpty()) {
            buffer.append(" ; second-person text = ");
            buffer.append(m_SecondPersonText.toString());
        }
        buffer.append(" }");
        return buffer.toString();
    }
}
