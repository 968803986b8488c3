/*
 * Declares the storage operations for policy models and assessments. Each kind gets create,
 * update, delete, list-of-ids, fetch-all and fetch-by-id methods, and assessments can also be
 * fetched by the policy model name they belong to.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.PolicyModel;

import java.util.List;
import java.util.Set;

public interface PersistenceService {
    // POLICY MODEL AND ASSESSMENT PERSISTENCE

    PolicyModel createPolicyModel(String id, final int version, final byte[] data, boolean isDataConnected);

    void updatePolicyModel(String id, final int version, final byte[] data, boolean isDataConnected);

    void deletePolicyModel(final String policyModelName);

    List<String> getPolicyModelIds();

    Set<PolicyModel> getAllPolicyModels();

    PolicyModel getPolicyModelById(String id);

    /**
     * The parameters follow the Assessment constructor's fields except isDataConnected, which this
     * signature does not take.
     */
    Assessment createAssessment(String id, final String assessmentName, final String policyModelName, final byte[] interviewSnapshot, long interviewLastModified, final Assessment.Status status, final String seedData, final String submitData, String loadAfterSubmitData, String dataConnectionContext);

    void updateAssessment(String id, final String assessmentName, final String policyModelName, final byte[] interviewSnapshot, final long interviewLastModified, final Assessment.Status status, final String seedData, final String submitData, String loadAfterSubmitData, final String dataConnectionContext);

    void deleteAssessment(final String assessmentId);

    List<String> getAssessmentIds();

    Set<Assessment> getAllAssessments();

    /**
     * Filters assessments by the name of their policy model, the same value passed as
     * policyModelName when creating or updating an assessment.
     */
    Set<Assessment> getAssessmentsForPolicyModel(String policyModelName);

    Assessment getAssessmentById(String id);
}
