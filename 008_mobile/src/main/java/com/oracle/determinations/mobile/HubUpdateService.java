/*
 * Runs one sync between the device database and the hub in fixed stages. It compares the hub's
 * mobile deployments and assessment list with what is stored locally, downloads models and seed
 * data, and uploads queued assessments. It then reports the downloads and uploads back to the hub
 * in a single status call and deletes local data the hub dropped. Every device change is appended
 * to the returned list, and most of them carry the one timestamp taken at the start. The token and
 * URL methods only pass through to the one HubRESTClient the service owns. A HubException from any
 * client call stops the sync at that point, with the earlier stages already stored on the device.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.error.HubException;
import com.oracle.determinations.mobile.error.HubPermissionException;
import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.AssessmentSubmissionSuccess;
import com.oracle.determinations.mobile.model.AssessmentUpdate;
import com.oracle.determinations.mobile.model.HubUpdate;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.model.PolicyModelUpdate;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Synchronizes the device's policy models and assessments with the hub, through HubRESTClient.
 * <p>
 * The hub answers in these shapes (all lists under "items"):
 * <ul>
 * <li>deployments: {"name", "activeVersion": {"versionNo", "mobile", "dataConnected"}}; only
 * deployments with "mobile" true go to the device;</li>
 * <li>MobileAssessments: {"id", "description", "policyModel", "policyModelVersion", "status"}, status
 * ASSIGNED (waiting for a device), IN_PROGRESS (on a device), COMPLETED (uploaded) or CANCELLED;</li>
 * <li>MobileAssessments/data (download): {"id", "seedData", "dataConnectionContext"};</li>
 * <li>MobileAssessments/data (upload): {"assessmentId", "success", "loadAfterSubmitData",
 * "dataConnectionContext"} or {"assessmentId", "success": false, "message"}.</li>
 * </ul>
 */
public class HubUpdateService {

    private static final String STATUS_ASSIGNED = "ASSIGNED";
    private static final String STATUS_IN_PROGRESS = "IN_PROGRESS";
    private static final String STATUS_CANCELLED = "CANCELLED";

    private final DatabasePersistenceService persistenceService;
    private final HubRESTClient client = new HubRESTClient();

