/*
 * Holds the device's single interview runtime. It builds rulebases from policy model bytes,
 * starts, resumes or quietly restores sessions, answers rule questions without an interview, and
 * passes interview events out to registered listeners. Starting or resuming makes the new session
 * context the active one returned by getSessionContext, which the pages and the fire methods read,
 * while headless restores and answers never touch it. Every event method walks the listener list
 * in order and stops at the first listener that throws, rethrowing the failure as an
 * IllegalStateException. Resources come from the class path through the loader nested at the end.
 */
package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.mobile.error.AnswerException;
import com.oracle.determinations.mobile.error.SessionDataImportException;
import com.oracle.determinations.mobile.error.SessionResumeException;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.platform.controller.local.AbstractMobileSessionContext;
import com.oracle.determinations.mobile.platform.controller.local.August2016MobileSessionContext;
import com.oracle.determinations.mobile.platform.util.FileResourceUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.mobile.platform.util.MobileSessionExporter;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The interview runtime of the device: it runs interviews of the policy models stored in the
 * local database (rulebases from their stored bytes, snapshots as checkpoints), holds the session
 * context of the interview on screen and tells the registered listeners about its events. The
 * application's interview resources (templates, configuration, messages) are read from the class
 * path under {@value #APP_RESOURCES_ROOT}.
 */
public class MobileApplicationContext extends ApplicationContext {

  /**
   * Root of the bundled interview resources; the loader's resource, template and config folders
   * all sit under it.
   */
  static final String APP_RESOURCES_ROOT = ".adf/META-INF/opa/interview";

  /** Where the page finds the application's static web resources. */
  public static String resourcesPath = APP_RESOURCES_ROOT + "/resources";

  /** Where the running interview's rulebase resources are written for the page. */
  public static String appResourcesPath = FileResourceUtils.getResourcesPath();

  /**
   * Created once when the class loads, and since the constructor is private this is the only
   * instance.
   */
  public static final MobileApplicationContext INSTANCE = new MobileApplicationContext();

  /**
   * Copy-on-write, so a listener may add or remove listeners while an event is being fired, and
   * that loop keeps the list it started with.
   */
  private final List<InterviewEventListener> listeners = new CopyOnWriteArrayList<InterviewEventListener>();

  /** The context of the interview on screen; null before the first interview. */
  private volatile AbstractMobileSessionContext sessionContext;

  private MobileApplicationContext() {
    // Resources are read through the class path loader below, with a fresh plugin registry.
    super(null, new ClassPathResourceLoader(), new PluginRegistry(), "en-US");
  }

  // Interviews

  public InterviewSession startInterview(String policyModelId, byte[] policyModelData) {
    // A failure in startNewSession leaves the previous context active, because started is only
    // reached afterwards.
    AbstractMobileSessionContext context = newSessionContext(policyModelId);
    context.startNewSession(loadRulebase(policyModelId, policyModelData), getDeviceLocale());
    return started(context);
  }

  public InterviewSession startInterview(String policyModelId, byte[] policyModelData, String seedData)
    throws SessionDataImportException, XMLStreamException {
    AbstractMobileSessionContext context = newSessionContext(policyModelId);
    // Same steps, with the seed data imported into the new session; an import failure is thrown
    // before the context becomes active.
    context.startNewSession(loadRulebase(policyModelId, policyModelData), getDeviceLocale(), seedData);
    return started(context);
  }

  /**
   * Resumes an interview from its snapshot. Any failure to restore it, including a policy model
   * that can no longer be read, is a SessionResumeException.
   */
  public InterviewSession resumeInterview(String policyModelId, byte[] policyModelData, byte[] sessionSnapshot)
    throws SessionResumeException {
    try {
      // Passing null as the load-after-submit data resumes the snapshot alone.
      return resumeInterview(policyModelId, policyModelData, sessionSnapshot, null);
    } catch (SessionDataImportException | XMLStreamException | RuntimeException ex) {
      Log.severe(this, ex);
      // The single message is String.valueOf of the cause's message, so a null message becomes the
      // text "null".
      throw new SessionResumeException(Collections.singletonList(String.valueOf(ex.getMessage())));
    }
  }

  /**
   * Resumes an interview from its snapshot, then applies the data returned after its submit, if
   * any.
   */
  public InterviewSession resumeInterview(String policyModelId, byte[] policyModelData, byte[] sessionSnapshot,
                                          String loadAfterSubmitData)
    throws SessionResumeException, SessionDataImportException, XMLStreamException {
    // Parsed first, so a model that cannot be read leaves the active context untouched.
    InterviewRulebase rulebase = loadRulebase(policyModelId, policyModelData);
    AbstractMobileSessionContext context = newSessionContext(policyModelId);
    // The context is the active one before the restore, as the restore tells the listeners about
    // the resumed interview through it.
    this.sessionContext = context;
    context.resumeSession(rulebase, sessionSnapshot, loadAfterSubmitData, getDeviceLocale());
    // No onStartInterview event is fired for a resume.
    return new InterviewSession(context.getInterviewSession(), context);
  }

  /**
   * Restores a snapshot into a session of its own, away from the interview on screen and without
   * telling the listeners, for example to make an assessment's submit data again.
   */
  public InterviewSession headlessRestoreSession(String policyModelId, byte[] policyModelData, byte[] sessionSnapshot)
    throws SessionDataImportException, XMLStreamException {
    InterviewRulebase rulebase = loadRulebase(policyModelId, policyModelData);
    AbstractMobileSessionContext context = new August2016MobileSessionContext(this);
    context.setUnencodedRulebaseName(policyModelId);
    // The device locale is narrowed to the nearest one the rulebase supports before the checkpoint
    // is loaded.
    String locale = AbstractMobileSessionContext.getSupportedLocale(getDeviceLocale(), rulebase);
    RestoredSession restored = loadCheckpoint(rulebase, locale, new ByteArrayInputStream(sessionSnapshot));
    // The messages of all restore errors go into one SessionDataImportException, and no partly
    // restored session is returned.
    if (!restored.getErrors().isEmpty()) {
      List<String> messages = new ArrayList<String>();
      for (com.oracle.determinations.interview.engine.data.error.Error error : restored.getErrors()) {
        messages.add(error.getMessage());
      }
      throw new SessionDataImportException(messages);
    }
    // The resource manager is taken from the restored rulebase.
    context.setInterviewSession(restored.getSession(), getResourceManager(rulebase));
    // The goal state is set from the restored goal, so the returned session is positioned where
    // the snapshot was taken.
    context.setCurrentGoalState(restored.getGoal().getGoalState());
    return new InterviewSession(restored.getSession(), context);
  }

  /**
   * The session context of the interview on screen.
   */
  public AbstractMobileSessionContext getSessionContext() {
    return this.sessionContext;
  }

  private AbstractMobileSessionContext newSessionContext(String policyModelId) {
    // Every interview context here is an August2016MobileSessionContext named by the policy model
    // id.
    AbstractMobileSessionContext context = new August2016MobileSessionContext(this);
    context.setUnencodedRulebaseName(policyModelId);
    return context;
  }

  private InterviewSession started(AbstractMobileSessionContext context) {
    // Set before firing, so a listener that calls getSessionContext sees the new interview.
    this.sessionContext = context;
    InterviewSession session = new InterviewSession(context.getInterviewSession(), context);
    fireOnStartInterview(session);
    return session;
  }

  private static InterviewRulebase loadRulebase(String policyModelId, byte[] policyModelData) {
    // The rulebase is parsed again from the bytes on every call, since this class keeps no cache.
    return new InterviewRulebase(policyModelId, policyModelId, new ByteArrayInputStream(policyModelData));
  }

  /**
   * The device's language, e.g. "en-US"; a session takes the nearest locale its rulebase has.
   */
  private static String getDeviceLocale() {
    return Locale.getDefault().toLanguageTag();
  }

  // Answers without an interview

  /**
   * Describes the data an answer takes: per entity, the attributes no rule concludes, each with the
   * element its value is written in, e.g.
   * {@code <input-data-definition policy-model="P"><entity id="global"><attribute id="age" type="number-val"/></entity></input-data-definition>}.
   */
  public String getInputDataDefinition(String policyModelId, byte[] policyModelData) throws AnswerException {
    try {
      InterviewRulebase rulebase = loadRulebase(policyModelId, policyModelData);
      StringWriter out = new StringWriter();
      XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
      writer.writeStartDocument();
      writer.writeStartElement("input-data-definition");
      writer.writeAttribute("policy-model", policyModelId);
      // Every entity gets an element, even one whose attributes are all concluded by rules.
      for (Entity entity : rulebase.getRulebase().getEntities()) {
        writer.writeStartElement("entity");
        writer.writeAttribute("id", entity.getName());
        for (Attribute attribute : entity.getAttributes()) {
          // An attribute proven by a rule or a script is concluded rather than entered, so it is
          // left out.
          if (attribute.getProvingRule() == null && attribute.getProvingScript() == null) {
            writer.writeEmptyElement("attribute");
            writer.writeAttribute("id", attribute.getName());
            // The type is the XML element name for the attribute's value type, such as number-val
            // in the example above.
            writer.writeAttribute("type", AttributeValueXmlUtils.getTypeXmlElement(attribute.getValueType()));
          }
        }
        writer.writeEndElement();
      }
      writer.writeEndElement();
      writer.writeEndDocument();
      writer.close();
      return out.toString();
    } catch (XMLStreamException | RuntimeException ex) {
      // Any parse or write failure surfaces as one AnswerException wrapping the cause.
      throw new AnswerException(ex);
    }
  }

  /**
   * Answers from input session data, without an interview: the data goes into a new session, the
   * rules run, and the session data comes back with what they concluded, in the session-data form
   * MobileSessionExporter writes.
   *
   * @param language the language of the answer's text, e.g. "en-US"; the nearest locale of the
   *        policy model is taken
   */
  public String getAnswer(String policyModelId, byte[] policyModelData, String inputDataXml, String language)
    throws AnswerException {
    try {
      InterviewRulebase rulebase = loadRulebase(policyModelId, policyModelData);
      // The locale comes from the caller's language, not from the device.
      String locale = AbstractMobileSessionContext.getSupportedLocale(language, rulebase);
      // Built directly on the engine with this context's plugin registry; it belongs to no session
      // context and fires no events.
      com.oracle.determinations.interview.engine.InterviewSession session =
        new com.oracle.determinations.interview.engine.InterviewSession(rulebase, locale, getPluginRegistry(), null, null, null);
      try {
        // The inner try makes sure the session is destroyed whether the import, the rules or the
        // export fails.
        AbstractMobileSessionContext.importSessionDataXMLIntoSession(session, new StringReader(inputDataXml));
        StringWriter out = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        MobileSessionExporter.writeSessionData(writer, session.getDefaultGoal(), true, false);
        writer.close();
        return out.toString();
      } finally {
        session.destroy();
      }
    } catch (SessionDataImportException ex) {
      // Import problems keep their list of messages, while other failures are wrapped whole.
      throw new AnswerException(ex.getErrorMessages());
    } catch (XMLStreamException | RuntimeException ex) {
      throw new AnswerException(ex);
    }
  }

  // Interview events

  public void addInterviewEventListener(InterviewEventListener listener) {
    // The same listener added twice is called twice for each event.
    this.listeners.add(listener);
  }

  public void removeInterviewEventListener(InterviewEventListener listener) {
    // Removes one occurrence; a listener that is not registered is ignored.
    this.listeners.remove(listener);
  }

  public void fireOnStartInterview(InterviewSession session) {
    // Listeners run in the order they were added, and a listener that throws stops the later ones
    // from hearing this event.
    for (InterviewEventListener listener : this.listeners) {
      try {
        listener.onStartInterview(session);
      } catch (Exception ex) {
        throw failed("onStartInterview", ex);
      }
    }
  }

  /**
   * Tells the listeners that the interview on screen was resumed.
   */
  public void fireOnResumeInterview() {
    // Built from the active context, so an interview must have been started or resumed first.
    InterviewSession session = currentSession();
    for (InterviewEventListener listener : this.listeners) {
      try {
        listener.onResumeInterview(session);
      } catch (Exception ex) {
        throw failed("onResumeInterview", ex);
      }
    }
  }

  public void fireBeforeRenderScreen(InterviewScreen screen) {
    // Each event builds one wrapper around the engine screen and the active context, and hands the
    // same object to every listener.
    com.oracle.determinations.mobile.model.InterviewScreen mobileScreen =
      new com.oracle.determinations.mobile.model.InterviewScreen(screen, this.sessionContext);
    for (InterviewEventListener listener : this.listeners) {
      try {
        listener.beforeRenderScreen(mobileScreen);
      } catch (Exception ex) {
        throw failed("beforeRenderScreen", ex);
      }
    }
  }

  /**
   * Tells the listeners that the data of a screen was submitted.
   */
  public void fireOnDataChange(InterviewScreen screen) {
    com.oracle.determinations.mobile.model.InterviewScreen mobileScreen =
      new com.oracle.determinations.mobile.model.InterviewScreen(screen, this.sessionContext);
    for (InterviewEventListener listener : this.listeners) {
      try {
        listener.onDataChange(mobileScreen);
      } catch (Exception ex) {
        throw failed("onDataChange", ex);
      }
    }
  }

  /**
   * Tells the listeners that the interview was submitted; its submit is pending.
   */
  public void fireOnInterviewSubmit(InterviewSession session) {
    for (InterviewEventListener listener : this.listeners) {
      try {
        listener.onInterviewSubmit(session);
      } catch (Exception ex) {
        throw failed("onInterviewSubmit", ex);
      }
    }
  }

  /**
   * Hands the listeners a checkpoint of the interview on screen at the goal it moves on to.
   */
  public void fireOnCheckpoint(String goalState) {
    // The checkpoint is generated once, before the loop, and every listener receives the same
    // array.
    byte[] checkpoint = this.sessionContext.generateCheckpoint(goalState);
    for (InterviewEventListener listener : this.listeners) {
      try {
        listener.onCheckpoint(checkpoint);
      } catch (Exception ex) {
        throw failed("onCheckpoint", ex);
      }
    }
  }

  public void fireOnRestart() {
    for (InterviewEventListener listener : this.listeners) {
      try {
        listener.onRestart();
      } catch (Exception ex) {
        throw failed("onRestart", ex);
      }
    }
  }

  /**
   * Tells the listeners that the interview was left for the URL, e.g. a screen's redirect after
   * submit.
   */
  public void fireOnExit(String url) {
    // The URL is passed on as given, for example a redirect location from a submit result.
    for (InterviewEventListener listener : this.listeners) {
      try {
        listener.onExit(url);
      } catch (Exception ex) {
        throw failed("onExit", ex);
      }
    }
  }

  private InterviewSession currentSession() {
    // A new wrapper is built on each call.
    return new InterviewSession(this.sessionContext.getInterviewSession(), this.sessionContext);
  }

  /**
   * A listener's failure stops the event: the page reports it.
   */
  private IllegalStateException failed(String event, Exception ex) {
    // Returned rather than thrown, so each caller writes throw, which lets the compiler see that
    // the loop ends there; the cause is logged first.
    Log.severe(this, ex);
    return new IllegalStateException("Interview event " + event + " failed: " + ex.getMessage(), ex);
  }

  /**
   * The application's interview resources, from the class path.
   */
  private static final class ClassPathResourceLoader extends ApplicationResourceLoader {

    ClassPathResourceLoader() {
      super(true, APP_RESOURCES_ROOT + "/resources", APP_RESOURCES_ROOT + "/templates", APP_RESOURCES_ROOT + "/config");
    }

    @Override
    protected InputStream getFile(String path) {
      // Looks up the path with the current thread's context class loader.
      InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
      if (in == null) {
        // A missing resource raises an error; the base loader never receives a null stream.
        throw new MissingResourceError("Resource not found: " + path);
      }
      return in;
    }

    /**
     * Class path resources do not change while the app runs.
     */
    @Override
    protected long getLastModified(String path) {
      // The same value on every call, for every path.
      return 0;
    }
  }
}
