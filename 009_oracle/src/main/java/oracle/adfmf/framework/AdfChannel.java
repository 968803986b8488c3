package oracle.adfmf.framework;

import com.oracle.vm.channel.VMChannel;
import com.oracle.vm.channel.VMChannelManager;
import com.oracle.vm.channel.VMChannelManagerFactory;
import com.oracle.vm.channel.VMMessage;
import com.oracle.vm.channel.VMMessageHandler;
import com.oracle.vm.channel.impl.VMChannelImpl;
import com.oracle.vm.channel.impl.VMMessageImpl;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.logging.Level;

import oracle.adfmf.framework.contract.adf.AdfMessageHandlerFactory;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.framework.exception.InvalidResponseSentException;
import oracle.adfmf.framework.message.adf.AdfMessage;
import oracle.adfmf.framework.message.adf.AdfRequest;
import oracle.adfmf.framework.message.adf.AdfResponse;
import oracle.adfmf.framework.message.adf.AdfResponseHandler;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

/**
 * Used on both the Java and embedded sides. Wraps a VMChannel and sends and
 * receives AdfMessages over it.
 */
public class AdfChannel
  implements VMMessageHandler
{
    ////////////////////////////////////////////////////////////////////////////
    // private constants ...
    private static final int MAX_RETRIES = 5;
    /**
     * Every message built by createNewVMMessage uses this type and priority.
     */
    private static final int NORMAL_MSG_TYPE = 0;
    private static final int NORMAL_MSG_PRIORITY = 2;
    ////////////////////////////////////////////////////////////////////////////
    // private class variables ...
    private final int             _index;
    private VMChannel             _channel     = null;
    private Hashtable<Integer, PendingRequest>
                                  _processing  = null;
    /**
     * Shown by toString so two channels with the same index can be told apart in logs.
     */
    private final long            _created     = System.currentTimeMillis();
    
    //////////////////////////////////////////////////////////////////////////
    // constructor
    AdfChannel(final int index)
    {
      super();
      // Must be set before getVMChannel below, which branches on it and logs it.
      _index = index;
      _processing = new Hashtable<Integer, PendingRequest>();
      
      // attempt to initialize the underlying VMChannel.
      this._channel = this.getVMChannel();
      // For index 0 the channel is still null here; AdfControlChannel sets it afterwards.
      if( Utility.FrameworkLogger.isLoggable( Level.FINER))
        Trace.log( Utility.FrameworkLogger, Level.FINER, AdfChannel.class,
                   "AdfChannel", "AdfChannel[{0}] initialization is now done -- {1}",
                   new Object[]{index, this._channel});
    }

    ////////////////////////////////////////////////////////////////////////////
    // public method overloads
    // >>> VMMessageHandler 
    /**
     * VMChannel invoked method that processes messages from
     * the other side. Wrap the message as an AdfMessage and process it through
     * the framework.
     * <p>
     * Currently the message may be either a request or response.
     * </p>
     * @param message the message
     */
    public void handle(VMMessage message)
    {
      // convert to an AdfMessage and process it through the framework infrastructure ...
      try
      {
        // Bodies are decoded as UTF-8, matching the encoding used in createNewVMMessage.
        AdfMessage amsg = AdfMessageHandlerFactory.getAdfMessage( new String(message.getBody().getData(), "UTF8"));
        FeatureContextManagerFactory.getInstance().processMessage( amsg);
      }
      catch( UnsupportedEncodingException | AdfException ade)
      {
        // Failures are logged and the message is dropped; nothing is rethrown to the channel
        // thread.
        Trace.logSevere( Utility.FrameworkLogger, AdfChannel.class,
                         "handle", "oracle.adfmf.resource.SharedErrorBundle",
                         "ADF-MF-11072");
        if(Utility.FrameworkLogger.isLoggable( Level.FINE))
          Trace.log( Utility.FrameworkLogger, Level.FINE, AdfChannel.class,
                     "handle", "Error handling the VMChannel message: {0}", new Object[]{message});
      }
    }

    /**
     * Sends a response back to the requester through the native/embedded side 
     * message channel infrastructure.
     * @param id the identifier for the channel
     * @param message is a response message from embedded side.
     * @throws AdfException
     */
    public void send( final int id, final AdfResponse message)
      throws AdfException
    {
      // response must have been received by it's request originator
      //  so, disposing the message is safe on exit ...
      if( (message != null) && message.isResponseReady())
      {
      // Note: when messages originate from native side outbound will always
      //  be a response.
        if(Utility.TrafficLogger.isLoggable( Level.FINEST))
          Trace.log( Utility.TrafficLogger, Level.FINEST, AdfChannel.class,
                     "outbound", "TrafficLog:E:resp " + this.toString() + " " + message.toString());
        // Stays true only if sendMessage returns normally; the finally block reports it either
        // way.
        boolean success = true;
        try
        {
          if( Utility.FrameworkLogger.isLoggable( Level.FINER))
            Trace.log( Utility.FrameworkLogger, Level.FINER, AdfChannel.class,
                     "send", "Calling getVMChannel().sendMessage [{0}]; Response = {1}", new Object[]{_index, message.toString()});
          // If no channel can be obtained, getVMChannel returns null and the NullPointerException
          // is handled below like any other send failure.
          this.getVMChannel().sendMessage( this.createNewVMMessage( message));
          if( Utility.FrameworkLogger.isLoggable( Level.FINER))
            Trace.log( Utility.FrameworkLogger, Level.FINER, AdfChannel.class,
                     "send", "Called getVMChannel().sendMessage [{0}]", new Object[]{_index});
        }
        catch( Throwable thr)
        {
          success = false;
          Trace.logSevere( Utility.FrameworkLogger, AdfChannel.class,
                           "send", "oracle.adfmf.resource.SharedErrorBundle",
                           "ADF-MF-11071", new Object[]{_index, thr.getClass().getName()});
          if( Utility.FrameworkLogger.isLoggable( Level.FINE))
            Trace.log( Utility.FrameworkLogger, Level.FINE, AdfChannel.class,
                       "send", thr.getLocalizedMessage());
          // Dropping the channel makes the next getVMChannel call reconnect for a nonzero index.
          // For index 0 it stays null until setVMChannel is called.
          this.clearVMChannel();
        }
        finally
        {
          // Runs whether or not sending threw, so the response is always marked sent exactly once,
          // with the outcome.
          message.responseSent(success);
        }
      }
      else
      {
        // Also reached when message is null; the exception then carries a null message.
        InvalidResponseSentException ade = new InvalidResponseSentException( message);
        Trace.logSevere( Utility.FrameworkLogger, AdfChannel.class,
                                  "send", ade.getClass().getName());
        throw ade;
      }
    }

    /**
     * Send a request message and associate a response handler.  The request is
     * registered as pending before it is sent.
     * 
     * @param id is the identifier
     * @param message the message
     * @param responseHandler a valid handler or {@code null}
     * @param waitForResponse is {@code true} when the response is expected.
     */
    public void send( final int id, 
                      final AdfRequest message,
                      AdfResponseHandler responseHandler,
                      boolean waitForResponse)
    {
      // Note: when messages originate from JavaSE side outbound will always be a request.
      if(Utility.TrafficLogger.isLoggable( Level.FINEST))
          Trace.log( Utility.TrafficLogger, Level.FINEST, AdfChannel.class,
                     "outbound", "TrafficLog:E:req  " + this.toString() + " " + message.toString());
      // save the messages tracking information
      // register that we're waiting for a response message *before* sending the request message
      this.addPendingRequest(
        new Integer( message.getHeader().getReferenceId()),
              new PendingRequest( message, responseHandler, waitForResponse));

      if( Utility.FrameworkLogger.isLoggable( Level.FINEST))
        Trace.log( Utility.FrameworkLogger, Level.FINEST, AdfChannel.class,
                   "send", "Channel " + _index + 
                           "Pending requests hash size: " + this._processing.size());
      
      try
      {
        if( Utility.FrameworkLogger.isLoggable( Level.FINER))
          Trace.log( Utility.FrameworkLogger, Level.FINER, AdfChannel.class,
                   "send", "AdfChannel.send request on channel [{0}] START", new Object[]{_index});
        // A failure here is logged, the pending request is dropped and an AdfException is thrown.
        this.getVMChannel().sendMessage( this.createNewVMMessage( message));
        if( Utility.FrameworkLogger.isLoggable( Level.FINER))
          Trace.log( Utility.FrameworkLogger, Level.FINER, AdfChannel.class,
                   "send", "AdfChannel.send request on channel [{0}] END", new Object[]{_index});
      }
      catch( Throwable thr)
      {
        Trace.logSevere( Utility.FrameworkLogger, AdfChannel.class,
                           "send", "oracle.adfmf.resource.SharedErrorBundle",
                           "ADF-MF-11071", new Object[]{_index, thr.getClass().getName()});
          if( Utility.FrameworkLogger.isLoggable( Level.FINE))
            Trace.log( Utility.FrameworkLogger, Level.FINE, AdfChannel.class,
                       "send", thr.getLocalizedMessage());
        this.clearVMChannel();
        this.removePendingRequest( new Integer( message.getHeader().getReferenceId()));
        throw new AdfException( thr);
      }
    }
    
    // create a new VMMessage
    public VMMessage createNewVMMessage( final AdfMessage message)
    {
      try
      {
        // Bytes are UTF-8 so that handle on the other side decodes them the same way.
        return new VMMessageImpl( NORMAL_MSG_TYPE, NORMAL_MSG_PRIORITY, -1,
                                  3,
                                  message.toString().getBytes( "UTF8"));
      }
      catch( UnsupportedEncodingException uee)
      {
        // AdfException is unchecked here, since this method and the request send declare no
        // checked exception.
        throw new AdfException( uee);
      }
    }

    void clearVMChannel()
    {
      // Only a nonzero index makes getVMChannel try to obtain a new channel.
      this._channel = null;
    }

    public void setVMChannel( final VMChannel channel)
    {
      _channel = channel;
    }
    
    // >>> Object
    @Override
    public String toString()
    {
      // Right-aligns the index to 6 characters, e.g. 7 becomes "     7". Longer indexes keep only
      // their last 6 digits, e.g. 1234567 becomes "234567".
      String  id = "      " + Integer.toString( this._index);
              id = id.substring( id.length() - 6);
      return "[AdfChannel id=" + id + ", created=" + _created + "]";
    }

    /**
     * Names the channel's reader thread by reading a private field of VMChannelImpl through
     * reflection.
     */
    protected void setChannelThreadName()
    {
        Field thisThreadField = null;
        try {
            // If that field name does not exist, the thread name is left unchanged.
            thisThreadField = VMChannelImpl.class.getDeclaredField("thisThread");
        } catch (NoSuchFieldException nsfe) {
            nsfe.printStackTrace();
            return;
        }
        thisThreadField.setAccessible(true);
        Thread thisThread = null;
        try {
            // Callers run this only once _channel is non-null; Field.get on a null target throws
            // NullPointerException for an instance field.
            thisThread = (Thread)thisThreadField.get(this._channel);
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
            return;
        }
        if (thisThread != null) {
            StringBuilder builder = new StringBuilder("maf-channel-");
            if (Utility.isRunningOnEmbeddedSide()) {
              builder.append("embedded-");
            } else {
              builder.append("native-");  
            }
            builder.append(_index);
            // Gives names such as "maf-channel-native-3" or "maf-channel-embedded-3".
            thisThread.setName(builder.toString());
        }
    }
    
  VMChannel getVMChannel()
  {
    // Index 0 never connects here; it relies on the channel set through setVMChannel.
    if (_index != 0)
    {
      int retries = 0;
      // At most 5 attempts, since retries runs 0 to 4. Each attempt that finds no channel sleeps
      // 250 ms and each exception sleeps 132 ms, so about 1.25 s of waiting at most.
      while (this._channel == null && retries++ < MAX_RETRIES)
      {
        try
        {
          VMChannelManager channelMgr = VMChannelManagerFactory.getChannelManager(Utility.getJavaHome());
          if( Utility.FrameworkLogger.isLoggable( Level.FINER))
            Trace.log( Utility.FrameworkLogger, Level.FINER, AdfChannel.class,
                       "getVMChannel", "Attempting to create the underlying channel {0}.", new Object[]{this.toString()});
          // This reassigns _channel without synchronization, so concurrent callers may each try to
          // connect.
          this._channel = channelMgr.getChannel(_index);
          if (this._channel != null)
          {
            if( Utility.FrameworkLogger.isLoggable( Level.INFO))
              Trace.logInfo( Utility.FrameworkLogger, AdfChannel.class, "getVMChannel", "oracle.adfmf.resource.SharedInfoBundle",
                             "ADF-MF-40021", new Object[]{_index});
            // register interest in receiving messages on this channel
            this._channel.startListening( this);
            // Done only after startListening, so the reader thread is already running when it is
            // renamed.
            this.setChannelThreadName();

            if( Utility.FrameworkLogger.isLoggable( Level.FINER))
              Trace.log( Utility.FrameworkLogger, Level.FINER, AdfChannel.class,
                         "getVMChannel", "Return from start listening on channel {0}", new Object[]{this.toString()});
          }
          else 
          {
            if( Utility.FrameworkLogger.isLoggable( Level.FINER))
              Trace.log( Utility.FrameworkLogger, Level.FINER, AdfChannel.class,
                         "getVMChannel", "Waiting 250ms before retry. CH=" + _index);
            Thread.sleep( 250);
          }
        }
        catch( Throwable thrwbl)
        {
          if( Utility.FrameworkLogger.isLoggable( Level.WARNING))
            Trace.logWarning( Utility.FrameworkLogger, AdfChannel.class, "getVMChannel",
                           "oracle.adfmf.resource.SharedInfoBundle", "ADF-MF-40019",
                           new Object[]{_index, retries, MAX_RETRIES, thrwbl});
          // Reset so the loop condition allows another attempt.
          this._channel = null;
          try
          {
            Thread.sleep( 132);
          }
          catch( InterruptedException ie)
          {}
        }
      }
      // After all attempts fail, null is returned and callers must cope with it.
      if( this._channel == null && Utility.FrameworkLogger.isLoggable( Level.WARNING))
      {
        Trace.logWarning( Utility.FrameworkLogger, AdfChannel.class, "getVMChannel",
                       "oracle.adfmf.resource.SharedInfoBundle", "ADF-MF-40020",
                       new Object[]{_index});
      }
    }
    else
    {
      if( this._channel != null)
        if( Utility.FrameworkLogger.isLoggable( Level.FINER))
          Trace.log( Utility.FrameworkLogger, Level.FINER, AdfChannel.class,
                   "getVMChannel", "AdfChannel[" + this._index + "]: getChannel "
                   + " returning. " + this._channel.toString());
    }
    return this._channel;
  }
    ////////////////////////////////////////////////////////////////////////////
    // public method overloads
    /**
     * register pending request.
     * @param id the identifier
     * @param pending the request.
     */
    public synchronized void addPendingRequest( Integer id, PendingRequest pending)
    {
      // A duplicate reference id replaces the earlier pending request.
      this._processing.put( id, pending);
    }

    public synchronized PendingRequest removePendingRequest( Integer id)
    {
      // Returns null when no request is pending under this id.
      return _processing.remove( id);
    }

}
