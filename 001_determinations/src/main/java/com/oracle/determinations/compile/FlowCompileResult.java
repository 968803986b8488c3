/*
 * Carries the output of compiling an interview flow: the compiled flow text, the rule errors, the
 * flow errors and the compiler's analytics counts. compileFlow fills it, and the getters return
 * the stored lists themselves.
 */
package com.oracle.determinations.compile;

import java.util.List;
import java.util.Map;

public class FlowCompileResult {
    private final String compiledFlow;
    private final List<RuleCompileError> ruleErrors;
    private final List<FlowCompileError> interviewErrors;
    /**
     * Unlike the other fields, analytics is public and has no getter.
     */
    final public Map<String, Integer> analytics;
    

    public FlowCompileResult(String compiledFlow, List<RuleCompileError> ruleErrors,
                             List<FlowCompileError> interviewErrors, Map<String,Integer> analytics) {
        this.compiledFlow = compiledFlow;
        this.ruleErrors = ruleErrors;
        this.interviewErrors = interviewErrors;
        this.analytics = analytics;
    }

    public String getCompiledFlow() {
        return compiledFlow;
    }

    public List<RuleCompileError> getRuleErrors() {
        return ruleErrors;
    }

    public List<FlowCompileError> getInterviewErrors() {
        return interviewErrors;
    }
}
