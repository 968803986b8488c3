/*
 * Writes one JSON line per user action into rolling files under a configured directory, and builds
 * the page script and URLs that let browsers log actions themselves. Settings arrive through
 * configureWithProvider or updateConfiguration; these store them, load the IP ranges allowed to
 * forward client addresses, validate every required field and open a RollingFileWriter. A
 * scheduled task then calls close on that writer every 60 seconds. logAction trims and validates
 * each field, keeps only the host of URLs and referrers, and hashes the full values and the client
 * IP with billing-id salts. There is one instance per tenant, and synchronized methods guard the
 * writer and the configuration state.
 */
package com.oracle.determinations.util.logging;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.WebUtil;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.io.RollingFileWriter;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.util.net.IPRange;
import com.oracle.determinations.util.text.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ActionCaptureServiceActionLogger logs data out to a file to be 
 * uploaded to a remote action capture service.
 */
public class ActionCaptureServiceActionLogger implements ActionLogger {
    
    // logger, salts, constants etc
    private static final Logger log = LogManager.getLogger(ActionCaptureServiceActionLogger.class);
    /**
     * The one digest algorithm, used both by getEncoder and by hash.
     */
    private static final String MD_ALGORITHM = "MD5";
    /**
     * hash appends billingId and then one of these constants to its input, so the same URL,
     * referrer or IP yields different hashes for each billing id and for each kind of field.
     */
    private static final String URL_SALT = "URL_SALT_PLACEHOLDER";
    private static final String REFERRER_SALT = "REFERRER_SALT_PLACEHOLDER";    
    private static final String SENDER_SALT = "SENDER_SALT_PLACEHOLDER";
    
    // record field names
    private static final String LONG_DATETIME = "datetime";
    /**
     * JSON keys of the server-side records that logAction writes.
     */
    private static final String LONG_RECORDEDBY = "recordedby";
    private static final String LONG_SUBJECT = "subject";
    private static final String LONG_VERB = "verb";
    private static final String LONG_OBJECT = "object";
    private static final String LONG_BILLING_ID = "billinggroupid";
    private static final String LONG_INSTANCE_ID = "instanceid";
    private static final String LONG_SESSION_ID = "sessionid";
    private static final String LONG_URL = "url";
    private static final String LONG_URL_HASH = "urlhash";
    private static final String LONG_REFERRER = "referrer";
    private static final String LONG_REFERRER_HASH = "referrerhash";
    private static final String LONG_USER_AGENT = "useragent";
    private static final String LONG_PRODUCT_FAMILY = "productfamily";
    private static final String LONG_PRODUCT_NAME = "product";
    private static final String LONG_PRODUCT_VERSION = "productversion";
    private static final String LONG_ANONYMIZED_IP = "anonymizedip";
    private static final String LONG_HASHED_IP = "hashedip";
    
    // client record field abbreviations
    private static final String SHORT_SESSION_ID = "s";
    /**
     * Compact JSON keys used only by generateClientLoggingObject, whose output is embedded in the
     * page script.
     */
    private static final String SHORT_BILLING_ID = "b";
    private static final String SHORT_INSTANCE_ID = "i";
    private static final String SHORT_PRODUCT_NAME = "p";
    private static final String SHORT_PRODUCT_VERSION = "v";
    private static final String SHORT_PRODUCT_FAMILY = "f";
    private static final String SHORT_TRACKING_HOST = "th";
    
    /**
     * Written as recordedby on every record that logAction produces, to mark it as server-side.
     */
    private static final String DEFAULT_VALUE_SERVER = "server";
    // constraints
    private static final int MAX_SUBJECT = 25;
    /**
     * Values are trimmed to these limits before regex validation; wherever a REGEX constant
     * exists, its {1,n} upper bound equals the matching limit, so a trimmed value can't fail on
     * length alone. The hash limits keep the first 8 characters of the encoded digest.
     */
    private static final int MAX_VERB = 25;    
    private static final int MAX_OBJECT = 700;
    private static final int MAX_BILLING_ID = 8;
    private static final int MAX_INSTANCE_ID = 97;
    private static final int MAX_SESSION_ID = 32;    
    private static final int MAX_URL = 2083;
    private static final int MAX_URL_HASH = 8;
    private static final int MAX_REFERRER = 150;
    private static final int MAX_REFERRER_HASH = 8;
    private static final int MAX_USER_AGENT = 400;
    private static final int MAX_PRODUCT_FAMILY = 8;
    private static final int MAX_PRODUCT_NAME = 25;
    private static final int MAX_PRODUCT_VERSION = 25;
    private static final int MAX_ANONYMISED_IP = 37;

