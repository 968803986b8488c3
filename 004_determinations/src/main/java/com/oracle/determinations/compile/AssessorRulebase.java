package com.oracle.determinations.compile;

import com.oracle.determinations.engine.json.InvalidRequestException;
import com.oracle.determinations.util.contract.ModuleContract;
import com.oracle.determinations.util.json.JSONObject;

/** A ready-to-use assessor rulebase in serialized form, together with details of its contract.
 *
 */
public class AssessorRulebase {

    /** The rulebase in serialized form. */
    private final byte[] compiled;

    /** The contract of this rulebase. */
    private ModuleContract contract;

    /** Create a new assessor rulebase with the specified properties.
     *
     * @param compiled the rulebase in serialized form
     * @param contract the contract of this rulebase
     */
    public AssessorRulebase(byte[] compiled, JSONObject contract) {
        // The byte array is kept as given, without copying. The contract JSON is wrapped once
        // here, so getContract returns the same ModuleContract on every call.
        this.compiled = compiled;
        this.contract = new ModuleContract(contract);
    }

    /** An Assessor can be used for batches of assessments sharing one loaded assessor.
     */
    public class Assessor implements AutoCloseable {

        private RulebaseCompiler impl;

        private Assessor() {
            // Null flags become an empty map, so the assessor runs with no feature flags. Each
            // Assessor holds its own pooled compiler instance until closed. Closing returns the
            // instance to the pool.
            this.impl = RulebaseCompiler.create(null);
            // The compiled bytes are decoded and loaded once per Assessor, so a batch reuses one
            // loaded rulebase for every assess call.
            impl.loadAssessor(compiled);
        }

        /** Close the assessor. */
        @Override
        public void close() {
            impl.close();
        }

        /** Execute the assessor against a particular set of input data.
         *
         * @param input the input data, expected to conform to the assessor's input contract
         * @return the result of the assessment
         */
        public JSONObject assess(JSONObject input) {
            String str = impl.assess(input.toString());
            JSONObject ret = new JSONObject(str);
            // If the response has a non-null "error" member, it is raised as
            // InvalidRequestException. Otherwise the "result" member must be present.
            String errorMsg = ret.optString("error", null);
            if (errorMsg != null)
                throw new InvalidRequestException(errorMsg);
            return ret.getJSONObject("result");
        }

    }

    /** Start a new batch. */
    public Assessor startBatch() {
        return new Assessor();
    }

    /** Execute the assessor against a particular set of input data.
     *
     * @param input the input data, expected to conform to the assessor's input contract
     * @return the result of the assessment
     */
    public JSONObject assess(JSONObject input) {
        // This is a one-off assessment. A fresh Assessor is loaded and closed on every call, so
        // startBatch is the cheaper path for many inputs.
        try (Assessor ass = new Assessor()) {
            return ass.assess(input);
        }
    }

    /** The contract of this rulebase.
     *
     * @return the contract of the rulebase
     */
    public ModuleContract getContract() {
        return contract;
    }

}
