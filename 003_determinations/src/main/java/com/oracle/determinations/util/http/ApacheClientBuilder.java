/*
 * Turns the settings held by an HttpClientRequestBuilder into an Apache HTTP client and request,
 * and runs them to get a response. buildResponse is the entry point. It calls buildClient for SSL
 * material, timeouts, proxy and user agent. It then calls buildRequest for the URI with query
 * parameters, the method, the body and the headers, and hands both to ApacheHttpResponse, which
 * executes the call. A scheduled task aborts the request if it runs longer than the read timeout.
 * When an Authorization entry has the value Digest, buildRequest first sends the request through
 * getDigestAuth to fetch the server's challenge and compute the real header.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.http.instrumentation.HttpRequestPreparedEvent;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builder class for Apache HTTP clients and requests.
 */
public final class ApacheClientBuilder {
    private static final Logger log = LogManager.getLogger(ApacheClientBuilder.class);
    
    /**
     * Splits a Content-Type value at each semicolon and any whitespace after it, which separates
     * the media type from its parameters.
     */
    private static final Pattern CONTENT_PARAMETER_SPLIT = Pattern.compile(";\\s*");
    
    /**
     * Abort delay that buildResponse uses when no positive read timeout is set: 300000 ms, which
     * is five minutes.
     */
    private static final int DEFAULT_TIMEOUT_MS = 300000;
    
    private ApacheClientBuilder() {
    }
    
    private static HttpHost makeProxy(String url) {
        // HttpHost does not like trailing '/',
        // so make sure to remove it
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        
        return HttpHost.create(url);
    }
    
    /**
     * buildRequest only calls this when a payload is present, and it has already required a
     * content type in that case, so null here is reported as an illegal state.
     */
    private static ContentType makeContentType(String contentType) {
        if (contentType == null)
            throw new IllegalStateException("Content-Type not specified");
        // For example, "text/plain; charset=UTF-8" yields ["text/plain", "charset=UTF-8"]; the
        // first element is the MIME type and each later one is a key=value parameter.
        var results = CONTENT_PARAMETER_SPLIT.split(contentType);
        if (results.length > 1) {
            // parameters exist
            NameValuePair[] pairs = new NameValuePair[results.length - 1];
            for (int i = 1; i < results.length; i++) {
                // split 'key=value'
                String[] nameValue = results[i].split("=", 2);
                // Splitting with a limit of 2 keeps any further '=' inside the value, so "a=b=c"
                // gives the name a and the value b=c.
                pairs[i - 1] = new BasicNameValuePair(nameValue[0], nameValue[1]);
            }
            return ContentType.create(results[0], pairs);
        } else {
            // no parameters
            return ContentType.create(contentType);
        }
    }

