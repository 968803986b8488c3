package oracle.adfmf.container.metadata.cvm;

import java.util.List;
import java.util.logging.Level;

import oracle.adfmf.metadata.PropertiesFile;
import oracle.adfmf.util.CommandLine;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

/**
 * maf.properties <maf active directory>/jvm/lib/maf.properties
 *
 */
public class CvmProperties
  extends PropertiesFile
{
  // jvm/lib property file
  private static final String ADFMF_CVM_PROPERTIES_FILENAME = 
    "maf.properties";
  private static final String ADFMF_CVM_PROPERTIES_FOLDER = "jvm/lib/";
  /**
   * Resolved against the active directory, e.g. "/data/app" gives
   * "/data/app/jvm/lib/maf.properties".
   */
  private static final String ADFMF_CVM_PROPERTIES_LOCATION = 
    ADFMF_CVM_PROPERTIES_FOLDER + ADFMF_CVM_PROPERTIES_FILENAME;

  // jvm/lib property file keys
  private static final String ADFMF_CVM_PROPERTIES_KEY_JAVA_COMMANDLINE_ARGUMENT =
    "java.commandline.argument";
  private static final String ADFMF_CVM_PROPERTIES_KEY_JAVA_DEBUG_ENABLED =
    "java.debug.enabled";
  private static final String ADFMF_CVM_PROPERTIES_KEY_JAVA_DEBUG_PORT =
    "java.debug.port";
  private static final String ADFMF_CVM_PROPERTIES_KEY_JAVASCRIPT_DEBUG_ENABLED =
    "javascript.debug.enabled";
  private static final String ADFMF_CVM_PROPERTIES_APP_CONTROLLER =
  "application.controller";

  /**
   * Volatile for double checked locks
   * List to retrieve values for duplicate key argument
   */
  private volatile List<String> _arguments;
  /**
   * Fixed at construction, so one instance always reads the file under one directory.
   */
  private final String _activeDir;

  /**
   * Volatile for double checked lock
   */
  private static volatile CvmProperties _sInstance;

  /**
   * Constructor
   * @param activeDir directory for the CVM jvm/lib/maf.properties
   */
  private CvmProperties( final String activeDir)
  {
    // The active directory
    _activeDir = activeDir;
  }
  /**
   * Get a singleton of the CvmProperties
   * @param activeDir the active directory for jvm/lib/maf.properties
   * @return the instance of CvmProperties
   */
  public static CvmProperties getActiveConfig( final String activeDir)
  {
    // Check singleton instance
    if (_sInstance == null)
    {
      // Only the first caller's activeDir is used; later calls get the existing instance even if
      // they pass a different directory.
      synchronized (CvmProperties.class)
      {
        // Check again in case just initialized
        if (_sInstance == null)
        {
          _sInstance = new CvmProperties( activeDir);
        }
      }
    }
    return _sInstance;
  }

  /**
   * Get the path to the jvm/lib/maf.properties file
   * @return path to the properties file
   */
  @Override
  protected String getPropertiesFilePath()
  {
    // No separator handling: an activeDir ending in "/" yields a doubled slash, e.g. "/a/" gives
    // "/a//jvm/lib/maf.properties".
    return  _activeDir + "/" + ADFMF_CVM_PROPERTIES_LOCATION;
  }

  /**
   * Get the List of arguments for java.commandline.argument lines in jvm/lib/maf.properties
   * <p>
   * This method is designed to return multiple lines starting with the key
   * <code>java.commandline.argument</code>. First checks if values have already been 
   * retrieved from jvm/lib/maf.properties and just return that. If not synchronizes on this 
   * to make sure only grabbed once.
   * </p>
   * @return the arguments as a <code>List</code>
   */
  public List<String> getArguments()
  {
    // Check if args already array listed - anything specified in properties
    if (_arguments == null)
    {
      // List specified in the maf.properties
      synchronized( this)
      {
        // check again for arguments in case not fully constructed
        if (_arguments == null)
        {
          // Read once per instance, so later edits to the file are not seen. If the lookup gives
          // null, it is repeated on the next call.
          _arguments = getValuesForKey( ADFMF_CVM_PROPERTIES_KEY_JAVA_COMMANDLINE_ARGUMENT);
        }
      }
    }
    return _arguments;
  }

  /**
   * is java debugging enabled
   *
   * @return {@code boolean} return true if java debugging enabled
   */
  public boolean getJavaDebugEnabled()
  {
    String debugEnabled =
      getProperties().getProperty( ADFMF_CVM_PROPERTIES_KEY_JAVA_DEBUG_ENABLED);
    if( debugEnabled == null)
      return false;
    debugEnabled = debugEnabled.trim();
    // Only "true" in any letter case, after trimming, enables debugging; "yes", "1" or a missing
    // key all mean disabled.
    return    debugEnabled.compareToIgnoreCase("true") == 0;
  }
  

  /**
   * <p>
   * Retrieve the Java debug port
   * </p>
   * @return the Java debug port or 0, if Java debugging is disabled
   */
  public int getJavaDebugPort()
  {
    // 0 is the result whenever no port is configured or debugging is disabled.
    int port = 0;
    // The command-line property wins over the file and applies even when java.debug.enabled is not
    // true.
    String portString = CommandLine.getProperty("maf.properties.java.debug.port");
    if (!Utility.isEmpty(portString))
    {
      // Not trimmed here, unlike the file value; a non-numeric value throws NumberFormatException
      // to the caller.
      port = Integer.parseInt(portString);
    }
    else
    {
      boolean debugEnabled = getJavaDebugEnabled();
      if (!debugEnabled)
      {
        if (Utility.FrameworkLogger.isLoggable(Level.FINEST))
        {
          Trace.log(Utility.FrameworkLogger, 
                    Level.FINEST, 
                    this.getClass(), 
                    "getJavaDebugPort",
                    "Java debugging disabled - returning debug port " + port);
        }
      }
      else
      {
        // The file's port is consulted only when java.debug.enabled is true.
        String portSet = getProperties().getProperty( ADFMF_CVM_PROPERTIES_KEY_JAVA_DEBUG_PORT);
        if( portSet == null)
        {
          if( Utility.FrameworkLogger.isLoggable( Level.FINEST))
          {
            Trace.log( Utility.FrameworkLogger,
                       Level.FINEST,
                       this.getClass(),
                       "getJavaDebugPort",
                       "No setting" + ADFMF_CVM_PROPERTIES_KEY_JAVA_DEBUG_PORT + " - returning debug port " + port);
          }
        }
        else
        {
          portSet = portSet.trim();
          if( Utility.FrameworkLogger.isLoggable( Level.FINEST))
          {
            Trace.log( Utility.FrameworkLogger,
                       Level.FINEST,
                       this.getClass(),
                       "getJavaDebugPort",
                       "Debugging port found - returning debug port " + portSet);
          }
          // Trimmed first so " 8000 " parses as 8000; any other non-numeric text throws
          // NumberFormatException.
          port = Integer.parseInt( portSet);
        }
      }
    }
    return port;
  }

  /**
   * is javascript debugging enabled
   *
   * @return {@code boolean} return true if javascript debugging enabled
   */
  public boolean getJavaScriptDebugEnabled()
  {
    String debugEnabled =
      getProperties().getProperty( ADFMF_CVM_PROPERTIES_KEY_JAVASCRIPT_DEBUG_ENABLED);
    if( debugEnabled == null)
      return false;
    debugEnabled = debugEnabled.trim();
    // Same rule as Java debugging: only a trimmed, case-insensitive "true" enables it.
    return    debugEnabled.compareToIgnoreCase("true") == 0;
  }

    /**
     * Get the App Controller name as defined in maf.properties
     *
     * @return App Controller name
     */
    public String getAppControllerName() {
        String appController = getProperties().getProperty(ADFMF_CVM_PROPERTIES_APP_CONTROLLER);
        if (appController != null) {
            // Trimmed so a value of only spaces counts as empty below.
            appController = appController.trim();
        }
        // A missing or blank setting falls back to "ApplicationController".
        if (Utility.isEmpty(appController)) {
            appController = "ApplicationController";
        }

        return appController;
    }

}
