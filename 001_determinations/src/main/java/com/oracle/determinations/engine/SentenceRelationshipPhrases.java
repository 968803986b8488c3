/*
 * Holds two phrasings of one relationship as plain mutable strings, filled through setters after
 * the no-argument constructor. The basic text can be set but is read back only through toString,
 * which prints both.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * Phrasings of one relationship: its basic text and its third-person text.
 */
final class SentenceRelationshipPhrases implements Serializable {

    private static final long serialVersionUID = -2841290336145073425L;

    // "the children of the person"
    private String m_Basic;

    // "the person's children"
    private String m_Text;

    public SentenceRelationshipPhrases() {
    }

    public void setBasic(String basic) {
        this.m_Basic = basic;
    }

    public String getText() {
        return this.m_Text;
    }

    public void setText(String text) {
        this.m_Text = text;
    }

    @Override
    public String toString() {
        return "SentenceRelationshipPhrases { basic = " + this.m_Basic + " ; text = " + this.m_Text + " }";
    }
}
