/*
 * Serves the web interview. init builds one application context from system properties. Each
 * request finds or creates its HTTP session's context and, while holding that context's lock,
 * parses the path into a URI, routes on its action to a handler and turns any runtime exception
 * into an error response. Handlers return a Response object instead of writing to the client, and
 * writeResponse sends that object after the lock is released. Page routes render HTML from the
 * same JSON that their POST form returns, so GET and POST share one path up to the final wrapping.
 */
package com.oracle.determinations.interview.web.v2_0.controller;

import com.oracle.determinations.engine.DecisionServiceInvoker;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.PropertiesDecisionServiceConfigurationProvider;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.engine.docgen.DocumentTemplate;
import com.oracle.determinations.interview.engine.exceptions.InvalidGoalStateException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.web.common.WebApplicationContext;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.JSONResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.ProxiedResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.w3c.encoding.URLUTF8Encoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The front controller of the web interview server. It reads the policy models from the folder
 * named by the system property {@value #POLICY_MODELS_PROPERTY}, keeps one {@link WebSessionContext}
 * in each HTTP session and routes the paths {@link URIUtils} builds to {@link JSONController}
 * (decision services called from rules are set up from the decisionservice.* system properties):
 * <ul>
 * <li>startsession/rb/locale: GET gives the interview page, POST the first screen's JSON;
 * __CHECKPOINT_ACTION check (the default), ignore or resume decides about a checkpoint held
 * for the policy model</li>
 * <li>resumesession/rb/locale: resumes the checkpoint in the body of a POST, or else the one
 * held; GET gives the page, POST the JSON</li>
 * <li>investigate/rb/locale/goalState[/screenId]: the interview page of a screen</li>
 * <li>JSONInvestigate/rb/locale/goalState: GET gives the screen's JSON; POST takes the JSON of a
 * submit whose operation is submit (the default), navigate, exit, whatif, restart,
 * changeLanguage, submitAsync or completeAsyncSubmit</li>
 * <li>JSONFetchData/rb/locale: the session's data for the screen of the goal state in the goalState
 * parameter (GET) or body (POST)</li>
 * <li>resource/rb/locale/file, staticresource/file: files of the policy model and of the web
 * application</li>
 * <li>captcha, document and attachment: a captcha image, a generated document and an
 * uploaded file</li>
 * </ul>
 */
public class InterviewServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /** The system property naming the folder of policy model zips. */
    public static final String POLICY_MODELS_PROPERTY = "determinations.policyModels";

    /** The system property naming a JSON file of data service connections (runtime configuration form). */
    public static final String DATA_SERVICES_PROPERTY = "determinations.dataServices";

    /** The system property giving the virus scanner of uploads its location: clamd's host[:port] or a ClamAV program's path. */
    public static final String CLAMD_LOCATION_PROPERTY = "determinations.clamdLocation";

    /**
     * The HTTP session attribute that holds each session's WebSessionContext.
     */
    private static final String SESSION_CONTEXT_KEY = WebSessionContext.class.getName();
    private static final Logger logger = LogManager.getLogger(InterviewServlet.class);

    /**
     * Built once in init and shared by all requests and sessions; handlers reach the policy model
     * manager and the resource loader through it.
     */
    private WebApplicationContext appContext;

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // Without this folder no policy model can be loaded, so startup fails here instead of the
        // servlet answering every request with an error.
        String folder = System.getProperty(POLICY_MODELS_PROPERTY);
        if (folder == null)
        {
            throw new ServletException("The system property " + POLICY_MODELS_PROPERTY + " must name the folder of policy model zips");
        }
        String dataServicesFile = System.getProperty(DATA_SERVICES_PROPERTY);
        // An empty list when no file is named, so the runtime configuration always has a data
        // services object.
        RuntimeDataServices dataServices = new RuntimeDataServices(new ArrayList<>(0));
        if (dataServicesFile != null)
        {
            // try-with-resources closes the file whether parsing succeeds or not.
            try (InputStream in = Files.newInputStream(Paths.get(dataServicesFile)))
            {
                dataServices = RuntimeDataServices.fromJSONArray(new JSONArray(in));
            }
            catch (IOException ex)
            {
                throw new ServletException("Can not read the data services of " + DATA_SERVICES_PROPERTY + ": " + ex.getMessage(), ex);
            }
        }
        // The clamd location is passed on as it is, null when the property is unset.
        appContext = new WebApplicationContext(getServletContext(),
                new FileRuntimeConfigProvider(new RuntimeConfigurationProperties.RuntimeConfigurationPropertiesBuilder()
                        .setClamdLocation(System.getProperty(CLAMD_LOCATION_PROPERTY)).build(), new RuntimeACSConfiguration(), dataServices, folder));
        // decision services called from rules, with the settings decisionservice.* of the system properties
        DecisionServiceInvoker.initialise(new PropertiesDecisionServiceConfigurationProvider(System.getProperties()));
    }

    @Override
    public void destroy()
    {
        // Releases what init set up through DecisionServiceInvoker.initialise before the servlet
        // itself is torn down.
        DecisionServiceInvoker.shutdown();
        super.destroy();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Fetched before locking, because the lock is the context itself.
        WebSessionContext ctx = getSessionContext(req);
        Response response;
        // one request at a time works on the interview of an HTTP session
        synchronized (ctx)
        {
            response = handle(req, ctx);
        }
        // Sent outside the lock, so a slow client does not hold up the session's next request.
        writeResponse(response, resp);
    }

    private Response handle(HttpServletRequest req, WebSessionContext ctx)
    {
        // Strips the context path. For context path /wd and request URI /wd/startsession/m/en-US,
        // path is /startsession/m/en-US.
        String path = req.getRequestURI().substring(req.getContextPath().length());
        boolean post = "POST".equals(req.getMethod());
        // Stays null when the path does not parse, and getErrorResponse then treats the request as
        // having no action.
        URI uri = null;
        try
        {
            uri = URI.fromWebDeterminationsURL(path, req.getQueryString(), getNamespaces());
            // Recorded before routing, so every URL a handler writes into a page uses this
            // request's context path, namespace and secure segment.
            ctx.setRequestURI(req.getContextPath(), uri);
            switch (uri.getAction())
            {
                case "startsession":
                    return startSession(req, ctx, uri, post);
                case "resumesession":
                    return resumeSession(req, ctx, uri, post);
                case "investigate":
                    return investigate(ctx, uri);
                case "JSONInvestigate":
                    // GET only reads the current screen. POST goes through submit, where the
                    // body's operation field picks what is done.
                    return new JSONResponse(post ? submit(ctx, uri, readJSON(req)) : JSONController.getScreenData(ctx, getGoal(ctx, uri), false, null));
                case "JSONFetchData":
                    // GET wraps the query parameters as a JSON object, so fetchData reads both
                    // forms the same way.
                    return new JSONResponse(fetchData(ctx, uri, post ? readJSON(req) : new JSONObject(uri.getQueryParams())));
                case "resource":
                    return getResource(ctx, uri);
                case "staticresource":
                    return getStaticResource(uri);
                case "captcha":
                    return getCaptcha(ctx, uri);
                case "document":
                    return getDocument(ctx, uri);
                case "attachment":
                    return getAttachment(ctx, uri);
                default:
                    // Thrown rather than returned, so an unknown action goes through the same
                    // error handling as a failing route.
                    throw new FourOhFourError("Nothing is served at this path", path);
            }
        }
        catch (RuntimeException ex)
        {
            // The handlers declare no checked exceptions, so every failure reaches this catch.
            return getErrorResponse(ctx, uri, path, ex, post);
        }
    }

    /**
     * The deployment namespaces, which a path may start with.
     */
    private Set<String> getNamespaces()
    {
        Set<String> namespaces = new HashSet<>();
        // Rebuilt on every request from the active deployments of all services, so a deployment
        // activated since the last request is matched at once.
        for (RuntimeActiveDeployment d : appContext.getPolicyModelManager().getActiveDeployments(EnumSet.allOf(DeploymentService.class)))
        {
            // An empty namespace has no path prefix to match, so it is left out.
            if (d.getNamespace().length() > 0)
            {
                namespaces.add(d.getNamespace());
            }
        }
        return namespaces;
    }

    /**
     * Synchronized on the servlet so that two first requests of one HTTP session can not each
     * create a context and overwrite each other's; the second request finds the first one's
     * attribute. This lookup is serialised across all sessions.
     */
    private synchronized WebSessionContext getSessionContext(HttpServletRequest req)
    {
        // true creates the HTTP session on its first request.
        HttpSession httpSession = req.getSession(true);
        WebSessionContext ctx = (WebSessionContext) httpSession.getAttribute(SESSION_CONTEXT_KEY);
        if (ctx == null)
        {
            // The HTTP session's idle timeout, in seconds, becomes the context's interview
            // timeout.
            ctx = new WebSessionContext(appContext, httpSession.getMaxInactiveInterval());
            httpSession.setAttribute(SESSION_CONTEXT_KEY, ctx);
        }
        return ctx;
    }

    private Response startSession(HttpServletRequest req, WebSessionContext ctx, URI uri, boolean post)
    {
        // Copied into a HashMap, so the checkpoint lookup and the start never touch the URI's own
        // map.
        Map<String, String> params = new HashMap<>(uri.getQueryParams());
        // Without the parameter the action is check, so a held checkpoint is offered before a new
        // interview replaces the session.
        String action = params.containsKey(JSONController.CP_ACTION_PARAM) ? params.get(JSONController.CP_ACTION_PARAM) : JSONController.CP_ACTION_CHECK;
        // Looked up whatever the action is: either the checkpoint held in this context or one that
        // the policy model's data adaptor keeps.
        byte[] checkpoint = ctx.getCheckpoint(uri.getNamespace(), uri.getRulebase(), params);

        JSONObject json;
        // Three outcomes. A checkpoint with resume restores it; a checkpoint with check lists the
        // options; anything else, including no checkpoint, ignore or an unknown action, starts a
        // new interview. For example, resume with no checkpoint falls through to a new start.
        if (checkpoint != null && JSONController.CP_ACTION_RESUME.equals(action))
        {
            json = resume(ctx, uri, checkpoint, params);
        }
        else if (checkpoint != null && JSONController.CP_ACTION_CHECK.equals(action))
        {
            json = getCheckpointOptions(req, ctx, uri, params, false);
        }
        else
        {
            json = JSONController.startSession(ctx, uri.getRulebase(), uri.getLocale(), params, getAuthentication(ctx));
        }
        // GET wraps the JSON in the interview page with status 200, and POST returns the JSON
        // itself.
        return post ? new JSONResponse(json) : getPage(ctx, json, 200);
    }

    private JSONObject getCheckpointOptions(HttpServletRequest req, WebSessionContext ctx, URI uri, Map<String, String> params, boolean failedResume)
    {
        // Seed data is parsed as JSON only when it starts with {; any other value is passed on as
        // null.
        String seed = params.get(SeedDataUtils.QUERY_PARAM_SEED_DATA);
        return JSONController.getCheckpointOptions(ctx, req.getRequestURL().toString(), ctx.getAuthorizedUser(), uri.getRulebase(), uri.getNamespace(),
                uri.getLocale(), params, seed != null && seed.startsWith("{") ? new JSONObject(seed) : null, false, true, failedResume);
    }

    private Response resumeSession(HttpServletRequest req, WebSessionContext ctx, URI uri, boolean post)
    {
        // Only a POST can carry a checkpoint, and its body is the raw checkpoint bytes.
        byte[] checkpoint = post ? readBody(req) : null;
        // An empty body counts as none, so a POST without a body resumes the checkpoint that is
        // held.
        if (checkpoint == null || checkpoint.length == 0)
        {
            checkpoint = ctx.getCheckpoint(uri.getNamespace(), uri.getRulebase(), uri.getQueryParams());
        }
        // With neither a body nor a held checkpoint there is nothing to resume, so the answer is
        // 404.
        if (checkpoint == null)
        {
            throw new FourOhFourError("No checkpoint is held for the policy model", uri.getUriPath());
        }
        JSONObject json = resume(ctx, uri, checkpoint, new HashMap<>(uri.getQueryParams()));
        return post ? new JSONResponse(json) : getPage(ctx, json, 200);
    }

    private JSONObject resume(WebSessionContext ctx, URI uri, byte[] checkpoint, Map<String, String> params)
    {
        // The policy model comes from the path's namespace and name, not from any active session.
        InterviewRulebase rb = appContext.getPolicyModelManager().getPolicyModel(uri.getNamespace(), uri.getRulebase(), DeploymentService.INTERVIEW, true);
        // The checkpoint bytes are wrapped as a stream. The seed data parameter, if present, is
        // passed separately and also stays in params.
        return JSONController.resumeSession(ctx, rb, uri.getNamespace(), uri.getLocale(), new ByteArrayInputStream(checkpoint),
                params.get(SeedDataUtils.QUERY_PARAM_SEED_DATA), params, getAuthentication(ctx));
    }

    /**
     * The server signs no one in: interviews are anonymous, with the user a data adaptor set.
     */
    private InterviewAuthentication getAuthentication(WebSessionContext ctx)
    {
        return new InterviewAuthentication("anonymous", null, ctx.getAuthorizedUser());
    }

    private Response investigate(WebSessionContext ctx, URI uri)
    {
        // Parameter 0 is the goal state, which getGoal reads, and parameter 1, when present, makes
        // the goal start from that screen. For example, investigate/m/en-US/g1/s2 shows screen s2
        // of goal state g1.
        InterviewGoal goal = getGoal(ctx, uri);
        if (uri.hasAdditionalParameter(1))
        {
            goal = goal.investigateFrom(uri.getAdditionalParameter(1));
        }
        return getPage(ctx, JSONController.getScreenData(ctx, goal, true, null), 200);
    }

    private Response getPage(WebSessionContext ctx, JSONObject json, int status)
    {
        // Without an active session the page gets only the static resource base and no policy
        // model resource base.
        return JSONController.generateHTMLScreen(appContext, ctx, URIUtils.generateStaticResourceBaseUri(ctx),
                ctx.hasActiveSession() ? URIUtils.generateResourceBaseUri(ctx) : null, json, status);
    }

    /**
     * The interview session of the HTTP session, which must be one on the policy model the path
     * names.
     */
    private InterviewSession getInterviewSession(WebSessionContext ctx, URI uri)
    {
        // Names are compared ignoring case, so m and M are the same model. A session on another
        // model, or no session at all, gives 404, so a request never works on the wrong interview.
        if (!ctx.hasActiveSession() || !ctx.getInterviewSession().getRulebase().getName().equalsIgnoreCase(uri.getRulebase()))
        {
            throw new FourOhFourError("No interview session is active for the policy model", uri.getUriPath());
        }
        return ctx.getInterviewSession();
    }

    /**
     * The goal of the goal state that follows the policy model and locale in the path, or the
     * default goal when there is none.
     */
    private InterviewGoal getGoal(WebSessionContext ctx, URI uri)
    {
        InterviewSession session = getInterviewSession(ctx, uri);
        // For example, JSONInvestigate/m/en-US/g1 reads goal state g1, while
        // JSONInvestigate/m/en-US uses the session's default goal.
        return uri.hasAdditionalParameter(0) ? InterviewGoal.getGoalFromState(session, uri.getAdditionalParameter(0)) : session.getDefaultGoal();
    }

    private JSONObject submit(WebSessionContext ctx, URI uri, JSONObject body)
    {
        // The path's goal is the one being submitted from, and the operation decides what comes
        // next.
        InterviewGoal goal = getGoal(ctx, uri);
        // A body without an operation, including the empty object readJSON gives for an empty
        // body, is a plain submit.
        String operation = body.optString("operation", "submit");
        switch (operation)
        {
            case "submit":
                return JSONController.submitAndNext(ctx, goal, body);
            case "navigate":
            {
                // The target defaults to the path's goal and then moves to the named screen, so
                // navigate with only screenId stays in the same goal state.
                InterviewGoal next = body.has("goalState") ? InterviewGoal.getGoalFromState(ctx.getInterviewSession(), body.getString("goalState")) : goal;
                if (body.has("screenId"))
                {
                    next = next.investigateFrom(body.getString("screenId"));
                }
                return JSONController.submitAndNavigate(ctx, goal, next, body);
            }
            case "exit":
                // exit is a navigate whose target is the current goal.
                return JSONController.submitAndNavigate(ctx, goal, goal, body);
            case "whatif":
                return JSONController.evaluateWhatIfData(ctx, goal, body);
            case "restart":
                return JSONController.restart(ctx);
            case "changeLanguage":
                return JSONController.changeLanguage(ctx, goal, body.getString("locale"));
            case "submitAsync":
                return JSONController.submitAsync(ctx, goal, body);
            case "completeAsyncSubmit":
                // The async submit is completed first. The screen data of the goal it returns is
                // then sent with displayNextScreen set to true.
                return JSONController.getScreenData(ctx, JSONController.completeAsyncSubmit(ctx, goal), false, null).put("displayNextScreen", true);
            default:
                // An unknown operation is the client's error, so the answer is 400.
                throw new HTTPResponseError("Unknown operation '" + operation + "'", 400);
        }
    }

    /**
     * The session's data for the screen of the goal state in the goalState parameter (the
     * default goal without one), as the screen JSON carries it in "data" and "attributeMetadata".
     */
    private JSONObject fetchData(WebSessionContext ctx, URI uri, JSONObject params)
    {
        InterviewSession session = getInterviewSession(ctx, uri);
        // Uses the same default as getGoal: without goalState, the default goal.
        InterviewGoal goal = params.has("goalState") ? InterviewGoal.getGoalFromState(session, params.getString("goalState")) : session.getDefaultGoal();
        // Only the data part is written, into a new object, without the rest of the screen JSON.
        return JSONDataWriter.write(new JSONObject(), goal);
    }

    /**
     * A file of the policy model's interview theme resources. It needs no interview session.
     */
    private Response getResource(WebSessionContext ctx, URI uri)
    {
        // An active session on the same model serves its own rulebase. Otherwise the model is
        // loaded from the path, so theme files can be fetched before any interview starts.
        InterviewRulebase rb = ctx.hasActiveSession() && ctx.getInterviewSession().getRulebase().getName().equalsIgnoreCase(uri.getRulebase())
                ? ctx.getInterviewSession().getRulebase()
                : appContext.getPolicyModelManager().getPolicyModel(uri.getNamespace(), uri.getRulebase(), DeploymentService.INTERVIEW, true);
        // The remaining path segments make up the file name. For example, the parameters images
        // and logo.png give images/logo.png.
        String file = String.join("/", uri.getAdditionalParams());
        BufferedResource resource = rb.getResourceFile(file);
        if (resource == null)
        {
            throw new FourOhFourError("The policy model has no resource '" + file + "'", uri.getUriPath());
        }
        return toResponse(resource);
    }

    /**
     * A file of the web application's resources folder.
     */
    private Response getStaticResource(URI uri)
    {
        String file = uri.getResourcePath();
        // When the flag is set, a leading 12.2.27/ segment is dropped before the lookup, so both
        // forms reach the same file.
        if (FeatureFlags.KUBERNETES && file.startsWith("12.2.27/"))
        {
            file = file.substring("12.2.27/".length());
        }
        // Padding the path with / on both sides lets one test find .. anywhere: ../a gives /../a/
        // and a/.. gives /a/../. A backslash is refused in any position.
        if (("/" + file + "/").contains("/../") || file.contains("\\"))
        {
            throw new FourOhFourError("Invalid resource path", uri.getUriPath());
        }
        return toResponse(appContext.getAppResourceLoader().getResource(file));
    }

    /**
     * The image of a captcha challenge: its answer, drawn with some noise. Type, answer id and a
     * file name follow the policy model and locale in the path; there is no audio challenge.
     */
    private Response getCaptcha(WebSessionContext ctx, URI uri)
    {
        // Called only for its check: without a session on the path's model, the request gets 404.
        getInterviewSession(ctx, uri);
        // Parameter 1 is the answer id, which is the control id CaptchaGenerator stored the answer
        // under.
        String answer = ctx.getCaptchaAnswers().get(uri.getAdditionalParameter(1));
        // An unknown id and any type other than image both give 404.
        if (answer == null || !"image".equals(uri.getAdditionalParameter(0)))
        {
            throw new FourOhFourError("No such captcha challenge", uri.getUriPath());
        }
        // A 200 by 60 pixel canvas, filled white below.
        BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 60);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Random random = new Random();
        // Eight lines, with colour components below 200, clutter the background.
        for (int i = 0; i < 8; i++)
        {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(200), random.nextInt(60), random.nextInt(200), random.nextInt(60));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        for (int i = 0; i < answer.length(); i++)
        {
            // Letter colours stay below 120, darker than most of the lines, so the answer stands
            // out.
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            // Each letter sits 29 pixels to the right of the one before, starting at x 14, so six
            // letters start from 14 to 159. The baseline varies between 38 and 51.
            g.drawString(answer.substring(i, i + 1), 14 + i * 29, 38 + random.nextInt(14));
        }
        // The graphics are released before the image is encoded.
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(image, "png", png);
        }
        catch (IOException ex)
        {
            // Failing to write the image is a server error, so the status is 500.
            throw new HTTPResponseError("The captcha image can not be written", ex, 500);
        }
        return new ProxiedResponse(200, png.toByteArray(), "image/png");
    }

    /**
     * Generates a document of the session for an instance of the document's entity, sent with
     * the disposition and file name of the path.
     */
    private Response getDocument(WebSessionContext ctx, URI uri)
    {
        InterviewSession session = getInterviewSession(ctx, uri);
        // Path parameters: 0 is the document id, 1 is passed on to generateDocument, 2 is the
        // disposition, 3 is the file name and 4 is the entity instance id.
        String docId = uri.getAdditionalParameter(0);
        // The document is looked up in the registry for the session's locale.
        DocumentTemplate template = session.getRulebase().getDocumentRegistry(session.getLocale()).getDocumentById(docId);
        if (template == null)
        {
            throw new FourOhFourError("The policy model has no document '" + docId + "'", uri.getUriPath());
        }
        EntityInstance inst = template.getEntity().getEntityInstance(session.getRuleSession(), uri.getAdditionalParameter(4));
        if (inst == null)
        {
            throw new FourOhFourError("No instance '" + uri.getAdditionalParameter(4) + "' of " + template.getEntity().getName(), uri.getUriPath());
        }
        // A null document means no renderer produced it, which is answered with 501.
        BufferedResource doc = session.generateDocument(docId, uri.getAdditionalParameter(1), inst);
        if (doc == null)
        {
            throw new HTTPResponseError("The document renderer is not available", 501);
        }
        // filename* carries the UTF-8 name percent-encoded. The encoder writes a space as +, which
        // this header would read as a plus sign, so each + becomes %20; for example, My Report.pdf
        // gives My%20Report.pdf.
        Response response = toResponse(doc);
        // "Download" saves the document; other dispositions, such as "NewWindow", show it
        response.setHeader("Content-Disposition", ("Download".equals(uri.getAdditionalParameter(2)) ? "attachment" : "inline") + "; filename*=UTF-8''"
                + URLUTF8Encoder.encode(uri.getAdditionalParameter(3)).replace("+", "%20"));
        return response;
    }

    /**
     * An uploaded file: entity, instance, upload group and the file's id follow the policy model
     * and locale in the path.
     */
    private Response getAttachment(WebSessionContext ctx, URI uri)
    {
        InterviewSession session = getInterviewSession(ctx, uri);
        // Path parameters: 0 is the entity name, 1 the instance id, 2 the upload group and 3 the
        // file id. Each lookup gives null when its part is missing, and any null ends in the 404
        // below.
        Entity entity = session.getRulebase().getRulebase().getEntity(uri.getAdditionalParameter(0));
        EntityInstance inst = entity != null ? entity.getEntityInstance(session.getRuleSession(), uri.getAdditionalParameter(1)) : null;
        List<UploadFile> files = inst != null ? inst.getUploads(uri.getAdditionalParameter(2)) : null;
        // A linear search by file id, in which the first match wins.
        for (int i = 0; files != null && i < files.size(); i++)
        {
            UploadFile file = files.get(i);
            if (file.getId().equals(uri.getAdditionalParameter(3)))
            {
                return toResponse(new BufferedResource(file.getData(), file.getFileName()));
            }
        }
        throw new FourOhFourError("No such attachment", uri.getUriPath());
    }

    private static Response toResponse(BufferedResource resource)
    {
        // The whole content is read into memory, so the response can state its length.
        return new ProxiedResponse(200, StreamUtils.readAll(resource.getContent()), resource.getMimeType());
    }

    /**
     * The error as the runtime writes it: a page for the page routes, the fatal error JSON for
     * starting and resuming, and the errors of the session for the other routes. The status is
     * the error's own for an HTTP response error, 404 for an unknown policy model, goal state,
     * screen or static file, 400 for an illegal argument or a checkpoint that can not be resumed,
     * and 500 otherwise.
     */
    private Response getErrorResponse(WebSessionContext ctx, URI uri, String path, RuntimeException ex, boolean post)
    {
        Error error;
        // An unknown policy model becomes a 404 error that carries the path. Any other exception
        // is wrapped as the runtime's generic error.
        if (ex instanceof RulebaseNotFoundException)
        {
            error = new FourOhFourError(ex.getMessage(), path);
        }
        else
        {
            error = GenericError.fromException(ex);
        }
        // Without a parsed URI the action is empty, which sends the error down the plain JSON
        // branch, where uri is never read.
        String action = uri != null ? uri.getAction() : "";
        // && binds before ||, so a missing resource is 404 only on staticresource and a
        // transaction error is 400 only on resumesession. For example, ScreenNotFoundException on
        // investigate gives 404, while MissingResourceError on resource gives 500.
        int status = error instanceof HTTPResponseError ? ((HTTPResponseError) error).getStatusCode()
                : ex instanceof InvalidGoalStateException || ex instanceof ScreenNotFoundException
                        || ex instanceof MissingResourceError && action.equals("staticresource") ? 404
                : ex instanceof IllegalArgumentException || ex instanceof TransactionError && action.equals("resumesession") ? 400 : 500;
        // Only server errors are logged, together with their stack trace.
        if (status >= 500)
        {
            logger.error("Error serving " + path, ex);
        }

        try
        {
            // These routes start a session or show a page, so their errors use the fatal error
            // JSON, wrapped in a page for GET.
            if (action.equals("startsession") || action.equals("resumesession") || action.equals("investigate"))
            {
                JSONObject json = JSONController.getFatalError(appContext, uri.getRulebase(), uri.getNamespace(), uri.getLocale(), error);
                return post ? new JSONResponse(json, status) : getPage(ctx, json, status);
            }
            // Other routes report the error in the JSON of the session's errors.
            return new JSONResponse(ctx, error, status);
        }
        catch (RuntimeException writeEx)
        {
            // If even the error can not be written, a minimal error JSON of message, type name and
            // status is built without the session.
            logger.error("Error writing the error of " + path, writeEx);
        }
        return JSONResponse.buildError(error.getMessage(), error.getClass().getSimpleName(), status);
    }

    private static JSONObject readJSON(HttpServletRequest req)
    {
        byte[] body = readBody(req);
        try
        {
            // An empty body becomes an empty object instead of a parse error, so a POST without a
            // body is a default submit.
            return body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        }
        catch (JSONException ex)
        {
            // Malformed JSON is the client's error, so the answer is 400.
            throw new HTTPResponseError("The request body is not a JSON object: " + ex.getMessage(), ex, 400);
        }
    }

    private static byte[] readBody(HttpServletRequest req)
    {
        // The request stream is closed once it has been read.
        try (InputStream in = req.getInputStream())
        {
            return StreamUtils.readAll(in);
        }
        catch (IOException ex)
        {
            throw new HTTPResponseError("Can not read the request body", ex, 400);
        }
    }

    private static void writeResponse(Response response, HttpServletResponse resp) throws IOException
    {
        // Status and headers are set before any body bytes, since the container may commit them
        // with the first write.
        resp.setStatus(response.getResponseCode());
        for (Map.Entry<String, String> header : response.getHeaders().entrySet())
        {
            resp.setHeader(header.getKey(), header.getValue());
        }
        byte[] body;
        // JSON and page text are encoded as UTF-8, with that charset named in the content type.
        // Any other response is taken to be a ProxiedResponse and is sent as bytes under its own
        // type.
        if (response instanceof JSONResponse)
        {
            resp.setContentType(response.getMimeType() + ";charset=UTF-8");
            body = ((JSONResponse) response).getJson().toString().getBytes(StandardCharsets.UTF_8);
        }
        else if (response instanceof DisplayScreenResponse)
        {
            resp.setContentType(response.getMimeType() + ";charset=UTF-8");
            body = ((DisplayScreenResponse) response).getContent().getBytes(StandardCharsets.UTF_8);
        }
        else
        {
            resp.setContentType(response.getMimeType());
            body = StreamUtils.readAll(((ProxiedResponse) response).getContent());
        }
        // The length is taken from the encoded bytes, not the text, so multi-byte characters are
        // counted correctly.
        resp.setContentLength(body.length);
        try (OutputStream out = resp.getOutputStream())
        {
            out.write(body);
        }
    }
}