    /**
     * validate turns a mismatch into null, so the field is left out; validateRequired throws
     * instead. Every pattern requires at least one character, so an empty string never passes.
     */
    private static final String REGEX_BILLING_ID = "^[a-z0-9]{1,8}$";
    private static final String REGEX_INSTANCE_ID = "^[-_:A-Za-z0-9]{1,97}$";
    private static final String REGEX_SESSION_ID = "^[-~_.()*0-9a-zA-Z]{1,32}$";
    /**
     * Allows space, !, # through ;, =, ? through ] (which covers @ and the upper-case letters), _,
     * a-z and ~. Characters such as double quote, angle brackets, backslash, backtick and braces
     * make the whole value invalid.
     */
    private static final String REGEX_REFERRER = "^[ !#-;=?-\\[\\]_a-z~]{1,150}$";
    private static final String REGEX_URL = "^[ !#-;=?-\\[\\]_a-z~]{1,2083}$";
    /**
     * Printable ASCII from space to tilde only, so a user agent with any non-ASCII character is
     * dropped.
     */
    private static final String REGEX_USER_AGENT = "^[ -~]{1,400}$";
    private static final String REGEX_PRODUCT_FAMILY = "^[a-z]{1,8}$";
    /**
     * Space through }, so ~ and non-ASCII characters fail the product name and version.
     */
    private static final String REGEX_PRODUCT_NAME = "^[ -}]{1,25}$";
    private static final String REGEX_PRODUCT_VERSION = "^[ -}]{1,25}$";
    private static final String REGEX_ANONYMISED_IP = "^[0-9a-f:.]{1,37}$";
    private static final String REGEX_SUBJECT = "^[-0-9A-Za-z]{1,25}$";
    private static final String REGEX_VERB = "^[-0-9A-Za-z]{1,25}$";
    /**
     * ASCII control characters and DEL; replaceControlChars turns each into a space in the user
     * agent before validation.
     */
    private static final String REGEX_CONTROL_CHAR = "[\\x00-\\x1F\\x7F]";
    
    /**
     * removeProtocol strips only the first two, case-sensitively. The protocol-relative "//" is
     * used to build script URLs, so the browser uses the scheme of the page.
     */
    private static final String PROTOCOL_HTTPS = "https://";
    private static final String PROTOCOL_HTTP = "http://";
    private static final String PROTOCOL_MATCHING = "//";

    /**
     * The first %s takes the client logging JSON, which is pushed onto _rnq, and the next two take
     * the engagement and logging URLs. The script inserts a zero-size iframe and adds each URL as
     * a script in it; because it pops from the array, the logging URL is loaded before the
     * engagement URL. The catch branch reopens the iframe document with document.domain set when
     * direct access fails.
     */
    private static final String SCRIPT_TEMPLATE =  
                "<script type=\"text/javascript\">var _rnq=_rnq||[];_rnq.push(%s);(function(f){var b,d,a=document.createElement(\"iframe\"),c=document.getElementsByTagName(\"script\");" +
                "a.src=\"javascript:false\";a.title=\"\";a.role=\"presentation\";(a.frameElement||a).style.cssText=\"width:0;height:0;border:0\";" +
                "c=c[c.length-1];c.parentNode.insertBefore(a,c);try{b=a.contentWindow.document}catch(g){d=document.domain,a.src=" + 
                "\"javascript:var d=document.open();d.domain='\"+d+\"';void(0);\",b=a.contentWindow.document}b.open()._l=function(){for(var a;f.length;)a=this.createElement" +
                "(\"script\"),d&&(this.domain=d),a.src=f.pop(),this.body.appendChild(a)};b.write('<body onload=\"document._l();\">');" +
                "b.close()})([\"%s\",\"%s\"]);</script>";
    
    /**
     * Name prefix and the two extensions handed to RollingFileWriter;
     * getFinishedFileWriterPathForTesting reads the resulting finished name back.
     */
    private static final String FILE_PREFIX = "acs.";
    private static final String FILE_WORKING_EXT = ".log";
    private static final String FILE_FINISHED_EXT = ".log-hdp";
    
    /**
     * The billing id is formatted into the engagement path, while the ACS script path is fixed.
     */
    private static final String CLIENT_SCRIPT_ENGAGEMENT = "/api/e/%s/e.js";
    private static final String CLIENT_SCRIPT_ACS = "/api/1/javascript/acs.js";
    
    /** The file roll interval, milliseconds. */
    private static final long ROLL_INTERVAL_MILLIS = 60 * 1000;
    
