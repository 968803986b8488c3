package oracle.adfmf.framework.internal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.adfmf.framework.ApplicationInformation;
import oracle.adfmf.framework.FeatureContextManagerFactory;
import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

/**
 * Intended strictly and internal to the framework, the InternalUtility class contains methods for internal use within the framework.
 * This class intentionally does not extend oracle.adfmf.util.Utility, as that class
 * is available to users.  This class should not be available to user code.
 */
public class InternalUtility
{
    /**
     * The class has only static members, and the private constructor prevents instances.
     */
    private InternalUtility()
    {
    }

    /**
     * Prefixes include the trailing dot and are matched case-sensitively. "internal.foo" is
     * persisted, while "internalfoo" and "Internal.foo" are not.
     */
    private static final String[] PERSISTED_NAMESPACES = new String[]{"application.",
                                                                      "feature.",
                                                                      "internal.",
                                                                      "oracle.",
                                                                      "dynamic."
                                                                     };
    /**
     * Keys with this prefix are EL aware but never persisted.
     */
    private static final String[] NON_PERSISTED_NAMESPACES = new String[]{"volatile."};

    /**
     * Returns the cached <code>oracle.adfmf.framework.ApplicationInformation</code> instance. This method is intended for use in the framework only.
     * @return <code>oracle.adfmf.framework.ApplicationInformation</code> instance.
     * @throws AdfException When an error occurs retrieving cached application information.
     */
    public static ApplicationInformation getApplicationInformation() throws AdfException
    {
        return FeatureContextManagerFactory.getInstance().getApplicationInformation();
    }

    /**
     * Returns the <code>oracle.adfmf.framework.FeatureInformation</code> instance for the feature with a matching &quot;id&quot;; otherwise throws an AdfException.
     * This method is intended for use in the framework only.
     * @param featureId The featureId of a given feature.
     * @return <code>oracle.adfmf.framework.FeatureInformation</code> instance for the feature with a matching &quot;id&quot;.
     * @throws AdfException When an error occurs retrieving the <code>oracle.adfmf.framework.FeatureInformation</code> instance for the specified id.
     */
    public static FeatureInformation getFeatureById(String featureId)
    {
        // A null from getApplicationInformation is reported by the overload below as "ai" through
        // ADF-MF-11073.
        return InternalUtility.getFeatureById(InternalUtility.getApplicationInformation(), featureId);
    }

    /**
     * Returns the <code>oracle.adfmf.framework.FeatureInformation</code> instance for the feature with the specified &quot;id&quot;; otherwise throws an AdfException.
     * This method is intended for use in the framework only.
     * @param ai <code>oracle.adfmf.framework.ApplicationInformation</code> instance.
     * @param featureId The featureId of a given feature.
     * @return <code>oracle.adfmf.framework.FeatureInformation</code> instance for the feature with a matching &quot;id&quot;.
     * @throws AdfException When an error occurs retrieving the <code>oracle.adfmf.framework.FeatureInformation</code> instance for the specified id.
     */
    public static FeatureInformation getFeatureById(ApplicationInformation ai, String featureId)
    {
        // A null ai is checked first, so when both arguments are bad the message names "ai".
        if (ai == null || Utility.isEmpty(featureId))
        {
            String dynamicVariableName = (ai == null) ? "ai" : "featureId";
            throw new AdfException(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle", "ADF-MF-11073", new Object[] {dynamicVariableName}),
                                   AdfException.ERROR);
        }

        List<FeatureInformation> features = ai.getFeatures();
        // A null feature list is treated like an empty one and ends in the not-found exception.
        // Ids match case-sensitively, and the first match wins if ids repeat.
        if (features != null)
        {
            for (FeatureInformation feature: features)
            {
                if (featureId.equals(feature.getId()))
                {
                    return feature;
                }
            }
        }

        throw new AdfException(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle", "ADF-MF-11074", new Object[] {featureId}),
                               AdfException.ERROR);
    }

