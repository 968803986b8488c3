/*
 * Stores policy models, assessments and key-value pairs in the policy_models, assessments and
 * key_value_store tables through the connection returned by getConnection. Each method prepares
 * one SQL statement per step, binds its parameters by position, runs it and closes it, and turns
 * any SQLException into a logged RuntimeException. Assessment rows keep only the policy model id,
 * so the data-connected flag of each Assessment is looked up in policy_models through
 * isPolicyModelDataConnected whenever one is created or read. That lookup needs the policy model
 * row to exist first. Assessment statuses are stored as the integers 1 to 7 through two private
 * mapping methods that must stay inverses of each other.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.platform.db.DatabaseUtils;
import com.oracle.determinations.mobile.platform.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A database implementation of a mobile persistence service.
 */
public class DatabasePersistenceService implements PersistenceService {

    /**
     * Returns the database connection for this instance of persistence service.
     * <p>By default, returns the default database connection. Subclasses may override this method to
     * supply a different connection.</p>
     * @return a {@link Connection} instance.
     */
    protected Connection getConnection(){
        // Every method below calls this once for each statement it prepares, so an override
        // changes where all reads and writes go.
        return DatabaseUtils.getConnection();
    }

    // Policy models

    @Override
    public synchronized PolicyModel createPolicyModel(String id, int version, byte[] data, boolean isDataConnected) {

        try {
            // Create policy model record in database
            String insertSQL = "INSERT INTO policy_models (id, version, data, is_data_connected) VALUES (?, ?, ?, ?);";
            // Parameters bind in the same order as the column list: id, version, data, then the
            // flag.
            PreparedStatement statement = getConnection().prepareStatement(insertSQL);
            statement.setString(1, id);
            statement.setInt(2, version);
            statement.setBytes(3, data);
            // The boolean is stored as 1 or 0. getAllPolicyModels and getPolicyModelById treat
            // only 1 as true, and isPolicyModelDataConnected treats any non-zero value as true;
            // both readings agree for the two values written here.
            statement.setInt(4, isDataConnected? 1 : 0);
            statement.execute();
            statement.close();
        }
        catch (SQLException ex) {
            // The failure is logged with DatabaseUtils.class as its source and rethrown unchecked,
            // a pattern every method in this class repeats. No PolicyModel is returned after a
            // failed insert.
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error creating policy model", ex);
        }

        // Return newly created policy model object
        return new PolicyModel(id, version, data, isDataConnected);
    }

    /**
     * Rows are matched by id. An unknown id updates zero rows and the method returns normally
     * without error. Assessments that refer to the id are left untouched.
     */
    @Override
    public synchronized void updatePolicyModel(String id, int version, byte[] data, boolean isDataConnected) {

        try {
            // Update existing policy model record in database with new information
            String updateSQL = "UPDATE policy_models SET version = ?, data = ?, is_data_connected = ? WHERE id = ?;";
            PreparedStatement statement = getConnection().prepareStatement(updateSQL);
            statement.setInt(1, version);
            statement.setBytes(2, data);
            statement.setInt(3, isDataConnected? 1 : 0);
            // The id is bound last because it fills the WHERE placeholder, which comes after the
            // three SET values.
            statement.setString(4, id);
            statement.execute();
            statement.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating policy model", ex);
        }
    }

    @Override
    public synchronized void deletePolicyModel(String id) {
        try {
            // Delete existing policy model in database
            String deleteSQL = "DELETE FROM policy_models WHERE id = ?;";
            // The policy model row is removed first and its assessments second. Assessments left
            // behind with this policy_model_id would make isPolicyModelDataConnected throw when
            // they are later read.
            PreparedStatement statement = getConnection().prepareStatement(deleteSQL);
            statement.setString(1, id);
            statement.execute();
            statement.close();

            // Delete any assessments associated with the deleted policy model
            String deleteAssessmentsSQL = "DELETE FROM assessments WHERE policy_model_id = ?;";
            // Removes every assessment whose policy_model_id matches, even if the first statement
            // found no policy model row.
            PreparedStatement statement2 = getConnection().prepareStatement(deleteAssessmentsSQL);
            statement2.setString(1, id);
            statement2.execute();
            statement2.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error deleting policy model", ex);
        }
    }

