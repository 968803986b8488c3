package com.oracle.determinations.antivirus.clamav;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Defines a simple base interface for ClamAV clients.
 */
interface ClamAVClient {

    /**
     * Pings the service for availability.
     * 
     * @return true if the service is up, otherwise false.
     * @throws ClamAVServiceException
     *             thrown in case an error has occured.
     */
    boolean ping() throws ClamAVServiceException;

    /**
     * Returns the version of the server.
     * 
     * @return the version of the server.
     * @throws ClamAVServiceException
     *             thrown in case an error has occured.
     */
    String version() throws ClamAVServiceException;

    /**
     * Scans the bytes in a specified buffer.
     * 
     * @param buff
     *            the buffer with the bytes to scan.
     * @return a response reference.
     * @throws ClamAVServiceException
     *             thrown in case an error has occurred.
     */
    StreamResponse stream(ByteBuffer buff) throws ClamAVServiceException;

    /**
     * Scans the bytes in a specified stream.
     * 
     * @param stream
     *            the stream with the bytes to scan.
     * @return a response reference.
     * @throws ClamAVServiceException
     *             thrown if an error is thrown.
     */
    StreamResponse stream(InputStream stream) throws ClamAVServiceException;
}