    // Members
    private RollingFileWriter fileWriter;
    /**
     * Replaced as a whole on each successful reload; if loading throws, the previous set stays in
     * use.
     */
    private Set<IPRange> safeForwarders = new HashSet<IPRange>();
    private String billingId;
    private String instanceId;
    private String trackingHost;
    /**
     * True whenever a non-null configuration was applied, even if validation then fails; logAction
     * also requires validLogging.
     */
    private boolean enabled;
    /**
     * Result of the last validateLogging call.
     */
    private boolean validLogging;
    /**
     * A nullable wrapper so that an absent setting can be told apart; validateLogging treats null
     * as invalid.
     */
    private Boolean engagementRequestSecure;
    private String productFamily;
    private String releaseVersion;
    private String outputDirectory = null;  
    /**
     * Handle of the periodic roll task, so that closeFileWriter can cancel it.
     */
    private ScheduledFuture<?> logRoller;
    private Integer recordsPerFile;
    private String ipForwarderPropertyFile;
    private String ipForwarderPropertyKey;
    
    /**
     * Set by the first updateConfiguration call, whether or not the configuration was null; after
     * that, configureWithProvider does nothing.
     */
    private boolean configured;
    
    /* Singleton support */ 
    public static ActionCaptureServiceActionLogger getInstance() {
        // Each tenant gets its own instance, created through the Tenant constructor below.
        return TenantSingletons.getTenantSingleton(ActionCaptureServiceActionLogger.class);
    }
    
    /** Created by the tenant singleton mechanism. */
    public ActionCaptureServiceActionLogger(Tenant tenant) {
        // The release version is fixed here and not taken from configuration; validateLogging
        // checks it against REGEX_PRODUCT_VERSION.
        releaseVersion = "12.2.27.347"; // make sure we init the releaseversion
    }
    
    /**
     * Applies the provider's current ACS configuration once, then registers an "acsconfig"
     * listener so that later changes re-run updateConfiguration. If updateConfiguration was
     * already called directly, configured is set and no listener is registered.
     */
    public synchronized void configureWithProvider(final RuntimeConfigurationProvider provider) {
        if (configured) {
            return;
        }
        updateConfiguration(provider.getACSConfiguration());
        provider.addListener("acsconfig", new Runnable() {
            @Override public void run() {
                updateConfiguration(provider.getACSConfiguration());
            }
        });
    }
    
    /**
     * A null configuration disables logging and closes the writer. Otherwise it copies the
     * settings, trims the identifiers, reloads the safe forwarders and calls initLogging. An
     * existing writer is kept, so a changed directory or records-per-file value only takes effect
     * once the writer has been closed.
     */
    public synchronized void updateConfiguration(RuntimeACSConfiguration config) {
        configured = true;
        enabled = config != null;
        if (enabled) {
            engagementRequestSecure = config.isEngagementRequestSecure();
            outputDirectory = config.getOutputDirectory();
            recordsPerFile = config.getOutputRecordsPerFile();
            ipForwarderPropertyFile = config.getIPForwarderPropertyFile();
            ipForwarderPropertyKey = config.getIPForwarderPropertyKey();
            // Trimming comes before validation, so an over-long id is cut rather than rejected:
            // "abcdefghij" becomes "abcdefgh" and still matches REGEX_BILLING_ID.
            setBillingId(config.getBillingId());
            setInstanceId(config.getInstanceId());
            setTrackingHost(config.getTrackingHost());
            setProductFamily(config.getProductFamily());
            // A failure to load the forwarders is only logged; initLogging still runs, and
            // forwarded-for headers are then judged against the old set.
            try {
                safeForwarders = initialiseSafeForwarderSet(ipForwarderPropertyFile, ipForwarderPropertyKey);
            } catch (Exception e) {
                log.error("Error getting the safeforwarders", e);
            }
            // Revalidates the stored fields and opens the writer if they all pass.
            initLogging();
        }
        else {
            // Disabling also stops the periodic roll task.
            closeFileWriter();
        }
    }    


    /**
     * Builds a new MD encoder on each call and wraps the checked encoding exception in an
     * unchecked one.
     */
    public Encoder getEncoder() {
        try {
            return EncoderFactory.getMDEncoder(MD_ALGORITHM);
        } catch (HubEncodingException ex) {
            throw new RuntimeException("Could not initialise an encoder for the algorithm: " + MD_ALGORITHM);
        }
    }

    /**
     * Synchronized so that a configuration update can't create two writers at once.
     */
    private synchronized void initLogging() {
        validateLogging();
        if (validLogging) {
            //Initialise the writer as we don't have one
            if (fileWriter == null) {
                try {
                    // Any failure, such as an unusable directory, leaves fileWriter null;
                    // logAction then warns and returns without writing.
                    fileWriter = initialiseFileWriter(outputDirectory, recordsPerFile);
                    log.warn("ACS logging is initialized");
                } catch (Exception e) {
                    log.error("Error initiating ACS logging. Logging will disabled", e);
                }
            }
        }
        else {
            // Invalid settings close any writer left open by an earlier valid configuration.
            closeFileWriter();
        }
    }
    
    private void setBillingId(String billingId) {
        this.billingId = trim(billingId, MAX_BILLING_ID);
    }