    @Override
    public synchronized List<String> getPolicyModelIds() {
        try {
            List<String> policyModelIds = new ArrayList<String>();

            String selectSQL = "SELECT id FROM policy_models";
            PreparedStatement statement = getConnection().prepareStatement(selectSQL);
            // execute returns true for a statement that yields a result set; on false the list
            // stays empty.
            if (statement.execute()) {
                ResultSet results = statement.getResultSet();
                while (results.next()) {
                    String id = results.getString(1);
                    policyModelIds.add(id);
                }
                results.close();
            }
            statement.close();

            // The sort uses natural String order, so the result does not depend on the order the
            // database returns rows. For example, ids "b", "a" and "B" come back as "B", "a", "b",
            // because uppercase sorts before lowercase.
            Collections.sort(policyModelIds);

            return policyModelIds;
        }
        catch(SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting policy model ids", ex);
        }
    }

    @Override
    public synchronized Set<PolicyModel> getAllPolicyModels() {
        try {
            // The HashSet imposes no order. Whether two models count as duplicates depends on how
            // PolicyModel defines equality.
            Set<PolicyModel> policyModels = new HashSet<PolicyModel>();

            // Create SQL statement to query database for policy models
            String selectSQL = "SELECT id, version, data, is_data_connected FROM policy_models";
            PreparedStatement statement = getConnection().prepareStatement(selectSQL);
            if (statement.execute()) {
                // Process results and create return policy models
                ResultSet results = statement.getResultSet();
                while (results.next()) {
                    // Retrieve actual parameter values for this particular record
                    String id = results.getString(1);
                    int version = results.getInt(2);
                    byte[] data = results.getBytes(3);
                    // Only a stored 1 reads as true here.
                    boolean isDataConnected = results.getInt(4) == 1;

                    // Create policy model
                    policyModels.add(new PolicyModel(id, version, data, isDataConnected));
                }
                results.close();
            }
            statement.close();
            return policyModels;
        }
        catch(SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting all policy models", ex);
        }
    }

    @Override
    public synchronized PolicyModel getPolicyModelById(String policyModelId) {
        try {
            // Query the database for identified policy model metadata
            String selectSQL = "SELECT id, version, data, is_data_connected FROM policy_models WHERE id = ?";
            PreparedStatement pStmt = getConnection().prepareStatement(selectSQL);
            pStmt.setString(1, policyModelId);
            // Only the first matching row is read. If several rows shared the id, the rest would
            // be ignored.
            ResultSet rs = pStmt.executeQuery();

            if (rs.next()) {
                String id = rs.getString(1);
                int version = rs.getInt(2);
                byte[] data = rs.getBytes(3);
                boolean isDataConnected = rs.getInt(4) == 1;
                // Closing the statement also closes rs under JDBC rules, so both branches release
                // it before returning.
                pStmt.close();
                return new PolicyModel(id, version, data, isDataConnected);
            }
            else {
                pStmt.close();
                // An unknown id yields null rather than an exception, so callers must check the
                // result.
                return null;
            }
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error retreiving policy model metadata", ex);
        }
    }

    // Assessments

    /**
     * Converts a given instance of {@link com.oracle.determinations.mobile.model.Assessment.Status} to an integer.
     * @param status a status.
     * @return the corresponding status integer value.
     */
    private int assessmentStatusToInt(Assessment.Status status) {
        // These numbers are what the status column holds. Changing one would make existing rows
        // read back as a different status, and the mapping must stay the inverse of
        // assessmentStatusFromInt (IN_PROGRESS gives 2, and 2 gives back IN_PROGRESS). A null
        // status makes this switch throw NullPointerException before any SQL runs.
        switch(status) {
            case NOT_STARTED:
                return 1;
            case IN_PROGRESS:
                return 2;
            case COMPLETE:
                return 3;
            case PENDING_SUBMIT:
                return 4;
            case QUEUED_FOR_SUBMISSION:
                return 5;
            case SUBMITTED:
                return 6;
            case SUBMISSION_FAILED:
                return 7;
            default:
                throw new IllegalArgumentException("Invalid assessment status value");
        }
    }