    public HubUpdateService(DatabasePersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    public void setHubUrl(String hubUrl) {
        this.client.setHubUrl(hubUrl);
    }

    public String getAccessToken() {
        return this.client.getAccessToken();
    }

    /**
     * The expiry is the token's lifetime in seconds from now.
     */
    public void setAccessToken(String accessToken, long expiry) {
        this.client.setAccessToken(accessToken, expiry);
    }

    public String getRefreshToken() {
        return this.client.getRefreshToken();
    }

    public void setRefreshToken(String refreshToken) {
        this.client.setRefreshToken(refreshToken);
    }

    public String getHubVersion() throws HubException {
        return this.client.getHubReleaseVersion();
    }

    /**
     * One sync: reads what the hub offers, downloads new and changed mobile policy models, the
     * assessments assigned to this user and its open ones not on the device, uploads the
     * assessments queued for submission, tells the hub which assessments were downloaded
     * (IN_PROGRESS) and uploaded (COMPLETED), and last removes
     * policy models the hub no longer offers and assessments it cancelled. Upload failures do not
     * stop the sync: each one is added to {@code submissionFailures} and its assessment set to
     * SUBMISSION_FAILED.
     *
     * @return the changes made on the device, in the order they were made
     */
    public List<HubUpdate> synchronizeWithHub(SyncProgressListener listener,
                                              List<AssessmentSubmissionFailure> submissionFailures)
        throws HubException, HubPermissionException
    {
        // One timestamp serves the whole sync: every update and every created or refreshed
        // assessment gets it.
        List<HubUpdate> updates = new ArrayList<HubUpdate>();
        Date now = new Date();
        if (listener != null) {
            listener.started();
        }

        // Policy models offered to mobile devices, against those on the device
        report(listener, "Retrieving status of policy models", 0);
        // Local models are keyed by id, and that id is compared with the deployment names the hub
        // sends.
        Map<String, PolicyModel> localModels = new HashMap<String, PolicyModel>();
        for (PolicyModel model : this.persistenceService.getAllPolicyModels()) {
            localModels.put(model.getId(), model);
        }
        // Keyed by deployment name, in the hub's order. It holds every mobile model offered,
        // changed or not, so the assessment and removal stages can check what is on offer.
        Map<String, PolicyModelUpdate> offeredModels = new LinkedHashMap<String, PolicyModelUpdate>();
        List<PolicyModelUpdate> modelDownloads = new ArrayList<PolicyModelUpdate>();
        JSONArray deployments = new JSONObject(this.client.getDeploymentDetailsJson()).getJSONArray("items");
        for (int i = 0; i < deployments.length(); i++) {
            JSONObject deployment = deployments.getJSONObject(i);
            // A deployment with no active version, or one not flagged mobile, stays out of
            // offeredModels, so any local copy of it is removed at the end.
            JSONObject activeVersion = deployment.isNull("activeVersion") ? null : deployment.getJSONObject("activeVersion");
            if (activeVersion == null || !activeVersion.optBoolean("mobile")) {
                continue;
            }
            String name = deployment.getString("name");
            int version = activeVersion.getInt("versionNo");
            PolicyModel local = localModels.get(name);
            PolicyModelUpdate update = new PolicyModelUpdate(name, version, activeVersion.optBoolean("dataConnected"), now,
                local == null ? PolicyModelUpdate.PolicyModelChangeType.ADD : PolicyModelUpdate.PolicyModelChangeType.UPDATE);
            offeredModels.put(name, update);
            // Any other version counts: the hub may also have gone back to an earlier one.
            if (local == null || local.getVersion() != version || local.isDataConnected() != update.isDataConnected()) {
                modelDownloads.add(update);
            }
        }

        // Assessments assigned to this user, and those open on the hub but not on the device
        report(listener, "Retrieving status of assessments", 20);
        Set<String> localAssessmentIds = new HashSet<String>(this.persistenceService.getAssessmentIds());
        List<AssessmentUpdate> assessmentDownloads = new ArrayList<AssessmentUpdate>();
        List<AssessmentUpdate> cancellations = new ArrayList<AssessmentUpdate>();
        // Falls back to the id when the hub gives no description.
        Map<String, String> descriptions = new HashMap<String, String>();
        JSONArray hubAssessments = new JSONObject(this.client.getAssessmentsListJson()).getJSONArray("items");
        for (int i = 0; i < hubAssessments.length(); i++) {
            JSONObject hubAssessment = hubAssessments.getJSONObject(i);
            String id = hubAssessment.getString("id");
            String policyModel = hubAssessment.getString("policyModel");
            String status = hubAssessment.getString("status");
            descriptions.put(id, hubAssessment.optString("description", id));
            // The database lookup happens only for ids already on the device.
            Assessment local = localAssessmentIds.contains(id) ? this.persistenceService.getAssessmentById(id) : null;
            AssessmentUpdate update = null;
            // && binds before ||, so this reads: ASSIGNED, or IN_PROGRESS with no local copy, and
            // in both cases only for a model offered to mobile. An IN_PROGRESS assessment already
            // on the device is left alone, and one whose model is not offered is neither
            // downloaded nor cancelled.
            if ((STATUS_ASSIGNED.equals(status) || STATUS_IN_PROGRESS.equals(status) && local == null)
                && offeredModels.containsKey(policyModel)) {
                // An assessment assigned again replaces the device's copy only while that copy is
                // not started; work done on the device is kept.
                if (local == null) {
                    update = new AssessmentUpdate(id, policyModel, descriptions.get(id), now, AssessmentUpdate.AssessmentChangeType.ADD);
                } else if (local.getStatus() == Assessment.Status.NOT_STARTED) {
                    update = new AssessmentUpdate(id, policyModel, descriptions.get(id), now, AssessmentUpdate.AssessmentChangeType.UPDATE);
                }
                if (update != null) {
                    update.setPolicyModelVersion(hubAssessment.getInt("policyModelVersion"));
                    assessmentDownloads.add(update);
                }
            } else if (STATUS_CANCELLED.equals(status) && local != null) {
                cancellations.add(new AssessmentUpdate(id, policyModel, local.getDescription(), now, AssessmentUpdate.AssessmentChangeType.CANCEL));
            }
        }

        // New and changed policy models
        report(listener, "Downloading new and updated policy models", 40);
        for (PolicyModelUpdate update : modelDownloads) {
            byte[] data = this.client.downloadDeployment(update.getPolicyModelId(), update.getVersion());
            // Uses the map built before the loop to choose between update and create.
            if (localModels.containsKey(update.getPolicyModelId())) {
                this.persistenceService.updatePolicyModel(update.getPolicyModelId(), update.getVersion(), data, update.isDataConnected());
            } else {
                this.persistenceService.createPolicyModel(update.getPolicyModelId(), update.getVersion(), data, update.isDataConnected());
            }
            // Added to the result only after the model is stored.
            updates.add(update);
        }

        // Seed data of the assigned assessments
        report(listener, "Downloading new and updated assessments", 60);
        List<AssessmentUpdate> downloaded = new ArrayList<AssessmentUpdate>();
        if (!assessmentDownloads.isEmpty()) {
            Map<String, AssessmentUpdate> requested = new HashMap<String, AssessmentUpdate>();
            for (AssessmentUpdate update : assessmentDownloads) {
                requested.put(update.getAssessmentId(), update);
            }
            // All seed data comes back from one request for the whole list.
            JSONArray items = new JSONObject(this.client.downloadAssessmentSeedDataJson(assessmentDownloads)).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AssessmentUpdate update = requested.get(item.getString("id"));
                // Items that were not asked for are skipped. A requested id the hub leaves out is
                // neither stored nor reported back as downloaded.
                if (update == null) {
                    continue;
                }
                String seedData = item.isNull("seedData") ? null : item.getString("seedData");
                String context = item.isNull("dataConnectionContext") ? null : item.getString("dataConnectionContext");
                if (update.getChangeType() == AssessmentUpdate.AssessmentChangeType.ADD) {
                    // Both paths write the same fields: status NOT_STARTED, the hub's seed data
                    // and data connection context, and the sync time. An UPDATE overwrites the
                    // device's copy, which the filter above allows only while that copy is
                    // NOT_STARTED.
                    this.persistenceService.createAssessment(update.getAssessmentId(), update.getDescription(), update.getPolicyModelId(),
                        null, now.getTime(), Assessment.Status.NOT_STARTED, seedData, null, null, context);
                } else {
                    this.persistenceService.updateAssessment(update.getAssessmentId(), update.getDescription(), update.getPolicyModelId(),
                        null, now.getTime(), Assessment.Status.NOT_STARTED, seedData, null, null, context);
                }
                downloaded.add(update);
                updates.add(update);
            }
        }

        // Assessments queued for submission
        report(listener, "Uploading submitted assessments", 80);
        List<AssessmentUpdate> submitted = new ArrayList<AssessmentUpdate>();
        // Maps each assessment object actually sent to its policy model; it is used for the upload
        // and later for the version recorded on each success.
        HashMap<Assessment, PolicyModel> uploads = new HashMap<Assessment, PolicyModel>();
        for (Assessment queued : this.persistenceService.getAllAssessments()) {
            // Only assessments that are both queued and data-connected are uploaded. A failed one
            // has status SUBMISSION_FAILED, so later syncs skip it unless it is set back to
            // QUEUED_FOR_SUBMISSION.
            if (queued.getStatus() != Assessment.Status.QUEUED_FOR_SUBMISSION || !queued.isDataConnected()) {
                continue;
            }
            PolicyModel model = this.persistenceService.getPolicyModelById(queued.getPolicyModelId());
            Assessment upload = queued;
            // An assessment marked for upload on the list, not through the interview's submit,
            // has no submit data yet: it is made from the saved interview.
            if (StringUtils.isEmpty(queued.getSubmitData()) && queued.getInterviewSnapshot() != null) {
                // A regeneration failure of any kind, including a missing policy model, fails only
                // this assessment.
                try {
                    String submitData = InterviewRuntime.regenerateInterviewSubmitData(model.getId(), model.getData(),
                                                                                       queued.getInterviewSnapshot());
                    this.persistenceService.updateAssessmentSubmitData(queued.getId(), submitData);
                    // Read back so the object that is uploaded carries the submit data just
                    // stored.
                    upload = this.persistenceService.getAssessmentById(queued.getId());
                } catch (Exception ex) {
                    Log.severe(this, ex);
                    // The assessment is marked failed and left out of the upload, and the other
                    // queued assessments still go.
                    failUpload(queued.getId(), "The submit data could not be made: " + ex.getMessage(), now, submissionFailures);
                    continue;
                }
            }
            uploads.put(upload, model);
        }
        if (!uploads.isEmpty()) {
            // Holds every sent assessment by id. Each answer removes its entry, so whatever is
            // left afterwards got no answer.
            Map<String, Assessment> sent = new HashMap<String, Assessment>();
            for (Assessment assessment : uploads.keySet()) {
                sent.put(assessment.getId(), assessment);
            }
            // All queued assessments go in a single upload request, each paired with its policy
            // model.
            JSONArray results = new JSONObject(this.client.uploadAssessments(uploads)).getJSONArray("items");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                // An id that was not sent, or one answered twice, finds nothing and is skipped.
                Assessment assessment = sent.remove(result.getString("assessmentId"));
                if (assessment == null) {
                    continue;
                }
                if (!result.optBoolean("success")) {
                    failUpload(assessment.getId(), result.optString("message", "Refused by the hub"), now, submissionFailures);
                    continue;
                }
                AssessmentSubmissionSuccess success = new AssessmentSubmissionSuccess(assessment.getId(),
                    result.isNull("loadAfterSubmitData") ? null : result.getString("loadAfterSubmitData"),
                    result.isNull("dataConnectionContext") ? assessment.getDataConnectionContext() : result.getString("dataConnectionContext"));
                // Everything else is written back unchanged; only the status, the
                // load-after-submit data and the context come from the hub's answer.
                this.persistenceService.updateAssessment(assessment.getId(), assessment.getDescription(), assessment.getPolicyModelId(),
                    assessment.getInterviewSnapshot(), assessment.getInterviewLastModified(), Assessment.Status.SUBMITTED,
                    assessment.getSeedData(), assessment.getSubmitData(), success.getLoadAfterSubmitData(), success.getDataConnectionContext());
                AssessmentUpdate update = new AssessmentUpdate(assessment.getId(), assessment.getPolicyModelId(), assessment.getDescription(),
                                                               now, AssessmentUpdate.AssessmentChangeType.UPLOAD);
                // The version recorded is the local policy model's, looked up when the assessment
                // was queued.
                update.setPolicyModelVersion(uploads.get(assessment).getVersion());
                submitted.add(update);
                updates.add(update);
            }
            // An assessment the hub did not answer for was not taken.
            for (String id : sent.keySet()) {
                // Unanswered uploads are failed the same way as refused ones.
                failUpload(id, "No answer from the hub", now, submissionFailures);
            }
        }

