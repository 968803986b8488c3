package com.oracle.determinations.compile;

import com.oracle.determinations.util.json.JSONObject;

import java.util.List;

/** Information representing the result of compiling an assessor with the RulebaseCompiler.
 *
 */
public class AsessorCompileResult {

    /** List of compile errors. */
    public final List<RuleCompileError> errors;

    /** Optional compiled rulebase bytes. */
    public final byte[] rulebase;

    /** Optional contract of the compiled rulebase. */
    public final JSONObject contract;

    /** Construct an instance with the specified properties.
     *
     * @param errors the list of compile errors
     * @param rulebase the compiled rulebase bytes, or null
     * @param contract the contract of the compiled rulebase, or null
     */
    public AsessorCompileResult(List<RuleCompileError> errors, byte[] rulebase, JSONObject contract) {
        // The errors list is stored as given, without copying. compileAssessor passes null for
        // rulebase when the compiler returned no assessor, and null for contract when it returned
        // none.
        this.errors = errors;
        this.rulebase = rulebase;
        this.contract = contract;
    }
}