    /**
     * Returns the FeatureInformation instance for the feature that contains the specified credential store key for a login feature; otherwise returns null.
     * The credential store key maps to a feature with a type attribute value of type &quot;login&quot;.
     * This method is intended for use in the framework only.
     * @param credentialStoreKey The &quot;credentialStoreKey&quot; attribute as specified on the FeatureInformation element.
     * @return FeatureInformation instance for the feature with the specified credential store key.
     */
    public static FeatureInformation getLoginFeatureByCredentialStoreKey(String credentialStoreKey)
    {
        return getLoginFeatureByCredentialStoreKey(getApplicationInformation(), credentialStoreKey);
    }

    /**
     * Returns the FeatureInformation instance for the feature that contains the specified credential store key for a login feature; otherwise returns null.
     * The credential store key maps to a feature with a type attribute value of type &quot;login&quot;.
     * This method is intended for use in the framework only.
     * @param ai app info
     * @param credentialStoreKey The &quot;credentialStoreKey&quot; attribute as specified on the FeatureInformation element.
     * @return FeatureInformation instance for the feature with the specified credential store key or null.
     */
    public static FeatureInformation getLoginFeatureByCredentialStoreKey(ApplicationInformation ai,
                                                                         String credentialStoreKey)
    {
        // Unlike getFeatureById, a bad argument or no match returns null instead of throwing. Only
        // available login features qualify, and the first with an equal key is returned.
        if (null != ai && !Utility.isEmpty(credentialStoreKey))
        {
            List<FeatureInformation> features = ai.getFeatures();
            if (features != null)
            {
                for (FeatureInformation feature: features)
                {
                    if (feature.isAvailable() && Utility.isLoginFeature(feature) &&
                        credentialStoreKey.equals(feature.getCredentialStoreKey()))
                    {
                        return feature;
                    }
                }
            }

            // The level check avoids building the parameter array when FINE logging is off.
            // Nothing is logged when ai is null or the key is empty, since this sits inside that
            // guard.
            if (Utility.FrameworkLogger.isLoggable(Level.FINE))
            {
                Trace.log(Utility.FrameworkLogger, Level.FINE, InternalUtility.class,
                          "getLoginFeatureByCredentialStoreKey", "No login feature found for credential store key {0}", new Object[]{credentialStoreKey});
            }
        }

        return null;
    }

    /**
     * Returns the <code>oracle.adfmf.framework.FeatureInformation</code> instance for the feature with a matching &quot;name&quot;; otherwise throws an AdfException.
     * This method is intended for use in the framework only.
     * @param featureName An feature name as specified in the &quot;name&quot; attribute.
     * @return <code>oracle.adfmf.framework.FeatureInformation</code> instance.
     * @throws AdfException When an error occurs retrieving the <code>oracle.adfmf.framework.FeatureInformation</code> instance for the specified name.
     */
    public static FeatureInformation getFeatureByName(String featureName) throws AdfException
    {
        return InternalUtility.getFeatureByName(InternalUtility.getApplicationInformation(), featureName);
    }

    /**
     * Returns the <code>oracle.adfmf.framework.FeatureInformation</code> instance for the feature with a matching &quot;name&quot;; otherwise throws an AdfException.
     * This method is intended for use in the framework only.
     * @param ai <code>oracle.adfmf.framework.ApplicationInformation</code> instance.
     * @param featureName An feature name as specified in the &quot;name&quot; attribute.
     * @return <code>oracle.adfmf.framework.FeatureInformation</code> instance for the feature with a matching &quot;name&quot;.
     * @throws AdfException When an error occurs retrieving the <code>oracle.adfmf.framework.FeatureInformation</code> instance for the specified name.
     */
    public static FeatureInformation getFeatureByName(ApplicationInformation ai, String featureName) throws AdfException
    {
        // Same argument rules as getFeatureById, but matching on name and reporting ADF-MF-11075
        // when nothing matches.
        if (ai == null || Utility.isEmpty(featureName))
        {
            String dynamicVariableName = (ai == null) ? "ai" : "featureName";
            throw new AdfException(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle", "ADF-MF-11073", new Object[] {dynamicVariableName}),
                                   AdfException.ERROR);
        }

        List<FeatureInformation> features = ai.getFeatures();
        if (features != null)
        {
            for (FeatureInformation feature: features)
            {
                if (featureName.equals(feature.getName()))
                {
                    return feature;
                }
            }
        }

        throw new AdfException(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle", "ADF-MF-11075", new Object[] {featureName}),
                               AdfException.ERROR);
    }