        // Only downloaded and successfully uploaded assessments are reported. Failures and
        // unanswered uploads are not, and when there is nothing to report no request is made.
        if (!downloaded.isEmpty() || !submitted.isEmpty()) {
            this.client.updateAssessmentsStatus(downloaded, submitted);
        }

        // Last, what the hub no longer offers
        for (AssessmentUpdate cancellation : cancellations) {
            this.persistenceService.deleteAssessment(cancellation.getAssessmentId());
            updates.add(cancellation);
        }
        for (PolicyModel local : localModels.values()) {
            // localModels was read before any download, so a model created in this sync is never
            // in it and cannot be removed here.
            if (!offeredModels.containsKey(local.getId())) {
                // Its assessments go with it.
                this.persistenceService.deletePolicyModel(local.getId());
                updates.add(new PolicyModelUpdate(local.getId(), -1, local.isDataConnected(), now,
                                                  PolicyModelUpdate.PolicyModelChangeType.REMOVE));
            }
        }

        if (listener != null) {
            // The stages reported 0, 20, 40, 60 and 80; 100 is reported only when every stage has
            // run without an exception.
            listener.progress(100);
            listener.finished();
        }
        return updates;
    }

    private void failUpload(String assessmentId, String message, Date date, List<AssessmentSubmissionFailure> failures) {
        // The status change is stored at once, before the failure is added to the caller's list.
        this.persistenceService.updateAssessmentStatus(assessmentId, Assessment.Status.SUBMISSION_FAILED);
        failures.add(new AssessmentSubmissionFailure(assessmentId, message, date));
    }

    /**
     * A null listener makes the sync run silently.
     */
    private static void report(SyncProgressListener listener, String status, int percent) {
        if (listener != null) {
            listener.status(status);
            listener.progress(percent);
        }
    }
}
