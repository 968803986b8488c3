/*
 * Sets up the control channel, which the channel manager uses to report channels created and
 * deleted by the other side. The constructor first lets AdfChannel try to obtain a channel, then
 * asks the channel manager to initialise a control channel with this object. It retries a bounded
 * number of times and throws if no channel results. Once running, channelCreated registers a
 * feature context for each new channel ID and raises the enabled flag, and channelDeleted lowers
 * it.
 */
package oracle.adfmf.framework;

import com.oracle.vm.channel.VMChannel;
import com.oracle.vm.channel.VMChannelManager;
import com.oracle.vm.channel.VMChannelManagerFactory;
import com.oracle.vm.channel.VMControlHandler;

import java.util.logging.Level;

import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

public class AdfControlChannel
  extends AdfChannel
  implements VMControlHandler
{
    ////////////////////////////////////////////////////////////////////////////
    // constants ...
    protected static final int MAX_RETRIES = 3;
    ////////////////////////////////////////////////////////////////////////////
    // private class variables ...
    private boolean _enabled = false;
        
    //////////////////////////////////////////////////////////////////////////
    // constructor
    AdfControlChannel( final int index)
    {
      // call the super constructor which will initialize the _channel reference
      super( index);
      
      // The counter is checked and incremented in the loop condition after each attempt. With
      // MAX_RETRIES at 3, the checks 0<3, 1<3 and 2<3 pass and 3<3 fails, so init is tried at most
      // four times. This constant hides the base class's MAX_RETRIES of 5, which only
      // AdfChannel.getVMChannel uses.
      int retries = 0;
      do
      {
        try
        {
          if( Utility.FrameworkLogger.isLoggable( Level.FINEST))
            Trace.log( Utility.FrameworkLogger, Level.FINEST, AdfControlChannel.class,
                     "AdfControlChannel", "AdfControlChannel.init .... starting ... {0} CH= {1}",
                     new Object[]{retries, index});
          VMChannelManager cm = VMChannelManagerFactory.getChannelManager( Utility.getJavaHome());
          if( Utility.FrameworkLogger.isLoggable( Level.FINEST))
            Trace.log( Utility.FrameworkLogger, Level.FINEST, AdfControlChannel.class,
                     "AdfControlChannel", "AdfControlChannel.init .... starting ... cm= {0} CH= {1}",
                     new Object[]{cm.toString(), index});
          // This object goes in as both arguments because it is an AdfChannel (a VMMessageHandler)
          // and a VMControlHandler. The result replaces whatever channel super(index) obtained.
          this.setVMChannel( cm.init( this, this));
          if( this.getVMChannel() != null)
          {
            if( Utility.FrameworkLogger.isLoggable( Level.FINEST))
              Trace.log( Utility.FrameworkLogger, Level.FINEST, AdfControlChannel.class,
                     "AdfControlChannel", "Attempting to start listening on channel CH= {0}",
                     new Object[]{index});
            // Listening must start on the new channel before the other side writes to it, so that
            // its messages are received and handled.
            this.getVMChannel().startListening( this);
            this.setChannelThreadName();
            if( Utility.FrameworkLogger.isLoggable( Level.FINEST))
              Trace.log( Utility.FrameworkLogger, Level.FINEST, AdfControlChannel.class,
                     "AdfControlChannel", "Return from start Listening on channel CH= {0}",
                     new Object[]{index});
          }
          else
          {
            if( Utility.FrameworkLogger.isLoggable( Level.FINEST))
              Trace.log( Utility.FrameworkLogger, Level.FINEST, AdfControlChannel.class,
                       "AdfControlChannel", "Waiting 250ms before retry. CH=" + index);
            // The pause also runs after the final failed attempt, just before the constructor
            // throws.
            Thread.sleep( 250);
          }
        }
        catch( Exception exception)
        {
          // The retries value logged here is the zero-based attempt number, 0 to 3.
          if( Utility.FrameworkLogger.isLoggable( Level.WARNING))
            Trace.logWarning( Utility.FrameworkLogger, AdfControlChannel.class,
                              "constructor", "oracle.adfmf.resource.SharedInfoBundle",
                              "ADF-MF-40011", new Object[]{index, retries, exception});
          // Clearing the channel after any exception, including an interrupted sleep, keeps the
          // loop condition true, so another attempt follows while retries remain.
          this.setVMChannel( null);
        }
      } while( retries++ < MAX_RETRIES && this.getVMChannel() == null);
      if( this.getVMChannel() == null)
      {
        if( Utility.FrameworkLogger.isLoggable( Level.SEVERE))
            Trace.logSevere( Utility.FrameworkLogger, AdfControlChannel.class,
                              "constructor", "oracle.adfmf.resource.SharedErrorBundle",
                              "ADF-MF-10049", new Object[]{index});
        // Throwing from the constructor means no half-initialised control channel is ever returned
        // to the caller.
        throw new IllegalStateException( "unable to establish a control channel");
      }
      else if( Utility.FrameworkLogger.isLoggable( Level.INFO))
        Trace.logInfo( Utility.FrameworkLogger, AdfControlChannel.class,
                       "constructor", "oracle.adfmf.resource.SharedInfoBundle",
                       "ADF-MF-40010", new Object[]{index});
    }
        
    ////////////////////////////////////////////////////////////////////////////
    // public method overloads
    // >> VMControlHandler methods (channelCreated & channelDeleted)
    /**
     * FROM VMControlHandler ...
     * A new channel is created.  
     * The handler has to start reading on the channel to avoid blockage when the other side writes. 
     * The handler also has to continue reading until the channel reaches the DEAD state.
     * 
     * @param channel VMChannel
     */
    @Override
    public void channelCreated(VMChannel channel) 
    {
      // Each channel the other side creates gets a feature context registered under that channel's
      // ID.
      if( Utility.FrameworkLogger.isLoggable( Level.FINE))
        Trace.log( Utility.FrameworkLogger, Level.FINE, AdfControlChannel.class,
                 "channelCreated", "Created channel              " + channel.getID()
                 + "  STATE = " + channel.getState().toString());
      /**
       * register the channel with the feature context mgr
       */
        FeatureContextManagerFactory.getInstance().registerFeatureContext( channel.getID());
      _enabled = true;
    }

    /**
     * The channel has been deleted.  
     * @param channel VMChannel
     */
    @Override
    public void channelDeleted(VMChannel channel)
    {
      // Only the flag is reset on deletion; no feature context is unregistered here.
      _enabled = false;
    }
}