    private void setInstanceId(String instanceId) {
        this.instanceId = trim(instanceId, MAX_INSTANCE_ID);
    }
    
    
    private void setTrackingHost(String trackingHost){
        // Unlike the other identifiers it is not trimmed; validateLogging only requires it to be
        // non-blank.
        this.trackingHost = trackingHost;
    }

    private void setProductFamily(String productFamily) {
        this.productFamily = trim(productFamily, MAX_PRODUCT_FAMILY);        
    }
    
    /**
     * Checks that all required fields are set and valid, and records the result in validLogging.
     */
    private void validateLogging() {
        // Every check is computed and logged on its own, so one pass reports all problems instead
        // of stopping at the first.
        try {
            boolean validBilling = billingId != null && billingId.matches(REGEX_BILLING_ID);
            boolean validInstanceId = instanceId != null && instanceId.matches(REGEX_INSTANCE_ID);
            boolean validProductFamily = productFamily != null && productFamily.matches(REGEX_PRODUCT_FAMILY);
            boolean validVersion = releaseVersion != null && releaseVersion.matches(REGEX_PRODUCT_VERSION);
            boolean validOutputDirectory = outputDirectory != null && outputDirectory.trim().length() > 0;
            boolean validRecordsPerFile = recordsPerFile != null && recordsPerFile > 0;
            boolean validTrackingHost = trackingHost != null && trackingHost.trim().length() > 0;
            boolean validEngagementRequestSecure = engagementRequestSecure != null;
            boolean validIpForwarderPropertyFile = ipForwarderPropertyFile != null && ipForwarderPropertyFile.trim().length() > 0;
            boolean validIpForwarderPropertyKey = ipForwarderPropertyKey != null && ipForwarderPropertyKey.trim().length() > 0;
            
            if (!validBilling) {
                log.error("ACS Logging is not enabled becuase billingId " + billingId + " is not valid");
            }
            if (!validInstanceId) {
                log.error("ACS Logging is not enabled becuase instanceId " + instanceId + " is not valid");
            }
            if (!validProductFamily) {
                log.error("ACS Logging is not enabled becuase productFamily " + productFamily + " is not valid");
            }
            if (!validVersion) {
                log.error("ACS Logging is not enabled becuase version id " + releaseVersion + " is not valid");
            }
            if (!validOutputDirectory) {
                log.error("ACS Logging is not enabled becuase outputDirectory " + outputDirectory + " is not valid");
            }
            if (!validRecordsPerFile) {
                log.error("ACS Logging is not enabled becuase recordsperFile " + recordsPerFile + " is not valid");
            }
            if (!validTrackingHost) {
                log.error("ACS Logging is not enabled becuase trackingHost " + trackingHost + " is not valid");
            }
            if (!validEngagementRequestSecure) {
                log.error("ACS Logging is not enabled becuase engagementRequestSecure " + engagementRequestSecure + " is not valid");
            }
            if (!validIpForwarderPropertyFile) {
                log.error("ACS Logging is not enabled becuase ipForwarderPropertyFile " + ipForwarderPropertyFile + " is not valid");
            }
            if (!validIpForwarderPropertyKey) {
                log.error("ACS Logging is not enabled becuase ipForwarderPropertyKey " + ipForwarderPropertyKey + " is not valid");
            }
            // Logging is valid only when all ten checks pass.
            validLogging = validBilling && validInstanceId && validProductFamily && validVersion && validOutputDirectory && validRecordsPerFile && validTrackingHost && validEngagementRequestSecure && validIpForwarderPropertyFile && validIpForwarderPropertyKey;
        }
        
        catch (Exception e) {
            log.error("Error trying to validate logging details", e);
            validLogging = false;
        }
    }
    
