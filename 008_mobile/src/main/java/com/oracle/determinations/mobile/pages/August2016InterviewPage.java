/*
 * Renders interview screens to HTML for an ADF Mobile web view and handles the GET, POST, entity
 * add/delete and asynchronous-submit requests that view sends back. init must run first: it is the
 * only place sessionContext is assigned. It chooses the current goal, builds the static page shell
 * from staticContent.vm and renders the current screen, restoring saved unsubmitted values and
 * images when the session holds them. Request handlers decode the URI and parameters and turn
 * uploaded file URIs and signature ids into WebInterviewFileUpload lists through processUploadMap,
 * which merges and then clears the attachments cached in the session's tempSubmitData. They then
 * either move to the next goal or re-render the same screen with a fresh cache. New content
 * reaches the view through setHtml, setStaticHtml and setPageTitle, which fire property-change
 * events, while captured signatures wait as PNG bytes in a static map until the screen is left.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.web.common.controller.ScreenController;
import com.oracle.determinations.interview.web.common.controller.SubmitDataCache;
import com.oracle.determinations.interview.web.common.datamodel.screen.SubmitScreenResults;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.AttachmentControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.controller.local.August2016MobileSessionContext;
import com.oracle.determinations.mobile.platform.util.FileResourceUtils;
import com.oracle.determinations.mobile.platform.util.Html5DateFormatter;
import com.oracle.determinations.mobile.platform.util.ImageControlFormatter;
import com.oracle.determinations.mobile.platform.util.ImageUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.text.StringUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.util.BundleFactory;
import oracle.adfmf.util.Utility;

public class August2016InterviewPage implements Serializable {
    @SuppressWarnings("compatibility:8570467160805517578")
    private static final long serialVersionUID = 1L;

    /**
     * Keys under which values reach the screen templates through OPAExtendedProperties. init,
     * getResource and submit add the same four keys; addEntityInstance and deleteEntityInstance
     * leave out the image control formatter.
     */
    private static final String RULEBASE_STATIC_RESOURCES_KEY =
        "rulebase-static-resources-root";
    private static final String ATTACHMENTS_PATH_KEY =
        "attachments-path";
    private static final String ALLOW_RULEBASE_STYLE_KEY =
        "allow-rulebase-style";
    private static final String HTML5_DATE_FORMATTER_KEY =
        "html5-date-formatter";
    private static final String IMAGE_CONTROL_FORMATTER_KEY =
        "image-control-formatter";
    /**
     * Prefix of the JPEG copies written by processCapturedImage, giving names such as
     * PHOTO_<uuid>.jpg in the temporary session attachments directory.
     */
    private static final String PHOTO_FILENAME_PREFIX =
        "PHOTO";
    /**
     * Prefix of every id made by handleBase64EncodedSignatureFile; processUploadMap and
     * processLoadedUnsubmittedImageMetadata tell signature entries from real files by checking for
     * it.
     */
    public static final String SIGNATURE_FILENAME_PREFIX =
        "SIGNATURE";

    /**
     * Application singleton, set by the constructor, that receives the before-render, data-change
     * and checkpoint events fired while screens are rendered and submitted.
     */
    private MobileApplicationContext appContext;
    /**
     * Assigned only in init; every request handler, resetPageTitle and
     * getUnsubmittedImageAttachmentsAsJSON dereference it, so they rely on init having run.
     */
    private August2016MobileSessionContext sessionContext;

    private String pageTitle;
    private String staticHtml;
    private String html;
    /**
     * Generic text of the AdfException thrown when a request fails; it is loaded in init, so it
     * stays null until init has run.
     */
    private String unknownErrorMessage;
    /**
     * Passed to every rendered template as "submit-popup-name"; submit and
     * completeAsynchronousSubmit reset it to "" before they render, while init does not, so a
     * value set beforehand is used by init's render.
     */
    private String submitPopupName = "";

    /**
     * Static, so one map is shared by every page instance. It is keyed by signature id
     * ("SIGNATURE_<control id>_<uuid>") and holds PNG bytes until the screen is left. It is
     * emptied by init when no saved values are restored, by any submit that moves to the next screen, and by
     * completeAsynchronousSubmit.
     */
    private static Map<String, byte[]> unsubmittedSignatures = new HashMap<String, byte[]>();

    /**
     * Only the application singleton is captured here; the session and all page content wait until
     * init is called.
     */
    public August2016InterviewPage() {
        appContext = MobileApplicationContext.INSTANCE;
    }

    /**
     * When no goal state is stored yet, the session's default goal is used and its state saved, so
     * the next init or completeAsynchronousSubmit resumes from that goal instead of choosing
     * again.
     */
    public void init() {
        sessionContext =
                (August2016MobileSessionContext)MobileApplicationContext.INSTANCE.getSessionContext();
        
        // Placed after sessionContext is assigned because the title is read from the session's
        // rulebase name.
        resetPageTitle();
        InterviewGoal goal;
        if (sessionContext.getCurrentGoalState() == null) {
            goal = sessionContext.getInterviewSession().getDefaultGoal();
            sessionContext.setCurrentGoalState(goal.getGoalState());
        } else {
            goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), sessionContext.getCurrentGoalState());
        }
        InterviewScreen currentScreen = goal.getScreen();
        String screenId = currentScreen.getId();
        String goalState = goal.getGoalState();

        // Builds the investigate URI for this goal state and screen with an empty query string; it
        // becomes the URI the rendered screen posts back to.
        URI uri = URI.fromWebDeterminationsURL(URIUtils.generateInvestigateURI(sessionContext,
                                                                               goalState,
                                                                               screenId),
                                               "",
                                               Collections.emptySet());
        
        // If the bundle lookup throws a NullPointerException, a fixed English message is used, so
        // unknownErrorMessage is never left null after init.
        try {
            ResourceBundle bundle =
                BundleFactory.getBundle("com.oracle.determinations.mobile.OPAMobileBundle");
            unknownErrorMessage = Utility.getResourceString(bundle, "UnknownErrorMessage", null);
        } catch (NullPointerException e) {
            // Fall back to a default message when the bundle lookup fails
            unknownErrorMessage = "An unexpected error has occurred. Please contact Oracle Support: https://support.oracle.com";
        }

        // The static shell merges the appearance configuration, every message property for the
        // interview locale and the resource roots, with error-content.vm as its screen content
        // template. It is published separately through setStaticHtml, apart from the per-screen
        // HTML.
        OPAExtendedProperties staticProps =
            new OPAExtendedProperties();
        staticProps.combine(sessionContext.getResourceManager().getConfiguration("appearance"));
        staticProps.combine(sessionContext.getResourceManager().getMessageService(sessionContext.getInterviewSession().getLocale()).getAllMessageProperties());
        staticProps.addProperty(RULEBASE_STATIC_RESOURCES_KEY,
                                   sessionContext.getRulebaseStaticResourcesPath());
        staticProps.addProperty(ALLOW_RULEBASE_STYLE_KEY,
                                   Boolean.TRUE);
        staticProps.addProperty("static-resources-root",
                                  sessionContext.getStaticResourcesRoot());
        staticProps.addProperty("resources-root",
                                  sessionContext.getResourcesURI());
        staticProps.addProperty("screen-content-template",
                                   "error-content.vm");
        staticProps.addProperty("encoder",
                                   new EncodingUtils());
        TemplatingEngine engine =
            sessionContext.getResourceManager().getTemplateEngine();
        String staticHtml =
            engine.mergeTemplate("staticContent.vm",
                                 staticProps);
        setStaticHtml(staticHtml);
        // Per-screen template properties; submitPopupName is read at this point, so a popup set
        // after init takes effect only on a later render.
        OPAExtendedProperties props =
            new OPAExtendedProperties();
        props.addProperty(RULEBASE_STATIC_RESOURCES_KEY,
                             sessionContext.getRulebaseStaticResourcesPath());
        props.addProperty(ATTACHMENTS_PATH_KEY,
                             sessionContext.getAttachmentsPath());
        props.addProperty(HTML5_DATE_FORMATTER_KEY,
                             Html5DateFormatter.getInstance());
        props.addProperty(IMAGE_CONTROL_FORMATTER_KEY,
                                  new ImageControlFormatter(sessionContext.getResourceManager()));
        props.addProperty("submit-popup-name", submitPopupName);

        try {
            Map loadedSessionUnsubmittedScreenValues = sessionContext.getLoadedSessionUnsubmittedScreenValues();
            Map loadedUnsubmittedImageMetadata = sessionContext.getLoadedUnsubmittedImageMetadata();

            // Listeners are told about the screen before it is rendered, matching the order used
            // in getResource and submit.
            appContext.fireBeforeRenderScreen(currentScreen);
            
            DisplayScreenResponse response;
            
            // Saved values from a loaded session take priority: if either unsubmitted screen
            // values or unsubmitted image metadata is non-empty, the screen is rendered with them
            // instead of a blank form.
            if ((loadedSessionUnsubmittedScreenValues != null && !loadedSessionUnsubmittedScreenValues.isEmpty()) ||
                (loadedUnsubmittedImageMetadata != null && !loadedUnsubmittedImageMetadata.isEmpty())) {
                    Map loadedUnsubmittedUploads = this.processLoadedUnsubmittedImageMetadata(loadedUnsubmittedImageMetadata);              
                    // The cache has no errors or warnings and is tied to screenId. Storing it in
                    // tempSubmitData lets the next processUploadMap on this screen merge the
                    // restored attachments into the upload map.
                    SubmitDataCache data = new SubmitDataCache(Collections.EMPTY_LIST, Collections.EMPTY_LIST, loadedSessionUnsubmittedScreenValues, loadedUnsubmittedUploads, screenId);
                    response = ScreenController.renderScreen(screenId, goalState, sessionContext, uri, data, props);
                    sessionContext.setTempSubmitData(data);
            } else {
                // Clear unsubmitted signatures
                clearUnsubmittedSignatures();
                response =
                    ScreenController.renderScreen(screenId, goalState, sessionContext, uri, null, props);
            }
            setHtml(response.getContent());
        } catch (Exception e) {
            Log.severe(this, e);
            throw new AdfException(unknownErrorMessage, "ERROR");
        }
    }
    
    /**
     * Stored for the next render only; submit clears it before rendering, so it never outlasts a
     * submit.
     */
    public void setSubmitPopupToDisplay(String displayPopup) {
        this.submitPopupName = displayPopup;
    }

    /**
     * Converts a map of control id to saved file paths into a map of control id to upload lists.
     * For signatures the bytes come from unsubmittedSignatures; for other files they are read from
     * disk. On any exception it logs and returns null rather than a partial map.
     */
    private Map processLoadedUnsubmittedImageMetadata(Map loadedUnsubmittedImageMetadata) {
        try {
            Map retMap = new HashMap();
       
            for (Object objControlId : loadedUnsubmittedImageMetadata.keySet()) {
                String controlId = (String)objControlId;
                List<String> filePaths = (List<String>)loadedUnsubmittedImageMetadata.get(controlId);
                
                List<WebInterviewFileUpload> uploads = new ArrayList<WebInterviewFileUpload>();
                
                for (String filePath : filePaths) {
                    File file = new File(filePath);
                    String fileName = file.getName();
                    byte[] uploadedFileData;
                    
                    if (fileName.startsWith(SIGNATURE_FILENAME_PREFIX)) {
                        // For a file named SIGNATURE_c1_<uuid>.png this yields
                        // SIGNATURE_c1_<uuid>, the form processUploadMap gives the file name by
                        // adding ".png". If the id is no longer in the map, the upload carries
                        // null data.
                        String signatureId = fileName.replace(".png", "");
                        uploadedFileData = unsubmittedSignatures.get(signatureId);
                    } else {
                        uploadedFileData =
                            StreamUtils.readFileToBuffer(file).array();                        
                    }
 
                    // Each upload gets the id <controlId>_<random uuid>, so repeated loads of the
                    // same file still yield distinct ids.
                    WebInterviewFileUpload upload = new WebInterviewFileUpload(fileName, uploadedFileData,
                                                                               controlId + "_" + UUID.randomUUID().toString());
                    uploads.add(upload);
                }
                
                retMap.put(controlId, uploads);
            }
            return retMap;
        } catch (Exception ex) {
            Log.severe(this, ex);
        }
        
        return null;
    }
    
    /**
     * Query parameter keys are URL-decoded while values pass through unchanged; the submit result
     * replaces the page HTML, and any Throwable becomes an AdfException with the generic message.
     */
    public void post(String uriString, HashMap parameterMap, HashMap uploadMap) {
        Log.info(this, "Processing POST request");
        URI requestURI = getURI(uriString);
        Map decodedParameterMap = this.decodeParameterMap(parameterMap);
        try {
            String response = submit(requestURI, decodedParameterMap, uploadMap);
            setHtml(response);
        } catch (Throwable e) {
            Log.severe(this, e);
            throw new AdfException(unknownErrorMessage, "ERROR");
        }
    }
    
    /**
     * Keys of uploadMap are URL-encoded control ids and values are JSONArrays of file URIs or
     * signature ids. The result is keyed by the decoded id, while each upload id is built from the
     * encoded id. Any exception in the loop, including the AdfException for a missing signature,
     * is caught below, logged and rethrown with the generic message.
     */
    private Map<String, List<WebInterviewFileUpload>> processUploadMap(Map uploadMap, String screenId) {
        Map <String, List<WebInterviewFileUpload>> processedUploadMap =
                           new HashMap<String, List<WebInterviewFileUpload>>();

            if (!uploadMap.isEmpty()) {
                try {
                    for (Object objAttachmentControlId : uploadMap.keySet()) {
                        String encodedAttachmentControlId =
                            (String)objAttachmentControlId;
                        String decodedAttachmentControlId =
                            URLUTF8Encoder.decode((String)objAttachmentControlId);
                        // get all of the file URIs to add to a list
                        List<String> fileURIs =
                            new ArrayList<String>();
                        JSONArray jsonFileURIs =
                            (JSONArray)uploadMap.get(encodedAttachmentControlId);
                        for (int i = 0; i < jsonFileURIs.length(); i++)
                            fileURIs.add(jsonFileURIs.getString(i));
                        // add each file as a WebInterviewFileUpload
                        for (String fileURI : fileURIs) {
                            // handle signature files differently
                            if (fileURI.startsWith(SIGNATURE_FILENAME_PREFIX) ) {
                                // Signature ids arrive URL-encoded and are decoded before lookup,
                                // because handleBase64EncodedSignatureFile stores them with the
                                // decoded control id.
                                String signatureId = URLUTF8Encoder.decode(fileURI);

                                if (unsubmittedSignatures.containsKey(signatureId)) {
                                    byte[] signatureFileData =
                                        unsubmittedSignatures.get(signatureId);
                                    // The file name is the signature id plus ".png", which is the
                                    // form processLoadedUnsubmittedImageMetadata strips back to a
                                    // map key.
                                    String fileName = fileURI + ".png";
                                    WebInterviewFileUpload fileUpload =
                                        new WebInterviewFileUpload(fileName,
                                                                   signatureFileData,
                                                                   encodedAttachmentControlId +
                                                                   "_" + UUID.randomUUID().toString());
                                    // add the file upload to the submitted list
                                    List<WebInterviewFileUpload> uploadsForSignatureControl =
                                        new ArrayList<WebInterviewFileUpload>();
                                    uploadsForSignatureControl.add(fileUpload);
                                    // A signature entry puts a fresh one-element list for its
                                    // control, replacing any list already gathered for that
                                    // control in this call.
                                    processedUploadMap.put(decodedAttachmentControlId,
                                                           uploadsForSignatureControl);
                                } else {
                                    throw new AdfException("Could not find unsubmitted signature file " + fileURI,
                                                           "ERROR");
                                }

                                // Skips the file-reading path below, which would fail because a
                                // signature id is not a file URI.
                                continue;
                            }
                            
                            // Other entries are file URIs, such as those returned by
                            // processCapturedImage; the whole file is read into memory.
                            File file =
                                new File(new java.net.URI(fileURI));
                            byte[] uploadedFileData =
                                StreamUtils.readFileToBuffer(file).array();
                            String fileName =
                                file.getName();
                            WebInterviewFileUpload fileUpload =
                                new WebInterviewFileUpload(fileName,
                                                           uploadedFileData,
                                                           encodedAttachmentControlId +
                                                           "_" + UUID.randomUUID().toString());
                            // add the file upload to a WebInterviewFileUpload list to
                            // add to the map
                            if (processedUploadMap.containsKey(decodedAttachmentControlId)) {
                                List<WebInterviewFileUpload> uploadsForAttachmentControl =
                                    processedUploadMap.get(decodedAttachmentControlId);
                                uploadsForAttachmentControl.add(fileUpload);
                            } else {
                                List<WebInterviewFileUpload> uploadsForAttachmentControl =
                                    new ArrayList<WebInterviewFileUpload>();
                                uploadsForAttachmentControl.add(fileUpload);
                                processedUploadMap.put(decodedAttachmentControlId,
                                                       uploadsForAttachmentControl);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.severe(this, ex);
                    throw new AdfException(unknownErrorMessage, "ERROR");
                }
            }
            // combine with any attachments cached from a previous
            // submit of the same screen
            if (sessionContext.getTempSubmitData() != null &&
                sessionContext.getTempSubmitData().getScreenId().equals(screenId)) {
                for (Object obj :
                     sessionContext.getTempSubmitData().getNewAttachments().entrySet()) {
                    Map.Entry entry =
                        (Map.Entry)obj;
                    List attachments = processedUploadMap.get(entry.getKey());
                    if (attachments == null)
                        processedUploadMap.put((String)entry.getKey(),
                                               (List)entry.getValue());
                    else {
                        List alreadyAttachedFiles =
                            (List)entry.getValue();
                        attachments.addAll(0,
                                           alreadyAttachedFiles);
                    }
                }                    
            }

            // The cache is dropped whether or not it was used, so it is merged at most once;
            // callers that re-render the same screen store a new one.
            sessionContext.setTempSubmitData(null);
        
        return processedUploadMap;
    }
    
    /**
     * Splits on "?", rejecting strings with more than one. For example, "path?a=1" gives path
     * "path" and query "a=1", while "path" or "path?" gives an empty query, because split drops
     * trailing empty strings.
     */
    private static URI getURI(String uriString) {
        String[] requestHalves = uriString.split("\\?");
        if (requestHalves.length > 2) {
            throw new IllegalArgumentException("Invalid URI string '" +
                                               uriString + "'.");
        }
        String queryString =
            requestHalves.length == 2 ? requestHalves[1] : "";
        return URI.fromWebDeterminationsURL(requestHalves[0],
                                            queryString,
                                            Collections.emptySet());
    }

    /**
     * Renders the screen named in the URI without submitting anything, replacing the page HTML;
     * failures become the generic AdfException.
     */
    public void get(String uriString) {
        Log.info(this, "Processing GET request");
        URI requestURI = getURI(uriString);
        try {
            String response = getResource(requestURI);
            setHtml(response);
        } catch (Throwable e) {
            Log.severe(this, e);
            throw new AdfException(unknownErrorMessage, "ERROR");
        }
    }

    /**
     * Returns a copy of the map with URL-decoded keys.
     */
    public Map decodeParameterMap(Map encodedMap)  {
        Map parameters = new HashMap();
        Iterator itr = encodedMap.keySet().iterator();
        while (itr.hasNext()) {
            Object key = itr.next();
            String value = (String)encodedMap.get(key);

            String decodedKey = URLUTF8Encoder.decode((String)key);
            parameters.put(decodedKey, value);
        }
        return parameters;
    }

    /**
     * The first additional URI parameter is the goal state and the second the screen id. Storing
     * the goal state as current makes a later init or completeAsynchronousSubmit start from this
     * goal. No submit cache is passed, so the screen renders without restored values or errors.
     */
    private String getResource(URI requestURI) {
        String goalState = requestURI.getAdditionalParameter(0);
        InterviewGoal goal =
            InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(),
                                           goalState);
        sessionContext.setCurrentGoalState(goal.getGoalState());
        String screenId = requestURI.getAdditionalParameter(1);
        OPAExtendedProperties props =
            new OPAExtendedProperties();
        props.addProperty("goal-state",
                             EncodingUtils.htmlEncode(goal.getGoalState()));
        props.addProperty(RULEBASE_STATIC_RESOURCES_KEY,
                             sessionContext.getRulebaseStaticResourcesPath());
        props.addProperty(ATTACHMENTS_PATH_KEY,
                             sessionContext.getAttachmentsPath());
        props.addProperty(HTML5_DATE_FORMATTER_KEY,
                             Html5DateFormatter.getInstance());
        props.addProperty(IMAGE_CONTROL_FORMATTER_KEY,
                                  new ImageControlFormatter(sessionContext.getResourceManager()));
        props.addProperty("submit-popup-name", submitPopupName);
        InterviewScreen screen =
            sessionContext.getInterviewSession().getScreenService().getScreen(screenId);
        appContext.fireBeforeRenderScreen(screen);
        DisplayScreenResponse response =
            ScreenController.renderScreen(screenId,
                                          goalState,
                                          sessionContext,
                                          requestURI,
                                          null,
                                          props);
        return response.getContent();
    }

    /**
     * Perform the specified submit and return HTML for an interview screen.
     * @param requestURI The Web Determinations URI.
     * @param parameterMap The parameter map to submit.
     * @param uploadMap Files to submit
     * @return HTML of an interview screen.
     */
    private String submit(URI requestURI, Map parameterMap, Map uploadMap) {
        
        // Init submit popup name
        this.submitPopupName = "";
        
        // Same layout as in getResource: parameter 0 is the goal state and parameter 1 the screen
        // id.
        String goalState = requestURI.getAdditionalParameter(0);
        String screenId = requestURI.getAdditionalParameter(1);
        InterviewGoal goal =
            InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(),
                                           goalState);
        InterviewScreen submittedScreen =
            sessionContext.getInterviewSession().getScreenService().getScreen(screenId);

        // Uploads are built, and any cache for this screen merged and cleared, before the submit,
        // so the controller sees both earlier and new attachments.
        Map<String, List<WebInterviewFileUpload>> processedUploads =
            this.processUploadMap(uploadMap, screenId);
        
        SubmitScreenResults submitScreenResults;
        // Only SUBMIT-action screens can take the second branch; all other screens use the
        // controller's result directly.
        if (submittedScreen.getScreenAction() == ScreenAction.SUBMIT) {
            // Before the interview fence the real submit result decides what happens next.
            if (JSONController.isBeforeInterviewFence(sessionContext, goal)) {
                submitScreenResults =
                        ScreenController.submitScreen(screenId, goalState, parameterMap, processedUploads,
                                                      sessionContext);
            } else {
                // Past the fence the data is still submitted, but the returned result is discarded
                // and replaced by one built from the same screen and goal with empty lists.
                ScreenController.submitScreen(screenId, goalState, parameterMap, processedUploads,
                                              sessionContext);
                submitScreenResults =
                        new SubmitScreenResults(submittedScreen, false, goal, Collections.EMPTY_LIST,
                                                Collections.EMPTY_LIST);
            }
        } else {
            submitScreenResults =
                    ScreenController.submitScreen(screenId, goalState, parameterMap, processedUploads,
                                                  sessionContext);
        }
        InterviewScreen nextScreen;
        URI uri;
        String nextScreenId;
        SubmitDataCache data;

        // Moving on: listeners hear of the data change, the screen is marked visited and the
        // session computes the next goal from the goal in the submit result.
        if (submitScreenResults.isDisplayNextScreen()) {
            appContext.fireOnDataChange(submittedScreen);

            sessionContext.markVisitedScreen(screenId);
            InterviewGoal next =
                sessionContext.getInterviewSession().next(submitScreenResults.getScreenGoal());
            nextScreen = next.getScreen();
            // A checkpoint is raised with the next goal state only when the submitted screen asks
            // for one after submit.
            if (submittedScreen.getCheckpointAfterSubmit())
                appContext.fireOnCheckpoint(next.getGoalState());
            // The next screen is marked visited at once when its goal is already known or it is a
            // STOP screen.
            if (next.isKnown() ||
                (nextScreen.getScreenAction() == ScreenAction.STOP))
                sessionContext.markVisitedScreen(nextScreen.getId());
            uri =
                    getURI(URIUtils.generateInvestigateURI(sessionContext, next.getGoalState(),
                                                           nextScreen.getId()));
            nextScreenId = nextScreen.getId();
            data = null;
            // Clear unsubmitted signatures
            unsubmittedSignatures.clear();
            sessionContext.setCurrentGoalState(next.getGoalState());
            goalState = next.getGoalState();
        } else {
            // Staying on the same screen, for example when the submit reports errors: it is
            // re-rendered at the same URI with a cache of the submitted values.
            uri = requestURI;
            nextScreenId = screenId;
            nextScreen =
                    sessionContext.getInterviewSession().getScreenService().getScreen(screenId);
            Map uploadCache = new HashMap();
            // For each attachment control, found recursively, getAttachmentUpdates picks out new
            // files from the uploads and parameters, and only controls with at least one new file
            // enter the cache.
            if (processedUploads.size() > 0) {
                ArrayList ctrls = new ArrayList();
                findAttachmentCtrl(submitScreenResults.getSubmittedScreen(),
                                   ctrls);
                for (Object obj : ctrls) {
                    AttachmentInterviewControl ctrl =
                        (AttachmentInterviewControl)obj;
                    HashSet deleteIds = new HashSet();
                    ArrayList newFiles = new ArrayList();
                    AttachmentControl.getAttachmentUpdates(ctrl,
                                                           parameterMap,
                                                           processedUploads,
                                                           newFiles,
                                                           deleteIds);
                    if (newFiles.size() > 0)
                        uploadCache.put(ctrl.getId(),
                                        newFiles);
                }
            }

            // The cache carries the errors, warnings, submitted parameters and new attachments, so
            // the re-rendered screen shows what the user entered, and processUploadMap merges the
            // attachments on the next submit of this screen.
            data =
                    new SubmitDataCache(submitScreenResults.getErrors(), submitScreenResults.getWarnings(),
                                        parameterMap, uploadCache, nextScreenId);
            sessionContext.setTempSubmitData(data);
        }

        OPAExtendedProperties props =
            new OPAExtendedProperties();
        props.addProperty(RULEBASE_STATIC_RESOURCES_KEY,
                             sessionContext.getRulebaseStaticResourcesPath());
        props.addProperty(ATTACHMENTS_PATH_KEY,
                             sessionContext.getAttachmentsPath());
        props.addProperty(HTML5_DATE_FORMATTER_KEY,
                             Html5DateFormatter.getInstance());
        props.addProperty(IMAGE_CONTROL_FORMATTER_KEY,
                                  new ImageControlFormatter(sessionContext.getResourceManager()));
        props.addProperty("submit-popup-name", submitPopupName);
        // Fired for whichever screen is about to be shown, the next one or the same one.
        appContext.fireBeforeRenderScreen(nextScreen);
        DisplayScreenResponse response =
            ScreenController.renderScreen(nextScreenId,
                                          goalState,
                                          sessionContext,
                                          uri,
                                          data,
                                          props);
        return response.getContent();
    }
       
    /**
     * Advances from the stored current goal without submitting any data here, following the same
     * move-on steps as submit: data change, visited marking, optional checkpoint and clearing
     * signatures. It then calls init, which also rebuilds the static shell and resets the page
     * title.
     */
    public void completeAsynchronousSubmit()  {
        
        // Init submit popup name
        this.submitPopupName = "";
        
        InterviewGoal goal =
            InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(),
                                           sessionContext.getCurrentGoalState());
        InterviewScreen submittedScreen = goal.getScreen();
        appContext.fireOnDataChange(submittedScreen);
        sessionContext.markVisitedScreen(submittedScreen.getId());
        InterviewGoal next =
            sessionContext.getInterviewSession().next(goal);
        InterviewScreen nextScreen = next.getScreen();
        if (submittedScreen.getCheckpointAfterSubmit())
            appContext.fireOnCheckpoint(next.getGoalState());
        if (next.isKnown() ||
            (nextScreen.getScreenAction() == ScreenAction.STOP))
            sessionContext.markVisitedScreen(nextScreen.getId());
        // Clear unsubmitted signatures
        unsubmittedSignatures.clear();
        sessionContext.setCurrentGoalState(next.getGoalState());
        
        this.init();
    }
    
    /**
     * Depth-first search that collects attachment controls in screen order; nested containers are
     * searched, except explanation controls, whose children are never visited.
     */
    private void findAttachmentCtrl(InterviewControlContainer container,
                                    List attachCtrls) {
        for (Object ctrl : container.getControls()) {
            if (ctrl instanceof AttachmentInterviewControl)
                attachCtrls.add(ctrl);
            else if ((ctrl instanceof InterviewControlContainer) &&
                     !(ctrl instanceof ExplanationInterviewControl))
                findAttachmentCtrl((InterviewControlContainer)ctrl,
                                   attachCtrls);
        }
    }

    /**
     * Listeners get a null old value, whereas setPageTitle passes the previous title.
     */
    public void setStaticHtml(String staticHtml) {
        this.staticHtml = staticHtml;
        propertyChangeSupport.firePropertyChange("staticHtml", null,
                                                 this.staticHtml);
    }

    public String getStaticHtml() {
        return staticHtml;
    }

    /**
     * The view picks up each new screen through this "html" change event; every request handler
     * ends here.
     */
    public void setHtml(String html) {
        this.html = html;
        propertyChangeSupport.firePropertyChange("html", null, this.html);
    }

    public String getHtml() {
        return html;
    }

    /**
     * The title is the rulebase name without encoding, read from the session, so sessionContext
     * must already be set.
     */
    public void resetPageTitle() {
        String pageTitle = this.sessionContext.getUnencodedRulebaseName();
        setPageTitle(pageTitle);
    }

    public void setPageTitle(String pageTitle) {
        String oldPageTitle = this.pageTitle;
        this.pageTitle = pageTitle;
        propertyChangeSupport.firePropertyChange("pageTitle", oldPageTitle,
                                                 this.pageTitle);
    }

    public String getPageTitle() {
        return pageTitle;
    }

    /**
     * Transient, so it is left out when the page is serialized.
     */
    protected transient PropertyChangeSupport propertyChangeSupport =
        new PropertyChangeSupport(this);

    /**
     * Add PropertyChangeListener.
     *
     * @param l the listener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        this.propertyChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Remove PropertyChangeListener.
     *
     * @param l the listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        this.propertyChangeSupport.removePropertyChangeListener(l);
    }
    
    /**
     * Adds an entity instance on the current screen without submitting it. The controller returns
     * a key and value pair, which is added to the decoded parameters so the new instance appears
     * when the screen is re-rendered. The resulting cache, with no errors or warnings, is stored
     * so a later submit of this screen keeps the attachments already chosen.
     */
    public void addEntityInstance(String uriString, String containmentRelCtrlId, HashMap parameterMap, HashMap uploadMap) {
        Log.info(this, "Adding entity instance");
        URI requestURI = this.getURI(uriString);
        
        // The control id arrives URL-encoded like the parameter keys and is decoded before it
        // reaches the controller.
        String decodedContainmentRelCtrlId = URLUTF8Encoder.decode(containmentRelCtrlId);
        Map decodedParameterMap = this.decodeParameterMap(parameterMap);
        
        // Get current screen and state
        String screenId = requestURI.getAdditionalParameter(1);
        String goalState = requestURI.getAdditionalParameter(0);
        
        Map<String, List<WebInterviewFileUpload>> processedUploads =
            this.processUploadMap(uploadMap, screenId);
        
        // Add instance
        String[] parameterKeyValueToAdd =
            ScreenController.addEntityInstance(screenId, decodedContainmentRelCtrlId, decodedParameterMap, sessionContext);
        
        // Add additional parameter to parameter map
        decodedParameterMap.put(parameterKeyValueToAdd[0], parameterKeyValueToAdd[1]);
        
        // Unlike init, getResource and submit, no image control formatter is added to these
        // properties.
        OPAExtendedProperties props =
                new OPAExtendedProperties();
            props.addProperty(RULEBASE_STATIC_RESOURCES_KEY,
                                 sessionContext.getRulebaseStaticResourcesPath());
            props.addProperty(ATTACHMENTS_PATH_KEY,
                                 sessionContext.getAttachmentsPath());
            props.addProperty(HTML5_DATE_FORMATTER_KEY,
                                 Html5DateFormatter.getInstance());
            props.addProperty("submit-popup-name",
                                 submitPopupName);
            
            SubmitDataCache data = new SubmitDataCache(Collections.EMPTY_LIST, Collections.EMPTY_LIST, decodedParameterMap, processedUploads, screenId);
            sessionContext.setTempSubmitData(data);
            
            DisplayScreenResponse response =
                ScreenController.renderScreen(screenId,
                                              goalState,
                                              sessionContext,
                                              requestURI,
                                              data,
                                              props);
            setHtml(response.getContent());
    }
    
    /**
     * Mirror of addEntityInstance: the controller removes the instance and names a parameter key,
     * which is dropped from the decoded parameters before the screen is re-rendered from a fresh
     * cache.
     */
    public void deleteEntityInstance(String uriString, String entityInstCtrlId, HashMap parameterMap, HashMap uploadMap) {
        Log.info(this, "Deleting entity instance");
        URI requestURI = this.getURI(uriString);
        
        String decodedEntityInstCtrlId = URLUTF8Encoder.decode(entityInstCtrlId);
        Map decodedParameterMap = this.decodeParameterMap(parameterMap);
        
        // Get current screen and state
        String screenId = requestURI.getAdditionalParameter(1);
        String goalState = requestURI.getAdditionalParameter(0);
        
        Map<String, List<WebInterviewFileUpload>> processedUploads =
            this.processUploadMap(uploadMap, screenId);
        
        // Delete instance
        String parameterKeyToDelete =
            ScreenController.deleteEntityInstance(screenId, decodedEntityInstCtrlId, decodedParameterMap, sessionContext);
        
        // Remove additional parameter from parameter map
        decodedParameterMap.remove(parameterKeyToDelete);
        
        OPAExtendedProperties props =
                new OPAExtendedProperties();
            props.addProperty(RULEBASE_STATIC_RESOURCES_KEY,
                                 sessionContext.getRulebaseStaticResourcesPath());
            props.addProperty(ATTACHMENTS_PATH_KEY,
                                 sessionContext.getAttachmentsPath());
            props.addProperty(HTML5_DATE_FORMATTER_KEY,
                                 Html5DateFormatter.getInstance());
            props.addProperty("submit-popup-name",
                                 submitPopupName);
            
            SubmitDataCache data = new SubmitDataCache(Collections.EMPTY_LIST, Collections.EMPTY_LIST, decodedParameterMap, processedUploads, screenId);
            sessionContext.setTempSubmitData(data);
            
            DisplayScreenResponse response =
                ScreenController.renderScreen(screenId,
                                              goalState,
                                              sessionContext,
                                              requestURI,
                                              data,
                                              props);
            setHtml(response.getContent());
    }
    
    /**
     * The CSS classes depend on device width: a width of 768 gives "interviewWrapper sidebarOpen
     * startup", while 320, or exactly 480, gives "interviewWrapper startup".
     */
    public String getInterviewWrapperStyles(){
        if (DeviceManagerFactory.getDeviceManager().getScreenWidth() > 480){
            // wide screen: open the sidebar
            return "interviewWrapper sidebarOpen startup";
        }
        else
            return "interviewWrapper startup";
    }
    
    /**
     * A cancelled or empty pick returns null with nothing copied; otherwise the chosen image is
     * copied through processCapturedImage.
     */
    public String handleGetImageFromGallery() throws Exception {
                String imageUri =
                    ImageUtils.getImageFromGallery();
                // If the image path is null or empty, simply return
                if (StringUtils.isEmpty(imageUri)) {
                    return null;
                }

        return processCapturedImage(imageUri);
    }
    
    /**
     * Same as the gallery handler but with a camera capture as the source.
     */
    public String handleGetImageFromCamera() throws Exception{
        String imageUri =
            ImageUtils.getImageFromCamera();
        // If the image path is null or empty, simply return
        if (StringUtils.isEmpty(imageUri))  {
            return null;
        }

        return processCapturedImage(imageUri);
    }
    
    /**
     * Copies the image at fileURI into the temporary session attachments directory as
     * PHOTO_<uuid>.jpg and returns the copy's file URI, which processUploadMap later reads back
     * through java.net.URI. mkdir creates only the last directory level; any failure is logged and
     * null is returned.
     */
    public String processCapturedImage(String fileURI) {
        // Determine where the images will be stored
        String unsubmittedAttachmentsPath =
            FileResourceUtils.getTempSessionAttachmentsPath();        
        File unsubmittedAttachmentsDir =
            new File(unsubmittedAttachmentsPath);
        if (!unsubmittedAttachmentsDir.exists()) {
            unsubmittedAttachmentsDir.mkdir();
        }
        
        try{
            File destFile = new File(unsubmittedAttachmentsDir,
                                          PHOTO_FILENAME_PREFIX + "_" + UUID.randomUUID().toString() + ".jpg");
            FileOutputStream fos =
                new FileOutputStream(destFile);
            byte[] imageBytes =
                StreamUtils.readAll(new java.net.URI(fileURI).toURL().openStream());
            StreamUtils.writeBufferToStream(ByteBuffer.wrap(imageBytes),
                                            fos);
            fos.flush();
            fos.close();
            
            // The returned string is a file URI, not a plain path, so it can be sent back in an
            // upload map unchanged.
            return destFile.toURI().toString();
        } catch(Exception ex) {
            Log.severe(this, ex);
        }
        
        return null;
    }
    
    /**
     * Asks the web view of the current feature to run its getEnteredFormValues JavaScript function
     * and returns the result URL-decoded as UTF-8; the getFeatureContext result itself is not
     * used.
     */
    public String getUnsubmittedScreenValuesAsJSON() throws Exception {
        AdfmfJavaUtilities.getFeatureContext();
        String featureId =
            FeatureContext.getCurrentFeatureId();
        
        // Get the unsubmitted form data as JSON
        String jsonString =
            (String)AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId,
                                                                              "getEnteredFormValues",
                                                                              new Object[] {});
        
        return URLDecoder.decode(jsonString, "UTF-8");
    }
    
    /**
     * Takes the JSON object of new image attachments reported by the web view and adds any
     * attachments cached in tempSubmitData. For example, {"c1":["a"]} with cache c1:[b], c2:[c]
     * becomes c1 with a then b, and c2 with c. The cache is read but not cleared.
     */
    public String getUnsubmittedImageAttachmentsAsJSON() throws Exception {
        AdfmfJavaUtilities.getFeatureContext();
        String featureId =
            FeatureContext.getCurrentFeatureId();

        String jsonStringNewImageAttachments =
            (String)AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId,
                                                                              "getNewImageAttachmentsSerialized",
                                                                              new Object[] {});
        jsonStringNewImageAttachments =
            URLDecoder.decode(jsonStringNewImageAttachments, "UTF-8");
        
        JSONObject jsonObjectUnsubmittedImageAttachments =
            new JSONObject(jsonStringNewImageAttachments);
        
        SubmitDataCache tempSubmitData =
            sessionContext.getTempSubmitData();
        if (tempSubmitData != null) {
            for (Object obj :
                 sessionContext.getTempSubmitData().getNewAttachments().entrySet()) {
                Map.Entry entry =
                    (Map.Entry)obj;
                if (jsonObjectUnsubmittedImageAttachments.has(entry.getKey().toString())) {
                    JSONArray attachments =
                        jsonObjectUnsubmittedImageAttachments.getJSONArray(entry.getKey().toString());
                    for (Object file : (List)entry.getValue()) {
                        attachments.put(file);
                    }
                } else {
                    JSONArray attachments = new JSONArray();
                    for (Object file : (List)entry.getValue()) {
                        attachments.put(file);
                    }
                    jsonObjectUnsubmittedImageAttachments.put(entry.getKey().toString(),
                                                              attachments);
                }
            }
        }
        
        return jsonObjectUnsubmittedImageAttachments.toString();
    }

    /**
     * Returns the shared static map itself, so changes made through it affect every page instance.
     */
    public Map<String, byte[]> getUnsubmittedSignatures() {
        return unsubmittedSignatures;
    }
    
    public void clearUnsubmittedSignatures() {
        unsubmittedSignatures.clear();
    }
    
    /**
     * For processUploadMap to treat an entry as a signature, the id must start with
     * SIGNATURE_FILENAME_PREFIX, as ids from handleBase64EncodedSignatureFile do.
     */
    public void addUnsubmittedSignature(String id, byte[] data) {
        unsubmittedSignatures.put(id, data);
    }
    
    /**
     * Strips the fixed PNG data URL prefix by length, without checking that it is present, then
     * Base64-decodes the rest. The bytes are stored under SIGNATURE_<decoded control id>_<uuid>
     * and that id is returned. A null or too-short dataUrl, or a decoding failure, is logged and
     * yields null with nothing stored.
     */
    public static String handleBase64EncodedSignatureFile(String dataUrl,
                                                          String controlId) {
        try {
            // Decode the PNG data from the data URI
            String base64EncodedPng =
                dataUrl.substring("data:image/png;base64,".length());
            String uuid =
                UUID.randomUUID().toString();
            String newPngFileId =
                SIGNATURE_FILENAME_PREFIX + "_" +
                URLUTF8Encoder.decode(controlId) + "_" +
                uuid;
            
            byte[] pngBytes =
                Base64.decode(base64EncodedPng);
            
            unsubmittedSignatures.put(newPngFileId, pngBytes);
            
            return newPngFileId;
        } catch (Exception ex) {
            Log.severe(InterviewPage.class, ex);
        }
        
        return null;
    }
}
