package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.mobile.DatabasePersistenceService;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.text.StrTokeniser;
import com.oracle.determinations.util.text.StringUtils;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.exception.AdfException;

/**
 * Utility methods that don't belong elsewhere.
 */
public class Utils {

    /**
     * Kept lowercase because cleanHubUrl matches it against a lowercased copy of the URL.
     */
    private static final String OPAHUB_SUFFIX = "/opa-hub";

    private Utils() {
        super();
    }

    /**
     * Load the sample policy models from the classpath and create or update
     * them in the data store.
     *
     * @param persistenceService Data service where the policy models are
     *                           stored.
     */
    public static void loadSamplePolicyModelsFromClasspath(DatabasePersistenceService persistenceService) {
        Properties deploymentProperties = PropertiesUtils.loadDeploymentProperties();
        String sampleNamesCommaSeparated = deploymentProperties.getProperty(PropertiesUtils.SAMPLE_NAMES);

        // Names are split on ',' with '"' passed as the quote character.
        StrTokeniser tokeniser = new StrTokeniser(sampleNamesCommaSeparated, ',', '"');
        String[] sampleNames = tokeniser.getTokenList();

        // Fetched once before the loop; membership decides between update and create for each
        // sample.
        List<String> policyModelIds = persistenceService.getPolicyModelIds();

        for (String sampleName : sampleNames) { // on UWP, spaces are removed from the sample name to match the zip file name
            String fileName = sampleName;
            if (DeviceManagerFactory.getDeviceManager().getOs().equals("UWP")) {
                fileName = sampleName.replace(" ", "");
            }
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream is = null;
            try {
                is = cl.getResourceAsStream(".adf/META-INF/opa/policy_models/" + fileName + ".zip");

                // The stored id is always the unmodified sample name; only the resource path uses
                // the UWP form without spaces.
                if (policyModelIds.contains(sampleName)) {
                    persistenceService.updatePolicyModel(sampleName, 1, StreamUtils.readAll(is), false);
                } else {
                    persistenceService.createPolicyModel(sampleName, 1, StreamUtils.readAll(is), false);
                }
            } catch (Exception ex) {
                Log.severe(Utils.class, ex);
                // The first failing sample stops the loop; samples already stored by earlier
                // iterations stay in place.
                throw new AdfException("Error loading sample policy model " + sampleName, "ERROR");
            }
        }
    }

    /**
     * Create the four (hard-coded) sample assessments.
     *
     * @param persistenceService Data service where assessments persisted.
     */
    public static void createSampleAssessments(DatabasePersistenceService persistenceService) {
        // Ids are the fixed strings "0" to "3", and each call takes its own timestamp, so the
        // creation times can differ slightly.
        persistenceService.createAssessment("0", "KnowYourCustomer sample assessment", "KnowYourCustomer", null,
                                            System.currentTimeMillis(), Assessment.Status.NOT_STARTED, null, null,
                                            null, null);

        persistenceService.createAssessment("1", "My Store App sample assessment", "My Store App", null,
                                            System.currentTimeMillis(), Assessment.Status.NOT_STARTED, null, null,
                                            null, null);

        persistenceService.createAssessment("2", "Travel Compensation sample assessment", "Travel Compensation",
                                            null, System.currentTimeMillis(), Assessment.Status.NOT_STARTED, null,
                                            null, null, null);

        persistenceService.createAssessment("3", "myBenefits sample assessment", "myBenefits", null,
                                            System.currentTimeMillis(), Assessment.Status.NOT_STARTED, null, null,
                                            null, null);
    }

    /**
     * Check to see whether network connectivity is available or not.
     * @return <code>true</code> if network connectivity, <code>false</code> if 
     *         none.
     */
    public static boolean isNetworkConnectivityAvailable() {
        return DeviceManagerFactory.getDeviceManager().isDeviceOnline();
    }

    /**
     * Clean up / ensure a consistent view of the user-provided hub URL: it is 
     * trimmed, prefixed with https:// when it does not start with http, has 
     * trailing slashes removed, and ends with /opa-hub (anything after the 
     * last /opa-hub is dropped). Empty input is returned unchanged.
     *
     * @param url Input hub URL.
     * @return    Cleaned hub URL.
     */
    public static String cleanHubUrl(String url) {
        if (!StringUtils.isEmpty(url)) {
            url = url.trim();
            if (!url.toLowerCase().startsWith("http")) {
                url = "https://" + url;
            }
            // All trailing slashes go first so that "host/opa-hub/" is recognised and not given a
            // second suffix.
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            int hubIdx = url.toLowerCase().lastIndexOf(OPAHUB_SUFFIX);
            if (hubIdx == -1) {
                url = url + OPAHUB_SUFFIX;
            } else {
                url = url.substring(0, hubIdx + OPAHUB_SUFFIX.length());
            }
        }
        return url;
    }
}
