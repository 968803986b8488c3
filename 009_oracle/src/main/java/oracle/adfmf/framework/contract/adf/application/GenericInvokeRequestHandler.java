/*
 * Carries out a GenericInvokeRequest by reflection. process reads the class name, method name and
 * arguments from the request. The invoke taking names loads the class and picks a public method by
 * name and argument count, and the invoke taking a Method converts each JSON argument to its
 * parameter type and makes the call. A plain result is serialized into the response, while a Task
 * result receives the request and context and leaves the response not ready; every failure becomes
 * an AdfException on the response, and processFinally runs after each request.
 */
package oracle.adfmf.framework.contract.adf.application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.logging.Level;

import oracle.adfmf.framework.FeatureContextAccessor;
import oracle.adfmf.framework.api.JSONBeanSerializationHelper;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.framework.message.adf.AdfRequestHandler;
import oracle.adfmf.framework.message.adf.AdfResponse;
import oracle.adfmf.framework.queue.Task;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

public abstract class GenericInvokeRequestHandler implements AdfRequestHandler {

    /**
     * The request this handler serves; it is set once by the constructor and read by process and
     * getRequest.
     */
    private GenericInvokeRequest _request = null;
    private static final String CONTAINERIZATION = "Containerization";

    public GenericInvokeRequestHandler(GenericInvokeRequest request) {
        _request = request;
    }

    /**
     * Prefers an AdfException that Utility.findAdfException locates from e, so a framework error
     * keeps its own message and class; only when none is found does it build a new one from
     * errorMessage and originalExceptionClassName.
     */
    protected static AdfException getOrCreateAdfException(String errorMessage, String originalExceptionClassName,
                                                          Throwable e) {
        AdfException exp = Utility.findAdfException(e);
        if (exp == null) {
            exp = new AdfException(errorMessage, originalExceptionClassName);
        }
        return exp;
    }


