package oracle.adfmf.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the mobile framework's resource bundle factory: the bundle of the default locale
 * from the class path, or null when there is none.
 */
public class BundleFactory {
    public static ResourceBundle getBundle(String baseName) {
        try {
            return ResourceBundle.getBundle(baseName);
        } catch (MissingResourceException ex) {
            Utility.ApplicationLogger.warning("No resource bundle " + baseName);
            return null;
        }
    }
}
