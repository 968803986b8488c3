package oracle.adfmf.framework.exception;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import oracle.adfmf.framework.api.JSONSerializable;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.util.Utility;

/**
 * The AdfException class is the base class for all ADF Mobile Framework core
 * specific exceptional conditions.
 */
public class AdfException extends RuntimeException
    implements JSONSerializable
{
    /**
     * Changing this value stops previously serialized instances from deserializing against this
     * class.
     */
    private static final long serialVersionUID = -6096237579578941049L;

    /**
     * Class-loader resource read as a Properties file. Keys are fully qualified exception class
     * names and values are severity names. Only the AdfException(Throwable) constructor consults
     * it.
     */
    private static final String SEVERITY_PROPERTY_FILENAME = "oracle/adfmf/framework/message/severity.map";
    
    /**
     * Represents a normal severity of exception.
     */
    public static final String INFO = "INFO";

    /**
     * Represents a possible error for the run-time event that may cause a subsequent exception but is not fatal.
     */
    public static final String WARNING = "WARNING";

    /**
     * Represents a noncritical error resulting from an API misuse or a condition that does not justify discontinuing
     * the application.
     */
    public static final String ERROR = "ERROR";

    /**
     * Represents a critical error that requires that the application be stopped or discontinued. Such messages are
     * considered fatal errors.
     */
    public static final String FATAL = "FATAL";

    private static final String MESSAGE_KEY = "message";

    private static final String INTERNAL_ERROR = "Internal Error";
    
    /**
     * Null means not yet loaded. An empty map means the file was missing or unreadable.
     */
    private static Properties s_severityMap = null;
    
    private String message = null;
    private String severity = null;
    private String type = null;
    /**
     * Every constructor resets this to true through setException(String, String). Only
     * setException(boolean) can clear it.
     */
    private boolean exception = true;

    /** 
     * Creates a default Exception with a message of "Internal Error" and a severity of "FATAL".
     */
    public AdfException() 
    {
        setMessageAndSeverity(INTERNAL_ERROR, AdfException.FATAL);
    };
    
    /**
     * Creates an Exception with a message from the <tt>mesageKey</tt> in the
     * specified <tt>ResourceBundle</tt> and a severity of <tt>severity</tt>. 
     * The <tt>messageKey</tt> value is the key to the <tt>message</tt> value in
     * the <tt>ResourceBundle</tt>. The <tt>mesageKey</tt> <tt>param</tt> will be
     * used when formatting the message, if specified.
     * 
     * @param messageKey The key of the message in the <tt>ResourceBundle</tt> 
     *      that corresponds to this exception condition.
     * @param resourceBundleFileName The name of the <tt>ResourceBundle</tt> in which to locate the value of <tt>mesageKey</tt>.
     * @param severity The severity of the exception.
     * @param param A message parameter used when formatting the message into the returned <tt>String</tt>.
     */
    public AdfException(
        String severity,
        String resourceBundleFileName,
        String messageKey,
        Object[] param) 
    {
        setMessageAndSeverity(
            Utility.getResourceString(
                resourceBundleFileName, messageKey, param),
            severity);
    }

    /** 
     * Creates an Exception with the <tt>message</tt> and a severity of
     * <tt>severity</tt>. The <tt>message</tt> value is the text used as the
     * exception's message
     * 
     * @param message The text used as the exception's message.
     * @param severity The severity of the exception.
     */
    public AdfException(
        String message,
        String severity) 
    {
        setMessageAndSeverity(message, severity);
    }

    /** 
     * Creates an Exception with the <tt>message</tt> and a severity of
     * <tt>severity</tt>. The <tt>message</tt> value is the text used as the
     * exception's message; the specified <tt>throwable</tt> is the java.lang
     * object returned from a try-catch block.
     * 
     * @param message The text used as the exception's message.
     * @param throwable The thrown exception enclosed in a <tt>Throwable</tt> object.
     * @param severity The severity of the exception.
     */
    public AdfException(
        String message,
        String severity, 
        Throwable throwable) 
    {
        // The delegated constructor first derives the message from the throwable and rejects a
        // null throwable. The explicit message then replaces it, even when that message is null.
        this(throwable, severity);
        setMessage(message);
    }
    
    private void setMessageAndSeverity(String message, String severity)
    {
        // The setException method is private and cannot be overridden.
        setException(message, severity);
    };
    
    /** 
     * Creates an Exception with a message based on the <tt>java.lang.Throwable</tt> object and
     * a severity of <tt>ERROR</tt>, or the severity mapped in the severity.map file. The <tt>java.lang.Throwable</tt> is
     * the java.lang object returned from a try-catch block.
     * 
     * @param t The returned exception as a <tt>java.lang.Throwable</tt> object.
     */    
    public AdfException(Throwable t)
    {
        // t is dereferenced right after this call, so a null t fails with NullPointerException
        // here, not with the IllegalArgumentException from setThrowableAndSeverity.
        super(t);
        // Get the severity value, if any
        String type = t.getClass().getName();
        // The severity map is keyed by the throwable's fully qualified class name, and unmapped
        // classes get ERROR. A mapped value still goes through setSeverity, so a name other than
        // the four severities makes this constructor throw.
        String severity = lookupSeverityMapping(type, AdfException.ERROR);
        
        setThrowableAndSeverity(t, severity);
    }
    
    /** 
     * Creates an Exception with a message based on the <tt>java.lang.Throwable</tt> object and
     * a severity of <tt>severity</tt>. The <tt>java.lang.Throwable</tt> is the java.lang object
     * returned from a try-catch block.
     * 
     * @param t The returned exception as a <tt>java.lang.Throwable</tt> object.
     * @param severity The severity of the exception.
     */    
    public AdfException(Throwable t, String severity)
    {
        super(t);
        setThrowableAndSeverity(t, severity);
    }
    
    private void setThrowableAndSeverity(Throwable t, String severity)
    {
        // When the throwable has no message, its class name is used, so the message is never null
        // on this path. Example: new NullPointerException() gives
        // "java.lang.NullPointerException".
        if (null != t)
        {
            // The setException method is private and cannot be overridden.
            setException( (t.getMessage() != null) ? t.getMessage() : t.getClass().getName(), severity);
        }
        else
        {
            // Reached after super(t) has already run, so the partly built exception is discarded.
            throw new java.lang.IllegalArgumentException(
                Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle", "ADF-MF-10012"));                
        }
    };

    /** 
     * Returns the exception's text message.
     * 
     * @return The exception's text message as a <tt>String</tt>
     */
    public String getMessage()
    {
        // Overrides Throwable's detail message. super(t) would otherwise report t.toString(); this
        // returns the field set by the constructors or setMessage.
        return this.message;
    }
    /** 
     * Sets this exception's text message.
     * 
     * @param message The exception's text message as a <tt>String</tt>
     */

    public void setMessage(String message)
    {
        this.message = message;
    }

    /** 
     * Returns the exception's severity.
     * 
     * @return The exception's severity as a <tt>String</tt>
     */
    public String getSeverity()
    {
        return this.severity;
    }
    
    /** 
     * Set the exception's severity.
     * 
     * @param newSeverity The severity of this <tt>AdfException</tt> as a <tt>String</tt>.
     */
    public void setSeverity(String newSeverity)
    {
        // Matching ignores case and stores the canonical constant, so "warning" is kept as
        // WARNING. A null or any other value throws, which also makes any constructor given such a
        // severity throw.
        if (AdfException.INFO.equalsIgnoreCase(newSeverity))
        {
            this.severity = AdfException.INFO;
        }
        else if (AdfException.WARNING.equalsIgnoreCase(newSeverity))
        {
            this.severity = AdfException.WARNING;
        }
        else if (AdfException.ERROR.equalsIgnoreCase(newSeverity))
        {
            this.severity = AdfException.ERROR;
        }
        else if (AdfException.FATAL.equalsIgnoreCase(newSeverity))
        {
            this.severity = AdfException.FATAL;
        }
        else
        {
            throw new java.lang.IllegalArgumentException("severity");
        }
    }

    /** 
     * Returns the exception's type. This is an internal value used by the ADF Mobile Framework to identify
     * the type of exception to be serialized and transferred by the ADF Mobile Framework bridge.
     * 
     * @return The exception's <tt>type</tt> as a <tt>String</tt>
     */
    public String getType()
    {
        return this.type;
    }

    /** 
     * Sets the exception's type. This method is accessible for subclasses of AdfException or
     * specialized use cases where the <tt>type</tt> should be set to an arbitrary <tt>String</tt> value.
     * <br><br>
     * Note: use this method carefully as the framework will be unable to deserialize an 
     * exception as the correct <tt>AdfException</tt> type if the <tt>type</tt> value is not a known
     * to the framework. If you intend to use this method to set the <tt>type</tt> value ensure that
     * any client code (code run on the device) has a matching <tt>AdfException</tt> subclass so that
     * it is able to deserialize the correct subtype.
     * 
     * @param type The exception's <tt>type</tt> as a <tt>String</tt>.
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /** 
     * Returns whether this is an exception. 
     * 
     * @return <tt>true</tt> if this is an exception, <tt>false</tt> if it is not.
     */
    public boolean isException()
    {
        return exception;
    }

    /** 
     * Sets whether this is an exception.
     * 
     * @param exception <tt>true</tt> if this is an exception.
     */
    public void setException(boolean exception)
    {
        this.exception = exception;
    }

    /**
     * Sets the properties of this exception.
     * 
     * @param message The text message to be set.
     * @param severity The severity of this <tt>AdfException</tt> as a <tt>String</tt>.
     */
    private void setException(String message, String severity)
    {
        setException(true);
        setMessage(message);
        setSeverity(severity);
        // Uses the runtime class, so each subclass reports its own fully qualified name. This is
        // the ".type" value written by toJSON.
        setType(getClass().getName());
    }

    /**
     * Lookup the severity mapping if one exists. This allows custom Java exceptions that cause a
     * crash to be identified with a specific severity.
     */
    private static String lookupSeverityMapping (String type, String defaultSeverity)
    {
        // Loaded only once. After the first call the map is non-null even if the file could not be
        // read, so later calls never retry and keep returning the default.
        if (s_severityMap == null)
        {
            s_severityMap = new Properties();
            try
            {
                // Prefer the thread's context class loader, and fall back to the system loader
                // when the thread has none.
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl == null)
                {
                    cl = ClassLoader.getSystemClassLoader();
                }
                InputStream is = cl.getResourceAsStream(SEVERITY_PROPERTY_FILENAME);                                
                // A missing resource is not an error; the map simply stays empty.
                if (is != null)
                {
                    s_severityMap.load(is);
                }
            }
            catch (IOException io)
            {
                // File does not exist or unable to be read.
            }
            
        }
            
        return s_severityMap.getProperty(type, defaultSeverity);
    }
        
    /**
     * An existing AdfException is returned as the same instance with its severity unchanged. An
     * ExecutionException is unwrapped one level to its cause, and one without a cause is wrapped
     * itself. Everything else becomes ERROR without consulting the severity map. A null t ends in
     * IllegalArgumentException.
     */
    public static AdfException create(Throwable t)
    {
        if (t instanceof AdfException)
        {
            return (AdfException)t;
        }
        else if (t instanceof ExecutionException)
        {
            Throwable cause = t.getCause();
            if (cause != null)
            {
                t = cause;
            }
        }
        
        return new AdfException(t, ERROR);
    }

    /**
     * Returns a string representation of this exception containing the severity, type, and message.
     * 
     * @return A <tt>String</tt> containing this exception's severity, type, and message.
     */
    public String toString()
    {
        // Null fields print as "null". Example: the no-argument constructor gives "FATAL
        // [oracle.adfmf.framework.exception.AdfException] - Internal Error".
        StringBuilder sb = new StringBuilder();
        sb.append(severity);
        sb.append(" [").append(type).append("] - ");
        sb.append(message);
        return sb.toString();
    }

    /**
     * The keys ".type" and ".exception" keep their leading dot. Per setType, the type value is
     * what the receiving side uses to pick the AdfException subclass.
     */
    public Object toJSON() throws Exception
    {
        JSONObject jo = new JSONObject();
        jo.put(MESSAGE_KEY, message);
        jo.put("severity", severity);
        jo.put(".type", type);
        jo.put(".exception", exception);
        return jo;
    }
}