    /**
     * Returns the Feature instances for the Features that are displayed as features on the springboard (rendered or hidden but not unavailable)
     * and flagged to only show on the springboard.
     * A feature that is available but not visible is shown in the list with the returned visible property set to <tt>false</tt>.
     * Any feature marked with <tt>visibleCondition="false"</tt> will not be listed.
     * <p>
     * <h2>Note</h2><br/>
     * The <code>getSpringboardFeatures()</code> method does not check for the presence
     * of an activation by key which may determine a feature's availability.
     * <p>
     * <h2>Example</h2><br/>
     * The way to tell whether or not a feature is available (or should be rendered) is to check
     * the feature visible property:
     * <pre>
     * FeatureInformation[] features = AdfmfJavaUtilities.getSpringboardFeatures();
     * for (int i = 0; i < features.length; i++) {
     *   boolean renderNode = AdfmfJavaUtilities.isFeatureVisible(feature);
     *   ...
     * } 
     * </pre>
     * @return an array of <code>oracle.adfmf.framework.FeatureInformation</code> instances that are displayed features on the spring board.
     */
    public static FeatureInformation[] getSpringboardFeatures()
    {
        return getFeaturesImpl(true);
    }

    /**
     * Returns the Feature instances for the Features considered to be visible.
     * A feature that is available but not visible is shown in the list with the returned visible property set to <tt>false</tt>.
     * Any feature marked with <tt>visibleCondition="false"</tt> will not be listed.
     * <p>
     * <h2>Note</h2><br/>
     * The <code>getVisibleFeatures()</code> method does not check for the presence
     * of an activation by key which may determine a feature's availability.
     * <p>
     * <h2>Example</h2><br/>
     * The way to tell whether or not a a feature is available (or should be rendered) is to check
     * the feature visible property:
     * <pre>
     * FeatureInformation[] features = AdfmfJavaUtilities.getVisibleFeatures();
     * for (int i = 0; i < features.length; i++) {
     *   boolean renderNode = AdfmfJavaUtilities.isFeatureVisible(feature);
     *   ...
     * } 
     * @return An array of <code>oracle.adfmf.framework.FeatureInformation</code> instances that are visible features.
     */
    public static FeatureInformation[] getVisibleFeatures()
    {
        return getFeaturesImpl(false);
    }
    
    /**
     * Shared by the springboard and visible-feature lists. false keeps every visible feature,
     * while true also requires the springboard flag. The result keeps the order of the
     * application's feature list, and a null ai gives an empty array.
     */
    private static FeatureInformation[] getFeaturesImpl(boolean springboardFeatures)
    {
        ApplicationInformation ai = getApplicationInformation();
        List<FeatureInformation> features = new ArrayList<FeatureInformation>();
        if (ai != null)
        {
            for (FeatureInformation feature : (List<FeatureInformation>) ai.getFeatures())
            {
                if (isFeatureVisible(feature) &&
                    (!springboardFeatures || feature.isShowOnSpringBoard()))
                {
                    features.add(feature);
                }
            }
        }

        return features.toArray(new FeatureInformation[features.size()]);
    }
    
