package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.mobile.platform.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;

/**
 * Utilities to read and write application properties.
 */
public class PropertiesUtils {

    /**
     * Property key - whether EULA has been accepted.
     */
    public static final String EULA_ACCEPTED = "eulaAccepted";

    /**
     * Property key - whether Determinations Hub installation has been
     * completed.
     */
    public static final String HUB_INITIALIZED = "hubInitialized";

    /**
     * Property key - version.
     */
    public static final String VERSION = "version";

    /**
     * Property key - date/time when last synced with hub.
     */
    public static final String HUB_LAST_SYNCED = "hubLastSynced";

    /**
     * Property key - whether we have ever prompted for Hub credentials on a 
     * first-launch.
     */
    public static final String LOGIN_PROMPTED_FIRST_LAUNCH = "loginPromptedFirstLaunch";

    /**
     * Property key - whether assessments are automatically marked for upload
     * on submit.
     */
    public static final String AUTO_MARK_FOR_UPLOAD_ON_SUBMIT = "autoMarkForUploadOnSubmit";

    /**
     * Property name from deployment.properties - policy model update interval.
     */
    public static final String UPDATE_INTERVAL = "app.deployment.update.interval";

    /**
     * Property name from deployment.properties - sample policy model names.
     */
    public static final String SAMPLE_NAMES = "app.deployment.sample.names";

    /**
     * Both the load and write methods resolve this name under the same directory root, so they
     * always read and write the same file.
     */
    private static final String PROPS_FILE = "mobile-determinations.properties";

    private PropertiesUtils() {
        super();
    }

    /**
     * Load the application properties from mobile-determinations.properties
     * in the application directory, creating the file if it does not exist.
     *
     * @return Our properties.
     */
    public static Properties loadApplicationProperties() {
        Properties props = new Properties();
        // Uses the same root index as writeApplicationProperties; if one changes, the other must
        // too, or saved values are never read back.
        String appDir = AdfmfJavaUtilities.getDirectoryPathRoot(1);
        try {
            File f = new File(appDir + File.separator + PROPS_FILE);
            // An empty file is created so the stream can open; an empty file loads as an empty
            // Properties.
            if (!f.exists()) {
                boolean success = f.createNewFile();
                if (!success) {
                    Log.severe(PropertiesUtils.class, "Could not create properties file: " + PROPS_FILE);
                }
            }
            try (InputStream is = new FileInputStream(f)) {
                props.load(is);
            }
        } catch (Exception e) {
            // All failures are logged and swallowed, so this method never throws and may return
            // empty or partly loaded properties.
            Log.severe(PropertiesUtils.class, e);
        }
        return props;
    }

    /**
     * Synchronized store of properties to mobile-determinations.properties
     * in the application directory.
     *
     * @param props Properties to write to file.
     */
    public static synchronized void writeApplicationProperties(Properties props) {
        String appDir = AdfmfJavaUtilities.getDirectoryPathRoot(1);
        OutputStream out = null;
        try {
            File f = new File(appDir + File.separator + PROPS_FILE);
            out = new FileOutputStream(f);
            // Each call replaces the whole file, so callers must pass the complete property set,
            // not only changed keys.
            props.store(out, null);
        } catch (Exception e) {
            Log.severe(PropertiesUtils.class, e);
            // Unlike loading, a write failure is reported to the caller.
            throw new AdfException("Error writing application properties", "ERROR");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.severe(PropertiesUtils.class, e);
                }
            }
        }
    }

    /**
     * Load the deployment properties from
     * .adf/META-INF/opa/deployment.properties.
     * 
     * @return Imported deployment properties.
     */
    public static Properties loadDeploymentProperties() {
        Properties props = new Properties();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Read through the context class loader, so the path is relative to the application
        // classpath rather than the file system.
        try (InputStream is = cl.getResourceAsStream(".adf/META-INF/opa/deployment.properties")) {
            props.load(is);
            return props;
        } catch (IOException ex) {
            throw new RuntimeException("Error reading deployment.properties");
        }
    }
}
