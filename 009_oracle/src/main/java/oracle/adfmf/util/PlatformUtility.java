/*
 * Supplies a single package-private platform abstraction covering resource and disk streams, class
 * loading, data and Java home directories, the current feature context, background-thread setup,
 * sliding-window checks and container JavaScript calls. getInstance picks the implementation
 * lazily: one provider registered through ServiceLoader if there is one, otherwise the default
 * class loaded by name through the current thread's context class loader. Two or more providers,
 * or a default that cannot be created, are logged at SEVERE when that level is enabled and
 * rethrown as AdfException. The volatile field and the second check under the lock keep concurrent
 * first calls on one instance.
 */
package oracle.adfmf.util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.logging.Level;

import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.util.logging.Trace;

abstract class PlatformUtility
{
    static final PlatformUtility getInstance()
    {
        // Unlocked fast path; the lock in _loadInstance is taken only while no instance exists
        // yet.
        if (_sInstance == null)
            _loadInstance();
        
        return _sInstance;
    }
    
    abstract Enumeration<URL> getResources(final String name);

    abstract InputStream getResourceAsStream(final String name);
    
    abstract InputStream getResourceAsStreamFromDisk(final String path) throws FileNotFoundException;
    
    abstract Class loadClass(final String className) throws ClassNotFoundException;

    abstract String getDataDir();
    
    abstract FeatureContext getCurrentFeatureContext();

    abstract void onBackgroundThreadRun();

    abstract boolean isSlidingWindow(final String featureId);
    
    abstract Object invokeContainerJavaScriptFunction(final String className, final String methodName, final Object[] params);

    abstract String getJavaHome();

    /**
     * Protected no-argument constructor for subclasses; ServiceLoader creates providers through
     * their own public no-argument constructors.
     */
    protected PlatformUtility()
    {
        super();
    }
    
    private static synchronized void _loadInstance()
    {
        if (_sInstance == null)
        {
            // Look for a service implementation first; fall back to the default implementation
            final ServiceLoader<PlatformUtility> loader = ServiceLoader.load(PlatformUtility.class);
            final Iterator<PlatformUtility> iterator = loader.iterator();
            if (iterator.hasNext()) {
                _sInstance = iterator.next();
                // Multiple providers are an error rather than being resolved by order:
                // ADF-MF-11102 is logged and thrown.
                if (iterator.hasNext()) {
                    final String msg = Utility.getResourceString(ResourceBundleHelper.SHARED_ERROR_BUNDLE,
                                                                 "ADF-MF-11102",
                                                                 PlatformUtility.class.getName());
                    if (Utility.FrameworkLogger.isLoggable(Level.SEVERE)) {
                        Trace.logSevere(Utility.FrameworkLogger, PlatformUtility.class, "_loadInstance", msg);
                    }
                    throw new AdfException(msg, "ERROR");
                }
            }
            else
            {
                // Load the default implementation through the thread's context class loader
                try
                {
                    // If the context class loader is null, the resulting NullPointerException is
                    // caught below and reported as ADF-MF-11101, like any failure to load, create
                    // or cast the class.
                    final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                    final Class c = classLoader.loadClass(DEFAULT_IMPL_NAME);
                    _sInstance = (PlatformUtility)c.newInstance();
                } catch (Exception e) {
                    final String msg = Utility.getResourceString(ResourceBundleHelper.SHARED_ERROR_BUNDLE,
                                                                 "ADF-MF-11101",
                                                                 PlatformUtility.class.getName());
                    if (Utility.FrameworkLogger.isLoggable(Level.SEVERE)) {
                        Trace.logSevere(Utility.FrameworkLogger, PlatformUtility.class, "_loadInstance", msg);
                    }
                    throw new AdfException(msg, "ERROR");
                }
            }
        }
    }
    
    private final static String DEFAULT_IMPL_NAME = "oracle.adfmf.util.PlatformUtilityImpl";
    /**
     * Volatile so the instance set under the lock is visible to callers on the unlocked path.
     */
    private static volatile PlatformUtility _sInstance;
}
