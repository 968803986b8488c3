/*
 * Holds the output of compiling an assessor: the error list, the compiled rulebase bytes, the
 * contract JSON and the analytics counts.
 */
package com.oracle.determinations.compile;

import com.oracle.determinations.util.json.JSONObject;

import java.util.List;
import java.util.Map;

public class AsessorCompileResult {
    final public List<RuleCompileError> errors;
    final public byte[] rulebase;
    final public JSONObject contract;
    public final Map<String, Integer> analytics;
   
    public AsessorCompileResult(List<RuleCompileError> errors, byte[] rulebase, JSONObject contract, Map<String,Integer> analytics)
    {
     this.errors = errors;
     this.rulebase = rulebase;
     this.contract = contract;
     this.analytics = analytics;
    }
    
    public AssessorRulebase toRulebase()
    {
        // Throws NullPointerException if the rulebase or contract is null, which compileAssessor
        // leaves when the script returns none.
        return new AssessorRulebase(this.rulebase, this.contract);
    }


}
