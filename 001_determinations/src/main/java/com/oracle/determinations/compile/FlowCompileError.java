/*
 * An immutable record of one interview flow compile error: its message, flow UID, kind, context
 * and an optional from/to pair of integers. Instances come only from the nested builder, because
 * the constructor is private and there are no setters. Since build copies the builder's current
 * values each time, one builder can produce several independent errors.
 */
package com.oracle.determinations.compile;

public class FlowCompileError {
    private String message;
    private String flowUID;
    private String kind;
    private String context;
    /**
     * from and to are boxed and stay null whenever the builder never set them.
     */
    private Integer from;
    private Integer to;

    private FlowCompileError() {
    }

    public String getMessage() {
        return message;
    }

    public String getFlowUID() {
        return flowUID;
    }

    public String getKind() {
        return kind;
    }

    public String getContext() {
        return context;
    }

    public Integer getFrom() {
        return from;
    }

    public Integer getTo() {
        return to;
    }

    /**
     * Each setter stores one value and returns the same builder, so calls can chain; any field
     * left unset is null in the built error.
     */
    public static final class InterviewCompileErrorBuilder {
        private String message;
        private String flowUID;
        private String kind;
        private String context;
        private Integer from;
        private Integer to;

        private InterviewCompileErrorBuilder() {
        }

        public static InterviewCompileErrorBuilder builder() {
            return new InterviewCompileErrorBuilder();
        }

        public InterviewCompileErrorBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public InterviewCompileErrorBuilder setFlowUID(String flowUID) {
            this.flowUID = flowUID;
            return this;
        }

        public InterviewCompileErrorBuilder setKind(String kind) {
            this.kind = kind;
            return this;
        }

        public InterviewCompileErrorBuilder setContext(String context) {
            this.context = context;
            return this;
        }

        public InterviewCompileErrorBuilder setFrom(Integer from) {
            this.from = from;
            return this;
        }

        public InterviewCompileErrorBuilder setTo(Integer to) {
            this.to = to;
            return this;
        }

        /**
         * Makes a new error on every call, so setter calls made after this one leave errors
         * already built unchanged.
         */
        public FlowCompileError build() {
            FlowCompileError flowCompileError = new FlowCompileError();
            flowCompileError.to = this.to;
            flowCompileError.flowUID = this.flowUID;
            flowCompileError.message = this.message;
            flowCompileError.context = this.context;
            flowCompileError.kind = this.kind;
            flowCompileError.from = this.from;
            return flowCompileError;
        }
    }
}