    /**
     * Returns the Feature instances for the Features that are displayed as features in the nav bar (rendered or hidden but not unavailable)
     * and flagged to show in the Nav Bar.
     * A feature that is available but not visible is shown in the list with the returned visible property set to <tt>false</tt>.
     * Any feature marked with <tt>visibleCondition="false"</tt> will not be listed.
     * <p>
     * <h2>Note</h2><br/>
     * The <code>getNavBarFeatures()</code> method does not check for the presence
     * of an activation by key which may determine a feature's availability.
     * <p>
     * <h2>Example</h2><br/>
     * The way to tell whether or not a a feature is available (or should be rendered) is to check
     * the feature visible property:
     * <pre>
     * FeatureInformation[] features = AdfmfJavaUtilities.getSpringboardFeatures();
     * for (int i = 0; i < features.length; i++) {
     *   boolean renderNode = AdfmfJavaUtilities.isFeatureVisible(feature);
     *   ...
     * } 
     * </pre>
     * @return an array of <code>oracle.adfmf.framework.FeatureInformation</code> instances that are displayed features on the spring board.
     */
    public static FeatureInformation[] getNavBarFeatures()
    {
        List<FeatureInformation> features = getApplicationInformation().getFeatures(); 
        List<FeatureInformation> navBarFeatures = new ArrayList<FeatureInformation>();
        for (FeatureInformation feature : features)
        {
            if (isFeatureVisible(feature) && feature.isShowOnSpringBoard())
            {
                navBarFeatures.add(feature);
            }
        }
        return navBarFeatures.toArray(new FeatureInformation[navBarFeatures.size()]);
    }
    
    /**
     * Returns true when a check for the visibility of a feature/feature instance.
     * A feature is considered visible if it is available to the user. A user cannot see or modify an unavailable feature, as a feature might not be shown in the UI 
     * due to its state. This method will return true for a feature that is marked as &quot;hidden&quot;.
     * <p>
     * Example<br/>
     * The way to tell whether or not a feature is available (or should be rendered) is to check
     * the feature available property:
     * <pre>
     * FeatureInformation[] features = AdfmfJavaUtilities.getSpringboardFeatures();
     * for (int i = 0; i < features.length; i++) {
     *   boolean renderNode = AdfmfJavaUtilities.isFeatureVisible(feature);
     *   ...
     * } 
     * </pre>
     * @param feature - feature to be checked.
     * @return - true if a feature is considered enabled; false otherwise.
     */
    public static boolean isFeatureVisible(FeatureInformation feature)
    {
        // framework features are never visible
        return feature.isAvailable() && !feature.isFrameworkFeature();
    }
    
    /**
     * Returns true if the specified uri is considered a &quot;file&quot; uri scheme. 
     * @param uri The uri to check.
     * @return true if the uri is considered a &quot;file&quot; uri.
     */
    public static boolean isFileUri(String uri)
    {
        return (Utility.isNotEmpty(uri) &&
                Utility.toLowerCase(uri).startsWith("file://"));
    }

    /**
     * Strips the &quot;file&quot; uri scheme from a uri string.
     * @param path A uri that may or may not be a file uri.
     * @return The resulting path. If the path was a file uri, the scheme is removed.
     */
    public static String stripFileUri(String path)
    {
        if (isFileUri(path))
        {
            path = path.substring("file://".length());
        }

        return path;
    }

    /**
     * Returns an unevaluated, fully-qualified and persisted variable EL expression
     * for the specified preferences key. For example, <code>makePrefKeyEl("internal.foo")</code>
     * would return "<code>#{preferenceScope.internal.foo}</code>".
     * @param key the preference key to get
     * @return unevaluated persisted scope-qualified EL expression referencing the preference.
     * @see #isPrefKeyPersisted
     */
    public static String makePrefKeyEl(String key)
    {
        // The key is inserted as is, so a null key yields "#{preferenceScope.null}".
        return "#{preferenceScope." + key + "}";
    }

    /**
     * Returns true if the preference key is to be persisted. Used by the
     * Storage Service and other callers. The list of persisted namespaces
     * is determined internally to the framework.
     * Use {@link #makePrefKeyEl} to create a preference key expression.
     * 
     * @param key the preference key to get
     * @return true if the preference key starts with one of the persisted namespaces.
     */
    public static boolean isPrefKeyPersisted(String key)
    {
        return prefKeyStartsWith(key, PERSISTED_NAMESPACES);
    }