    /**
     * Converts a given integer to an instance of {@link com.oracle.determinations.mobile.model.Assessment.Status}.
     * @param status a status integer value.
     * @return the corresponding status value.
     */
    private Assessment.Status assessmentStatusFromInt(int status) {
        // Any stored value outside 1 to 7, such as 0 or 8, throws IllegalArgumentException. The
        // read methods do not catch that, so one bad row aborts the whole query.
        switch(status) {
            case 1:
                return Assessment.Status.NOT_STARTED;
            case 2:
                return Assessment.Status.IN_PROGRESS;
            case 3:
                return Assessment.Status.COMPLETE;
            case 4:
                return Assessment.Status.PENDING_SUBMIT;
            case 5:
                return Assessment.Status.QUEUED_FOR_SUBMISSION;
            case 6:
                return Assessment.Status.SUBMITTED;
            case 7:
                return Assessment.Status.SUBMISSION_FAILED;
            default:
                throw new IllegalArgumentException("Invalid assessment status integer value " + Integer.toString(status));
        }
    }

    /**
     * Returns the "is data connected" property of the argument policy model from the database.
     * @param policyModelId policy model Id to retrieve "is data connected" property for.
     * @return the "is data connected" parameter of the argument policy model from the database.
     */
    private synchronized boolean isPolicyModelDataConnected (String policyModelId) {
        // The instance lock is reentrant, so the synchronized methods that call this can take it
        // again without blocking.
        try {
            boolean dataConnected = false;
            String selectSQL = "SELECT is_data_connected FROM policy_models WHERE id = ?";
            PreparedStatement statement = getConnection().prepareStatement(selectSQL);
            statement.setString(1, policyModelId);

            // Execute query and process results
            if (statement.execute()) {
                ResultSet results = statement.getResultSet();
                if (results.next()) {
                    // Any non-zero value counts as connected. For example, 1 gives true and 0
                    // gives false.
                    dataConnected = results.getInt(1) != 0;
                    results.close();
                    statement.close();
                    return dataConnected;
                }
            }
            // Reaching here means no row matched. The IllegalArgumentException is not an
            // SQLException, so the catch below does not wrap it and it reaches the caller
            // unchanged.
            statement.close();
            // Throw exception if no policy model exists
            throw new IllegalArgumentException("No policy model with id " + policyModelId);
        }
        catch(SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting policy model data connected value", ex);
        }
    }

    @Override
    public synchronized Assessment createAssessment(String id, String description, String policyModelId, byte[] interviewSnapshot, long interviewLastModified, Assessment.Status status, String seedData, String submitData, String loadAfterSubmitData, String dataConnectionContext) {

        // isPolicyModelDataConnected runs before the row is inserted. When no policy model has
        // policyModelId, the method throws IllegalArgumentException and stores nothing.
        boolean isDataConnected = isPolicyModelDataConnected(policyModelId);
        // The flag looked up above is not written to the assessments table; it is only passed to
        // the returned Assessment.
        try {
            // Create assessment record in database
            String insertSQL = "INSERT INTO assessments (id, description, policy_model_id, interview_snapshot, interview_last_modified, status, seed_data, submit_data, load_after_submit_data, data_connection_context) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            PreparedStatement statement = getConnection().prepareStatement(insertSQL);
            statement.setString(1, id);
            statement.setString(2, description);
            statement.setString(3, policyModelId);
            statement.setBytes(4, interviewSnapshot);
            statement.setLong(5, interviewLastModified);
            // A null status throws NullPointerException here, after the policy model check but
            // before the insert runs.
            statement.setInt(6, assessmentStatusToInt(status));
            statement.setString(7, seedData);
            statement.setString(8, submitData);
            statement.setString(9, loadAfterSubmitData);
            statement.setString(10, dataConnectionContext);
            statement.execute();
            statement.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error creating assessment", ex);
        }

        // Return newly created assessment object
        return new Assessment(id, description, policyModelId, isDataConnected, interviewSnapshot, interviewLastModified, status, seedData, submitData, loadAfterSubmitData, dataConnectionContext);
    }

    /**
     * The policy model id is not checked against policy_models here, unlike in createAssessment. A
     * later read of an assessment pointing at a missing model will throw. An unknown assessment id
     * updates nothing and raises no error.
     */
    @Override
    public synchronized void updateAssessment(String id, String description, String policyModelId, byte[] interviewSnapshot, long interviewLastModified, Assessment.Status status, String seedData, String submitData, String loadAfterSubmitData, String dataConnectionContext) {
        try {
            // Update existing assessment record in database with new information
            String insertSQL = "UPDATE assessments SET description =  ?, policy_model_id = ?, interview_snapshot = ?, interview_last_modified = ?, status = ?, seed_data = ?, submit_data = ?, load_after_submit_data = ?, data_connection_context = ? WHERE id = ?;";
            PreparedStatement statement = getConnection().prepareStatement(insertSQL);
            statement.setString(1, description);
            statement.setString(2, policyModelId);
            statement.setBytes(3, interviewSnapshot);
            statement.setLong(4, interviewLastModified);
            statement.setInt(5, assessmentStatusToInt(status));
            statement.setString(6, seedData);
            statement.setString(7, submitData);
            statement.setString(8, loadAfterSubmitData);
            statement.setString(9, dataConnectionContext);
            // The id is bound last because it fills the WHERE placeholder, after the nine SET
            // values.
            statement.setString(10, id);
            statement.execute();
            statement.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating assessment", ex);
        }
    }

