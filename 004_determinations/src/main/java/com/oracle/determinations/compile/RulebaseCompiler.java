package com.oracle.determinations.compile;

import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/** A rulebase compiler that takes a specification for a rulebase in a JSON-based format and produces
 *  serialized forms and contracts of rulebases. Note that only one rulebase can be compiled
 *  at a time per RulebaseCompiler instance.
 *
 */
public final class RulebaseCompiler implements AutoCloseable {

    private static final Logger logger = LogManager.getLogger(RulebaseCompiler.class);

    /**
     * The compiler instance.
     */
    private CompilerInstance instance;

    /**
     * This is the function returned by loadAssessorJson. assess calls it, so loadAssessor must run
     * first, and only one assessor is held at a time.
     */
    private Value currentAssessor;

    /** Create a new instance.
     *
     * @param featureFlags Map from feature to enabled status.
     */
    private RulebaseCompiler(final Map<String, Boolean> featureFlags) {
        // Flags are set on every allocation, whether the instance is new or taken from the pool,
        // so each compiler runs with the flags it was created with.
        instance = allocateInstance();
        instance.jsCompiler.setFeatureFlags(getCompilerFeatureFlags(featureFlags));
    }

    /** Get the compiler feature flags.
    *
    * @param featureFlags Map from feature to enabled status.
    * @return Feature flags string.
    */
    public static String getCompilerFeatureFlags(final Map<String, Boolean> featureFlags) {
        // The string always begins with ';', and each enabled flag adds "name;". For example,
        // {webInterviews=true} gives ";webInterviews;", and an empty map gives ";". Keys other
        // than webInterviews are ignored, and a missing key or null value counts as disabled.
        String featureFlagString = ";";

        if (Boolean.TRUE.equals(featureFlags.get("webInterviews"))) {
            featureFlagString += "webInterviews;";
        }

        return featureFlagString;
    }

    /** Create a new instance.
     *
     *  @param featureFlags Map from feature to enabled status.
     *  @return the create RulebaseCompiler
     */
    public static RulebaseCompiler create(final Map<String, Boolean> featureFlags) {
        // A null map is treated as no flags. This is needed because getCompilerFeatureFlags reads
        // from the map without a null check.
        Map<String, Boolean> flags = (featureFlags == null) ? new HashMap<>() : featureFlags;

        String javaVersion = System.getProperty("java.version");
        logger.info("Creating RulebaseCompiler context, java=" + javaVersion);

        // reject Java versions older than 1.8; only the first two version components are checked
        String version[] = javaVersion.split("\\.");
        // "1.8.0_292" gives major 1, minor 8. "17.0.2" gives major 17. "17" has no dot, so minor
        // defaults to 0.
        int major = Integer.parseInt(version[0]);
        int minor = version.length > 1 ? Integer.parseInt(version[1]) : 0;

        // This rejects major 0 and any 1.x below 1.8. For example, 1.7 fails, while 1.8, 9 and
        // later pass.
        if (major <= 1 && (major != 1 || minor < 8)) {
            throw new UnsupportedOperationException("Web rules and Web Interviews are not supported on JDK 1.7");
        }

        logger.info("Using GraalRulebaseCompiler");
        return new RulebaseCompiler(flags);
    }

