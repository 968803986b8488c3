/*
 * Pairs compiled rulebase bytes with their module contract and runs assessments on a
 * RulebaseCompiler that has those bytes loaded. A single assess call opens and closes its own
 * Assessor. startBatch hands back one for the caller to reuse across many inputs and then close,
 * which returns its compiler instance to the shared pool.
 */
package com.oracle.determinations.compile;

import com.oracle.determinations.engine.json.InvalidRequestException;
import com.oracle.determinations.util.contract.ModuleContract;
import com.oracle.determinations.util.json.JSONObject;

public class AssessorRulebase {
    private final byte[] compiled;
    private ModuleContract contract;

    public AssessorRulebase(byte[] compiled, JSONObject contract)
    {
     // Both arguments are required, and a null fails here before any compiler is allocated.
     if (compiled == null || contract==null)
      throw new NullPointerException();
        
     this.compiled = compiled;
     this.contract = new ModuleContract(contract);
    }



    public class Assessor implements AutoCloseable {
        private RulebaseCompiler impl;

        private Assessor()
        {
          impl = RulebaseCompiler.create(null);
          impl.loadAssessor(compiled);
        }

        public void close()
        {
            impl.close();
        }

        public JSONObject assess(JSONObject input) {
            String resultStr = impl.assess(input.toString());
            JSONObject ret = new JSONObject(resultStr);
            // A string under "error" marks a failed run and becomes InvalidRequestException;
            // otherwise the answer sits under "result".
            String errorMsg = ret.optString("error",null);
            if (errorMsg != null)
             throw new InvalidRequestException(errorMsg);

            return ret.getJSONObject("result");
        }


    }

    public Assessor startBatch() {
        return new Assessor();
    }

    public JSONObject assess(JSONObject input)
    {
        try (Assessor assessor = new Assessor())
        {
            return assessor.assess(input);
        }
    }

    public ModuleContract getContract() {
        return contract;
    }

}
