/*
 * Holds constant base names of the shared, CDC, AND and AMX error and info resource bundles, which
 * callers pass to Utility.getResourceString together with a message key. It also holds two fixed
 * English messages for a null bundle and a null or empty bundle name.
 */
package oracle.adfmf.util;

public class ResourceBundleHelper
{
    /**
     * Used by the singleton loaders in this package with keys ADF-MF-11101 and ADF-MF-11102.
     */
    public final static String SHARED_ERROR_BUNDLE = "oracle.adfmf.resource.SharedErrorBundle";
    public final static String SHARED_INFO_BUNDLE = "oracle.adfmf.resource.SharedInfoBundle";

    public final static String ERR_NULL_RESOURCE_BUNDLE =
        "Null resource bundle specified";
    public final static String ERR_NULL_RESOURCE_BUNDLE_NAME =
        "Null/ Empty resource bundle name specified";

    public final static String CDC_ERROR_BUNDLE = "oracle.adfmf.resource.CDCErrorBundle";
    public final static String CDC_INFO_BUNDLE = "oracle.adfmf.resource.CDCInfoBundle";
    
    public final static String AND_ERROR_BUNDLE = "oracle.adfmf.resource.ANDErrorBundle";
    public final static String AND_INFO_BUNDLE = "oracle.adfmf.resource.ANDInfoBundle";

    public final static String AMX_ERROR_BUNDLE = "oracle.adfmf.resource.AMXErrorBundle";
    public final static String AMX_INFO_BUNDLE = "oracle.adfmf.resource.AMXInfoBundle";
}