    /**
     * Changes one column and leaves every other field of the row as stored. An unknown id changes
     * nothing.
     */
    public synchronized void updateAssessmentStatus(String id, Assessment.Status status) {
        try {
            // Update only the assessment status in the record
            String insertSQL = "UPDATE assessments SET status = ? WHERE id = ?;";
            PreparedStatement statement = getConnection().prepareStatement(insertSQL);
            statement.setInt(1, assessmentStatusToInt(status));
            statement.setString(2, id);
            statement.execute();
            statement.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating assessment status", ex);
        }
    }

    /**
     * Writes submit_data alone, so a null value clears that column without touching the status or
     * snapshot.
     */
    public synchronized void updateAssessmentSubmitData(String id, String submitData) {
        try {
            // Update only the assessment submit data in the record
            String insertSQL = "UPDATE assessments SET submit_data = ? WHERE id = ?;";
            PreparedStatement statement = getConnection().prepareStatement(insertSQL);
            statement.setString(1, submitData);
            statement.setString(2, id);
            statement.execute();
            statement.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating assessment submit data", ex);
        }
    }

    /**
     * Replaces only the snapshot bytes, keeping interview_last_modified as it was. Updating the
     * timestamp needs a separate call to updateAssessmentInterviewLastModified.
     */
    public synchronized void updateAssessmentInterviewSnapshot(String id, byte[] interviewSnapshot) {
        try {
            // Update only the assessment interview snapshot in the record
            String insertSQL = "UPDATE assessments SET interview_snapshot = ? WHERE id = ?;";
            PreparedStatement statement = getConnection().prepareStatement(insertSQL);
            statement.setBytes(1, interviewSnapshot);
            statement.setString(2, id);
            statement.execute();
            statement.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating assessment interview snapshot", ex);
        }
    }

    /**
     * Writes the long value unchanged into interview_last_modified. Its unit is whatever the
     * caller uses elsewhere.
     */
    public synchronized void updateAssessmentInterviewLastModified(String id, long interviewLastModified) {
        try {
            // Update only the assessment interview last modified time in the record
            String insertSQL = "UPDATE assessments SET interview_last_modified = ? WHERE id = ?;";
            PreparedStatement statement = getConnection().prepareStatement(insertSQL);
            statement.setLong(1, interviewLastModified);
            statement.setString(2, id);
            statement.execute();
            statement.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error updating assessment interview last modified time", ex);
        }
    }

    /**
     * Only the assessment row is removed. Its policy model stays in policy_models.
     */
    @Override
    public synchronized void deleteAssessment(String id) {
        try {
            // Delete assessment record
            String deleteSQL = "DELETE FROM assessments WHERE id = ?;";
            PreparedStatement statement = getConnection().prepareStatement(deleteSQL);
            statement.setString(1, id);
            statement.execute();
            statement.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error deleting assessment", ex);
        }
    }

    @Override
    public synchronized List<String> getAssessmentIds() {
        try {
            List<String> assessmentIds = new ArrayList<String>();

            String selectSQL = "SELECT id FROM assessments";
            PreparedStatement statement = getConnection().prepareStatement(selectSQL);
            if (statement.execute()) {
                ResultSet results = statement.getResultSet();
                while (results.next()) {
                    String id = results.getString(1);
                    assessmentIds.add(id);
                }
                results.close();
            }
            statement.close();

            // Uses the same natural String ordering as getPolicyModelIds, so the id list is stable
            // across calls.
            Collections.sort(assessmentIds);

            return assessmentIds;
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting policy model ids", ex);
        }
    }

