package com.oracle.determinations.util.metrics;

import com.oracle.determinations.util.io.ObservableOutputStream;
import com.oracle.determinations.util.io.ObservableServletOutputStream;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wrapper for tracking data as provided by an HTTP Servlet response
 */
public class HttpServletResponseMetricsWrapper extends HttpServletResponseWrapper{

    private ObservableServletOutputStream outputStream = null;

    /**
     * Starts at 200 and changes only through the sendError and setStatus overloads below.
     */
    private int responseCode = 200;

    private long bytesWritten = 0;

    /**
     * Constructs the wrapper
     *
     * @param response valid servlet response
     */
    public HttpServletResponseMetricsWrapper( final HttpServletResponse response ) { super( response ); }

    /**  Provides the response code known for this servlet response (defaults to 200) */
    public int getResponseCode() { return( responseCode ); }

   /**  Provides total number of bytes written */
   public long getBytesWritten() { return( bytesWritten ); }

    @Override
    public void sendError( int sc, String msg ) throws IOException {
        // The parent is called first, so if it throws, responseCode keeps its previous value.
        super.sendError( sc, msg );
        responseCode = sc;
    }

    @Override
    public void sendError( int sc ) throws IOException {
        super.sendError( sc );
        responseCode = sc;
    }

    @Override
    public void setStatus( int sc ) {
        // The parent is called first, so if it throws, responseCode keeps its previous value.
        super.setStatus( sc );
        responseCode = sc;
    }

    @Override
    public void setStatus( int sc, String sm ) {
        super.setStatus( sc, sm );
        responseCode = sc;
    }

    @Override
    public synchronized ServletOutputStream getOutputStream() throws IOException {

        // Created once and then reused, so bytes are tallied by a single observer.
        if ( outputStream == null ) {
            outputStream = new ObservableServletOutputStream( super.getOutputStream(), new OutputStreamObserver() );
        }
        return( outputStream );
    }

   @Override
   public PrintWriter getWriter() throws IOException {
      // TODO: wrap PrintWriter to override various write() methods and tally bytes written
      return( super.getWriter() );
   }

   /**
     * Observes the number of bytes written
     */
    private final class OutputStreamObserver implements ObservableOutputStream.Observer {
        public void onByteWritten( final int byteWritten ) { bytesWritten++; }
      /**
       * Adds the full length given, e.g. writing 10 bytes from offset 5 adds 10.
       */
      public void onBytesWritten( final byte[] byteBuffer, final int offset, final int length ) { bytesWritten += length; }
   }
}
