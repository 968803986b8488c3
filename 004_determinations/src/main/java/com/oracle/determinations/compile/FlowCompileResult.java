package com.oracle.determinations.compile;

import java.util.List;

/** Represents a flow compile result.
 *
 */
public class FlowCompileResult {

    /**
     * String JSON representation of the flow.
     */
    private final String compiledFlow;

    /**
     * List of rule compile errors.
     */
    private final List<RuleCompileError> ruleErrors;

    /**
     * List of flow compile errors.
     */
    private final List<FlowCompileError> interviewErrors;

    /**
     * Instantiates a new FlowCompileResult.
     *
     * @param compiledFlow the compiled flow
     * @param ruleErrors the rule errors
     * @param interviewErrors the interview errors
     */
    public FlowCompileResult(final String compiledFlow,
            final List<RuleCompileError> ruleErrors,
            final List<FlowCompileError> interviewErrors) {
        // All three values are stored as given, without copying. RulebaseCompiler always passes
        // non-null error lists, which are empty when there are no errors, so callers need not
        // check for null lists.
        this.compiledFlow = compiledFlow;
        this.ruleErrors = ruleErrors;
        this.interviewErrors = interviewErrors;
    }

    /**
     * Returns the compiled flow
     *
     * @return the compiledFlow
     */
    public String getCompiledFlow() {
        return compiledFlow;
    }

    /**
     * Returns a list of 0 or more rule compile errors.
     *
     * @return the ruleErrors
     */
    public List<RuleCompileError> getRuleErrors() {
        return ruleErrors;
    }

    /**
     * Returns a list of 0 or more interview compile errors.
     *
     * @return the interviewErrors
     */
    public List<FlowCompileError> getInterviewErrors() {
        return interviewErrors;
    }
}
