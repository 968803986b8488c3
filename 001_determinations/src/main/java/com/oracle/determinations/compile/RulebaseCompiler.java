/*
 * Compiles rule modules and interview flows, and runs compiled assessors, by calling a JavaScript
 * compiler bundle inside a GraalVM polyglot context. Each RulebaseCompiler takes a
 * CompilerInstance from a static pool, or creates one, sets its feature flags, and returns it to
 * the pool on close, so contexts are reused rather than rebuilt. Script results arrive through
 * host interfaces and are converted into Java result objects. loadAssessor must run before assess
 * on the same compiler, and close clears the instance, so nothing may be called afterwards.
 */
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

public final class RulebaseCompiler implements AutoCloseable
{
    private static final Logger logger =
        LogManager.getLogger(RulebaseCompiler.class);
        
    private CompilerInstance instance;
    /**
     * Set by loadAssessor; calling assess before it throws NullPointerException.
     */
    private Value currentAssessor;

    private RulebaseCompiler(Map<String,Boolean> featureFlags)
    {
        this.instance = allocateInstance();
        // Flags are set every time an instance is taken, so a reused pooled instance gets this
        // compiler's flags rather than the previous owner's.
        instance.jsCompiler.setFeatureFlags(getCompilerFeatureFlags(featureFlags));
    }

    /**
     * Only a true "webInterviews" entry is read: {webInterviews=true} gives ";webInterviews;",
     * while false, null or absent gives ";".
     */
    public static String getCompilerFeatureFlags(Map<String,Boolean> featureFlags)
    {
        String featureFlagString = ";";

        if (Boolean.TRUE.equals(featureFlags.get("webInterviews")))
          featureFlagString += "webInterviews;";

        return featureFlagString;
    }



    public static RulebaseCompiler create(Map<String,Boolean> featureFlags)
    {
        // A null map becomes empty, so getCompilerFeatureFlags can read it.
        if (featureFlags == null)
          featureFlags = new HashMap<String,Boolean>();

        String javaVersion = System.getProperty("java.version");
        logger.info("Creating RulebaseCompiler context, java=" + javaVersion);

        // "1.8.0_292" gives major 1, minor 8 and is accepted; "11" gives major 11, minor 0 and is
        // also accepted; "1.7.0" is rejected.
        String[] versionParts = javaVersion.split("\\.");
        int major = Integer.parseInt(versionParts[0]);
        int minor = versionParts.length > 1 ? Integer.parseInt(versionParts[1]) : 0;

        if (major > 1 || (major == 1 && minor >= 8))
        {
            logger.info("Using GraalRulebaseCompiler");
            return new RulebaseCompiler(featureFlags);
        }
        else
          throw new UnsupportedOperationException("Web rules and Web Interviews are not supported on JDK 1.7");
    }