    @Override
    public AdfResponse process(FeatureContextAccessor contextAccessor) throws AdfException {
        // The response is created first so that every outcome, failures included, is reported
        // through the same object, whose correlation id already matches the request.
        GenericInvokeResponse response = (GenericInvokeResponse)_request.createResponse();
        Monitor monitor = null;
        // The monitor exists only when performance logging is enabled at FINER; later steps check
        // it for null rather than checking the log level again.
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINER)) {
            monitor = MonitorFactory.getInstance().getMonitor("Invoke request", Level.FINER, "request.invoke");
        }

        try {
            String className = _request.getClassname();

            Object result = null;
            // Measure the time spent for the method invocation
            try {
                if (monitor != null) {
                    monitor.start();
                }
                // The finally below records the observation even when invoke throws, so the timing
                // covers failed calls too.
                result = invoke(className, _request.getMethod(), _request.getParameters());
            }
            finally {
                if (monitor != null) {
                    monitor.addObservation();
                }
            }
            // A Task stands for work that finishes later: it receives the request and the context
            // accessor, and the response is marked not ready instead of carrying a result.
            if (result instanceof Task) {
                Task task = (Task)result;
                task.setRequest(_request);
                task.setContextAccessor(contextAccessor);
                response.setResponseReady(false);
            }
            else {
                // Any other value is converted to JSON and the response is marked ready; this
                // includes the null returned for an unloadable containerization class.
                response.setResult(JSONBeanSerializationHelper.toJSON(result));
                response.setResponseReady(true);
            }
        }
        catch (AdfException e) {
            // AdfExceptions are put on the response unchanged, including those thrown by the
            // invoked method and unwrapped in invoke.
            if (Utility.FrameworkLogger.isLoggable(Level.SEVERE)) {
                Trace.logSevere(Utility.FrameworkLogger, GenericInvokeRequestHandler.class, "process",
                                "oracle.adfmf.resource.SharedErrorBundle",
                                "ADF-MF-10007", new Object[] { e.getClass().getName() });
                Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class, "process", e.getLocalizedMessage());
            }
            response.setException(e);
            return response;
        }
        catch (Throwable e) {
            // Any other throwable, such as a runtime error from the target method or from reading
            // the request, becomes an AdfException with class name ERROR, unless one is found
            // inside it.
            if (Utility.FrameworkLogger.isLoggable(Level.SEVERE)) {
                Trace.logSevere(Utility.FrameworkLogger, GenericInvokeRequestHandler.class, "process",
                                "oracle.adfmf.resource.SharedErrorBundle",
                                "ADF-MF-10008", new Object[] { e.getClass().getName() });
                Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class, "process", e.getLocalizedMessage());
            }
            response.setException(getOrCreateAdfException(e.getMessage(), "ERROR", e));
            // Returning from a catch still runs the finally, so processFinally sees the response
            // with its exception already set.
            return response;
        }
        finally {
            // Subclass hook, run after every request
            processFinally(contextAccessor, response);
        }
        // Reached only on success, after processFinally has already run.
        return response;
    }
                

    /**
     * Will return an object (Object,Collection,String,Integer,Float,Double,
     * Boolean,Short,Byte, etc..) or a Task object, if the method execution
     * might block for some time.
     * @param className
     * @param methodName
     * @param params
     * @return the result of the invoked method, or null if a containerization class cannot be loaded
     * @throws AdfException
     */
    protected Object invoke(String className, String methodName, JSONArray params) throws Throwable {

        Object returnVal = null;
        Class clazz;

        try {
            clazz = Utility.loadClass(className);
        }
        catch (ClassNotFoundException e) {
            // A class name containing Containerization is treated as optional and yields null, so
            // the caller replies with a null result; any other load failure becomes an
            // AdfException carrying the loader's message.
            if (className != null && className.contains(GenericInvokeRequestHandler.CONTAINERIZATION)) {
                if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
                    Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class, "invoke",
                              "Unable to load containerization class : {0}", new Object[]{ className });
                }
                return null;
            }
            throw new AdfException("ERROR", "oracle.adfmf.resource.SharedErrorBundle",
                    "ADF-MF-10001", new Object[] { e.getMessage() });
        }

        // getMethods returns only public methods, inherited ones included, in no guaranteed order,
        // so among overloads with equal argument counts the one tried first depends on that order.
        Method[] mthds = clazz.getMethods();
        boolean executed = false;

        if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
            Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class, "invoke", "GenericInvokeRequestHandler.invoke({0}, {1}, ...)", new Object[] { className, methodName });
        }
        // Try each public method with a matching name and parameter count until one accepts the arguments
        for (int i = 0; !executed && i < mthds.length; i++) {
            // Matching is on name and count only: with a params array of length 2, only
            // two-parameter methods of that name are candidates, and argument types are checked
            // later during conversion.
            if (methodName.equals(mthds[i].getName()) && mthds[i].getParameterTypes().length == params.length() ) {
                try {
                    // executed is set before the call so that a successful call ends the loop; the
                    // catches below reset it when a candidate rejects its arguments or cannot be
                    // instantiated, which lets the next overload be tried.
                    executed = true;
                    
                    returnVal = invoke(clazz, mthds[i], params );
                }
                catch (IllegalArgumentException e) {

                    if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
                        Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class, "invoke",
                                  "oracle.adfmf.resource.SharedErrorBundle",
                                  "ADF-MF-10009", new Object[] { "IllegalArgumentException", e });
                    }
                    executed = false;
                }
                catch (InstantiationException e) {
                    if (Utility.FrameworkLogger.isLoggable(Level.SEVERE)) {
                        Trace.logSevere(Utility.FrameworkLogger, GenericInvokeRequestHandler.class, "invoke",
                                        "oracle.adfmf.resource.SharedErrorBundle",
                                        "ADF-MF-10009", new Object[] { "InstantiationException", e.getClass().getName() });
                        Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class, "invoke",  e.getLocalizedMessage());
                    }
                    executed = false;
                }
                catch (InvocationTargetException e) {
                    e.printStackTrace();
                    if (Utility.FrameworkLogger.isLoggable(Level.SEVERE)) {
                        Throwable souceExp = e.getTargetException();
                        Trace.logSevere(Utility.FrameworkLogger, GenericInvokeRequestHandler.class, "invoke",
                                        "oracle.adfmf.resource.SharedErrorBundle",
                                        "ADF-MF-10009", new Object[] { "InvocationTargetException", (souceExp != null) ?souceExp.getClass().getName(): "null"});
                        Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class, "invoke",  (souceExp != null) ?souceExp.getLocalizedMessage(): "");
                    }
                    // The target method's own exception is rethrown unwrapped, so an AdfException
                    // it throws reaches process as itself and no further overloads are tried.
                    throw e.getTargetException();
                }

            }
        }

        // Either no method matched by name and count, or every candidate rejected the arguments,
        // so the call fails with an AdfException naming the method.
        if (!executed) {
            if (Utility.FrameworkLogger.isLoggable(Level.SEVERE)) {
                Trace.logSevere(Utility.FrameworkLogger, GenericInvokeRequestHandler.class, "invoke",
                              "oracle.adfmf.resource.SharedErrorBundle",
                              "ADF-MF-10004", new Object[] { className,  methodName });
            }
            throw new AdfException("ERROR", "oracle.adfmf.resource.SharedErrorBundle",
                    "ADF-MF-10003", new Object[] { methodName });
        }
        if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
            Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class, "invoke", "GenericInvokeRequestHandler.invoke({0}, {1}, ...) is returning [{2}]", new Object[] { className, methodName,
              returnVal });
        }
        return returnVal;
    }

    /**
     * Object must be a Boolean or a String
     * @throws Exception
     */
    protected boolean getBoolean(Object object) throws Exception {
        // A String goes through Boolean.parseBoolean, which gives true only for "true" in any
        // case, so "yes" or null gives false; any other type fails the cast.
        if (object instanceof Boolean) {
            return ((Boolean)object).booleanValue();
        }
        else {
            return java.lang.Boolean.parseBoolean((String)object);
        }
    }

    /**
     * Object must be a Number or a String
     */
    protected byte getByte(Object object) {
        // A Number is narrowed without a range check: 300 becomes 44 because only the low eight
        // bits are kept; a String outside byte range makes parseByte throw NumberFormatException.
        if (object instanceof Number) {
            return ((Number)object).byteValue();
        }
        else {
            return java.lang.Byte.parseByte((String)object);
        }
    }

    /**
     * Object must be a Number or a String
     */
    protected double getDouble(Object object) {
        if (object instanceof Number) {
            return ((Number)object).doubleValue();
        }
        else {
            return java.lang.Double.parseDouble((String)object);
        }
    }

    /**
     * Object must be a Number or a String
     */
    protected float getFloat(Object object) {
        // A Double is narrowed to float and can lose precision; a non-numeric String throws
        // NumberFormatException.
        if (object instanceof Number) {
            return ((Number)object).floatValue();
        }
        else {
            return java.lang.Float.parseFloat((String)object);
        }
    }

    /**
     * Object must be a Number or a String
     */
    protected int getInteger(Object object) {
        // A Number is truncated toward zero, so 3.9 gives 3, but the String "3.9" makes parseInt
        // throw NumberFormatException; other types fail the cast.
        if (object instanceof Number) {
            return ((Number)object).intValue();
        }
        else {
            return java.lang.Integer.parseInt((String)object);
        }
    }

    /**
     * Object must be a Number or a String
     */
    protected long getLong(Object object) {
        // Fractional Numbers are truncated as in getInteger, and a String must hold a plain
        // integer.
        if (object instanceof Number) {
            return ((Number)object).longValue();
        }
        else {
            return java.lang.Long.parseLong((String)object);
        }
    }

    /**
     * Object must be a Number or a String
     */
    protected short getShort(Object object) {
        // Narrowing keeps the low 16 bits, so 70000 becomes 4464.
        if (object instanceof Number) {
            return ((Number)object).shortValue();
        }
        else {
            return java.lang.Short.parseShort((String)object);
        }
    }

    /**
     * Returns null for null, and any non-String value fails the cast with ClassCastException.
     */
    protected String getString(Object object) {
        return (String)object;
    }


    protected Object invoke(Class clazz, Method method, JSONArray params) throws IllegalArgumentException,
                                                                                 IllegalAccessException,
                                                                                 InvocationTargetException,
                                                                                 InstantiationException {
        // There is one argument slot per declared parameter; the caller has already checked that
        // params has the same length.
        Class[] argTypes = method.getParameterTypes();
        Object[] args = new Object[argTypes.length];
        
        for (int i = 0; i < argTypes.length; i++) {
            try {
                if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
                    Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class, "invoke",
                              "oracle.adfmf.resource.SharedInfoBundle",
                              "ADF-MF-40002", new Object[] { argTypes[i], params.get(i) });
                }
                // Each JSON value is converted to its parameter's type; any failure stops the loop
                // and is reported as an IllegalArgumentException naming the argument index, which
                // the caller takes as the cue to try the next overload.
                args[i] = JSONBeanSerializationHelper.fromJSON(argTypes[i], params.get(i));
            }
            catch (Exception e) {
                /*
                 * We have to break here the flow, we cannot
                 * continue due to incorrect arguments.
                 */            
                throw new IllegalArgumentException(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle",
                                                                             "ADF-MF-10010", new Integer(i)));
            }
        }
        // Arguments are converted before any instance is made, so a rejected overload never
        // constructs the class; static methods are called with a null target.
        Object obj = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            // Instance methods get a fresh object from the no-argument constructor on every call,
            // so no instance state carries over between requests; a class that cannot be
            // instantiated raises InstantiationException.
            obj = clazz.newInstance();
        }
        
        if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
            Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class, "invoke", "Invoking the method : {0}", new Object[] { method.getName() });
        }
        // Exceptions thrown by the method itself arrive wrapped in InvocationTargetException,
        // while a type mismatch that conversion missed surfaces as IllegalArgumentException.
        return method.invoke(obj, args);
    }

    /**
     * Loads the named class and walks each public method and its parameter types, logging at FINE;
     * a class that cannot be loaded propagates the loader's exception.
     */
    protected void printClassInformation(String className) throws Exception {
        Class clazz = Utility.loadClass(className);
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] parm = methods[i].getParameterTypes();
            if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
                Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class,
                          "printClassInformation", "Method: {0}",
                          new Object[] { methods[i].getName() });
            }
            for (int p = 0; p < parm.length; p++) {
                if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
                    Trace.log(Utility.FrameworkLogger, Level.FINE, GenericInvokeRequestHandler.class,
                              "printClassInformation", "     ",
                              new Object[] { parm[p].getName() });
                }
            }
        }
    }

    /**
     * Gives subclasses the request this handler was built with.
     */
    protected GenericInvokeRequest getRequest() {
        return _request;
    }

    /**
     * Runs after every process call, whether it succeeded, produced a Task or failed; because it
     * is package-private, only subclasses in this package can implement it.
     */
    abstract void processFinally(FeatureContextAccessor contextAccessor, GenericInvokeResponse response);
}
