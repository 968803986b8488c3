/*
 * Wraps the HTTP calls a mobile client makes to a hub server: client-credentials login, listing
 * and downloading deployments, reading the server version, and downloading, uploading and updating
 * the status of mobile assessments. Each request method opens its own HttpURLConnection to hubUrl
 * plus a fixed API path, sends the user agent and, for authenticated calls, a Bearer access token,
 * then disconnects in a finally block. The instance holds shared token state in accessToken, its
 * absolute expiry and refreshToken. Before each authenticated request, checkAccessTokenExpiry uses
 * doRefreshToken to renew them when needed. A hub URL and at least one token must be set before
 * any authenticated call, and non-success responses are turned into typed exceptions, mostly
 * through handleRequestError.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.error.HubException;
import com.oracle.determinations.mobile.error.HubPermissionException;
import com.oracle.determinations.mobile.error.InvalidAccessTokenException;
import com.oracle.determinations.mobile.error.InvalidRefreshTokenException;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentUpdate;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.platform.util.ConnectionUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

public class HubRESTClient {
    
    /**
     * Thirty seconds, passed only to setConnectTimeout on each connection; no read timeout is set
     * anywhere in this class.
     */
    private static final int TIMEOUT_MS = 30000;
    
    private String hubUrl;
    
    /**
     * Every path except ABOUT_PATH builds on this prefix and is appended directly to hubUrl, so a
     * hubUrl ending in '/' produces a double slash in the request URL.
     */
    private static final String HUB_REST_API_PATH = "/api/12.2.22";
    private static final String REST_AUTH_PATH = HUB_REST_API_PATH + "/auth";
    /**
     * MessageFormat placeholders: {0} is the deployment name, already percent-encoded by the
     * caller, and {1} is the version, passed as a String.
     */
    private static final String RULEBASE_URL_PATH_TEMPLATE = HUB_REST_API_PATH + "/deployments/{0}/versions/{1}/rulebase";
    private static final String DEPLOYMENTS_URL_PATH = HUB_REST_API_PATH + "/deployments";
    private static final String MOBILE_ASSESSMENTS_URL_PATH = HUB_REST_API_PATH + "/MobileAssessments";
    private static final String MOBILE_ASSESSMENTS_DATA_PATH = HUB_REST_API_PATH + "/MobileAssessments/data";
    /**
     * Uses its own path rather than the versioned prefix, and getHubReleaseVersion calls it
     * without any token.
     */
    private static final String ABOUT_PATH = "/api/latest/about";
    
    /**
     * Written by updateAssessmentsStatus: IN_PROGRESS for downloaded assessments and COMPLETED for
     * submitted ones.
     */
    private static final String SERVER_ASSESSMENT_IN_PROGRESS = "IN_PROGRESS";
    private static final String SERVER_ASSESSMENT_COMPLETED = "COMPLETED";
    
    private String accessToken;
    /**
     * Absolute instant set by setAccessToken; while it is null, checkAccessTokenExpiry treats the
     * access token as expired.
     */
    private Instant accessTokenExpiry;
    /**
     * Assigned only through setRefreshToken, including from doRefreshToken; client-credentials
     * login leaves it unchanged, so once that login's token expires with no refresh token set, the
     * next authenticated call throws InvalidAccessTokenException.
     */
    private String refreshToken;
    
    private static final String userAgentTemplate = "Oracle Intelligent Advisor Mobile v%s (%s)";
    private String userAgentString;
    
    /**
     * Fixes the User-Agent value once, from the device OS name reported by the device manager;
     * every request sends the same string.
     */
    public HubRESTClient() {
        String os = DeviceManagerFactory.getDeviceManager().getOs();
        userAgentString = String.format(userAgentTemplate, "12.2.27.347", os);
    }
    
    /**
     * Posts form-encoded client-credentials parameters to the auth path and stores only the
     * returned access token and its lifetime; it needs hubUrl but no existing token.
     */
    public void doClientCredentialsLogin(String username, String password) throws HubException {
        // Uses isEmpty, so an empty URL fails here as well as a null one, unlike
        // checkTokensAndHubUrl, which tests only for null.
        if (StringUtils.isEmpty(hubUrl)) throw new IllegalStateException("No Intelligent Advisor Hub url set");
        
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.hubUrl + REST_AUTH_PATH);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", userAgentString);
            conn.setRequestProperty("Accept", "application/json");
            
            // Sent as a URL-encoded form body built by ConnectionUtils, not as a URL query,
            // because doOutput is set and the string is written to the request stream.
            Map<String, String> params = new HashMap<String, String>();
            params.put("grant_type", "client_credentials");
            params.put("client_id", username);
            params.put("client_secret", password);
            String queryString = ConnectionUtils.buildPostQueryString(params);
            
            // The writer is closed before getResponseCode, so the full body is sent before the
            // response is read.
            OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
            outStream.write(queryString);
            outStream.flush();
            outStream.close();
            
            int statusCode = conn.getResponseCode();
            String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
            // A non-200 body must be JSON carrying title, detail and internal-code; a parse
            // failure there is wrapped by the catch below rather than raised as the server's
            // message.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                String[] parsedError = parseRequestError(response);
                throw new HubException(parsedError[0] + " : " + parsedError[1]);
            }
            
            JSONObject responseObj = new JSONObject(response);
            // Both fields are required; a 200 response without either one is rejected instead of
            // storing a partial token.
            if (!responseObj.has("access_token") || !responseObj.has("expires_in"))
                throw new HubException("Client credentials login response has unrecognised format");
            String newAccessToken = responseObj.getString("access_token");
            long expiry = responseObj.getLong("expires_in");
            setAccessToken(newAccessToken, expiry);
        } catch (Exception ex) {
            if (ex instanceof HubException)
                throw (HubException)ex;
            throw new HubException("Deployments list request failed", ex);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    public String getHubUrl() {
        return hubUrl;
    }
    
    public void setHubUrl(String hubUrl) {
        this.hubUrl = hubUrl;
    }
    
    public String getAccessToken() {
        return this.accessToken;
    }
    
    /**
     * expiry is in seconds from now; for example, an expires_in of 3600 sets the expiry to one
     * hour after this call, and checkAccessTokenExpiry refreshes after 58 minutes.
     */
    public void setAccessToken(String accessToken, long expiry) {
        this.accessToken = accessToken;
        this.accessTokenExpiry = Instant.now().plus(expiry, ChronoUnit.SECONDS);
    }
    
    public String getRefreshToken() {
        return refreshToken;
    }
    
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
    
    /**
     * Returns the raw rulebase bytes, requested with an Accept of application/zip, for one
     * deployment name and version.
     */
    public byte[] downloadDeployment(String deploymentName, int deploymentVersion)
        throws HubException, InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException
    {
        // Configuration is checked before expiry, so a missing URL or missing tokens fail with
        // IllegalStateException before any refresh request is tried.
        checkTokensAndHubUrl();
        checkAccessTokenExpiry();
        
        HttpURLConnection conn = null;
        try {
            // URLEncoder uses '+' for spaces; encode them as %20 in the path instead
            String escapedDeploymentname = StringUtils.replace(URLEncoder.encode(deploymentName, "UTF-8"), "+", "%20");
            // For example, "My Rules" and 3 give /deployments/My%20Rules/versions/3/rulebase;
            // passing the version as a String stops MessageFormat from adding grouping separators,
            // such as 1000 becoming "1,000".
            URL url = new URL(this.hubUrl + MessageFormat.format(RULEBASE_URL_PATH_TEMPLATE, escapedDeploymentname,
                Integer.toString(deploymentVersion)));
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Accept", "application/zip");
            conn.setRequestProperty("User-Agent", userAgentString);
            conn.connect();
            int statusCode = conn.getResponseCode();
            byte[] deploymentBytes = ConnectionUtils.getResponseBytes(conn);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                String response = new String(deploymentBytes, StandardCharsets.UTF_8);
                // handleRequestError always throws, so the return below runs only for a 200
                // response.
                handleRequestError(statusCode, response);
            }
            return deploymentBytes;
        } catch (Exception ex) {
            if (ex instanceof HubException)
                throw (HubException)ex;
            throw new HubException("Deployment download request failed", ex);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    public String getDeploymentDetailsJson() throws HubException, InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {
        checkTokensAndHubUrl();
        checkAccessTokenExpiry();
        
        HttpURLConnection conn = null;
        try {
            // Asks for each deployment's active version to be expanded; the body is returned as an
            // unparsed JSON string.
            URL url = new URL(this.hubUrl + DEPLOYMENTS_URL_PATH + "?expand=activeVersion");
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("User-Agent", userAgentString);
            conn.connect();
            int statusCode = conn.getResponseCode();
            String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                handleRequestError(statusCode, response);
            }
            return response;
        } catch (Exception ex) {
            if (ex instanceof HubException)
                throw (HubException)ex;
            throw new HubException("Deployments list request failed", ex);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    /**
     * Unauthenticated version check that needs only hubUrl and returns the "version" field of the
     * about response.
     */
    public String getHubReleaseVersion() throws HubException {
        if (StringUtils.isEmpty(hubUrl)) throw new IllegalStateException("No Intelligent Advisor Hub url set");
        
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.hubUrl + ABOUT_PATH);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("User-Agent", userAgentString);
            conn.connect();
            int statusCode = conn.getResponseCode();
            
            String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
            JSONObject responseJson;
            // The body is parsed before the status is checked, so an error response that is not
            // JSON fails here.
            responseJson = new JSONObject(response);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                String errorMessage = responseJson.getString("detail");
                throw new HubException("Hub version check failed (" + statusCode + ") : " + errorMessage);
            }
            
            return responseJson.getString("version");
        }
        catch (Exception ex) {
            // Every failure, including the HubException built above for a non-200 status, reaches
            // the caller wrapped in a new HubException.
            throw new HubException("Get hub version request failed", ex);
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    /**
     * Fetches the mobile assessments list and returns the response body unparsed.
     */
    public String getAssessmentsListJson() throws HubException, InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException {
        checkTokensAndHubUrl();
        checkAccessTokenExpiry();
        
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.hubUrl + MOBILE_ASSESSMENTS_URL_PATH);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
            conn.setRequestProperty("User-Agent", userAgentString);
            conn.connect();
            int statusCode = conn.getResponseCode();
            String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                handleRequestError(statusCode, response);
            }
            return response;
        } catch (Exception ex) {
            if (ex instanceof HubException)
                throw (HubException)ex;
            throw new HubException("List assessments request failed", ex);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    /**
     * Sends the requested assessments as a JSON array in one query parameter and returns the seed
     * data JSON unparsed.
     */
    public String downloadAssessmentSeedDataJson(Collection<AssessmentUpdate> updates)
        throws HubException, InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException
    {
        checkTokensAndHubUrl();
        checkAccessTokenExpiry();
        
        HttpURLConnection conn = null;
        try {
            JSONArray json = new JSONArray();
            // Each update becomes {"id", "policy", "version"}; an empty collection sends "[]",
            // which encodes to %5B%5D.
            for (AssessmentUpdate au : updates) {
                json.put(new JSONObject()
                   .put("id", au.getAssessmentId())
                   .put("policy", au.getPolicyModelId())
                   .put("version", au.getPolicyModelVersion()));
            }
            
            // The same '+' to %20 substitution as in downloadDeployment, so spaces inside the JSON
            // reach the server as %20.
            String assessmentIdsList = StringUtils.replace(URLEncoder.encode(json.toString(), "UTF-8"), "+", "%20");
            String queryString = "?assessmentIds=" + assessmentIdsList;
            URL url = new URL(this.hubUrl + MOBILE_ASSESSMENTS_DATA_PATH + queryString);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
            conn.setRequestProperty("User-Agent", userAgentString);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            int statusCode = conn.getResponseCode();
            String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                handleRequestError(statusCode, response);
            }
            return response;
        } catch (Exception ex) {
            if (ex instanceof HubException)
                throw (HubException)ex;
            throw new HubException("Load assessments request failed", ex);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    public String uploadAssessments(HashMap<Assessment, PolicyModel> assessments)
        throws HubException, InvalidAccessTokenException, InvalidRefreshTokenException, HubPermissionException
    {
        checkTokensAndHubUrl();
        checkAccessTokenExpiry();
        
        // The payload is built before any connection opens; HashMap iteration order is
        // unspecified, so the order of entries in "data" is not fixed.
        JSONObject jsonObj = new JSONObject();
        JSONArray uploadData = new JSONArray();
        jsonObj.put("data", uploadData);
        for (Map.Entry<Assessment, PolicyModel> entry : assessments.entrySet()) {
            Assessment assessment = entry.getKey();
            JSONObject assessmentObj = new JSONObject()
               .put("assessmentId", assessment.getId())
               .put("policyModel", assessment.getPolicyModelId())
               .put("policyModelVersion", entry.getValue().getVersion())
               .put("submitData", assessment.getSubmitData())
               .put("dataConnectionContext", assessment.getDataConnectionContext());
            uploadData.put(assessmentObj);
        }
        
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.hubUrl + MOBILE_ASSESSMENTS_DATA_PATH);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
            conn.setRequestProperty("Content-Type", "application/com.oracle.opa-action+json");
            conn.setRequestProperty("User-Agent", userAgentString);
            OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
            os.write(jsonObj.toString());
            os.flush();
            os.close();
            
            int statusCode = conn.getResponseCode();
            String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                handleRequestError(statusCode, response);
            }
            return response;
        } catch (Exception ex) {
            if (ex instanceof HubException)
                throw (HubException)ex;
            throw new HubException("Save assessment request failed", ex);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    /**
     * Marks assessments on the server in one request, with downloaded ones as IN_PROGRESS and
     * submitted ones as COMPLETED.
     */
    public void updateAssessmentsStatus(Collection<AssessmentUpdate> downloadedAssessments,
        Collection<AssessmentUpdate> submittedAssessments)
        throws HubException, InvalidAccessTokenException, InvalidRefreshTokenException
    {
        checkTokensAndHubUrl();
        checkAccessTokenExpiry();
        
        JSONObject jsonObj = new JSONObject();
        JSONArray updateData = new JSONArray();
        jsonObj.put("assessments", updateData);
        // Downloaded entries go first, then submitted ones, all in the same "assessments" array;
        // an id present in both collections is sent twice with different statuses.
        for (AssessmentUpdate a : downloadedAssessments) {
            JSONObject assessmentUpdateObj = new JSONObject();
            assessmentUpdateObj
               .put("id", a.getAssessmentId())
               .put("policyModel", a.getPolicyModelId())
               .put("policyModelVersion", a.getPolicyModelVersion())
               .put("status", SERVER_ASSESSMENT_IN_PROGRESS);
            
            updateData.put(assessmentUpdateObj);
        }
        for (AssessmentUpdate a : submittedAssessments) {
            JSONObject assessmentUpdateObj = new JSONObject();
            assessmentUpdateObj
               .put("id", a.getAssessmentId())
               .put("policyModel", a.getPolicyModelId())
               .put("policyModelVersion", a.getPolicyModelVersion())
               .put("status", SERVER_ASSESSMENT_COMPLETED);
            
            updateData.put(assessmentUpdateObj);
        }
        
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.hubUrl + MOBILE_ASSESSMENTS_URL_PATH);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            // HttpURLConnection.setRequestMethod does not accept PATCH, so the request is sent as
            // POST and the PATCH is carried in this override header.
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", userAgentString);
            OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
            os.write(jsonObj.toString());
            os.flush();
            os.close();
            
            int statusCode = conn.getResponseCode();
            String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
            // Only 204 No Content counts as success here, unlike the 200 checks elsewhere; an
            // error body must be JSON with a "detail" field, or the parse failure is wrapped
            // below.
            if (statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                JSONObject responseJson;
                responseJson = new JSONObject(response);
                String errorMessage = responseJson.getString("detail");
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                    throw new InvalidAccessTokenException(errorMessage);
                else
                    throw new HubException("Error updating assessment statuses");
            }
        } catch (Exception ex) {
            if (ex instanceof HubException)
                throw (HubException)ex;
            throw new HubException("Update assessment statuses request failed", ex);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    /**
     * Exchanges refreshToken for a new access token and refresh token; it is called only from
     * checkAccessTokenExpiry, after that method has confirmed a refresh token exists.
     */
    private void doRefreshToken() throws HubException, InvalidRefreshTokenException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.hubUrl + REST_AUTH_PATH);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("User-Agent", userAgentString);
            
            Map<String, String> params = new HashMap<String, String>();
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", this.refreshToken);
            String queryString = ConnectionUtils.buildPostQueryString(params);
            
            OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
            os.write(queryString);
            os.flush();
            os.close();
            
            int statusCode = conn.getResponseCode();
            String response = new String(ConnectionUtils.getResponseBytes(conn), StandardCharsets.UTF_8);
            // The body is parsed before the status is checked, so every response, including an
            // error, must be JSON.
            JSONObject responseJson = new JSONObject(response);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                String errorMessage = responseJson.getString("detail");
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                    throw new InvalidRefreshTokenException(errorMessage);
                else
                    throw new HubException(errorMessage);
            }
            
            // Store new refresh token and access token
            String newAccessToken = responseJson.getString("access_token");
            // The server returns a replacement refresh token, and storing it here replaces the old
            // one for the next refresh.
            String newRefreshToken = responseJson.getString("refresh_token");
            long newAccessTokenExpiry = responseJson.getLong("expires_in");
            // The access token and expiry are stored before the refresh token, so the state
            // changes only after all three fields have been read.
            setAccessToken(newAccessToken, newAccessTokenExpiry);
            setRefreshToken(newRefreshToken);
        } catch (Exception ex) {
            if (ex instanceof HubException)
                throw (HubException)ex;
            throw new HubException("Refresh token request failed", ex);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    /**
     * Always throws, converting a failed response into the exception type matched to its status
     * code.
     */
    private void handleRequestError(int httpResponseCode, String jsonErrorResponse)
        throws InvalidAccessTokenException, HubPermissionException, HubException
    {
        try {
            String[] parsedErrorResponse = parseRequestError(jsonErrorResponse);
            String title = parsedErrorResponse[0];
            String detail = parsedErrorResponse[1];
            String internalCode = parsedErrorResponse[2];
            
            String errorString = title + " : " + detail;
            // 401 becomes InvalidAccessTokenException and 403 becomes HubPermissionException, both
            // with "title : detail"; any other status becomes HubException, which also carries the
            // server's internal code.
            switch (httpResponseCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new InvalidAccessTokenException(errorString);
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new HubPermissionException(errorString);
                default:
                    throw new HubException(errorString, internalCode);
            }
        } catch (JSONException ex) {
            // Wasn't a JSON response with a specific error message
            throw new HubException(jsonErrorResponse);
        }
    }
    
    /**
     * Returns {title, detail, internal-code} in that fixed order, which handleRequestError and
     * doClientCredentialsLogin both index by position.
     */
    private String[] parseRequestError(String jsonErrorResponse) {
        JSONObject errorResponse = new JSONObject(jsonErrorResponse);
        String title = errorResponse.getString("title");
        String detail = errorResponse.getString("detail");
        String internalCode = errorResponse.getString("internal-code");
        return new String[] { title, detail, internalCode };
    }
    
    /**
     * Refreshes when there is no access token or expiry, or when fewer than two minutes of
     * validity remain; a token valid for 3600 seconds is refreshed on the first check more than
     * 3480 seconds after it was set.
     */
    private void checkAccessTokenExpiry() throws HubException, InvalidAccessTokenException, InvalidRefreshTokenException {
        if (StringUtils.isEmpty(this.accessToken) || this.accessTokenExpiry == null ||
            Instant.now().isAfter(this.accessTokenExpiry.minus(2, ChronoUnit.MINUTES)))
        {
            // With no refresh token, the caller gets InvalidAccessTokenException instead of a
            // refresh attempt, so the user must log in again.
            if (StringUtils.isEmpty(this.refreshToken))
                throw new InvalidAccessTokenException("Access token has expired, no refresh token set.");
            doRefreshToken();
        }
    }
    
    /**
     * Tests only for null: an empty token passes here and is then treated as expired by
     * checkAccessTokenExpiry, and a null access token with a refresh token set is also allowed
     * through.
     */
    private void checkTokensAndHubUrl() {
        if (this.hubUrl == null)
            throw new IllegalStateException("No hub url set");
        if (this.accessToken == null && this.refreshToken == null)
            throw new IllegalStateException("No access token or refresh token set");
    }
}