    // Sends the request once to obtain the digest challenge, then adds the computed Authorization header
    private static void getDigestAuth(HttpRequestBase httpRequest,List<HttpClientRequestBuilder.HttpHeader> reqParams,ArrayList<Header> headers) throws IOException{
        try {  
            DefaultHttpClient httpclient=new DefaultHttpClient();
            DigestScheme digestScheme=new DigestScheme();
            String userName= null;
            String password= null;
            // Credentials come from pseudo-headers named userName and password, matched without
            // regard to case. If a name appears more than once the last value wins, and a missing
            // one stays null.
            for (int i=0;i<reqParams.size();i++){
                if(reqParams.get(i).name.equalsIgnoreCase("userName")) userName= reqParams.get(i).value;
                if(reqParams.get(i).name.equalsIgnoreCase("password")) password=reqParams.get(i).value;
            }
        
                Header header;
                try {
                    // The request is sent here through a separate, short-lived client, before
                    // buildRequest has set any headers on it; only the WWW-Authenticate challenge
                    // of that response is kept.
                    header=httpclient.execute(httpRequest).getFirstHeader("WWW-Authenticate");
                } finally {
                    httpclient.close();
                }
                // The challenge supplies the realm, nonce and related values, and the digest is
                // then computed from the credentials and this request's method and URI.
                digestScheme.processChallenge(header);
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userName, password);  
                Header digestHeader=digestScheme.authenticate(creds, httpRequest);
                // The computed header goes into the list at the position where the Authorization:
                // Digest entry stood, taking that entry's place.
                headers.add(new BasicHeader("Authorization",digestHeader.getValue())); 
        } catch (IOException| MalformedChallengeException | AuthenticationException e) {
            // Auth scheme failures reach callers as an IOException that carries the original
            // message and that exception's own cause.
            throw new IOException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Builds HTTP client using the parameters from the builder.
     * @param requestBuilder request builder object
     * @return {@code CloseableHttpClient} object
     * @throws IOException in case of I/O error
     */
    public static CloseableHttpClient buildClient(HttpClientRequestBuilder requestBuilder) throws IOException {
        try {
            HttpClientBuilder builder = HttpClients.custom()
                    .useSystemProperties();
            
            if (log.isDebugEnabled())
                log.debug("ApacheHttpBuilder: Request " + requestBuilder.getLocation().toString()
                        + ", trust store is " + (requestBuilder.trustStore != null));
            
            // Custom SSL is set up only when a trust store or key store is given and the target is
            // HTTPS or has no location yet; otherwise the defaults from useSystemProperties apply.
            if ((requestBuilder.location == null
                    || "https".equals(requestBuilder.location.getProtocol()))
                    && (requestBuilder.trustStore != null || requestBuilder.keyStoreBuilder != null)) {
                
                SSLContextBuilder sslContextBuilder = SSLContextBuilder.create();
                
                if (requestBuilder.trustStore != null) {
                    // With a null trust strategy, server certificates are checked against this
                    // trust store and no extra strategy is added.
                    sslContextBuilder.loadTrustMaterial(requestBuilder.trustStore, null);
                    log.debug("Trust store found, using trust store");
                }
                
                if (requestBuilder.keyStoreBuilder != null) {
                    KeyStore.Builder clientStore = requestBuilder.keyStoreBuilder;
                    KeyStore keyStore = clientStore.getKeyStore();
                    // The key store must be protected by a password, because loadKeyMaterial needs
                    // it to unlock the private keys; any other kind of protection fails with
                    // KeyStoreException.
                    KeyStore.ProtectionParameter protection = clientStore.getProtectionParameter("");
                    if (!(protection instanceof KeyStore.PasswordProtection))
                        throw new KeyStoreException("Cannot retrieve protection password");
                    KeyStore.PasswordProtection passwordProtection = (KeyStore.PasswordProtection) protection;
                    char[] password = passwordProtection.getPassword();
                    sslContextBuilder.loadKeyMaterial(keyStore, password);
                    log.debug("Key store found, using key store");
                }

                SSLContext sslContext = sslContextBuilder.build();
                
                // The socket factory keeps the default protocols and cipher suites and the
                // library's default host name verification.
                SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext,
                        null, // default protocols
                        null, // default cipher suites
                        SSLConnectionSocketFactory.getDefaultHostnameVerifier());
                
                builder.setSSLSocketFactory(sslSocketFactory);
            }
            
            RequestConfig.Builder configBuilder = RequestConfig.custom();
            
            // A negative timeout leaves the library default. A non-negative one sets both the wait
            // for data on the socket and the wait for a pooled connection, so a single value
            // governs two separate waits.
            if (requestBuilder.readTimeout >= 0) {
                configBuilder.setSocketTimeout(requestBuilder.readTimeout);
                configBuilder.setConnectionRequestTimeout(requestBuilder.readTimeout);
            }
            
            if (requestBuilder.proxyUrl != null) {
                configBuilder.setProxy(makeProxy(requestBuilder.proxyUrl));
            }
            
            // connectTimeout bounds only the setting up of the connection, and it is also skipped
            // when negative.
            if (requestBuilder.connectTimeout >= 0) {
                configBuilder.setConnectTimeout(requestBuilder.connectTimeout);
            }
            
            builder.setDefaultRequestConfig(configBuilder.build());
            
            if (requestBuilder.userAgent != null)
                builder.setUserAgent(requestBuilder.userAgent);
            
            // support all kinds of content-encoding
            builder.disableContentCompression();
            // Because content compression is disabled, bodies reach ApacheHttpResponse still
            // encoded, and getDecompressedInputStream decodes them by Content-Encoding. With auth
            // caching disabled, the client keeps no cache of authentication schemes between
            // requests.
            builder.disableAuthCaching();
            
            // configuration complete, make client
            CloseableHttpClient httpClient = builder.build();
            return httpClient;
        } catch (NoSuchAlgorithmException | KeyStoreException
                | KeyManagementException | UnrecoverableKeyException e) {
            // Security setup failures reach callers as IOException, with the original message and
            // that exception's own cause.
            throw new IOException(e.getMessage(), e.getCause());
        }
    }
    