    @Override
    public synchronized Set<Assessment> getAllAssessments() {
        try {
            Set<Assessment> assessments = new HashSet<Assessment>();

            String selectSQL = "SELECT id, description, policy_model_id, interview_snapshot, interview_last_modified, status, seed_data, submit_data, load_after_submit_data, data_connection_context FROM assessments";
            PreparedStatement statement = getConnection().prepareStatement(selectSQL);
            // The inner finally closes the statement even when a row's status conversion or policy
            // model lookup throws partway through the loop.
            try {
                if (statement.execute()) {
                    ResultSet results = statement.getResultSet();
                    while (results.next()) {

                        // Each row triggers a further query on policy_models while these results
                        // are still open. Reading N assessments therefore runs N + 1 queries, and
                        // a row whose policy model is gone aborts the call with
                        // IllegalArgumentException.
                        String id = results.getString(1);
                        String description = results.getString(2);
                        String policyModelId = results.getString(3);
                        byte[] interviewSnapshot = results.getBytes(4);
                        long interviewLastModified = results.getLong(5);
                        Assessment.Status status = assessmentStatusFromInt(results.getInt(6));
                        String seedData = results.getString(7);
                        String submitData = results.getString(8);
                        String loadAfterSubmitData = results.getString(9);
                        String dataConnectionContext = results.getString(10);

                        // Create assessment and add to results
                        assessments.add(new Assessment(id, description, policyModelId, isPolicyModelDataConnected(policyModelId), interviewSnapshot, interviewLastModified, status, seedData, submitData, loadAfterSubmitData, dataConnectionContext));
                    }
                    results.close();
                }
            }
            finally {
                statement.close();
            }
            return assessments;
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting all policy models", ex);
        }
    }

    @Override
    public synchronized Set<Assessment> getAssessmentsForPolicyModel(String policyModelId) {
        try {
            Set<Assessment> assessments = new HashSet<Assessment>();

            String selectSQL = "SELECT id, description, policy_model_id, interview_snapshot, interview_last_modified, status, seed_data, submit_data, load_after_submit_data, data_connection_context FROM assessments WHERE policy_model_id = ?";
            PreparedStatement statement = getConnection().prepareStatement(selectSQL);
            // Column 3 is selected but never read, because the policy model id already equals this
            // argument.
            statement.setString(1, policyModelId);
            if (statement.execute()) {
                ResultSet results = statement.getResultSet();
                while (results.next()) {

                    String id = results.getString(1);
                    String description = results.getString(2);
                    // Reading skips from index 2 to index 4; index 3 holds the policy model id
                    // supplied by the caller.
                    byte[] interviewSnapshot = results.getBytes(4);
                    long interviewLastModified = results.getLong(5);
                    Assessment.Status status = assessmentStatusFromInt(results.getInt(6));
                    String seedData = results.getString(7);
                    String submitData = results.getString(8);
                    String loadAfterSubmitData = results.getString(9);
                    String dataConnectionContext = results.getString(10);

                    // Create assessment and add to results
                    assessments.add(new Assessment(id, description, policyModelId, isPolicyModelDataConnected(policyModelId), interviewSnapshot, interviewLastModified, status, seedData, submitData, loadAfterSubmitData, dataConnectionContext));
                }
                results.close();
            }
            statement.close();
            return assessments;
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting all policy models", ex);
        }
    }

    public synchronized Set<Assessment> getAllAssessmentsMetadataOnly() {
        try {
            Set<Assessment> assessments = new HashSet<Assessment>();

            // The four large columns are replaced by IS NOT NULL tests, which give 1 or 0 per row,
            // so their contents never leave the database.
            String selectSQL = "SELECT id, description, policy_model_id, interview_snapshot IS NOT NULL, interview_last_modified, status, seed_data IS NOT NULL, submit_data IS NOT NULL, load_after_submit_data IS NOT NULL, data_connection_context FROM assessments";
            PreparedStatement statement = getConnection().prepareStatement(selectSQL);
            if (statement.execute()) {
                ResultSet results = statement.getResultSet();
                while (results.next()) {

                    String id = results.getString(1);
                    String description = results.getString(2);
                    String policyModelId = results.getString(3);

                    // Get assessment metadata values; large columns are only checked for presence, not loaded
                    boolean hasInterviewSnapshot = results.getInt(4) != 0;
                    long interviewLastModified = results.getLong(5);
                    Assessment.Status status = assessmentStatusFromInt(results.getInt(6));
                    boolean hasSeedData = results.getInt(7) != 0;
                    boolean hasSubmitData = results.getInt(8) != 0;
                    boolean hasLoadAfterSubmitData = results.getInt(9) != 0;
                    String dataConnectionContext = results.getString(10);

                    // Create assessment and add to results
                    assessments.add(new Assessment(id, description, policyModelId, isPolicyModelDataConnected(policyModelId), (hasInterviewSnapshot)? new byte[0] : null, interviewLastModified, status, (hasSeedData)? "1" : null, (hasSubmitData)? "1" : null, (hasLoadAfterSubmitData)? "1" : null, dataConnectionContext));
                }
                results.close();
            }
            statement.close();
            return assessments;
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting all policy models", ex);
        }
    }

