package com.oracle.determinations.engine;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * RuleTag is an identifier which can be associated with a rule.
 */
public final class RuleTag implements Serializable
{
    /**
     * Tags may contain any valid Java text string
     */
    private final String tag;

    /**
     * RuleTag constructor
     * 
     * @param tag the tag, must not be null
     */
    protected RuleTag(String tag)
    {
        // The text is kept as given; case-insensitive matching is done by the cache and
        // collections on its lower-case form.
        if (tag == null)
            throw new  NullPointerException("tag cannot be null");
        this.tag = tag;
    }
    
    /**
     * Return the tag
     * 
     * @return the tag.
     */
    public String getTag()
    {
        return this.tag;
    }
    
    /**
     * Return the tag value surrounding by '[' and ']'.
     * 
     * It is important to note that special characters contained
     * within the tag will not be escaped.
     * 
     * @return a string representation of the object.
     */
    @Override
    public String toString()
    {
        return "[" + tag + "]";
    }
    
    private static final long serialVersionUID = 6820767472824175861L;
    
    /**
     * Deserialize tag object, validating that the tag is not null.
     */
    private void readObject(ObjectInputStream ios) throws IOException, ClassNotFoundException
    {
       // Deserialization does not run the constructor, so the non-null rule is rechecked here
       // after the fields are read.
       ios.defaultReadObject();
    
       if (tag == null)
           throw new  InvalidObjectException("tag cannot be null");
    }
    
}
