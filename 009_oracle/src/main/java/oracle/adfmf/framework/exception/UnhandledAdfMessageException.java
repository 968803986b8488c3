package oracle.adfmf.framework.exception;

import oracle.adfmf.util.Utility;

/**
 * The UnhandledAdfMessageException class is a core framework specific exception
 * that indicates an <tt>AdfMessage</tt> was not handled by the framework.
 */
public class UnhandledAdfMessageException extends AdfException 
{
    private static final long serialVersionUID = 1784580473346837547L;

    /** 
     * Creates an Exception with the message "ADF-MF-10041" from the shared error bundle
     * and a severity of <tt>ERROR</tt>.
     */
    public UnhandledAdfMessageException()
    {
        // Severity is fixed at ERROR for both constructors, and this message takes no parameters.
        super(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle",
                                        "ADF-MF-10041"), AdfException.ERROR);
    }

    /** 
     * Creates an Exception with the message "ADF-MF-10042" from the shared error bundle, formatted
     * with the specified category and message ids, and a severity of <tt>ERROR</tt>.
     * 
     * @param messageCategoryId The category id set on the <tt>AdfMessage</tt> that could not be handled.
     * @param messageId The message id on the <tt>AdfMessage</tt> that could not be handled.
     */
    public UnhandledAdfMessageException(int messageCategoryId, int messageId)
    {
        // Both ids are boxed into the Object[] format parameters, category id first. Swapping them
        // changes which value fills which placeholder of the bundle message.
        super(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle",
                                        "ADF-MF-10042", new Object[]{new Integer(messageCategoryId),
                                                                     new Integer(messageId)}),
              AdfException.ERROR);
    }    
}