    @Override
    public synchronized Assessment getAssessmentById(String id) {
        try {
            // Retrieve all assessment fields except the ID which we already know
            String selectSQL = "SELECT description, policy_model_id, interview_snapshot, interview_last_modified, status, seed_data, submit_data, load_after_submit_data, data_connection_context FROM assessments WHERE id = ?";
            PreparedStatement statement = getConnection().prepareStatement(selectSQL);
            statement.setString(1, id);
            ResultSet results = statement.executeQuery();

            if (results.next()) {
                String description = results.getString(1);
                String policyModelId = results.getString(2);
                byte[] interviewSnapshot = results.getBytes(3);
                long interviewLastModified = results.getLong(4);
                Assessment.Status status = assessmentStatusFromInt(results.getInt(5));
                String seedData = results.getString(6);
                String submitData = results.getString(7);
                String loadAfterSubmitData = results.getString(8);
                String dataConnectionContext = results.getString(9);

                // Create assessment and return value
                Assessment assessment = new Assessment(id, description, policyModelId, isPolicyModelDataConnected(policyModelId), interviewSnapshot, interviewLastModified, status, seedData, submitData, loadAfterSubmitData, dataConnectionContext);
                // The Assessment is built first, including its policy model lookup, before closing
                // the statement, which also closes results.
                statement.close();
                return assessment;
            }
            statement.close();
            // An unknown id yields null, matching getPolicyModelById.
            return null;
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting all policy models", ex);
        }
    }

    // Key-value store access

    public synchronized String getKeyValue(String key) {
        try {
            // Only the first matching row is used if several rows share a key_name.
            String selectSQL = "SELECT value FROM key_value_store WHERE key_name  = ?";
            PreparedStatement statement = getConnection().prepareStatement(selectSQL);
            statement.setString(1, key);
            ResultSet rs = statement.executeQuery();

            // A missing key and a key stored with a NULL value both return null, so callers cannot
            // tell the two apart.
            if (rs.next()) {
                String value = rs.getString(1);
                statement.close();
                return value;
            }
            else {
                statement.close();
                return null;
            }
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error getting key value", ex);
        }
    }

    /**
     * This method is not synchronized, so it does not wait for the instance lock held by the other
     * methods.
     */
    public void setKeyValue(String key, String value) {
        try {
            // INSERT OR REPLACE is a SQLite form that replaces any row whose unique constraint the
            // new row would break. If key_name is unique, repeated calls with the same key
            // overwrite the value instead of adding rows.
            String insertSQL = "INSERT OR REPLACE INTO key_value_store (key_name, value)"
                    + " VALUES (?,?)";
            PreparedStatement pStmt = getConnection().prepareStatement(insertSQL);
            pStmt.setString(1, key);
            pStmt.setString(2, value);
            pStmt.execute();
            pStmt.close();
        }
        catch (SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error setting key value", ex);
        }
    }

    // Database maintenance

    public void clearDatabase() {
        // Empties all three tables through three separate statements, in the order policy_models,
        // assessments, key_value_store. An SQLException partway through leaves the earlier
        // deletions done. Like setKeyValue, it does not take the instance lock.
        try {
            PreparedStatement pStmt1 = getConnection().prepareStatement("DELETE FROM policy_models;");
            pStmt1.executeUpdate();
            pStmt1.close();

            PreparedStatement pStmt2 = getConnection().prepareStatement("DELETE FROM assessments;");
            pStmt2.executeUpdate();
            pStmt2.close();

            PreparedStatement pStmt3 = getConnection().prepareStatement("DELETE FROM key_value_store;");
            pStmt3.executeUpdate();
            pStmt3.close();
        }
        catch(SQLException ex) {
            Log.severe(DatabaseUtils.class, ex);
            throw new RuntimeException("Error clearing database", ex);
        }
    }
}
