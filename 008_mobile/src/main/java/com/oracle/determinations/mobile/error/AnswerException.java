/*
 * Checked exception for answer errors, with a constructor that folds a list of messages into one
 * message.
 */
package com.oracle.determinations.mobile.error;

import com.oracle.determinations.util.text.StringUtils;

import java.util.List;

public class AnswerException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public AnswerException(String msg)
    {
        super(msg);
    }
    
    public AnswerException(Throwable cause)
    {
    	super(cause);
    }
    
    public AnswerException(String msg, Throwable cause)
    {
    	super(msg, cause);
    }
    
    /**
     * One message is used as it is; any other count takes the quoted, joined form, so ["a", "b"]
     * gives "Multiple errors were encountered:\n'a',\n'b'.", and an empty list also takes this
     * branch.
     */
    public AnswerException(List<String> errorMsgs) {
        this(errorMsgs.size() == 1 ?
                errorMsgs.get(0) :
                "Multiple errors were encountered:\n'" + StringUtils.join(errorMsgs, "',\n'") + "'.");
    }
}
