/*
 * Runs one lazily created singleton that reads its settings from a class-path properties file and
 * a data folder, then drives the app's application and feature listeners through start,
 * gotoFeature and stop. Background runnables go to one daemon thread, and settle waits for that
 * thread before draining the pending queue, where login page openings wait until the Java call
 * that asked for them returns. Expression evaluation goes through the Resolver, so bean and
 * preference lookups share the Scope map and the preferences file. The command method parses one
 * console line, reports any error instead of throwing, and always ends with settle.
 */
package oracle.adfmf.stub;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.PropertyNotFoundException;
import javax.el.StandardELContext;
import javax.el.ValueExpression;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.application.LifeCycleListener;
import oracle.adfmf.framework.event.EventSourceFactory;

/**
 * Stands in for the mobile framework container, the app's host on a device. It runs in-process
 * with no device and no pages (nothing is rendered):
 * <ul>
 * <li>the application is described by the class-path resource
 * {@value #CONFIG}: its life cycle listener, its features with theirs, its application-scope
 * beans, its preferences with their defaults and what its pages' JavaScript functions return;</li>
 * <li>beans are created by name on first use, through expression language (javax.el) over
 * {@code applicationScope} (bean names work on their own too) and {@code preferenceScope};</li>
 * <li>the data folder (argument or system property {@value #DIR_PROPERTY}, default
 * "mobile-data") holds the application directory "app" (root 1), its private temporary directory
 * "tmp" (root 0; never the system temp folder, as the app empties it), the preferences file and
 * the generated passwords;</li>
 * <li>each JavaScript call into the container is recorded and printed; navigation moves the
 * current page, messages are recorded, {@code externalLogin(url, callback)} opens (GET) the
 * hub's login page; once the person signs in ({@code login USER PASSWORD}, kept for later pages),
 * the form fields username and password are posted to that URL and the JSON text of tokens the
 * page answers with (HTTP 200) is passed to the callback expression;</li>
 * <li>{@link #main} starts the application, activates the first feature, then reads commands from
 * standard input (see {@link #HELP}).</li>
 * </ul>
 */
public final class Container {
    public static final String DIR_PROPERTY = "adfmf.container.dir";
    public static final String CONFIG = ".adf/META-INF/maf-application.properties";

    static final String HELP = String.join("\n",
        "get #{expr}                  print a value (e.g. get #{assessmentsPage.assessments})",
        "set #{expr} value            set a value; a value written #{...} is evaluated first",
        "call #{bean.method} [text]   call an action method, or a method taking one argument (text),",
        "                             or several: one word or JSON value each ({...} passed as a map)",
        "openurl URL                  open the app with a URL (event source OpenURL)",
        "feature ID                   go to a feature",
        "login USER PASSWORD          sign in on the login page opened by externalLogin",
        "page FUNCTION text           what the page's JavaScript function returns from now on",
        "device online|offline | device os NAME | device width PIXELS",
        "picture FILE                 the picture the next camera or gallery request returns",
        "calls | messages             the JavaScript calls and messages so far",
        "help | quit");