    /**
     * Appends each query parameter to the location URL. addParameter adds rather than replaces, so
     * a query already in the location is kept, and URIBuilder encodes the new pairs after it.
     */
    private static URI makeURIFromBuilder(HttpClientRequestBuilder requestBuilder) throws IOException {
        try {
            URIBuilder builder = new URIBuilder(requestBuilder.location.toString());
            
            for (Map.Entry<String, String> entry : requestBuilder.queryParams.entrySet()) {
                builder.addParameter(entry.getKey(), entry.getValue());
            }
            
            return builder.build();
        } catch (URISyntaxException e) {
            // A location that cannot be parsed as a URI is reported as an unchecked exception, not
            // as IOException.
            throw new UnsupportedOperationException("Cannot create query parameters");
        }
    }
    
    /**
     * Creates request object from the parameters in the builder.
     * @param requestBuilder request builder object
     * @return {@code HttpRequestBase} object
     * @throws IOException in case of I/O error
     */
    public static HttpRequestBase buildRequest(HttpClientRequestBuilder requestBuilder) throws IOException {
        if (requestBuilder.location == null)
            throw new IllegalStateException("No location specified");
        if (requestBuilder.method == null)
            throw new IllegalStateException("No method specified");
        
        // Methods that allow a body need a content type whenever a payload is present, and methods
        // that do not allow one must carry no payload. A body-allowing method with no payload is
        // accepted and sent without an entity.
        if (requestBuilder.method.allowsRequestBody()) {
            if (requestBuilder.payload != null && requestBuilder.requestContentType == null)
                throw new IllegalStateException("Cannot write " + requestBuilder.method + " data without content type");
        } else {
            if (requestBuilder.payload != null)
                throw new IllegalStateException("Cannot write data with " + requestBuilder.method + " method");
        }
        
        URI uri = makeURIFromBuilder(requestBuilder);
        HttpRequestBase request;
        
        switch (requestBuilder.method) {
            case GET:
                request = new HttpGet(uri);
                break;
            case POST:
                HttpPost post = new HttpPost(uri);
                if (requestBuilder.payload != null) {
                    ContentType contentType = makeContentType(requestBuilder.requestContentType);
                    post.setEntity(new ByteArrayEntity(requestBuilder.payload, contentType));
                }
                request = post;
                break;
            case PUT:
                HttpPut put = new HttpPut(uri);
                if (requestBuilder.payload != null) {
                    ContentType contentType = makeContentType(requestBuilder.requestContentType);
                    put.setEntity(new ByteArrayEntity(requestBuilder.payload, contentType));
                }
                request = put;
                break;
            case DELETE:
                request = new HttpDelete(uri);
                break;
            case PATCH:
                HttpPatch patch = new HttpPatch(uri);
                if (requestBuilder.payload != null) {
                    ContentType contentType = makeContentType(requestBuilder.requestContentType);
                    patch.setEntity(new ByteArrayEntity(requestBuilder.payload, contentType));
                }
                request = patch;
                break;
            case OPTIONS:
                request = new HttpOptions(uri);
                break;
            case HEAD:
                request = new HttpHead(uri);
                break;
            case LIST:
                // LIST is not a standard HTTP method, so an anonymous request type reports it as
                // its method name; it never carries a body.
                request = new HttpRequestBase() {
                    @Override
                    public String getMethod() {
                        return "LIST";
                    }
                };
                request.setURI(uri);
                break;
            default:
                throw new UnsupportedOperationException("Unknown request type: " + requestBuilder.method);
        }
        
        ArrayList<Header> headers = new ArrayList<Header>(requestBuilder.requestParams.size());
        // A first pass checks whether digest auth is requested, because the credential entries may
        // come before the Authorization entry and must already be skipped in the second pass.
        boolean digest = false;
        for (HttpClientRequestBuilder.HttpHeader h : requestBuilder.requestParams)
            if ("Authorization".equals(h.name) && "Digest".equalsIgnoreCase(h.value)) digest = true;
        for (int i = 0; i < requestBuilder.requestParams.size(); i++) {
            HttpClientRequestBuilder.HttpHeader httpHeader = requestBuilder.requestParams.get(i);
            // Content-Type is dropped for methods that cannot carry a body.
            if ("Content-Type".equals(httpHeader.name) && !requestBuilder.method.allowsRequestBody())
                continue;
            // With digest auth, the credential headers are used only to compute the digest.
            if (digest && ("userName".equalsIgnoreCase(httpHeader.name) || "password".equalsIgnoreCase(httpHeader.name)))
                continue;
            // An Authorization value of Digest is a marker rather than a real header. It is
            // replaced by the computed digest header, which costs one extra round trip to the
            // server.
            if ("Authorization".equals(httpHeader.name) && "Digest".equalsIgnoreCase(httpHeader.value)) {
                getDigestAuth(request,requestBuilder.requestParams,headers);
            }else{
            BasicHeader header = new BasicHeader(httpHeader.name, httpHeader.value);
            headers.add(header);
            }
        }
        Header[] headerArr = new Header[headers.size()];
        headerArr = headers.toArray(headerArr);
        request.setHeaders(headerArr);
            
        // The prepared-request event carries the method name, the full URL including query
        // parameters, and the raw payload, which may be null.
        InstrumentationContext.log(new HttpRequestPreparedEvent(requestBuilder.method.name(), uri.toURL().toExternalForm(), requestBuilder.payload));
        return request;
    }
    
