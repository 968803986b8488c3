package oracle.adfmf.framework.exception;

import oracle.adfmf.framework.message.adf.AdfResponse;
import oracle.adfmf.util.Utility;

/**
 * The InvalidResponseSentException class is a core framework specific exception
 * that indicates that an invalid <tt>AdfResponse</tt> instance was received.
 */
public class InvalidResponseSentException extends AdfException 
{
    private static final long serialVersionUID = -5414761878205440801L;

    /** 
     * Creates an Exception with the message "ADF-MF-10038" from the shared error bundle and
     * a severity of <tt>ERROR</tt>.
     */
    public InvalidResponseSentException()
    {
        // Severity is fixed at ERROR; the two constructors differ only in the message key.
        super(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle",
                                        "ADF-MF-10038"), AdfException.ERROR);
    }

    /** 
     * Creates an Exception with the message "ADF-MF-10039" from the shared error bundle, formatted
     * with the response class name and correlation id, and a severity of <tt>ERROR</tt>.
     * 
     * @param response The <tt>AdfResponse</tt> that was received.
     */
    public InvalidResponseSentException(AdfResponse response)
    {
        // response and its header are dereferenced while the arguments are built, so a null for
        // either throws NullPointerException before the superclass constructor runs. The
        // correlation id is boxed to fit the Object[] format parameters.
        super(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle",
                                        "ADF-MF-10039", new Object[]{response.getClass().getName(),
                                                                     new Integer(response.getHeader()
                                                                                         .getCorrelationId())}),
              AdfException.ERROR);
    }
}
