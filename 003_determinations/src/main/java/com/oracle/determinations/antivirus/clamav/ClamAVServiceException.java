package com.oracle.determinations.antivirus.clamav;

/**
 * Thrown when a high-level exception is thrown by the virus scanner.
 */
public class ClamAVServiceException extends RuntimeException {

    /**
     * This class' generated serial version identifier.
     */
    private static final long serialVersionUID = 5696437474744361142L;

    /**
     * Creates a new instance of this exception with no details or root cause.
     */
    public ClamAVServiceException() {
    }

    /**
     * Creates a new instance of this exception.
     * 
     * @param message
     *            the exception message.
     */
    public ClamAVServiceException(final String message) {
        // Unchecked, so it passes through Callable.call and reaches the caller of Future.get as
        // the cause of an ExecutionException.
        super(message);
    }

    /**
     * Creates a new instance of this exception caused by a known exception.
     * 
     * @param cause
     *            a reference to a root cause exception.
     */
    public ClamAVServiceException(final Throwable cause) {
        // The message becomes cause.toString(), as with any RuntimeException built from a cause
        // alone.
        super(cause);
    }

    /**
     * Creates a new instance of this exception.
     * 
     * @param message
     *            the exception message.
     * @param cause
     *            a reference to a root cause exception.
     */
    public ClamAVServiceException(final String message, final Throwable cause) {
        // The clients use this form to wrap IOException and InterruptedException with a short
        // message such as "Cannot perform virus scan".
        super(message, cause);
    }
}
