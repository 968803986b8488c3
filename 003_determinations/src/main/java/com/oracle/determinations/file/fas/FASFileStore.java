/*
 * Stores and fetches file contents on a remote file server over HTTPS, behind the FileStore
 * interface. addFile and getFile first check the enabled flag, then build a request carrying the
 * site name, the decoded site key and a file name forced to start with a slash. They send it
 * through one pooled HTTP client and record each outcome with FileStoreMetricsCollector. Text
 * replies pass through FASExceptionFactory validation and count as success when they start with
 * +OK. getFile needs two calls in order: an existence check, then the download.
 */
package com.oracle.determinations.file.fas;

import com.oracle.determinations.file.FileStore;
import com.oracle.determinations.hub.encoding.EncoderHelper;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.util.configuration.RuntimeFASConfiguration;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.metrics.FileStoreMetricsCollector;
import com.oracle.determinations.util.text.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * FAS implementation of the file store.
 * 
 */
public class FASFileStore implements FileStore {

    private static final Logger LOGGER = LogManager.getLogger(FASFileStore.class);
    private static final String SCHEME = "https";
    private static final String ADD_FILE_URI = "/fas8/fa_server.py/add_file";
    private static final String GET_FILE_URI = "/fas8/fa_server.py/get_file";
    private static final String FILE_EXISTS_URI = "/fas8/fa_server.py/file_exists";
    private static final String RESPONSE_OK = "+OK";
    private static final String SITE_KEY = "site_key";
    private static final String SITE_NAME = "site_name";
    private static final String FILE_NAME = "file_name";
    private static final String FILE_DATA = "file_data";
    private static final String DIRECTORY_PREFIX = "/";
    /**
     * Passed for the add_file URI, whose site and file fields travel in the multipart body rather
     * than the query string.
     */
    private static final Map<String, String> EMPTY_MAP = Collections.emptyMap();
    private static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 60000;
    private static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 480000;
    private static final int DEFAULT_CONNECTION_POOL_SIZE = 100;
    /**
     * Connection setup and leasing a pooled connection may each take up to 60000 ms (60 s); a
     * socket may sit idle for up to 480000 ms (8 minutes) between reads before failing.
     */
    private static final RequestConfig DEFAULT_REQUEST_CONFIG = RequestConfig.custom()
        .setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MILLIS)
        .setConnectionRequestTimeout(DEFAULT_CONNECTION_TIMEOUT_MILLIS)
        .setSocketTimeout(DEFAULT_SOCKET_TIMEOUT_MILLIS)
        .build();
    private final boolean enabled;
    private final String hostName;
    private final String siteName;
    private final String siteKey;
    private final CloseableHttpClient httpClient;

    /**
     * Prefixes a slash unless one is present, so "report.xml" becomes "/report.xml" while
     * "/a/b.xml" is unchanged; a null name throws NullPointerException from startsWith.
     */
    private static String normaliseFileName(String fileName) {
        return fileName.startsWith(DIRECTORY_PREFIX) ? fileName : DIRECTORY_PREFIX + fileName;
    }

    /**
     * Cookies are disabled, and the per-route cap equals the total cap of 100, so all 100 pooled
     * connections can go to the single configured host.
     */
    private static CloseableHttpClient buildDefaultHttpClient() {
        return HttpClients.custom()
            .disableCookieManagement()
            .setDefaultRequestConfig(DEFAULT_REQUEST_CONFIG)
            .setMaxConnTotal(DEFAULT_CONNECTION_POOL_SIZE)
            .setMaxConnPerRoute(DEFAULT_CONNECTION_POOL_SIZE)
            .build();
    }

    /**
     * Without a client, only the enabled=false guards in addFile and getFile keep this instance
     * from making requests; addFile still validates its arguments before returning false.
     */
    public FASFileStore() {
        super();

        LOGGER.debug("Creating disabled file store with no configuration");
        enabled = false;
        hostName = null;
        siteName = null;
        siteKey = null;
        httpClient = null;
    }

    public FASFileStore(RuntimeFASConfiguration fasConfig) {
        this(fasConfig, buildDefaultHttpClient());
    }

    /**
     * Lets a caller supply its own HTTP client; the configuration values are read once here and
     * never refreshed.
     */
    protected FASFileStore(RuntimeFASConfiguration fasConfig, CloseableHttpClient httpClient) {
        super();

        LOGGER.debug("Creating file store from configuration: enabled=" + fasConfig.isFasEnabled() + ", host=" + fasConfig.getFasHostName());
        enabled = fasConfig.isFasEnabled();
        hostName = fasConfig.getFasHostName();
        siteName = fasConfig.getSiteName();
        siteKey = fasConfig.getSiteKey();
        this.httpClient = httpClient;
    }

    /**
     * Decodes the stored key on every request rather than caching it; either decoding exception
     * becomes a FASException carrying only the original message.
     */
    private String getDecodedSiteKey() {
        try {
            return EncoderHelper.getDecoded(siteKey);
        } catch (HubEncodingException | HubIncorrectKeyEncodingException ex) {
            throw new FASException("Error decoding site key: " + ex.getMessage());
        }
    }

    private URI buildURI(String path, Map<String, String> params) {
        try {
            URIBuilder b = new URIBuilder().setScheme(SCHEME).setHost(hostName).setPath(path);

            for (String paramName : params.keySet()) {
                b.setParameter(paramName, params.get(paramName));
            }

            return b.build();
        } catch (ParseException | URISyntaxException | PatternSyntaxException ex) {
            throw new FASException("Error building URI for FAS host: " + ex.getMessage(), ex);
        }
    }

    /**
     * Both lookup URIs put the decoded site key in the query string, alongside the site name and
     * normalised file name.
     */
    private URI buildFileExistsURI(String fileName) {
        Map<String, String> params = new HashMap<>();
        params.put(SITE_NAME, siteName);
        params.put(SITE_KEY, getDecodedSiteKey());
        params.put(FILE_NAME, normaliseFileName(fileName));

        return buildURI(FILE_EXISTS_URI, params);
    }

    private URI buildGetFileURI(String fileName) {
        Map<String, String> params = new HashMap<>();
        params.put(SITE_NAME, siteName);
        params.put(SITE_KEY, getDecodedSiteKey());
        params.put(FILE_NAME, normaliseFileName(fileName));

        return buildURI(GET_FILE_URI, params);
    }

    private URI buildAddFileURI() {
        return buildURI(ADD_FILE_URI, EMPTY_MAP);
    }

    /**
     * Rejects a null or empty name before any request is built, so getFile inherits this check
     * when enabled.
     */
    private boolean isExistingFile(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("File name cannot be blank");
        }

        HttpGet httpGet = new HttpGet(buildFileExistsURI(fileName));

        LOGGER.debug("Checking if file name exists in FAS: " + fileName);
        FileStoreMetricsCollector.Context metricsContext = FileStoreMetricsCollector
            .getInstance()
            .startContext()
            .setOperation("exists");

        // Any exception in this block, whether from sending, reading the body or
        // validateFASResponse, is counted as a failure and rethrown as the factory's connection
        // exception; the response is closed by try-with-resources.
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            String payload = EntityUtils.toString(response.getEntity());
            FASExceptionFactory.validateFASResponse(payload);

            // A reply that passes validation but does not begin with +OK means the file is absent
            // and yields false.
            boolean result = payload.startsWith(RESPONSE_OK);
            metricsContext.observeResult(result);
            return result;
        } catch (Exception ex) {
            metricsContext.observeFailure();
            throw FASExceptionFactory.buildFASConnectionException(ex);
        } finally {
            // Releasing in finally returns the pooled connection on every path, including
            // failures.
            httpGet.releaseConnection();
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Argument checks run before the enabled check, so a disabled store still throws
     * IllegalArgumentException for a blank name or null data.
     */
    @Override
    public boolean addFile(String fileName, byte[] data) {
        if (StringUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("File name cannot be null");
        }
        if (data == null) {
            throw new IllegalArgumentException("File content cannot be null");
        }

        if (!enabled) {
            LOGGER.debug("Cannot add file as FAS file store is not enabled.");
            return false;
        }

        // The same normalised name is used as the multipart filename of the data part and as the
        // file_name text field.
        String normalisedFileName = normaliseFileName(fileName);
        MultipartEntityBuilder mpeBuilder = MultipartEntityBuilder.create();
        // The boundary is a fixed string rather than a generated one; BROWSER_COMPATIBLE mode
        // writes only the basic part headers.
        mpeBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setBoundary("******************************");
        mpeBuilder.addPart(FILE_DATA, new ByteArrayBody(data, normalisedFileName));
        // Text fields are sent as UTF-8 plain text so non-ASCII names and site values keep their
        // characters.
        mpeBuilder.addTextBody(FILE_NAME, normalisedFileName, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
        mpeBuilder.addTextBody(SITE_NAME, siteName, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
        mpeBuilder.addTextBody(SITE_KEY, getDecodedSiteKey(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));

        // The add_file URI carries no query string; the credentials and name go in the POST body
        // built above.
        HttpPost httpPost = new HttpPost(buildAddFileURI());
        httpPost.setEntity(mpeBuilder.build());

        FileStoreMetricsCollector.Context metricsContext = FileStoreMetricsCollector
            .getInstance()
            .startContext()
            .setOperation("add");

        LOGGER.debug("Adding file to FAS");
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            String payload = EntityUtils.toString(response.getEntity());
            FASExceptionFactory.validateFASResponse(payload);

            // As in isExistingFile, a validated reply counts as success only when it starts with
            // +OK; otherwise false is returned and observed.
            boolean result = payload.startsWith(RESPONSE_OK);
            metricsContext.observeResult(result);
            return result;
        } catch (Exception ex) {
            metricsContext.observeFailure();
            throw FASExceptionFactory.buildFASConnectionException(ex);
        } finally {
            httpPost.releaseConnection();
        }
    }

    @Override
    public byte[] getFile(String fileName) {
        // Returns null both when disabled and when the existence check says the file is absent, so
        // callers cannot tell these cases apart from the result.
        if (!enabled) {
            LOGGER.debug("Cannot retrieve file as FAS file store is not enabled.");
            return null;
        }

        // The existence check is a separate request, so each successful retrieval costs two round
        // trips to the server.
        if (!isExistingFile(fileName)) {
            LOGGER.debug("Cannot retrieve file as it does not exist in FAS.");
            return null;
        }

        HttpGet httpGet = new HttpGet(buildGetFileURI(fileName));

        LOGGER.debug("Getting from FAS");
        FileStoreMetricsCollector.Context metricsContext = FileStoreMetricsCollector
            .getInstance()
            .startContext()
            .setOperation("get");

        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            // Reads the whole body into memory as the file bytes; this reply is not passed through
            // validateFASResponse, so success is recorded with observeSuccess instead of an OK
            // test.
            byte[] payload = StreamUtils.readAll(response.getEntity().getContent());
            metricsContext.observeSuccess();
            return payload;
        } catch (Exception ex) {
            metricsContext.observeFailure();
            throw FASExceptionFactory.buildFASConnectionException(ex);
        } finally {
            httpGet.releaseConnection();
        }
    }
}