    /**
     * Executes the request and returns the response object.
     * @param requestBuilder request builder object
     * @return {@code HttpResponse} object
     * @throws IOException in case of I/O error
     */
    public static HttpResponse buildResponse(HttpClientRequestBuilder requestBuilder) throws IOException {
        final HttpRequestBase request;
        final CloseableHttpClient client;
        
        // The client is built before the request, so SSL and key store errors surface before
        // request validation and before any digest round trip.
        client = buildClient(requestBuilder);
        request = buildRequest(requestBuilder);
        
        final AtomicBoolean aborted = new AtomicBoolean();
        
        // The timer starts before the response object is created, because the ApacheHttpResponse
        // constructor both executes the call and reads the whole body. It uses the read timeout
        // when positive and 300000 ms otherwise, so a read timeout of 0 still aborts after five
        // minutes.
        ScheduledFuture<?> abortTimer = StaticExecutor.getScheduledExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                aborted.set(true);
                request.abort();
            }
        }, requestBuilder.readTimeout > 0 ? requestBuilder.readTimeout : DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        
        try {
            return new ApacheHttpResponse(client, request, requestBuilder.method);
        } finally {
            abortTimer.cancel(false);
            // The timer is cancelled without interrupting an abort already running. If it fired,
            // the result becomes InterruptedIOException, even when a response was built or another
            // exception was thrown.
            if (aborted.get())
                throw new InterruptedIOException("Canceled due to read timeout");
        }
    }
}
