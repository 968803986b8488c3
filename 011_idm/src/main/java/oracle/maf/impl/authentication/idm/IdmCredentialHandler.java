/*
 * Passes credential reads, writes and request-parameter lookups on to the native IDM security
 * layer through EmbeddedToNativeRequest.IdmSecurity. Each call carries the credential store key
 * taken from the platform at construction. Before a write, and only when Utility.getOSFamily()
 * returns 0, every map-valued entry in the credential map has its "domain" normalised in place. A
 * missing or empty domain is taken from the host of the entry's "url", and a dot is prefixed when
 * absent.
 */
package oracle.maf.impl.authentication.idm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import oracle.adfmf.request.EmbeddedToNativeRequest;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;
import oracle.maf.api.authentication.AuthenticationPlatform;
import oracle.maf.impl.authentication.CredentialHandler;

/**
 * A subclass of CredentialHandler.  Gets and sets credentials through the native IDM security layer.
 */
public class IdmCredentialHandler extends CredentialHandler {

    /**
     * Selects which native credential store every call targets; it is fixed for the lifetime of
     * the handler.
     */
    private final String _credentialStoreKey;

    public IdmCredentialHandler(AuthenticationPlatform platform) {
        super(platform);
        _credentialStoreKey = platform.getCredentialStoreKey();
    }

    @Override
    public Map<String, Object> getCredentialInformation(String[] parameters) {
        if (Utility.FrameworkLogger.isLoggable(Level.INFO)) {
            Trace.logInfo(Utility.FrameworkLogger, IdmCredentialHandler.class, "getCredentialInformation", "oracle.adfmf.resource.CDCInfoBundle", "ADF-MF-40160", new Object[]{parameters});
        }
        Map<String, Object> result = EmbeddedToNativeRequest.IdmSecurity.getCredentialInformation(_credentialStoreKey, parameters);
        if (Utility.FrameworkLogger.isLoggable(Level.INFO)) {
            Trace.logInfo(Utility.FrameworkLogger, IdmCredentialHandler.class, "getCredentialInformation", "oracle.adfmf.resource.CDCInfoBundle", "ADF-MF-40161", new Object[]{null});
        }
        return result;
    }

    @Override
    public void setCredentialInformation(Map map) {
       // Normalisation runs only for OS family 0; for any other value the map is forwarded exactly
       // as the caller built it.
       if (Utility.getOSFamily() == 0) {
            if (map != null && !map.isEmpty()) {

                //getting a collection of all the values in the map
                Collection userCredentials = map.values();

                Iterator userNameAndPassword = userCredentials.iterator();

                while (userNameAndPassword.hasNext()) {
                    Object o = userNameAndPassword.next();
                    // Null values and non-map values are skipped and reach the native layer
                    // unchanged.
                    if (o != null && o instanceof Map) {
                        //getting the domain from the user's Map
                        String domain = (String) ((Map) o).get("domain");

                        if (domain == null || Utility.isEmpty(domain)) {
                            // falling back to the host of the URL from the user's Map

                            String url = (String) ((Map) o).get("url");
                            // A malformed or empty url leaves the domain null, so that entry gets
                            // no "domain" written at all.
                            try {
                                if (Utility.isNotEmpty(url)) {
                                    URL theUrl = new URL(url);
                                    domain = theUrl.getHost();
                                }
                            } catch (MalformedURLException e) {
                            }
                        }

                        //if the domain name is present,
                        //but has no preceding .
                        //then prepend a dot to the domain name
                        if (domain != null) {
                            // Values that already start with a dot are left alone, so calling this
                            // again on the same map adds no second dot; "corp" becomes ".corp"
                            // while ".corp" stays as it is.
                            if (!domain.startsWith(".")) {
                                if (Utility.FrameworkLogger.isLoggable(Level.WARNING)) {
                                    Trace.log(Utility.FrameworkLogger, Level.WARNING, this.getClass(), "setCredentialInformation",
                                              "Prefixing . to the domain value");
                                }

                                ((Map) o).put("domain", "." + domain);
                            }
                        }
                    }

                }
            }
        }
        if (Utility.FrameworkLogger.isLoggable(Level.INFO)) {
            Trace.logInfo(Utility.FrameworkLogger, IdmCredentialHandler.class, "setCredentialInformation", "oracle.adfmf.resource.CDCInfoBundle",
                          "ADF-MF-40164");
            Trace.log(Utility.FrameworkLogger, Level.FINE, this.getClass(), "setCredentialInformation", "credentials updated");
        }
        // The map is forwarded even when null or empty, after any in-place changes made above.
        EmbeddedToNativeRequest.IdmSecurity.setCredentialInformation(_credentialStoreKey, map);
    }

    @Override
    public Map<String, Object> getRequestParams(String method, boolean secured) {
        // Pure delegation, with no logging or local handling of the method and secured flag.
        return EmbeddedToNativeRequest.IdmSecurity.getRequestParams(_credentialStoreKey, method, secured);
    }

}
