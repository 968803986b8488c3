/*
 * Provides one lazily created, process-wide implementation of helpers that read lists, maps and
 * objects from an XmlPullParser or an InputStream. getInstance reads a volatile field and, only
 * while it is null, calls a synchronized loader that checks again, so concurrent first calls
 * settle on a single instance. The loader prefers one implementation registered through
 * ServiceLoader; if none is registered it reflectively creates the default implementation class by
 * name. Two or more registered implementations, or a default that cannot be created, are logged at
 * SEVERE when that level is enabled and thrown as AdfException. Callers reach the abstract methods
 * only through that instance.
 */
package oracle.adfmf.util;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.Level;

import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.util.logging.Trace;

import org.xmlpull.v1.XmlPullParser;

public abstract class KXmlUtil {
  
    /**
     * Unlocked fast path; because the field is volatile, a non-null value read here was fully
     * published by _loadInstance.
     */
    public static final KXmlUtil getInstance() {
        if (_sInstance == null) {
            _loadInstance();
        }
        return _sInstance;
    }
    
    public abstract List loadXmlIntoList(final XmlPullParser xpp,
                                         final String namespace,
                                         final String parentElementName,
                                         final String childElementName);

    public abstract Map loadXmlIntoMap(final XmlPullParser xpp,
                                       final String namespace,
                                       final String parentElementName,
                                       final String keyAttributeName,
                                       final String childElementName);

    public abstract Object loadFromXml(final XmlPullParser xpp,
                                       Class clazz);
    
    public abstract Object loadFromXml(final XmlPullParser xpp,
                                       final Class clazz,
                                       final String elementName);
    
    public abstract Object loadFromXml(final InputStream inputStream,
                                       final Class clazz,
                                       final String elementName);
    
    public abstract Object loadFromXml(final InputStream inputStream,
                                       final Class clazz,
                                       final String elementName,
                                       final boolean ignoreElementName);

    public abstract boolean getAttributeValueAsBoolean(final XmlPullParser xpp,
                                                       final String namespace,
                                                       final String name,
                                                       final boolean defaultValue);
    
    /**
     * Delegates to the four-argument form, passing false as the default value.
     */
    public final boolean getAttributeValueAsBoolean(final XmlPullParser xpp,
                                                    final String namespace,
                                                    final String name) {
        return getAttributeValueAsBoolean(xpp, namespace, name, false);
    }

    /**
     * Protected so that registered providers and the default class can subclass it; ServiceLoader
     * itself needs a public no-argument constructor on each provider.
     */
    protected KXmlUtil() {
    }
    
    /**
     * Callback contract that splits an element's parsing into attributes, text and child elements,
     * each step receiving the XmlPullParser.
     */
    public interface KXmlParsableElement {
        public void parseAttributes(final XmlPullParser xpp);
        
        public void parseText(final XmlPullParser xpp);
        
        public void parseChild(final XmlPullParser xpp);
    }
    
    private static synchronized void _loadInstance() {
        // Second null check under the lock, so a thread that waited here does not replace an
        // instance another thread has already set.
        if (_sInstance == null) {
            // Look for a service implementation first; fall back to the default implementation
            final ServiceLoader<KXmlUtil> loader = ServiceLoader.load(KXmlUtil.class);
            final Iterator<KXmlUtil> iterator = loader.iterator();
            if (iterator.hasNext()) {
                _sInstance = iterator.next();
                // A second registered implementation is an error rather than a choice: message
                // ADF-MF-11102 is logged and thrown as AdfException.
                if (iterator.hasNext()) {
                    final String msg = Utility.getResourceString(ResourceBundleHelper.SHARED_ERROR_BUNDLE,
                                                                 "ADF-MF-11102", KXmlUtil.class.getName());
                    if (Utility.FrameworkLogger.isLoggable(Level.SEVERE)) {
                        Trace.logSevere(Utility.FrameworkLogger, KXmlUtil.class, "_loadInstance", msg);
                    }
                    throw new AdfException(msg, "ERROR");
                }
            }
            else
            {
                try
                {
                    // Any failure here, whether the class is missing, cannot be instantiated or is
                    // not a KXmlUtil, is caught below and reported as ADF-MF-11101.
                    Class static_impl = Utility.loadClass(DEFAULT_IMPL_NAME);
                    _sInstance = (KXmlUtil)static_impl.newInstance();
                } catch (Exception e) {
                    final String msg = Utility.getResourceString(ResourceBundleHelper.SHARED_ERROR_BUNDLE,
                                                                 "ADF-MF-11101", KXmlUtil.class.getName());
                    if (Utility.FrameworkLogger.isLoggable(Level.SEVERE)) {
                        Trace.logSevere(Utility.FrameworkLogger, KXmlUtil.class, "_loadInstance", msg);
                    }
                    throw new AdfException(msg, "ERROR");
                }
            }
        }
    }

    private final static String DEFAULT_IMPL_NAME = "oracle.adfmf.util.KXmlUtilImpl";
    /**
     * Volatile so the double-checked lazy initialization publishes the instance to threads that
     * never take the lock.
     */
    private static volatile KXmlUtil _sInstance;
}
