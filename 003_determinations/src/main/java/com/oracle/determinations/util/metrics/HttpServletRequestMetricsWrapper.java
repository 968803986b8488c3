package com.oracle.determinations.util.metrics;

import com.oracle.determinations.util.io.ObservableInputStream;
import com.oracle.determinations.util.io.ObservableServletInputStream;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wrapper for tracking data on an HTTP servlet request
 */
public class HttpServletRequestMetricsWrapper extends HttpServletRequestWrapper {

    /**
     * Created once and then reused, so every caller reads through the same counting stream.
     */
    private ObservableServletInputStream inputStream = null;

    /**
     * Counts only bytes that pass through the stream returned by getInputStream.
     */
    private long bytesRead;

    /**
     * Constructs the request wrapper
     *
     * @param request a valid servlet request
     */
    public HttpServletRequestMetricsWrapper( final HttpServletRequest request ) {
        super( request );
    }

    /** Returns the number of bytes read thus far */
    public long getBytesRead() { return( bytesRead ); }

    /** Returns <code>inputStream</code> capturing the number of bytes observed */
    @Override
    public synchronized ServletInputStream getInputStream() throws IOException {
        // Synchronized so that concurrent first calls cannot create two counting streams.
        if ( inputStream == null ) {
            inputStream = new ObservableServletInputStream( super.getInputStream(), new InputStreamObserver() );
        }
        return( inputStream );
    }

        /**
         * Observed input stream tracking for number of bytes read
         */
        private class InputStreamObserver implements ObservableInputStream.Observer {
            public void onByteRead( final int byteRead ) { bytesRead++; }
            /**
             * Qualified because the parameter shadows the field. It adds the count actually read,
             * not the requested length.
             */
            public void onBytesRead( final byte[] byteBuffer, final int offset, final int length, final int bytesRead ) { HttpServletRequestMetricsWrapper.this.bytesRead += bytesRead; }
            /**
             * Skipped bytes count as read.
             */
            public void onBytesSkipped( final long bytesSkipped ) { HttpServletRequestMetricsWrapper.this.bytesRead += bytesSkipped; }
        }
}
