package oracle.adfmf.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Stand-in for the mobile framework's utilities: the application logger (java.util.logging) and
 * messages from resource bundles, formatted with java.text.MessageFormat.
 */
public class Utility {
    public static final Logger ApplicationLogger = Logger.getLogger("oracle.adfmf.application");

    /**
     * A missing key throws MissingResourceException; a null bundle throws NullPointerException.
     */
    public static String getResourceString(ResourceBundle bundle, String key, Object[] params) {
        if (bundle == null) {
            throw new NullPointerException("Null resource bundle specified");
        }
        String message = bundle.getString(key);
        return params == null || params.length == 0 ? message : MessageFormat.format(message, params);
    }

    public static String getResourceString(String bundleName, String key, Object... params) {
        if (bundleName == null || bundleName.isEmpty()) {
            throw new IllegalArgumentException("Null/ Empty resource bundle name specified");
        }
        return getResourceString(BundleFactory.getBundle(bundleName), key, params);
    }
}