    public static AsessorCompileResult compileAssessorProject(String moduleJson, Map<String,Boolean> featureFlags)
    {
        // try-with-resources returns the instance to the pool even when compilation throws; any
        // exception is rethrown wrapped in RuntimeException.
        try (RulebaseCompiler compiler = RulebaseCompiler.create(featureFlags))
        {
            return compiler.compileAssessor(moduleJson);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static FlowCompileResult compileInterviewProject(String interviewProject,
                                                             String interviewScheme,
                                                             String projectSha256,
                                                             String schemeSha256,
                                                             Map<String,Boolean> featureFlags)
    {
        try (RulebaseCompiler compiler = RulebaseCompiler.create(featureFlags))
        {
            return compiler.compileFlow(interviewProject,interviewScheme, projectSha256, schemeSha256);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }


    /**
     * These annotated interfaces are implemented by script objects and reached through Value.as,
     * so host code calls script functions as Java methods.
     */
    @HostAccess.Implementable
    private interface CompilerInterface {
         void setFeatureFlags(String featureFlags);
         InternalAssessorBuildResult buildAssessorJson(String ruleModuleJson);
         InternalInterviewBuildResult buildFlowJson(String interviewProjectJson, String schemeJson,  String moduleUid, String moduleSha256);
         Value loadAssessorJson(String assessorJson);
    }

    /**
     * The script Source is built once when the class loads, and an IOException fails class
     * initialisation. Each instance gets its own JS Context, evaluates the script there and uses
     * the resulting value as the compiler.
     */
    private static class CompilerInstance
    {
        private static Source source;
        public Context engine;
        public CompilerInterface jsCompiler;

        static
        {
            try
            {
                source = Source.newBuilder("js", getCompilerJSSource(), "runtime").build();
            }
            catch (IOException ex)
            {
                throw new RuntimeException(ex);
            }
        }

        public CompilerInstance()
        {
            engine = Context.create("js");
            Value jsCompilerValue = engine.eval(source);
            jsCompiler = jsCompilerValue.as(CompilerInterface.class);
        }
    }

    private static String getCompilerJSSource()
    {
        // Reads the compiler bundle from the classpath as UTF-8 text.
        return StreamUtils.toUTF8String(RulebaseCompiler.class.getClassLoader().getResourceAsStream("com/oracle/determinations/compile/compiler-bundle.js"));
    }

    @Override
    public void close()
    {
        // The instance goes back into the pool with its Context still open, and nulling it makes
        // later calls on this compiler fail.
        releaseInstance(instance);
        instance = null;
    }

    public AsessorCompileResult compileAssessor(String ruleModulePackageJson)
    {
        RulebaseCompiler.InternalAssessorBuildResult res = instance.jsCompiler.buildAssessorJson(ruleModulePackageJson);

        String assessorStr = res.assessor();
        List<RuleCompileError> errors = convertRuleErrors(res.errors());
        String contractStr = res.contract();
        // The contract and assessor stay null when the script returns none, but errors is always a
        // list, possibly empty.
        JSONObject contract =  contractStr != null ? JSONObject.fromString(contractStr) : null;
        // Assessor text is kept as UTF-8 bytes, which loadAssessor decodes back.
        return new AsessorCompileResult(errors, assessorStr != null ? StreamUtils.toUTF8(assessorStr) : null, contract, res.analytics()); 
    }

    public FlowCompileResult compileFlow(String flowProjectJson, String flowSchemeJson, String projectSha256, String schemeSha256)
    {
        InternalInterviewBuildResult res= instance.jsCompiler.buildFlowJson(flowProjectJson, flowSchemeJson, projectSha256, schemeSha256);
        String compiledInterviewStr = res.flow();
        List<RuleCompileError> ruleErrors = convertRuleErrors(res.ruleErrors());
        List<FlowCompileError> interviewErrors = convertInterviewErrors(res.flowErrors());
        return new FlowCompileResult(compiledInterviewStr, ruleErrors, interviewErrors, res.analytics()); 
    }

    public void loadAssessor(byte[] compiledAssessor)
    {
        String assessorStr = StreamUtils.fromUTF8(compiledAssessor);
        // Replaces any assessor loaded earlier on this compiler; the returned Value is the
        // function that assess executes.
        this.currentAssessor = instance.jsCompiler.loadAssessorJson(assessorStr);
    }

    public String assess(String dataJSON)
    {
        // Passes the request JSON as text and expects a string back, which AssessorRulebase
        // parses.
        Value assessResult = currentAssessor.execute(dataJSON);
        return assessResult.asString();
    }

    /**
     * A null list gives an empty result, and a null location gives a null array. Within a
     * location, strings are kept, numbers become ints (3.0 gives 3), maps become two-int arrays,
     * and items of any other type are dropped.
     */
    private List<RuleCompileError> convertRuleErrors(List<RuleError> jsErrors)
    {
        List<RuleCompileError> errors = new ArrayList<RuleCompileError>();
        if (jsErrors != null)
        {
            for (RuleError err : jsErrors)
            {
                List<Object> jsLoc = err.location();
                if (jsLoc == null)
                {
                    errors.add(new RuleCompileError(null, err.message()));
                    continue;
                }

                List<Object> loc = new ArrayList<Object>();
                for (Object jsLocItem : jsLoc)
                {
                    if (jsLocItem instanceof String)
                     loc.add(jsLocItem);
                    else
                    if (jsLocItem instanceof Number)
                     loc.add(((Number)jsLocItem).intValue());
                    else
                    if (jsLocItem instanceof Map)
                    {
                        // A pair item is read from keys "0" and "1": {"0":4,"1":9} gives
                        // int[]{4,9}.
                        Map<String,Object> mapLocItem = (Map<String,Object>)jsLocItem;
                        loc.add(new int[] {((Number)mapLocItem.get("0")).intValue(), ((Number)mapLocItem.get("1")).intValue()});
                    }
                }

                errors.add(new RuleCompileError(loc.toArray(), err.message()));
            }
        }
        return errors;
    }

    /**
     * Copies all six fields of each script error into a FlowCompileError; a null list gives an
     * empty one.
     */
    private List<FlowCompileError> convertInterviewErrors(List<InterviewError> jsError)
    {
        List<FlowCompileError> errors = new ArrayList<>();
        if (jsError != null)
        {
            for (InterviewError e : jsError)
            {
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


    @HostAccess.Implementable
    private interface InternalAssessorBuildResult
    {
        String assessor();
        List<RuleError> errors();
        String contract();
        Map<String, Integer> analytics();
    }

    @HostAccess.Implementable
    private interface InternalInterviewBuildResult
    {
        String flow();
        List<RuleError> ruleErrors();
        List<InterviewError> flowErrors();
        Map<String, Integer> analytics();

    }

    @HostAccess.Implementable
    private interface RuleError 
    {
        List<Object> location();
        String message();
    }

    @HostAccess.Implementable
    private interface InterviewError
    {

        String message();
        String flowUID();
        String kind();
        String context();
        Integer from();
        Integer to();

    }

    /**
     * Shared by every compiler on every thread. Instances are never discarded, so the pool grows
     * to the largest number of compilers open at once.
     */
    private static List<CompilerInstance> pool = new ArrayList<CompilerInstance>();

    private static CompilerInstance allocateInstance()
    {
        // Only list access is locked; a new context is created outside the lock, so other threads
        // can take or return instances meanwhile.
        synchronized (pool)
        {
          if (pool.size() > 0)
           return pool.remove(0);
        }

        return new CompilerInstance();
    }

    private static void releaseInstance(CompilerInstance o)
    {
        synchronized (pool)
        {
          // Released instances are added at the end and taken from the front, so idle instances
          // are reused in turn.
          pool.add(o);
        }
    }


}