    /**
     * Returns true if the preference key is EL aware (that is, it supports preference key EL or scope EL). 
     * The list of EL-aware namespaces
     * is determined internally to the framework.
     * 
     * @param key the preference key to test
     * @return true if the preference key starts with one of the el-aware namespaces.
     */
    public static boolean isPrefKeyElAware(String key)
    {
        // Every persisted key is also EL aware; "volatile." keys are the only extra ones.
        return isPrefKeyPersisted(key) || prefKeyStartsWith(key, NON_PERSISTED_NAMESPACES);
    }

    private static boolean prefKeyStartsWith (String key, String[] namespaces)
    {
        // Null and empty keys never match any namespace.
        if (Utility.isNotEmpty(key))
        {
            for (String namespace: namespaces)
            {
                if (key.startsWith(namespace))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns an {@link Iterator} over the keys of the specified map, that is safe to use while
     * modifying the map. The list of keys is captured in an Object[] internally.
     * @param map the map to iterate over
     */
    public static Iterator getIteratorCopy (Map map)
    {
        // Iterates the map's keys only, and a null map gives an empty iterator.
        return getIteratorCopy(map != null ? map.keySet() : null);
    }

    /**
     * Returns an {@link Iterator} over the elements of the specified set, that is safe to use while
     * modifying the set. The elements are captured in an Object[] internally.
     * @param set the {@link Set} to iterate over
     */
    public static Iterator getIteratorCopy (Set set)
    {
        // The snapshot is taken now, so later changes to the set are not seen. The iterator comes
        // from a fixed-size Arrays.asList view, so its remove throws
        // UnsupportedOperationException, and callers must change the collection directly.
        Object[] items = set != null ? set.toArray() : null;
        if (items == null)
        {
            items = new Object[0];
        }

        return Arrays.asList(items).iterator();
    }

    /**
     * Adds all elements of <code>toAdd</code> to <code>dest</code>, so long as
     * it doesn't already contain the element.
     */
    public static void addAllUnique (List dest, List toAdd)
    {
        // A null toAdd is a no-op, but dest must be non-null. Matching uses equals, and because
        // dest grows during the loop, duplicates within toAdd are added only once.
        if (toAdd == null)
        {
            return;
        }

        for (Object obj: toAdd)
        {
            if (!dest.contains(obj))
            {
                dest.add(obj);
            }
        }
    }

    /**
     * Null means the system property has not been read yet.
     */
    private static Boolean runningInTestMode = null; 
    
    /**
     * Returns <tt>true</tt> if the framework is currently running in test mode (the system property with the key <tt>testMode</tt>
     * is set to <tt>true</tt>) or <tt>false</tt> otherwise. Once set, the value of this property does not
     * change. This method is provided to the framework and unsupported customizations as an aide for developing and is not intended to be used by consumers of the
     * framework or customizations that will be deployed to production devices.
     * 
     * @return test mode value
     */
    public static boolean isRunningInTestMode()
    {
        // The property is read once and cached, so later changes to it are ignored.
        // Boolean.valueOf accepts "true" in any case and treats every other value as false.
        if (runningInTestMode == null)
        {
            String testModeString = System.getProperty("testMode");
            if (testModeString == null)
            {
                runningInTestMode = Boolean.FALSE;
            }
            else
            {
                runningInTestMode = Boolean.valueOf(testModeString);
            }
        }
        return runningInTestMode;
    }

    /**
     * Removes the query from a &quot;file&quot; url. Other urls, and urls that cannot
     * be parsed, are returned unchanged.
     */
    public static String stripQueryFromFileUrl(String url)
    {
        try
        {
            // A null url throws NullPointerException from the URI constructor. Only
            // URISyntaxException is caught below, and it leaves the url unchanged.
            URI uri = new URI(url);
            if (Utility.isNotEmpty(uri.getQuery()) && "file".equals(uri.getScheme()))
            {
                url = "file://" + uri.getPath();
            }
        }
        catch (URISyntaxException use)
        {
            Trace.log(Utility.FrameworkLogger, Level.FINE, InternalUtility.class, "sanitizeFileUrl", use);
        }
        
        return url;
    }
}