    /**
     * Compile an assessor for the given project JSON.
     *
     * @param moduleJson the project JSON
     * @param featureFlags Map from feature to enabled status.
     * @return the AsessorCompileResult
     */
    public static AsessorCompileResult compileAssessorProject(final String moduleJson, Map<String, Boolean> featureFlags) {
        // try-with-resources returns the pooled instance even when compilation throws. Every
        // exception, checked or not, is rethrown wrapped in a RuntimeException.
        try (RulebaseCompiler cmp = create(featureFlags)) {
            return cmp.compileAssessor(moduleJson);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Compile an interview as a flow project.
     *
     * @param interviewProject An interview project in JSON form.
     * @param interviewScheme A scheme for the project, in JSON form.
     * @param projectSha256 the project SHA256.
     * @param schemeSha256 the scheme SHA256.
     * @param featureFlags Map from feature to enabled status.
     * @return FlowCompileResult containing any errors and the flow.
     */
    public static FlowCompileResult compileInterviewProject(final String interviewProject,
            final String interviewScheme,
            final String projectSha256,
            final String schemeSha256,
            Map<String, Boolean> featureFlags){
        try (RulebaseCompiler compiler = create(featureFlags)) {
            return compiler.compileFlow(interviewProject, interviewScheme, projectSha256, schemeSha256);
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Fetch the source for the compiler library (as a String).
     */
    private static String getCompilerJSSource() {
        // This is read from the classpath as UTF-8. It is called only from the CompilerInstance
        // static initializer, so the library is read once per class load.
        return StreamUtils.toUTF8String(RulebaseCompiler.class.getClassLoader().getResourceAsStream("com/oracle/determinations/compile/compiler-bundle.js"));
    }

    /** Closes this instance.
     */
    @Override
    public void close() {
        // The instance goes back to the pool with its Context still open, so it can be reused. The
        // field is nulled so that later calls on this compiler fail instead of sharing an instance
        // another thread may now hold.
        releaseInstance(instance);
        instance = null;
    }

    /** Compile a rulebase for an assessor from the given project JSON.
     *
     * @param projectJson the project in JSON format
     * @return an instance of AssessorCompileResult
     */
    public AsessorCompileResult compileAssessor(String projectJson) {
        // Assessor, errors and contract may each come back null. A null assessor or contract gives
        // null in the result, and null errors give an empty list.
        InternalAssessorBuildResult res = instance.jsCompiler.buildAssessorJson(projectJson);

        String assessorStr = res.assessor();
        List<RuleCompileError> errors = convertRuleErrors(res.errors());
        String contractStr = res.contract();
        JSONObject contract = null;
        if (contractStr != null)
            contract = JSONObject.fromString(contractStr);

        // The assessor text is stored as UTF-8 bytes. loadAssessor decodes them with the same
        // charset.
        return new AsessorCompileResult(errors, assessorStr != null ? StreamUtils.toUTF8(assessorStr) : null, contract);
    }

    /** Compile a rulebase for an interview from the given project JSON.
     *
     * @param flowProjectJson the flow project in JSON format
     * @param flowSchemeJson the flow scheme in JSON format
     * @param projectSha256 the project SHA256.
     * @param schemeSha256 the scheme SHA256.
     * @return the FlowCompileResult
     */
    public FlowCompileResult compileFlow(String flowProjectJson, String flowSchemeJson, String projectSha256, String schemeSha256) {
        InternalInterviewBuildResult res = instance.jsCompiler.buildFlowJson(flowProjectJson, flowSchemeJson, projectSha256, schemeSha256);

        String compiledInterviewStr = res.flow();
        List<RuleCompileError> ruleErrors = convertRuleErrors(res.ruleErrors());
        List<FlowCompileError> interviewErrors = convertInterviewErrors(res.flowErrors());

        return new FlowCompileResult(compiledInterviewStr, ruleErrors, interviewErrors);
    }


    ///////// Rule batch helpers

    /** Load an assessor from the supplied compiled form.
     *
     *  @param compiledAssessor UTF-8 byte array with the compiled rulebase.
     */
    public void loadAssessor(byte[] compiledAssessor) {
        // This replaces any assessor previously loaded on this compiler.
        String assessorStr = StreamUtils.fromUTF8(compiledAssessor);
        this.currentAssessor = instance.jsCompiler.loadAssessorJson(assessorStr);
    }

    /** Perform an assessment against the given assessor, and return the result as a JSON string.
     *
     *  @param dataJSON JSON with the input data.
     *  @return a string with the JSON result of the assessment (can include error, for example).
     */
    public String assess(String dataJSON) {
        // Value.asString requires the JS function to return a string. Error details travel inside
        // that JSON string rather than as a Java exception.
        Value assessResult = currentAssessor.execute(dataJSON);
        return assessResult.asString();
    }

    /**
     * Internal. Converts internal representations of rule compile errors to external ones.
     * @param jsErrors internal list of errors
     * @return List representing the external representation of errors
     */
    private List<RuleCompileError> convertRuleErrors(List<RuleError> jsErrors) {
        List<RuleCompileError> errors = new ArrayList<>();
        if (jsErrors != null) {
            for (RuleError err : jsErrors) {
                List<Object> jsLoc = err.location();
                if (jsLoc == null) {
                    errors.add(new RuleCompileError(null, err.message()));
                } else {
                    // Strings are kept and numbers become ints. Maps become int pairs. Items of
                    // any other type are skipped, so loc can be shorter than the JS location.
                    List<Object> loc = new ArrayList<>();
                    for (Object jsLocItem : jsLoc) {
                        if (jsLocItem instanceof String) {
                            loc.add(jsLocItem);
                        } else if (jsLocItem instanceof Number) {
                            loc.add(((Number) jsLocItem).intValue()); // numbers are truncated to ints
                        } else if (jsLocItem instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> mapLocItem = (Map<String, Object>) jsLocItem;
                            // A map item is read as a two-element pair from keys "0" and "1", so
                            // {"0":4,"1":12} becomes [4, 12]. Both keys must hold numbers.
                            loc.add(new int[] { ((Number) mapLocItem.get("0")).intValue(), ((Number) mapLocItem.get("1")).intValue() });
                        }
                    }
                    errors.add(new RuleCompileError(loc.toArray(), err.message()));
                }
            }
        }
        return errors;
    }

    /**
     * A null list yields an empty list. Each error's fields are copied one-to-one into the
     * builder.
     */
    private List<FlowCompileError> convertInterviewErrors(List<InterviewError> jsError) {
        List<FlowCompileError> errors = new ArrayList<>();
        if (jsError != null) {
            for (InterviewError e : jsError) {
                errors.add(FlowCompileError.InterviewCompileErrorBuilder.builder()
                        .setMessage(e.message())
                        .setContext(e.context())
                        .setFrom(e.from())
                        .setTo(e.to())
                        .setFlowUID(e.flowUID())
                        .setKind(e.kind())
                        .build());
            }
        }
        return errors;
    }

    /** This class represents an active compiler instance, with everything needed to perform compilations held in it.
     *  As part of an instance a new Context is set up.
     *  Each instance is not allowed to perform more than one compilation at a time (so it must be synchronized,
     *  or only used on a single thread at a time).
     *  Instances are allocated from a pool and are reused.
     */
    private static class CompilerInstance {

        /**
         * The graal js context.
         */
        public Context engine;

        /**
         * The JS compiler interface.
         */
        public CompilerInterface jsCompiler;

        /** Construct a new instance with its own js Context and the compiler library evaluated in it.
         */
        public CompilerInstance() {
            // Each instance owns a separate js Context, so compilations on different instances
            // share no JS state. The library source is built once and evaluated in each Context.
            this.engine = Context.create("js");
            // The script's final value must expose the CompilerInterface methods. as() views it
            // through that Java interface.
            final Value jsCompilerValue = this.engine.eval(source);
            this.jsCompiler = jsCompilerValue.as(CompilerInterface.class);
        }

        /**
         * The graal compiler library source
         */
        private static Source source;

        static {
            try {
                // This runs once, on the first use of CompilerInstance. An IOException is rethrown
                // unchecked, which fails class initialization, so no instance can then be created.
                source = Source.newBuilder("js", getCompilerJSSource(), "runtime").build();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /** Used to delegate types to inside the JS context from outside.
     */
    @HostAccess.Implementable
    private static interface InternalInterviewBuildResult {
        String flow();
        List<RuleError> ruleErrors();
        List<InterviewError> flowErrors();
    }

    /** Used to delegate types to inside the JS context from outside.
     */
    @HostAccess.Implementable
    private static interface InternalAssessorBuildResult {
        String assessor();
        List<RuleError> errors();
        String contract();
    }

    /** Used to delegate types to inside the JS context from outside.
     */
    @HostAccess.Implementable
    private static interface InterviewError {
        String message();
        String flowUID();
        String kind();
        String context();
        /**
         * The positions are boxed, so they can be null when the JS error has no position.
         */
        Integer from();
        Integer to();
    }

    /** Used to delegate types to inside the JS context from outside.
     */
    @HostAccess.Implementable
    private static interface RuleError {
        List<Object> location();
        String message();
    }

    ///////  Implementation code

    /** This representation allows us to define back onto the JS compiler context.
     */
    @HostAccess.Implementable
    private static interface CompilerInterface {
        void setFeatureFlags(String featureFlags);

        /** Takes a project in JSON form and builds (compiles) it into an assessor.
         *
         *  @param projectJson the project in JSON form
         *  @return the build result with the assessor, errors and contract
         */
        InternalAssessorBuildResult buildAssessorJson(String projectJson);

        /** Takes a project in JSON form as well as a scheme in JSON form,
         *  and builds (compiles) it into a flow.
         *
         *  @param flowProjectJson the project in JSON form
         *  @param flowSchemeJson the scheme in JSON form
         *  @param projectSha256 the project SHA256.
         *  @param schemeSha256 the scheme SHA256.
         *  @return the build result with the flow and any errors
         */
        InternalInterviewBuildResult buildFlowJson(String flowProjectJson, String flowSchemeJson, String projectSha256, String schemeSha256);

        /** Load an assessor in JSON form. */
        Value loadAssessorJson(String assessorJson);
    }

    ///////// Pooling

    /**
     * Internal.
     **/
    private static List<CompilerInstance> pool = new ArrayList<>();


    /** Internal.
     *  Return a pooled instance, or create a new one set up and ready to use.
     *  Two threads should never be associated with the same instance.
     */
    private static CompilerInstance allocateInstance() {
        // Only the list is locked, and each pooled instance is removed and handed to exactly one
        // caller. A new instance is built outside the lock, so a slow Context setup does not block
        // other threads.
        synchronized (pool) {
            if (pool.size() > 0)
                return pool.remove(0);
        }

        return new CompilerInstance();
    }

    /** Internal.
     */
    private static void releaseInstance(CompilerInstance instance) {
        synchronized (pool) {
            // The pool has no size limit and keeps every released instance. Nothing here closes a
            // pooled Context.
            pool.add(instance);
        }
    }

}