    /**
     * Creates the directory when it is missing and throws when the path is an existing file;
     * initLogging catches these exceptions. It also schedules rollLogs at a fixed rate, with the
     * first run 60 seconds after start.
     */
    private RollingFileWriter initialiseFileWriter(String outputDir, int recordsPerFile) {
        File file = new File(outputDir);
        
        // Ensure the log directory exists
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new RuntimeException("Could not create logging output directory: '" + file.getAbsolutePath() + "'");
            }
        } else if (!file.isDirectory()) {
            throw new RuntimeException("Logging output directory is an existing file name and cannot be used: '" + file.getAbsolutePath() + "'");
        }
        
        RollingFileWriter result = new RollingFileWriter(file.getAbsolutePath(), recordsPerFile, FILE_PREFIX, FILE_WORKING_EXT, FILE_FINISHED_EXT);
        // The anonymous Runnable calls rollLogs through this captured reference.
        final ActionCaptureServiceActionLogger logger = this;
        logRoller = StaticExecutor.getScheduledExecutor().scheduleAtFixedRate(new Runnable() {
            @Override public void run() {
                logger.rollLogs();
            }
        }, ROLL_INTERVAL_MILLIS, ROLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        
        return result;
    }
    
    /**
     * fileWriter is cleared only after a successful close; if close throws, it stays set. The roll
     * task is cancelled either way, and cancel(false) lets a roll that is already running finish.
     */
    private void closeFileWriter() {
        if (fileWriter != null) {
            try {
                fileWriter.close();
                fileWriter = null;
            } catch (IOException e) {
                log.error("Error closing filewriter", e);
            }
        }
        
        if (logRoller != null) {
            logRoller.cancel(false);
            logRoller = null;
        }
    }
    
    /** Test support - indicate the path of the current (finished) file being written. */ 
    String getFinishedFileWriterPathForTesting() {
        // Null when no writer is open.
        if (fileWriter == null) return null;
        return fileWriter.getFinishedFilenameForTesting();
    }
    
    
    /**
     * Initialise the set of IP ranges trusted to forward client addresses, read from the given property file.
     *
     * @return The Set of acceptable IPRanges (this can be efficiently tested for inclusion).
     */
    private Set<IPRange> initialiseSafeForwarderSet(String ipForwarderPropertyFile, String ipForwarderPropertyKey) {
        // Reads the property from the file, strips one leading and one trailing double quote,
        // splits on spaces and parses each entry as an IPRange. A value such as "A B" in quotes
        // gives the entries A and B. Bad entries are warned about and skipped. A missing file
        // yields an empty set, so no forwarded-for header is ever trusted.
        Set<IPRange> result = new HashSet<IPRange>();
        
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(ipForwarderPropertyFile));
            String propertyValue = OPAExtendedProperties.loadFrom(is).getString(ipForwarderPropertyKey);
            // An empty property value leaves the set empty.
            if (!"".equals(propertyValue)) {
                propertyValue = propertyValue.replaceAll("^\"|\"$", "");
                String[] ipAddressArray = StringUtils.split(propertyValue, " ");
                for (String ipAddress : ipAddressArray) {
                    try {
                        result.add(new IPRange(ipAddress));
                    }
                    catch (IllegalArgumentException ex) {
                        log.warn("Illegal argument exception encountered when reading safe forwarders from RNT features file: " + ipAddress, ex);
                    }
                }
            }
            is.close();
        }
        catch (FileNotFoundException fnfe) {
            log.info("No safe forwarders loaded. Property file '" + ipForwarderPropertyFile + "' cannot be found");
        } catch (IOException ioe) {
            throw new RuntimeException("I/O exception occurred while loading safe forwarders: " + ioe.getMessage(), ioe);
        }
        return result;
    }

    /**
     * Only logs; callers go on with whatever the fields hold.
     */
    private void assertConfigured() {
        if (!configured)
            log.error("ACS logger is not configured");
    }
    
    /**
     *  Should this software be logging user actions? If all required fields are set then true, else false.
     * @return boolean value which states whether logging is enabled
     */
    @Override
    public boolean isEnabled() {
        // Reports the configuration state, not whether validation passed.
        assertConfigured();
        return enabled;
    }

    /**
     * Do we need to add a client logging script - this is determined based on whether we can or should
     * be logging actions.
     */
    @Override
    public boolean isClientLoggingScriptRequired() {
        // Tied to enabled alone, so the script may be requested even when validLogging is false.
        assertConfigured();
        // TODO: we may need to do something more sophisticated here - are we set up to do client side
        //       logging, ensure the records are being written out etc.
        return enabled;
    }
    
    

    /**
     * Log an action.
     *
     * @param logRecord a populated log record
     */
    @Override
    public void logAction(LogRecord logRecord) {
        // Does nothing unless logging is both enabled and valid.
        assertConfigured();  
        // create the record fields, validating them as we go        
        if (enabled && validLogging) {
            // The configuration validated, but initialiseFileWriter failed.
            if (fileWriter == null) {
                log.warn("Cannot log  Server Action, The fileWriter failed to initialize");
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug("Logging action: " + logRecord.toString());
            }                 
            // Subject, verb and product name are required: a missing or invalid value throws a
            // RuntimeException to the caller and nothing is written. The optional fields below
            // become null instead and are left out.
            String subject = validateRequired(LONG_SUBJECT, trim(logRecord.getSubject(), MAX_SUBJECT), REGEX_SUBJECT);
            String verb = validateRequired(LONG_VERB, trim(logRecord.getVerb(), MAX_VERB), REGEX_VERB);
            // The user id takes precedence over the object value. The result is not regex-checked
            // but is cut with an ellipsis, so a 710-character value becomes its first 697
            // characters plus "...", 700 in total.
            String object = trim(logRecord.getUserId() != null ? logRecord.getUserId() : logRecord.getObjectValue(), MAX_OBJECT, true);
            String sessionId = validate(trim(logRecord.getSessionId(), MAX_SESSION_ID), REGEX_SESSION_ID);
            String productName = validateRequired(LONG_PRODUCT_NAME, trim(logRecord.getProductName(), MAX_PRODUCT_NAME), REGEX_PRODUCT_NAME);           
            // replace control chars with a space
            String userAgent = validate(replaceControlChars(trim(logRecord.getUserAgent(), MAX_USER_AGENT), " "), REGEX_USER_AGENT);
        
            String baseUrl = removeProtocol(logRecord.getUrl());
            String anonUrl = validate(trim(host(baseUrl), MAX_URL), REGEX_URL);
            // hash returns null for a null URL, and trim passes the null through, so the field is
            // omitted.
            String hashUrl = trim(hash(baseUrl, billingId + URL_SALT), MAX_URL_HASH);
            
            String baseRef = removeProtocol(logRecord.getReferrer());
            // A protocol-relative referrer such as "//h/p" gives an empty host, which fails the
            // regex, so no referrer is logged.
            String anonRef = validate(trim(host(baseRef), MAX_REFERRER), REGEX_REFERRER);
            String hashRef = trim(hash(baseRef, billingId + REFERRER_SALT), MAX_REFERRER_HASH);      

            // The address is chosen between sender and forwarded-for and then canonicalized, so
            // that the anonymized and hashed forms come from the same text.
            String canonicalIP = canonicalizeIP(sourceIP(logRecord.getIpSender(), logRecord.getIpForwardedFor()));
            String anonIP = validate(trim(anonIP(canonicalIP), MAX_ANONYMISED_IP), REGEX_ANONYMISED_IP);
            // The IP hash is stored at full length, unlike the URL and referrer hashes.
            String hashIP = hash(canonicalIP, billingId + SENDER_SALT);

            JSONObject jsonRecord = new JSONObject();
            // build up a log record for each field that is not null.
            addFieldIfNotNull(jsonRecord, LONG_DATETIME, System.currentTimeMillis());
            addFieldIfNotNull(jsonRecord, LONG_RECORDEDBY, DEFAULT_VALUE_SERVER);
            addFieldIfNotNull(jsonRecord, LONG_SUBJECT, subject);
            addFieldIfNotNull(jsonRecord, LONG_VERB, verb);
            addFieldIfNotNull(jsonRecord, LONG_OBJECT, object);
            addFieldIfNotNull(jsonRecord, LONG_BILLING_ID, billingId);
            addFieldIfNotNull(jsonRecord, LONG_INSTANCE_ID, instanceId);
            addFieldIfNotNull(jsonRecord, LONG_SESSION_ID, sessionId);
          
            addFieldIfNotNull(jsonRecord, LONG_URL, anonUrl);
            addFieldIfNotNull(jsonRecord, LONG_URL_HASH, hashUrl);
         
            addFieldIfNotNull(jsonRecord, LONG_REFERRER, anonRef);
            addFieldIfNotNull(jsonRecord, LONG_REFERRER_HASH, hashRef);
            
            addFieldIfNotNull(jsonRecord, LONG_USER_AGENT, userAgent);
            addFieldIfNotNull(jsonRecord, LONG_PRODUCT_FAMILY, productFamily);
            addFieldIfNotNull(jsonRecord, LONG_PRODUCT_NAME, productName);
            addFieldIfNotNull(jsonRecord, LONG_PRODUCT_VERSION, releaseVersion);
            addFieldIfNotNull(jsonRecord, LONG_ANONYMIZED_IP, anonIP);
            addFieldIfNotNull(jsonRecord, LONG_HASHED_IP, hashIP);

            try {
                // One JSON object per line. A write failure is logged and rethrown unchecked, so
                // the caller sees it.
                fileWriter.writeLine(jsonRecord.toString());
            } catch (IOException ex) {
                log.error("IOException caught when logging action to file: " + ex.getMessage());
                throw new RuntimeException("I/O exception occurred when writing to log file: " + ex.getMessage(), ex);
            }
        }
    }
 
    /**
     * Does no validation of its own; generateClientLoggingScript validates sessionId and
     * productName before calling it. Blank values are omitted, as on the server side.
     */
    @Override
    public JSONObject generateClientLoggingObject(String sessionId, String productName) {
        
        assertConfigured();
        JSONObject jsonRecord = new JSONObject();
        // build up a log record for each field that is not null.
        addFieldIfNotNull(jsonRecord, SHORT_SESSION_ID, sessionId);
        addFieldIfNotNull(jsonRecord, SHORT_BILLING_ID, billingId);
        addFieldIfNotNull(jsonRecord, SHORT_INSTANCE_ID, instanceId);
        addFieldIfNotNull(jsonRecord, SHORT_PRODUCT_FAMILY, productFamily);
        addFieldIfNotNull(jsonRecord, SHORT_PRODUCT_NAME, productName);
        addFieldIfNotNull(jsonRecord, SHORT_PRODUCT_VERSION, releaseVersion);
        addFieldIfNotNull(jsonRecord, SHORT_TRACKING_HOST, trackingHost);

        return jsonRecord;
    }

    @Override
    public String generateACSEngagementURL() {        
     
        assertConfigured();
        String protocol = engagementRequestSecure ? PROTOCOL_HTTPS : PROTOCOL_MATCHING;
       
        return protocol + trackingHost + String.format(CLIENT_SCRIPT_ENGAGEMENT, billingId);
    }
 
    @Override
    public String generateACSLoggingURL() {
              
        assertConfigured();
        // Always protocol-relative, whatever engagementRequestSecure says.
        return PROTOCOL_MATCHING + trackingHost + CLIENT_SCRIPT_ACS; 
    }

    /**
     * Generate the client logging script include in a response - this is generated dynamically
     * because of the need to include session information.
     * @param sessionId
     * @param productName
     * @return the script markup
     */
    @Override
    public String generateClientLoggingScript(String sessionId, String productName) {
        
        // Invalid session or product values become null and are left out of the object, so they
        // never fail script generation.
        assertConfigured();
        sessionId = validate(trim(sessionId, MAX_SESSION_ID), REGEX_SESSION_ID);
        productName = validate(trim(productName, MAX_PRODUCT_NAME), REGEX_PRODUCT_NAME);           
       
        String script = String.format(SCRIPT_TEMPLATE,
            generateClientLoggingObject(sessionId, productName),
            generateACSEngagementURL(), generateACSLoggingURL());
        // The marker comment is prepended to the filled template.
        return "<!-- Log Script -->" + script;            
    }
       
    // only add the field if not null or blank
    private JSONObject addFieldIfNotNull(JSONObject jsonRecord, String label, String value) {
        
        if (value != null && value.trim().length() > 0) {
            jsonRecord.put(label, value);
        }
        return jsonRecord;
    }
    
    /**
     * Numbers have no blank form, so only null is skipped.
     */
    private JSONObject addFieldIfNotNull(JSONObject jsonRecord, String label, Number value) {
        
        if (value != null) {
            jsonRecord.put(label, value);
        }
        return jsonRecord;
    }
    
    /**
     * The forwarded-for value is used only when the sender address parses and falls within a safe
     * forwarder range; an empty safeForwarders set therefore always yields the sender. Throwing
     * UnknownHostException sends the untrusted case down the same fallback path as an unparseable
     * sender.
     */
    private String sourceIP(String ipSender, String ipForwardedFor) {
        
        if (ipForwardedFor != null) {
            try {
                InetAddress sender = InetAddress.getByName(ipSender);
                boolean isSafe = false;
                for (IPRange ipRange : safeForwarders) {
                    if (ipRange.containsAddress(sender)) {
                        isSafe = true;
                        break;
                    }
                }
                if (!isSafe) {
                    throw new UnknownHostException();
                }
                return ipForwardedFor;
            }
            catch (UnknownHostException ex) {
                log.debug("Ignoring invalid sender for accepting 'forward for' addresses: " + ipSender);
            }
        }
        return ipSender;
    }
        
    /**
     * Hash a target string with a salt.
     *
     * @param target The target string to hash.
     * @param saltValue The value to include in the salt resource where applicable.
     * @return The hashed target string, or null if the argument is null.
     */
    protected String hash(String target, String saltValue) {
        // The salt is appended after the target before digesting, and a new encoder is made for
        // each call.
        try {
            Encoder encoder = EncoderFactory.getMDEncoder(MD_ALGORITHM);
            return target != null ? encoder.encodeToString(target + saltValue) : null;
        } catch (HubEncodingException e) {
            throw new RuntimeException("error encoding target string");
        }
    }

    /**
     * Trim the target string to the maximum required length.
     * @param target The target string.
     * @param maxLength The maximum required length.
     * @return The string to the maximum length requested or the original string.
     */
    private static String trim(String target, int maxLength) {
        // Cuts without an ellipsis.
        return trim(target, maxLength, false);
    }

    /**
     * Trim the target string to the maximum required length. If trimmed, optionally subsititute the last characters with an ellipsis '...'.
     * @param target The target string.
     * @param maxLength The maximum required length.
     * @param useEllipsis If to substitute the trimmed characters with an ellipsis '...'.
     * @return The string to the maximum length requested or the original string.
     */
    private static String trim(String target, int maxLength, boolean useEllipsis) {
        // Null and values within the limit come back unchanged.
        if (target != null && target.length() > maxLength) {
            if (useEllipsis) {
                return target.substring(0, Math.max(0, maxLength - 3)) + "...";
            }
            return target.substring(0, maxLength);
        }
        return target;
    }
    
     /**
     * Anonymise an IP address.
     *
     * @param canonicalIP A canonical form IP address.
     * @return The anonymised IP address.
     */
    protected static String anonIP(String canonicalIP) {
        // Anything that InetAddress can't parse is treated as IPv4.
        return isIPv6(canonicalIP) ? anonIPv6(canonicalIP) : anonIPv4(canonicalIP);
    }

    /**
     * If formatting fails, the input comes back as it was.
     */
    protected static final String canonicalizeIP(String ipAddress) {
        try {
            return WebUtil.formatCanonicalIP(ipAddress);
        } catch (UnknownHostException ex) {
            return ipAddress;
        }
    }

    private static String anonIPv4(String canonicalIP) {
        int index = -1;
        if ((index = canonicalIP.lastIndexOf('.')) >= 0) {
            return canonicalIP.substring(0, index);
        } else if ((index = canonicalIP.lastIndexOf(':')) >= 0) {
            return anonIPv6(canonicalIP);
        } else {
            return canonicalIP.substring(0, Math.max(0, canonicalIP.length() - 2));
        }
    }

    /**
     * Removes the last two characters but never cuts past the last colon: "2001:db8::1234" becomes
     * "2001:db8::12", and "::1" becomes "::".
     */
    private static String anonIPv6(String canonicalIP) {
        int colonIndex = canonicalIP.lastIndexOf(':');
        return canonicalIP.substring(0, Math.max(canonicalIP.length() - 2, colonIndex + 1));
    }

    /**
     * Unparseable text counts as not IPv6.
     */
    private static boolean isIPv6(String ipAddress) {
        try {
            return InetAddress.getByName(ipAddress) instanceof Inet6Address;
        } catch (UnknownHostException ex) {
            return false;
        }
    }
    
   /**
     * Return the host name from the provided address.
     * @param url The url.
     * @return The host name or null if passed null.
     */
    private static String host(String url) {
       
        // Everything from the first slash on is cut; a URL with no slash, even one with a query,
        // is returned whole.
        if (url != null) {
            String result = removeProtocol(url);
            int pos = result.indexOf('/');
            if (pos > -1) {
                result = result.substring(0, pos);
            }    
            return result;
        }        
        return url;        
    }
    
    /**
     * Remove the protocol prefix from a URL.
     * @param url The URL.
     * @return The URL without the protocol prefix.
     */
    private static String removeProtocol(String url) {
       
        if (url != null) {
            String[] protocols = { PROTOCOL_HTTP, PROTOCOL_HTTPS };
         
            for (String protocol : protocols) {
                if (url.startsWith(protocol)) {
                    return url.substring(protocol.length());
                }
            }
        }       
        return url;        
    }
  
    /**
     * Replace control characters in a string with a replacement string.
     * @param target The target string.
     * @param replacement The string to replace the control character with.
     * @return A string with no control characters or null if passed null.
     */
    private static final String replaceControlChars(String target, String replacement) {
        // Each control character is replaced on its own.
        if (target != null) {
            return target.replaceAll(REGEX_CONTROL_CHAR, replacement);
        }        
        return null;       
    }
 
    /**
     * Validate a string against a regex format.
     * @param target The string to validate.
     * @param regex The regular expression to validate the string format.
     * @return The target string if the format matches the regex otherwise null.
     */
    private static String validate(String target, String regex) { 
        // Compiles the pattern on every call and requires the whole string to match.
        if (target != null) {
            Pattern pattern = Pattern.compile(regex);
            return pattern.matcher(target).matches() ? target : null;
        }
        return null;        
    }
    
     /**
     * Validate a string against a regex format.
     * @param field The name of the logging field, used in the error message.
     * @param target The string to validate.
     * @param regex The regular expression to validate the string format.
     * @return The target string if the format matches the regex otherwise throws a runtime exception.
     */
    private static String validateRequired(String field, String target, String regex) {
        // The error names the field and the value that was rejected.
        String result = validate(target, regex);
        if (result == null) {
            throw new RuntimeException("Value '" + target + "' is not valid for required logging field '" + field +"'");
        }
        return result;
    }

    @Override
    public synchronized void shutdown() {
        // Closes the writer and cancels the roll task; a later valid updateConfiguration can open
        // a new writer.
        log.warn("Shutdown called on ActionLoggingService");
        closeFileWriter();
    }
    
    /**
     * Runs on the scheduler every 60 seconds. fileWriter stays assigned, so logAction keeps
     * writing through the same RollingFileWriter after each roll.
     */
    private synchronized void rollLogs() {
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                log.error("Error rolling file writer", e);
            }
        }
    }
}
