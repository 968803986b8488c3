package oracle.adfmf.framework.exception;

import oracle.adfmf.util.Utility;

/**
 * The UnknownAdfMessageException class is a core framework specific exception
 * that indicates an unknown categoryId and/or unknown messageId value was set on an <tt>AdfMessage</tt>.
 */
public class UnknownAdfMessageException extends AdfException 
{
    private static final long serialVersionUID = 5040258377202865552L;

    /** 
     * Creates an Exception with the message "ADF-MF-10043" from the shared error bundle
     * and a severity of <tt>ERROR</tt>.
     */
    public UnknownAdfMessageException()
    {
        // Builds the message without parameters, always with severity ERROR.
        super(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle",
                                        "ADF-MF-10043"), AdfException.ERROR);
    }

    /** 
     * Creates an Exception with the message "ADF-MF-10044" from the shared error bundle, formatted
     * with the specified category and message ids, and a severity of <tt>ERROR</tt>.
     * 
     * @param messageCategoryId The category id set on the <tt>AdfMessage</tt> that could not be found.
     * @param messageId The message id on the <tt>AdfMessage</tt> that could not be found
     */
    public UnknownAdfMessageException(int messageCategoryId, int messageId)
    {
        // The category id is the first format parameter and the message id the second, both boxed
        // to fit the Object[]. This uses key 10044, not the 10042 of UnhandledAdfMessageException.
        super(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle",
                                        "ADF-MF-10044", new Object[]{new Integer(messageCategoryId),
                                                                     new Integer(messageId)}),
              AdfException.ERROR);
    }    
}
