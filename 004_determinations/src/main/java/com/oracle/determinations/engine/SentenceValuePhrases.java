/*
 * Holds the phrasing for one non-boolean attribute: basic, positive, question, uncertain, unknown
 * and free text strings, plus second-person variants keyed by attribute id that use this same
 * class. The loader fills it through the setters one child element at a time. The second-person
 * map starts as the empty map from Collections.emptyMap() and can be replaced but never set to
 * null. equals, hashCode and toString rely on that and use it without null checks. Equality and
 * hashing cover every field except m_Basic.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

final class SentenceValuePhrases implements Serializable
{
    /**
     * Default constructor.
     */
    public SentenceValuePhrases()
    {
    }

    public String getBasic()
    {
        return m_Basic;
    }

    public void setBasic(String m_Basic)
    {
        this.m_Basic = m_Basic;
    }

    public String getPositive()
    {
        return m_Positive;
    }

    public void setPositive(String m_Positive)
    {
        this.m_Positive = m_Positive;
    }

    public String getUncertain()
    {
        return m_Uncertain;
    }

    public void setUncertain(String m_Uncertain)
    {
        this.m_Uncertain = m_Uncertain;
    }

    public String getUnknown()
    {
        return m_Unknown;
    }

    public void setUnknown(String m_Unknown)
    {
        this.m_Unknown = m_Unknown;
    }

    public String getQuestion()
    {
        return m_Question;
    }

    public void setQuestion(String m_Question)
    {
        this.m_Question = m_Question;
    }

    public String getText()
    {
        return m_Text;
    }

    public void setText(String m_Text)
    {
        this.m_Text = m_Text;
    }

    public Map<String, SentenceValuePhrases> getSecondPersonText()
    {
        return m_SecondPersonText;
    }

    /**
     * Rejects null so the map field stays non-null; the given map is stored as it is, not copied,
     * so later changes to it show through.
     */
    public void setSecondPersonText(Map<String, SentenceValuePhrases> m_SecondPersonText)
    {
        if ( m_SecondPersonText == null )
            throw new NullPointerException("Second person text map cannot be null");
        this.m_SecondPersonText = m_SecondPersonText;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // getClass comparison, not instanceof, so an object only equals another of exactly this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        SentenceValuePhrases that = (SentenceValuePhrases) o;

        if (m_Positive != null ? !m_Positive.equals(that.m_Positive) : that.m_Positive != null)
            return false;
        if (m_Uncertain != null ? !m_Uncertain.equals(that.m_Uncertain) : that.m_Uncertain != null)
            return false;
        if (m_Unknown != null ? !m_Unknown.equals(that.m_Unknown) : that.m_Unknown != null)
            return false;
        if (m_Question != null ? !m_Question.equals(that.m_Question) : that.m_Question != null)
            return false;

        // No null guard is needed here because the setter never lets the map become null.
        if ( !m_SecondPersonText.equals(that.m_SecondPersonText) ) return false;

        //noinspection RedundantIfStatement
        if (m_Text != null ? !m_Text.equals(that.m_Text) : that.m_Text != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the field hashes with the usual multiplier of 31, with null fields contributing
        // 0. m_Basic is left out here just as it is in equals, so objects that are equal always
        // have equal hashes.
        int result = m_Positive != null ? m_Positive.hashCode() : 0;
        result = 31 * result + (m_Uncertain != null ? m_Uncertain.hashCode() : 0);
        result = 31 * result + (m_Unknown != null ? m_Unknown.hashCode() : 0);
        result = 31 * result + (m_Question != null ? m_Question.hashCode() : 0);
        result = 31 * result + (m_Text != null ? m_Text.hashCode() : 0);
        result = 31 * result + m_SecondPersonText.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        // Initial capacity of 80 characters; the buffer grows as needed for longer phrases.
        StringBuffer buffer = new StringBuffer(80);

        buffer.append("SentenceValuePhrases { positive = ");
        buffer.append(m_Positive);

        buffer.append(" ; question = ");
        buffer.append(m_Question);

        buffer.append(" ; uncertain = ");
        buffer.append(m_Uncertain);

        buffer.append(" ; unknown = ");
        buffer.append(m_Unknown);
        
        buffer.append(" ; text = ");
        buffer.append(m_Text);

        // The second-person map is printed only when it has entries, and m_Basic is never printed.
        if ( !m_SecondPersonText.isEmpty() )
        {
            buffer.append(" ; second-person text = ");
            buffer.append(m_SecondPersonText.toString());
        }
        
        buffer.append(" }");

        return buffer.toString();
    }

    // "[is] Name"
    private String m_Basic;

    // For values.
    // "[is] Name"
    private String m_Positive;

    // "[is] Name?"
    private String m_Question;

    private String m_Uncertain;

    private String m_Unknown;

    private String m_Text;

    // Second person text, keyed by attribute id
    private Map<String, SentenceValuePhrases> m_SecondPersonText = Collections.emptyMap();

    private static final long serialVersionUID = 1554308072754732236L;
}
