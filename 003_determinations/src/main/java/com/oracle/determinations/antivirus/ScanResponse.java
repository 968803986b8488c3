package com.oracle.determinations.antivirus;

/**
 * Represents a response from an antivirus scan.
 */
public interface ScanResponse {

    /**
     * Returns an enum that describes the response status.
     * 
     * @return the response status
     */
    ResponseCode getCode();

    /**
     * Returns the message associated with the antivirus scanner response.
     * 
     * @return the response message
     */
    String getMessage();

    /**
     * Returns the raw response sent by the antivirus scanner.
     * 
     * @return the raw response
     */
    String getRawResponse();

    /**
     * Enum for representing possible response codes from the antivirus scanner.
     */
    enum ResponseCode {
        /**
         * Other covers replies that are none of the three codes above, so a switch over this enum
         * should handle it as well as Error.
         */
        Ok, // no threats found
        Found, // viruses found
        Error, // errors were encountered
        Other // unknown response ResponseCode
    }
}