    /** One JavaScript call from Java into the container. */
    public record Call(String featureId, String function, List<Object> args) {
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(this.function).append('(');
            for (int i = 0; i < this.args.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(this.args.get(i));
            }
            return sb.append(')').toString();
        }
    }

    private static Container instance;

    private final File dataDirectory;
    private final File appDirectory;
    private final File tempDirectory;
    private final File preferencesFile;
    private final Properties config = new Properties();
    private final Properties preferences = new Properties();
    private final Map<String, Object> applicationScope = new Scope();
    private final ExpressionFactory expressionFactory = ExpressionFactory.newInstance();
    private final ELResolver resolver = new Resolver();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "maf-executor");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, oracle.adfmf.feature.LifeCycleListener> featureListeners = new HashMap<>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final Deque<String> pages = new ArrayDeque<>();
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final PrintStream out = System.out;
    private LifeCycleListener applicationListener;
    private volatile String currentFeatureId;
    private String loginUrl;
    private String loginCallback;
    private volatile String hubUser;
    private String hubPassword;

    private Container(File dataDirectory) {
        this.dataDirectory = dataDirectory.getAbsoluteFile();
        this.appDirectory = new File(this.dataDirectory, "app");
        this.tempDirectory = new File(this.dataDirectory, "tmp");
        this.preferencesFile = new File(this.dataDirectory, "preferences.properties");
        this.appDirectory.mkdirs();
        this.tempDirectory.mkdirs();
        try {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG)) {
                if (in == null) {
                    throw new IllegalStateException("No " + CONFIG + " on the class path");
                }
                this.config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            if (this.preferencesFile.exists()) {
                try (InputStream in = new FileInputStream(this.preferencesFile)) {
                    this.preferences.load(in);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static synchronized Container get() {
        if (instance == null) {
            instance = new Container(new File(System.getProperty(DIR_PROPERTY, "mobile-data")));
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            System.setProperty(DIR_PROPERTY, args[0]);
        }
        Container container = get();
        container.out.println("Data folder " + container.dataDirectory + "; type help for the commands.");
        try {
            container.start();
        } catch (RuntimeException ex) {
            container.report(ex);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            container.command(line);
        }
        try {
            container.stop();
        } catch (RuntimeException ex) {
            container.report(ex);
        }
        // The app's own threads (a running hub sync) must not keep the process alive.
        System.exit(0);
    }

    // Life cycle

    /**
     * Starts and activates the application, then goes to its first feature.
     */
    public void start() {
        String listener = this.config.getProperty("application.lifecycle");
        if (listener != null) {
            this.applicationListener = (LifeCycleListener) newInstance(listener);
            this.applicationListener.start();
            this.applicationListener.activate();
        }
        String features = this.config.getProperty("features", "").trim();
        if (!features.isEmpty()) {
            gotoFeature(features.split("\\s*,\\s*")[0]);
        }
        settle();
    }

    /**
     * Deactivates the current feature, then deactivates and stops the application.
     */
    public void stop() {
        settle();
        if (this.currentFeatureId != null) {
            featureListener(this.currentFeatureId).deactivate();
        }
        if (this.applicationListener != null) {
            this.applicationListener.deactivate();
            this.applicationListener.stop();
        }
        settle();
    }

    /**
     * Deactivates the current feature and activates the given one (again, if it is the current
     * one: that is how a URL the app is opened with reaches the feature).
     */
    public void gotoFeature(String featureId) {
        oracle.adfmf.feature.LifeCycleListener listener = featureListener(featureId);
        if (this.currentFeatureId != null) {
            featureListener(this.currentFeatureId).deactivate();
        }
        this.currentFeatureId = featureId;
        this.out.println("feature: " + featureId);
        listener.activate();
    }

    private oracle.adfmf.feature.LifeCycleListener featureListener(String featureId) {
        return this.featureListeners.computeIfAbsent(featureId, id -> {
            String name = this.config.getProperty("feature." + id + ".lifecycle");
            if (name == null) {
                throw new IllegalArgumentException("No feature " + id + " in " + CONFIG);
            }
            return (oracle.adfmf.feature.LifeCycleListener) newInstance(name);
        });
    }

    public String getCurrentFeatureId() {
        return this.currentFeatureId;
    }

    // Directories

    public File getDataDirectory() {
        return this.dataDirectory;
    }

    public File getDirectoryPathRoot(int root) {
        switch (root) {
            case 0:
                return this.tempDirectory;
            case 1:
                return this.appDirectory;
            default:
                throw new IllegalArgumentException("No directory root " + root);
        }
    }

    // Background work

    public void execute(Runnable runnable) {
        this.executor.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException | Error ex) {
                report(ex);
            }
        });
    }

    /**
     * Waits until the background runnables submitted so far have run, then does what the pages'
     * side has queued (a sign-in), until nothing is left.
     */
    public void settle() {
        while (true) {
            try {
                this.executor.submit(() -> { }).get();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException ex) {
                throw new IllegalStateException(ex);
            }
            Runnable next = this.pending.poll();
            if (next == null) {
                return;
            }
            try {
                next.run();
            } catch (RuntimeException | Error ex) {
                report(ex);
            }
        }
    }

    // JavaScript calls, pages and messages

    public Object invokeJavaScript(String featureId, String function, Object[] args) {
        Call call = new Call(featureId, function, args == null ? List.of() : Arrays.asList(args.clone()));
        this.calls.add(call);
        this.out.println("js: " + call);
        switch (function) {
            case "adf.mf.api.amx.doNavigation":
                navigate(String.valueOf(args[0]));
                return null;
            case "adf.mf.api.amx.addMessage":
                message(String.valueOf(args[0]), String.valueOf(args[1]));
                return null;
            case "externalLogin":
                openLoginPage(String.valueOf(args[0]), String.valueOf(args[1]));
                return null;
            default:
                String result = this.config.getProperty("page." + function);
                return result == null ? null : URLEncoder.encode(result, StandardCharsets.UTF_8);
        }
    }

    private void navigate(String target) {
        synchronized (this.pages) {
            if ("__back".equals(target)) {
                this.pages.pollLast();
            } else {
                this.pages.addLast(target);
            }
        }
        this.out.println("page: " + getCurrentPage());
    }

    public String getCurrentPage() {
        synchronized (this.pages) {
            return this.pages.peekLast();
        }
    }

    public List<Call> getJavaScriptCalls() {
        synchronized (this.calls) {
            return new ArrayList<>(this.calls);
        }
    }

    public void message(String severity, String text) {
        this.messages.add(severity + ": " + text);
        this.out.println("message " + severity + ": " + text);
    }

    public List<String> getMessages() {
        synchronized (this.messages) {
            return new ArrayList<>(this.messages);
        }
    }

    // Hub sign-in

    /**
     * Opens the page as the JavaScript side would, after the Java call that asked for it returns.
     */
    private void openLoginPage(String url, String callback) {
        synchronized (this) {
            this.loginUrl = url;
            this.loginCallback = callback;
        }
        this.pending.add(() -> {
            try {
                HttpURLConnection connection = connect(url);
                int status = connection.getResponseCode();
                connection.disconnect();
                this.out.println("login page " + url + ": HTTP " + status);
            } catch (IOException ex) {
                this.out.println("login page " + url + " cannot be opened: " + ex);
                return;
            }
            if (this.hubUser != null) {
                signIn();
            } else {
                this.out.println("sign in with: login USER PASSWORD");
            }
        });
    }

    /**
     * Signs in on the login page that is open, now or when one opens.
     */
    public void login(String user, String password) {
        synchronized (this) {
            this.hubUser = user;
            this.hubPassword = password;
        }
        signIn();
    }

    private void signIn() {
        String url;
        String callback;
        String form;
        synchronized (this) {
            if (this.loginUrl == null) {
                this.out.println("login: no login page is open; signing in when one opens");
                return;
            }
            url = this.loginUrl;
            callback = this.loginCallback;
            form = "username=" + URLEncoder.encode(this.hubUser, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(this.hubPassword, StandardCharsets.UTF_8);
        }
        try {
            HttpURLConnection connection = connect(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream body = connection.getOutputStream()) {
                body.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                this.out.println("login failed: HTTP " + status);
                return;
            }
            String tokens;
            try (InputStream in = connection.getInputStream()) {
                tokens = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            synchronized (this) {
                this.loginUrl = null;
                this.loginCallback = null;
            }
            this.out.println("login: signed in");
            call(callback, tokens);
        } catch (IOException ex) {
            this.out.println("login failed: " + ex);
        }
    }

    private static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        return connection;
    }

    // Expression language

    public ExpressionFactory getExpressionFactory() {
        return this.expressionFactory;
    }

    public ELContext createELContext() {
        StandardELContext context = new StandardELContext(this.expressionFactory);
        context.addELResolver(this.resolver);
        return context;
    }

    /**
     * Calls the method named by the expression #{base.method}: one whose parameters other than
     * ActionEvent number one when an argument is given, none otherwise, or several when the
     * argument text splits into that many words and JSON values (see {@link #splitArguments}).
     * An argument is converted to the parameter's type; a JSON object is passed as a HashMap and a
     * JSON array as a framework JSONArray, as the framework passes a page's script values. An
     * ActionEvent parameter gets a new ActionEvent.
     */
    public Object call(String expression, String argument) {
        String inner = expression.trim();
        if (!inner.startsWith("#{") || !inner.endsWith("}") || inner.lastIndexOf('.') < 0) {
            throw new IllegalArgumentException("Not a method expression #{base.method}: " + expression);
        }
        inner = inner.substring(2, inner.length() - 1);
        String name = inner.substring(inner.lastIndexOf('.') + 1);
        ELContext context = createELContext();
        Object base = this.expressionFactory
            .createValueExpression(context, "#{" + inner.substring(0, inner.lastIndexOf('.')) + "}", Object.class)
            .getValue(context);
        if (base == null) {
            throw new PropertyNotFoundException("No object for " + expression);
        }
        int given = argument == null ? 0 : 1;
        for (Method method : base.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            long wanted = Arrays.stream(types).filter(t -> t != ActionEvent.class).count();
            List<String> parts = wanted > 1 && argument != null ? splitArguments(argument) : null;
            if (!method.getName().equals(name) || (wanted != given && (parts == null || parts.size() != wanted))) {
                continue;
            }
            Object[] args = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == ActionEvent.class) {
                    args[i] = new ActionEvent();
                } else if (wanted == given) {
                    args[i] = this.expressionFactory.coerceToType(argument, types[i]);
                } else {
                    String part = parts.get(next++);
                    args[i] = part.startsWith("{") || part.startsWith("[") || part.startsWith("\"")
                        ? new JsonValue(part).read() : this.expressionFactory.coerceToType(part, types[i]);
                }
            }
            try {
                return method.invoke(base, args);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            } catch (InvocationTargetException ex) {
                Throwable cause = ex.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
        throw new IllegalArgumentException("No method " + name + " taking " + given + " argument(s) on "
                                           + base.getClass().getName());
    }

    /**
     * Splits the text of several arguments: each is a JSON object, array or string, or a word up
     * to the next blank.
     */
    static List<String> splitArguments(String text) {
        List<String> parts = new ArrayList<>();
        int i = 0;
        while (true) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i >= text.length()) {
                return parts;
            }
            int start = i;
            int depth = 0;
            boolean inString = false;
            for (; i < text.length(); i++) {
                char c = text.charAt(i);
                if (inString) {
                    if (c == '\\') {
                        i++;
                    } else if (c == '"') {
                        inString = false;
                    }
                } else if (c == '"') {
                    inString = true;
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    depth--;
                } else if (Character.isWhitespace(c) && depth == 0) {
                    break;
                }
            }
            parts.add(text.substring(start, i));
        }
    }

    /** One JSON value as the framework hands it to Java: objects as HashMap, arrays as JSONArray. */
    private static final class JsonValue {
        private final String text;
        private int pos;

        JsonValue(String text) {
            this.text = text;
        }

        Object read() {
            Object value = value();
            space();
            if (this.pos != this.text.length()) {
                throw new IllegalArgumentException("Not one JSON value: " + this.text);
            }
            return value;
        }

        private void space() {
            while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
                this.pos++;
            }
        }

        private char next() {
            space();
            if (this.pos >= this.text.length()) {
                throw new IllegalArgumentException("JSON ends too early: " + this.text);
            }
            return this.text.charAt(this.pos++);
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                HashMap<String, Object> map = new HashMap<>();
                space();
                if (this.text.startsWith("}", this.pos)) {
                    this.pos++;
                    return map;
                }
                do {
                    if (next() != '"') {
                        throw new IllegalArgumentException("Expected a member name in " + this.text);
                    }
                    String key = string();
                    if (next() != ':') {
                        throw new IllegalArgumentException("Expected ':' in " + this.text);
                    }
                    map.put(key, value());
                } while ((c = next()) == ',');
                if (c != '}') {
                    throw new IllegalArgumentException("Expected '}' in " + this.text);
                }
                return map;
            }
            if (c == '[') {
                oracle.adfmf.json.JSONArray array = new oracle.adfmf.json.JSONArray();
                space();
                if (this.text.startsWith("]", this.pos)) {
                    this.pos++;
                    return array;
                }
                do {
                    array.put(value());
                } while ((c = next()) == ',');
                if (c != ']') {
                    throw new IllegalArgumentException("Expected ']' in " + this.text);
                }
                return array;
            }
            if (c == '"') {
                return string();
            }
            int start = this.pos - 1;
            while (this.pos < this.text.length() && ",:]} \t\r\n".indexOf(this.text.charAt(this.pos)) < 0) {
                this.pos++;
            }
            String word = this.text.substring(start, this.pos);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (this.pos >= this.text.length()) {
                    throw new IllegalArgumentException("Unterminated string in " + this.text);
                }
                char c = this.text.charAt(this.pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\' && this.pos < this.text.length()) {
                    c = this.text.charAt(this.pos++);
                    if (c == 'u' && this.pos + 4 <= this.text.length()) {
                        c = (char) Integer.parseInt(this.text.substring(this.pos, this.pos + 4), 16);
                        this.pos += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
                    }
                }
                sb.append(c);
            }
        }
    }

    private Object newInstance(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                .getConstructor().newInstance();
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + className, ex);
        }
    }

    private String getPreference(String key) {
        String value = this.preferences.getProperty(key, this.config.getProperty("preference." + key));
        return value == null || value.isEmpty() ? null : value;
    }

    private synchronized void setPreference(String key, Object value) {
        if (value == null) {
            this.preferences.remove(key);
        } else {
            this.preferences.setProperty(key, value.toString());
        }
        try (OutputStream out = new FileOutputStream(this.preferencesFile)) {
            this.preferences.store(out, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Application scope: a declared bean is created the first time its name is looked up. */
    private final class Scope extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        @Override
        public synchronized Object get(Object key) {
            Object value = super.get(key);
            String bean = Container.this.config.getProperty("bean." + key);
            if (value == null && bean != null && !super.containsKey(key)) {
                value = newInstance(bean);
                super.put((String) key, value);
            }
            return value;
        }

        @Override
        public synchronized Object put(String key, Object value) {
            return super.put(key, value);
        }

        @Override
        public synchronized boolean containsKey(Object key) {
            return super.containsKey(key) || Container.this.config.containsKey("bean." + key);
        }
    }

    /** A path of preferenceScope, such as "application.hub". */
    private record Preference(String path) {
    }

    /** Resolves the scopes, bean names on their own, and preferences. */
    private final class Resolver extends ELResolver {
        @Override
        public Object getValue(ELContext context, Object base, Object property) {
            if (base == null) {
                String name = String.valueOf(property);
                if ("applicationScope".equals(name)) {
                    context.setPropertyResolved(true);
                    return Container.this.applicationScope;
                }
                if ("preferenceScope".equals(name)) {
                    context.setPropertyResolved(true);
                    return new Preference("");
                }
                if (Container.this.applicationScope.containsKey(name)) {
                    context.setPropertyResolved(true);
                    return Container.this.applicationScope.get(name);
                }
                return null;
            }
            if (base instanceof Preference) {
                context.setPropertyResolved(true);
                String key = key((Preference) base, property);
                if (Container.this.config.containsKey("preference." + key)) {
                    return getPreference(key);
                }
                for (Object declared : Container.this.config.keySet()) {
                    if (declared.toString().startsWith("preference." + key + ".")) {
                        return new Preference(key);
                    }
                }
                throw new PropertyNotFoundException("No preference " + key);
            }
            return null;
        }

        @Override
        public Class<?> getType(ELContext context, Object base, Object property) {
            if (base instanceof Preference) {
                context.setPropertyResolved(true);
                return String.class;
            }
            return null;
        }

        @Override
        public void setValue(ELContext context, Object base, Object property, Object value) {
            if (base instanceof Preference) {
                context.setPropertyResolved(true);
                String key = key((Preference) base, property);
                if (!Container.this.config.containsKey("preference." + key)) {
                    throw new PropertyNotFoundException("No preference " + key);
                }
                setPreference(key, value);
            }
        }

        @Override
        public boolean isReadOnly(ELContext context, Object base, Object property) {
            if (base instanceof Preference) {
                context.setPropertyResolved(true);
            }
            return false;
        }

        @Override
        public java.util.Iterator<java.beans.FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
            return null;
        }

        @Override
        public Class<?> getCommonPropertyType(ELContext context, Object base) {
            return base == null || base instanceof Preference ? String.class : null;
        }

        private String key(Preference base, Object property) {
            return base.path().isEmpty() ? String.valueOf(property) : base.path() + "." + property;
        }
    }

    // Commands

    /**
     * Runs one command line (see {@link #HELP}), prints its result or error, and waits until the
     * work it started on the container's background thread is done.
     */
    public void command(String line) {
        line = line.trim();
        if (line.isEmpty()) {
            return;
        }
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        try {
            switch (words[0]) {
                case "get":
                    show(value(rest));
                    break;
                case "set": {
                    int end = rest.indexOf('}');
                    if (!rest.startsWith("#{") || end < 0) {
                        throw new IllegalArgumentException("set #{expr} value");
                    }
                    String text = rest.substring(end + 1).trim();
                    ELContext context = createELContext();
                    ValueExpression target =
                        this.expressionFactory.createValueExpression(context, rest.substring(0, end + 1), Object.class);
                    Class<?> type = target.getType(context);
                    target.setValue(context, text.startsWith("#{") ? value(text)
                        : this.expressionFactory.coerceToType(text, type == null ? Object.class : type));
                    break;
                }
                case "call": {
                    int end = rest.indexOf('}');
                    if (end < 0) {
                        throw new IllegalArgumentException("call #{bean.method} [text]");
                    }
                    String argument = rest.substring(end + 1).trim();
                    Object result = call(rest.substring(0, end + 1), argument.isEmpty() ? null : argument);
                    if (result != null) {
                        show(result);
                    }
                    break;
                }
                case "openurl":
                    EventSourceFactory.getEventSource("OpenURL").dispatchMessage(rest);
                    break;
                case "feature":
                    gotoFeature(rest);
                    break;
                case "login": {
                    String[] credentials = rest.split("\\s+", 2);
                    login(credentials[0], credentials.length > 1 ? credentials[1] : "");
                    break;
                }
                case "page": {
                    String[] page = rest.split("\\s+", 2);
                    this.config.setProperty("page." + page[0], page.length > 1 ? page[1] : "");
                    break;
                }
                case "device": {
                    DeviceManager device = DeviceManagerFactory.getDeviceManager();
                    String[] setting = rest.split("\\s+", 2);
                    if (setting[0].equals("online") || setting[0].equals("offline")) {
                        device.setDeviceOnline(setting[0].equals("online"));
                    } else if (setting[0].equals("os") && setting.length > 1) {
                        device.setOs(setting[1]);
                    } else if (setting[0].equals("width") && setting.length > 1) {
                        device.setScreenWidth(Integer.parseInt(setting[1]));
                    } else {
                        throw new IllegalArgumentException("device online|offline | device os NAME | device width PIXELS");
                    }
                    break;
                }
                case "picture":
                    DeviceManagerFactory.getDeviceManager().setPicture(rest);
                    break;
                case "calls":
                    show(getJavaScriptCalls());
                    break;
                case "messages":
                    show(getMessages());
                    break;
                case "help":
                    this.out.println(HELP);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown command " + words[0] + "; type help");
            }
        } catch (RuntimeException | Error ex) {
            report(ex);
        }
        settle();
    }

    private Object value(String expression) {
        ELContext context = createELContext();
        return this.expressionFactory.createValueExpression(context, expression, Object.class).getValue(context);
    }

    /**
     * Prints the error and its causes; the framework's AdfException prints its severity.
     */
    private void report(Throwable ex) {
        this.out.println("error: " + ex);
        for (Throwable t = ex.getCause(); t != null; t = t.getCause()) {
            this.out.println("  caused by: " + t);
        }
    }

    private void show(Object value) {
        if (value != null && value.getClass().isArray()) {
            List<Object> elements = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                elements.add(Array.get(value, i));
            }
            value = elements;
        }
        if (value instanceof Collection) {
            int i = 0;
            for (Object element : (Collection<?>) value) {
                this.out.println("[" + i++ + "] " + line(element));
            }
            if (i == 0) {
                this.out.println("(none)");
            }
        } else {
            this.out.println(line(value));
        }
    }

    /**
     * The value's own text, or for a bean without one, its simple properties.
     */
    private String line(Object value) {
        try {
            if (value == null || value.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return String.valueOf(value);
            }
            StringBuilder sb = new StringBuilder(value.getClass().getSimpleName()).append('{');
            for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class)
                                                           .getPropertyDescriptors()) {
                Class<?> type = property.getPropertyType();
                if (property.getReadMethod() == null || type == null || !(type.isPrimitive() || type.isEnum()
                    || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class)) {
                    continue;
                }
                sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ")
                  .append(property.getName()).append('=').append(property.getReadMethod().invoke(value));
            }
            return sb.append('}').toString();
        } catch (ReflectiveOperationException | java.beans.IntrospectionException ex) {
            return String.valueOf(value);
        }
    }
}
