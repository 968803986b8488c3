/*
 * Sends decision service requests over HTTP as one batched POST per call, using a static pooled
 * client and a configuration provider that initialise sets up and shutdown clears.
 * invokeDecisionService answers each request from the provider's cache, from an identical earlier
 * request in the same call, or by adding it to a batch. The batch runs as a FutureTask on a shared
 * executor, and each pending item future reads its own position from the batch's result list.
 * Pending futures are cached before the batch runs. On success they are replaced by resolved
 * futures, and on failure they are cleared. initialise must run before any invocation.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.io.ObservableInputStream;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.metrics.InputStreamCounter;
import com.oracle.determinations.util.metrics.InternalDecisionServiceMetricsCollector;
import com.oracle.determinations.util.text.StringUtils;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.Charsets;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DecisionServiceInvoker {

    /**
     * Used as both the per-route and the total connection limit, so the client holds at most 20
     * pooled connections.
     */
    private static int CONNECTION_POOL_SIZE = 20;

    private static int CONNECT_TIMEOUT_SECS = 60;

    private static int CONNECT_REQUEST_TIMEOUT_SECS = 60;

    /**
     * 480 seconds (8 minutes) to wait for data on an open socket; initialise converts this to
     * milliseconds.
     */
    private static int SOCKET_TIMEOUT_SECS = 480;

    /**
     * Null until initialise builds it, and set back to null by shutdown.
     */
    private static CloseableHttpClient httpclient = null;

    private static final Logger log = LogManager.getLogger(DecisionServiceInvoker.class);

    /**
     * Supplies URLs, proxy, headers, permission checks and the response cache; when it is null,
     * invokeDecisionService refuses every call.
     */
    private static DecisionServiceConfigurationProvider authorisationProvider;

    /**
     * Cookies and redirects are disabled, so a redirect status reaches the non-200 branch and is
     * reported as an error. Each timeout is given in seconds and multiplied by 1000, for example
     * 60 becomes 60000 ms.
     */
    public static void initialise(DecisionServiceConfigurationProvider provider) {

        authorisationProvider = provider;

        // The maximum amount of time to establish the connection with the remote host
        RequestConfig defaultRequestConfig = RequestConfig.custom()
            .setConnectTimeout(CONNECT_TIMEOUT_SECS * 1000 /*ms*/)
            .setConnectionRequestTimeout(CONNECT_REQUEST_TIMEOUT_SECS * 1000 /*ms*/)
            .setSocketTimeout(SOCKET_TIMEOUT_SECS * 1000 /*ms*/).build();
        httpclient = HttpClients.custom().disableCookieManagement().disableRedirectHandling().setDefaultRequestConfig(defaultRequestConfig)
            .setMaxConnPerRoute(CONNECTION_POOL_SIZE).setMaxConnTotal(CONNECTION_POOL_SIZE).build();
    }

    /**
     * Close errors are logged rather than thrown, and the finally block nulls both statics, so
     * later invocations fail with the no-credentials error.
     */
    public static void shutdown() {
        try {
            httpclient.close();
        } catch (Exception ex) {
            log.error("Exception shutting down decision service invoker", ex);
        } finally {
            httpclient = null;
            authorisationProvider = null;
        }
    }

    /**
     * A code and message from the service's JSON body take priority, but only when both are
     * present. Otherwise the status decides: 404, 400 and 403 get fixed text, and any other status
     * is shown as a number. For example, a 500 with an unreadable body gives "Error while invoking
     * decision service 'X' (code 500)".
     */
    static String buildInvocationErrorMessage(String serviceName, int statusCode, JSONObject errorResult) {

        String additionalCause = "";

        if (errorResult != null && errorResult.has("code") && errorResult.has("message")) {
            additionalCause += " (" + errorResult.getString("code") + ": " + errorResult.getString("message") + ")";
        } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
            additionalCause = " (decision service not found)";
        } else if (statusCode == HttpStatus.SC_BAD_REQUEST) {
            additionalCause = " (bad request)";
        } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
            additionalCause = " (forbidden)";
        } else {
            additionalCause = " (code " + statusCode + ")";
        }

        return "Error while invoking decision service '" + serviceName + "'" + additionalCause;
    }

    /**
     * Invokes the provided decision service for each request, sending uncached requests as a single batch call,
     * and waits for all responses.
     *
     * @return the responses, in the same order as the requests
     * @throws Exception if the decision service cannot be invoked
     */
    public static List<JSONObject> invokeDecisionService(String serviceName, String sourceDeploymentName, boolean isProject, List<JSONObject> requests) throws Exception {

        // Holds one future per input request, in input order; the returned list is built by
        // waiting on each in turn.
        ArrayList<Future<JSONObject>> responseFutures = new ArrayList<Future<JSONObject>>();

        // For batch calls to this service
        ArrayList<String> batchRequests = new ArrayList<String>();
        // Kept parallel to batchRequests, so the future at index i reads element i of the batch
        // response.
        ArrayList<PendingBatchDecisionServiceItemFuture> batchRequestItemFutures = new ArrayList<PendingBatchDecisionServiceItemFuture>();
        // Maps request text to its batch index so duplicates within one call are sent once. For
        // requests A, B, A the batch is [A, B] and the futures read indexes 0, 1, 0.
        HashMap<String, Integer> existingBatchRequests = new HashMap<String, Integer>();

        if (authorisationProvider == null) {
            throw new RuleScriptException("Error while invoking decision service '" + serviceName + "'. No credentials have been provided.");
        }

        // Project calls skip both the permission check and the cache.
        if (!isProject) {
            authorisationProvider.assertDecisionServicePermission(serviceName, sourceDeploymentName);
        }

        for (int idx = 0; idx < requests.size(); idx++) {

            // The request's string form is both the cache key and the batch payload, so two
            // requests match only if their text is identical.
            String request = requests.get(idx).toString();
            Future<JSONObject> cached = !isProject ? authorisationProvider.getCachedResponse(request, serviceName) : null;

            // Use a cached value (which may be in progress).
            // Don't bother with caching stuff if its a project (these aren't cached)
            if (cached != null) {
                responseFutures.add(cached);
            } else if (existingBatchRequests.containsKey(request)) {
                responseFutures.add(batchRequestItemFutures.get(existingBatchRequests.get(request)));
            } else {

                // The new request's position in the batch, which is also its index in the response
                // array.
                final int requestIndex = batchRequests.size();
                final PendingBatchDecisionServiceItemFuture itemFuture = new PendingBatchDecisionServiceItemFuture(requestIndex);

                responseFutures.add(itemFuture);
                batchRequestItemFutures.add(itemFuture);

                batchRequests.add(request);
                existingBatchRequests.put(request, requestIndex);
            }
        }

        // If every request was served from the cache or deduplicated, no HTTP call is made.
        if (batchRequests.size() > 0) {

            // Runs on an executor thread and captures the batch lists, which are not changed after
            // this point.
            FutureTask<List<JSONObject>> batchRequestFuture = new FutureTask<List<JSONObject>>(new Callable<List<JSONObject>>() {

                @Override
                public List<JSONObject> call() throws Exception {

                    String requestURL = (isProject ? authorisationProvider.getProjectDecisionServiceURL(serviceName) : authorisationProvider.getDecisionServiceURL(serviceName)) + "/batch";
                    StringBuilder requestBuilder = new StringBuilder();
                    boolean firstRequest = true;
                    // Joins the already-serialised requests into JSON array text, for example
                    // "[{...},{...}]"; the batch is never empty here, so '[' is always written.
                    for (String request : batchRequests) {

                        if (firstRequest) {
                            requestBuilder.append('[');
                        } else {
                            requestBuilder.append(',');
                        }
                        firstRequest = false;
                        requestBuilder.append(request);
                    }
                    requestBuilder.append(']');

                    // The UTF-8 byte length of this payload is recorded as the bytes written in
                    // the metrics.
                    byte[] payload = requestBuilder.toString().getBytes(Charsets.UTF_8);

                    HttpPost httpPost = new HttpPost(requestURL);

                    // A blank proxy leaves the client's default routing; otherwise a per-request
                    // config routes the call through the proxy's host, port and scheme.
                    String proxy = authorisationProvider.getDecisionServiceProxy();
                    if (!StringUtils.isBlank(proxy)) {
                        URI proxyURI = new URI(proxy);
                        HttpHost proxyHost = new HttpHost(proxyURI.getHost(), proxyURI.getPort(), proxyURI.getScheme());
                        RequestConfig config = RequestConfig.custom().setProxy(proxyHost).build();
                        httpPost.setConfig(config);
                    }

                    httpPost.setEntity(new ByteArrayEntity(payload, ContentType.APPLICATION_JSON));

                    // The array is a flat list of name/value pairs: each even index is a header
                    // name and the next element is its value.
                    String[] authHeaders = authorisationProvider.getAuthorizationHeaders(serviceName, sourceDeploymentName);

                    for (int idx = 0; idx < authHeaders.length; idx += 2) {
                        httpPost.setHeader(authHeaders[idx], authHeaders[idx + 1]);
                    }

                    // Start a metrics context for this call
                    InternalDecisionServiceMetricsCollector.Context context = InternalDecisionServiceMetricsCollector.getInstance().startContext();

                    // Starts at 500 so that, if execute throws before any response, the metrics in
                    // finally record a failure status.
                    int statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                    int bytesWritten = payload.length;
                    // Counts response bytes read through the ObservableInputStream wrappers, for
                    // the metrics call.
                    InputStreamCounter readObserver = new InputStreamCounter();

                    try (CloseableHttpResponse response = httpclient.execute(httpPost)) {

                        StatusLine status = response.getStatusLine();
                        statusCode = status.getStatusCode();
                        HttpEntity entity = response.getEntity();

                        // Only 200 counts as success. The error body is parsed on a best-effort
                        // basis, and a parse failure leaves errorResult null, so the message falls
                        // back to the status code.
                        if (statusCode != 200) {

                            JSONObject errorResult = null;

                            try (InputStream stream = new ObservableInputStream(entity.getContent(), new ObservableInputStream.Observer[]{readObserver})) {
                                errorResult = new JSONObject(stream);
                            } catch (Exception ignored) {
                            }

                            // Thrown inside the try, so the catch below still clears the cache
                            // before rethrowing.
                            throw new RuleScriptException(buildInvocationErrorMessage(serviceName, statusCode, errorResult));
                        }

                        List<JSONObject> batchResults;

                        JSONArray jsonResult;
                        try (InputStream stream = new ObservableInputStream(entity.getContent(), new ObservableInputStream.Observer[]{readObserver})) {
                            // The response must be a JSON array whose items line up with
                            // batchRequests by position.
                            jsonResult = new JSONArray(stream);
                        }

                        String etag = null;
                        // The policy ETag header, or null if absent, is stored in the cache with
                        // each item.
                        Header etagHeader = response.getFirstHeader("X-IA-Policy-ETag");
                        if (etagHeader != null) {
                            etag = etagHeader.getValue();
                        }

                        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
                        for (int idx = 0; idx < batchRequests.size(); idx++) {

                            JSONObject itemResponse = jsonResult.getJSONObject(idx);

                            // Update the cached response if this is not a project call
                            if (!isProject) {
                                // Replaces the pending future cached before execution with one
                                // that holds the final response.
                                authorisationProvider.setCachedResponse(batchRequests.get(idx), new ResolvedDecisionServiceItemFuture(itemResponse), serviceName, etag);
                            }

                            result.add(itemResponse);
                        }

                        batchResults = result;
                        return batchResults;
                    } catch (Exception ex) {
                        // Remove failed responses from the cache
                        if (!isProject) {
                            // Clears every batch item, including the pending futures cached before
                            // execution, so later lookups retry instead of reusing a failed
                            // future.
                            for (int idx = 0; idx < batchRequests.size(); idx++) {
                                authorisationProvider.clearCachedResponse(batchRequests.get(idx), serviceName);
                            }
                        }

                        // The exception we might get when the DS cannot even be reached
                        if (ex instanceof HttpHostConnectException) {
                            // A host that cannot be reached becomes a RuleScriptException; any
                            // other failure is rethrown unchanged.
                            throw new RuleScriptException("Unable to connect to decision service '" + serviceName + "'");
                        }

                        // Rethrow any other exception
                        throw ex;
                    } finally {
                        // Runs on success and on failure, so every attempt is measured.
                        context.observe(statusCode, bytesWritten, readObserver.getBytesRead());
                    }
                }
            });

            // Report the batch future to the PendingBatchDecisionServiceItemFutures
            for (int idx = 0; idx < batchRequests.size(); idx++) {
                String itemRequest = batchRequests.get(idx);
                PendingBatchDecisionServiceItemFuture itemFuture = batchRequestItemFutures.get(idx);

                // The batch future is attached before the item is cached or the task starts, so no
                // cached item future holds a null batch.
                itemFuture.setBatchFuture(batchRequestFuture);

                if (!isProject) {
                    authorisationProvider.setCachedResponse(itemRequest, itemFuture, serviceName);
                }
            }

            // Execution is asynchronous; the calling thread then blocks below until results
            // arrive.
            StaticExecutor.getJobExecutor().execute(batchRequestFuture);
        }

        ArrayList<JSONObject> result = new ArrayList<JSONObject>();

        for (int idx = 0; idx < responseFutures.size(); idx++) {
            // Blocks until each answer is ready; a failed batch surfaces here as an
            // ExecutionException wrapping its cause. A cached future from another call is waited
            // on in the same way.
            result.add(responseFutures.get(idx).get());
        }

        return result;
    }

    /**
     * Presents one element of a shared batch result as its own future. Every method delegates to
     * the batch, so cancelling one item cancels the whole batch for all its items. setBatchFuture
     * must be called before any other method.
     */
    static class PendingBatchDecisionServiceItemFuture implements Future<JSONObject> {

        Future<List<JSONObject>> theFuture = null;
        private int index;

        PendingBatchDecisionServiceItemFuture(int index) {
            this.index = index;
        }

        void setBatchFuture(Future<List<JSONObject>> theFuture) {
            this.theFuture = theFuture;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return theFuture.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return theFuture.isCancelled();
        }

        @Override
        public boolean isDone() {
            return theFuture.isDone();
        }

        @Override
        public JSONObject get() throws InterruptedException, ExecutionException {
            // Waits for the whole batch, then picks this item's position from the list.
            return theFuture.get().get(index);
        }

        @Override
        public JSONObject get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return theFuture.get(timeout, unit).get(index);
        }
    }

    /**
     * A future that is already complete and wraps a known response; it cannot be cancelled, and
     * both get methods return at once without blocking.
     */
    static class ResolvedDecisionServiceItemFuture implements Future<JSONObject> {

        private JSONObject result;

        ResolvedDecisionServiceItemFuture(JSONObject result) {
            this.result = result;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public JSONObject get() throws InterruptedException, ExecutionException {
            return result;
        }

        @Override
        public JSONObject get(long timeout, TimeUnit unit) {
            return result;
        }
    }
}
