/*
 * Wraps one rule Session for a single interview and is the entry point through which screen
 * submissions and user data reach it. Callers open a transaction with beginTransaction, apply data
 * through setData or setDynamicScreenData (or use submit, which wraps setData in its own
 * transaction and commits only on success), and each setter runs Session.think and gathers errors,
 * warnings and events from the shared inferencingListener into a TransactionResult. Private
 * helpers set attribute values, relationships, signatures and uploads, turning engine exceptions
 * into result errors instead of letting them escape. The class also builds form, signature and
 * transcript attachments for a screen and caches relevance data keyed by the session state count.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EventRule;
import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.engine.FilenameSanitiser;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.UploadStorageAntiVirusHandler;
import com.oracle.determinations.engine.UploadStorageHandler;
import com.oracle.determinations.engine.UploadStorageHandlerLocal;
import com.oracle.determinations.engine.exceptions.AntiVirusThreatDetectedException;
import com.oracle.determinations.engine.exceptions.InferredEnumValueException;
import com.oracle.determinations.engine.exceptions.InvalidFileExtensionException;
import com.oracle.determinations.engine.exceptions.MaxUploadExceededException;
import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.engine.exceptions.TemporalOrderingException;
import com.oracle.determinations.engine.exceptions.UnknownRulebaseException;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.interview.InterviewAttachmentType;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttachmentAntiVirusThreatError;
import com.oracle.determinations.interview.engine.data.error.AttachmentEmptyError;
import com.oracle.determinations.interview.engine.data.error.AttachmentExceedsLimitError;
import com.oracle.determinations.interview.engine.data.error.AttachmentFileLimitExceeded;
import com.oracle.determinations.interview.engine.data.error.AttachmentNotAllowedError;
import com.oracle.determinations.interview.engine.data.error.AttachmentsExceedLimitError;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.AttributeValueResetError;
import com.oracle.determinations.interview.engine.data.error.AttributeValueTypeError;
import com.oracle.determinations.interview.engine.data.error.ContainmentHierarchyError;
import com.oracle.determinations.interview.engine.data.error.DuplicateEntityInstanceError;
import com.oracle.determinations.interview.engine.data.error.EntityInstanceCreationError;
import com.oracle.determinations.interview.engine.data.error.EntityInstanceDeleteError;
import com.oracle.determinations.interview.engine.data.error.InvalidLocationDataError;
import com.oracle.determinations.interview.engine.data.error.InvalidRelationshipInstanceError;
import com.oracle.determinations.interview.engine.data.error.InvalidValueChangeWarning;
import com.oracle.determinations.interview.engine.data.error.MissingAttachmentError;
import com.oracle.determinations.interview.engine.data.error.MissingValueError;
import com.oracle.determinations.interview.engine.data.error.RuleScriptError;
import com.oracle.determinations.interview.engine.data.error.ScreenDataError;
import com.oracle.determinations.interview.engine.data.error.SignatureBlankError;
import com.oracle.determinations.interview.engine.data.error.ThinkError;
import com.oracle.determinations.interview.engine.data.error.UnknownAttributeError;
import com.oracle.determinations.interview.engine.data.error.UnknownEntityError;
import com.oracle.determinations.interview.engine.data.error.UnknownEntityInstanceError;
import com.oracle.determinations.interview.engine.data.error.UnknownRelationshipError;
import com.oracle.determinations.interview.engine.data.error.UnknownUploadGroupError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.event.RuleEvent;
import com.oracle.determinations.interview.engine.data.local.InterviewInferencingEventListener;
import com.oracle.determinations.interview.engine.data.model.InstanceIdentifierType;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.docgen.DocGenUtils;
import com.oracle.determinations.interview.engine.docgen.DocumentTemplate;
import com.oracle.determinations.interview.engine.exceptions.ControlStateLoopException;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.exceptions.InterviewDataException;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionCreatedEvent;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionDestroyedEvent;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.instrumentation.InterviewSessionInstrumentationPlugin;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.InterviewRelevanceData;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.RelevanceData;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReadOnlyAttributeControl;
import com.oracle.determinations.interview.engine.screens.ReadOnlyRelationshipControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.FormAttachmentTemplate;
import com.oracle.determinations.interview.engine.screens.template.RelationshipControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.SignatureAttachmentTemplate;
import com.oracle.determinations.interview.engine.screens.template.TranscriptAttachmentTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONStringer;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the rule session and interview state for a single interview of the
 * set of rules represented by an {@link InterviewRulebase}, and applies screen
 * and user data to it.
 */
public class InterviewSession implements InstrumentationDispatchContainer {

	/**
	 * Rule-processing and data-loading failures are logged through this named logger, while
	 * general diagnostics go to logger below.
	 */
	private final static Logger hubLog = LogManager.getLogger("OPAHubLogger");
	private final static Logger logger = LogManager.getLogger(InterviewSession.class);
	/**
	 * Upper bound on re-think passes in setDynamicScreenData; once the loop counter reaches it, a
	 * ControlStateLoopException is thrown instead of looping further.
	 */
	private final static int MAX_LOOPS = 20000;
	private final String locale;
	private final InterviewRulebase iRulebase;
	/**
	 * Registered on the rule session in the constructor and cleared just before each think in the
	 * setters, so the errors, warnings, events and value-reset events it holds afterwards belong
	 * to that setter's think.
	 */
	private final InterviewInferencingEventListener inferencingListener = new InterviewInferencingEventListener();
	/**
	 * Screen IDs recorded by markScreenVisited; being a set, a revisited screen adds nothing.
	 */
	private final HashSet<String> visitedScreens = new HashSet<>();
	/**
	 * Receives the instrumentation plugins found in the constructor and is handed out by
	 * getInstrumentationDispatcher, through which InstrumentationUtils logs the created and
	 * destroyed events.
	 */
	private final transient InstrumentationDispatcher instrumentationPlugin = new InstrumentationDispatcher();
     
	private ScreenService screenService; 
    private Session session;
    /**
     * Cached result of generateRelevanceData, valid only while its recorded session state count
     * matches the session's; rollbackTransaction sets it back to null.
     */
    private InterviewRelevanceData relevanceData = null;
    /**
     * Supplies the single-file and total attachment limits, in megabytes, used by the upload,
     * signature and total-size checks.
     */
    private final RuntimeConfigurationProperties configProperties;
    
    /**
     * Creates and initializes a new {@code InterviewSession}, given the
     * {@code InterviewRulebase}, locale code, plugin registry, configuration
     * provider and initial user data.
     * 
     * @param iRulebase
     *			the <em>interview rulebase</em> on which the interview session
     *      is based
     * @param locale
     * 			the locale of the session
     * @param plugins
     * 			the registry from which the <em>interview session</em> plugins
     * 			are instantiated for this session
     * @param configProvider
     * 			the optional configuration provider that supplies the runtime
     * 			configuration, file store and virus scanner
     * @param data
     * 			the optional initial user data, including entity instances, attribute
     * 			values, uploads and signatures for the interview session
     * @param queryHandler
     * 			an optional external entity handler to be used by the rule session
     */
	public InterviewSession(InterviewRulebase iRulebase, String locale, final PluginRegistry plugins, final RuntimeConfigurationProvider configProvider, final InterviewUserData data, final ExternalEntityHandler queryHandler) {
		// The locale is checked before anything else is built, so an unsupported locale fails
		// without creating a rule session, storage handler or plugins.
		if (!iRulebase.supportsLocale(locale)) {
			throw new com.oracle.determinations.interview.engine.exceptions.InvalidLocaleException(locale);
		}
	
		// Without a provider an empty properties object is used, so the attachment limit getters
		// still have an object to read from.
		configProperties = configProvider != null ? configProvider.getRuntimeConfiguration() : new RuntimeConfigurationProperties();
		
		this.iRulebase = iRulebase;
		this.locale = locale;
		
		// Uploads use the provider's file store when there is one; when a virus scanner is also
		// supplied it wraps that handler, and setAttachments reports the
		// AntiVirusThreatDetectedException it can raise as an attachment threat error.
		UploadStorageHandler storageHandler = new UploadStorageHandlerLocal(configProvider != null ? configProvider.getFileStore() : null);
		if (configProvider != null && configProvider.getVirusScanner() != null) 
		{
			storageHandler = new UploadStorageAntiVirusHandler(configProvider.getVirusScanner(), storageHandler);
		}	
			
		logger.debug("Creating new session");
		// The listener is attached before any data is loaded, so the initial submit below already
		// reports its think output through it.
		this.session = new Session(iRulebase.getRulebase(), locale, storageHandler, queryHandler);
		this.session.getGlobalEntityInstance().setName("global");
		this.session.addInferencingListener(inferencingListener); 
		
		this.screenService = new ScreenService(this);
		
		// Each plugin is created with register args that refer to this session. Only plugins
		// implementing InterviewSessionInstrumentationPlugin are attached; pluginTypes counts the
		// kinds a plugin matched, and a count of zero marks it as unrecognised, which is logged
		// and otherwise ignored.
		final List<InterviewSessionPlugin> sessionPlugins = plugins.instantiatePlugins(InterviewSessionPlugin.class,
					new com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs(this), true);
		for (final InterviewSessionPlugin pluginObject : sessionPlugins) {
			int pluginTypes = 0;
			final Class<?> pluginClass = pluginObject.getClass();
			if (InterviewSessionInstrumentationPlugin.class.isAssignableFrom(pluginClass)){
				this.instrumentationPlugin.registerInstrumentationPlugin(
						(InterviewSessionInstrumentationPlugin) pluginObject);
				logger.info("Instrumentation plugin ( " + this.instrumentationPlugin.getClass().toString() + " ) found - attaching to session."); 
				pluginTypes++;
			} 
			
			if (pluginTypes == 0){
				logger.log(Level.WARN, "An unrecognised plugin of " + pluginClass.toString() + " was registered against interview engine session - ignoring."); 
			}
		}
		
		// Initial data goes through submit, so it runs in its own transaction, committed only when
		// the result succeeds and rolled back otherwise. Every error and warning is logged with
		// the rulebase identifier first, so they stay visible even though the failing result also
		// travels inside the thrown exception.
		if (data != null) {
			TransactionResult result = submit(data);
			for (com.oracle.determinations.interview.engine.data.error.Error e : result.getErrors()) {			
				logger.error("Load data error on create session for policy model \"" + iRulebase.getIdentifier() + "\": " + e.getMessage());
			}
			for (com.oracle.determinations.interview.engine.data.error.Warning w : result.getWarnings()) {
				logger.warn("Load data warning on create session for policy model \"" + iRulebase.getIdentifier() + "\": " + w.getMessage());
			}
			if (!result.isSuccess()) {
				throw new com.oracle.determinations.interview.engine.exceptions.InterviewSessionException("Can not create session due to data loading errors.", result);
			}
		}
		
		// A final think runs whether or not data was supplied, so the session starts with its
		// inferred values computed; the created event is logged only after construction has got
		// this far.
		logger.debug("New session think");
		this.session.think();
		InstrumentationUtils.log(this, this, new InterviewSessionCreatedEvent(this));
    }

	/**
	 * Retrieves the relevance data associated with the current session 
	 * state. If relevance data is already present and the rule session state 
	 * count has not changed, the current relevance data is returned, otherwise 
	 * new relevance data is generated from the goal attributes of the 
	 * <b>Interview Rulebase</b> on which this session is based.
	 * 
	 * @see InterviewRelevanceData 
	 * 
	 * @return
	 * 		the {@code InterviewRelevanceData} instance
	 */
	public InterviewRelevanceData generateRelevanceData() {
		// The cache is rebuilt when absent or when the session state count differs from the one it
		// was built at; for example data built at state count 5 is reused while the session stays
		// at 5 and rebuilt once the count differs.
		if (this.relevanceData == null || this.relevanceData.getSessionStateCount() != this.session.getStateCount())
			this.relevanceData = new RelevanceData(this, this.iRulebase.getGoalAttributes());
		return this.relevanceData;
	}
	
	/**
	 * Returns the value indicating whether the Interview Rulebase on which
	 * this {@code InterviewSession} instance is based uses the JSON interview.<p>
	 * This method delegates to {@linkplain InterviewRulebase#useJSONInterview}.
	 * @return
	 *			{@code true} if the JSON interview is used, otherwise {@code false}
	 */
	public boolean useJSONInterview() {
		return this.iRulebase.useJSONInterview();
	}
	
	/**
	 * Returns the underlying rule {@linkplain Session} of this interview session.
	 * @return
	 * 		the {@code Session} instance
	 *
	 */
	public Session getRuleSession() {
		return this.session; 
	}

	/**
	 * Creates an {@linkplain InterviewGoal} object for the 
	 * <em>default screen order</em> of the <em>interview rulebase</em> 
	 * in the locale of this session.
	 * 
	 * @return
	 * 		the newly created {@code InterviewGoal} object
	 * @see InterviewRulebase#getDefaultScreenOrder
	 */
	public InterviewGoal getDefaultGoal() {
		return InterviewGoal.getGoal(this, this.iRulebase.getDefaultScreenOrder(this.locale));
	}

	/**
	 * Returns the locale of the {@code InterviewSession}.
	 * @return
	 * 			the value of this session instance's `locale` field
	 */
	public String getLocale() {
		return this.locale; 
	}
	
	/**
	 * Retrieves the formatter object for the interview session.
	 * @return
	 * 		the {@code Formatter} instance associated with the interview session
	 */
	public Formatter getFormatter() {
		return this.session.getFormatter();
	}
	
	/**
	 * Returns the default timezone object associated with the rulebase.
	 * 
	 * @see Rulebase#getTimeZone
	 * 
	 * @return
	 * 			the default timezone
	 */
	public TimeZone getTimeZone() {
		return this.iRulebase.getRulebase().getTimeZone(); 
	}

	/**
	 * Advances the interview to the next state, given an initial goal, returning
	 * a new interview goal object representing the next state.
	 * 
	 * @param goal
	 * 		the initial <em>interview goal</em> from which the state machine should advance
	 * @return
	 * 		the goal for the next state
	 * @see InterviewGoal
	 */
    public InterviewGoal next(InterviewGoal goal) { 
        // A fresh goal is built for this session from the passed goal's state, and its next state
        // is computed using the rulebase's random-access flag.
        InterviewGoal g = InterviewGoal.getGoalFromState(this, goal.getGoalState());
        return g.getNextState(this.isRandomAccessInterview());
    }
    
    /**
     * Returns the {@linkplain InterviewRulebase} instance with which this session
     * was initialized.
     * 
     * @return
     * 		the `Interview Rulebase` instance on which the interview session is based
     */
    public InterviewRulebase getRulebase(){
        return this.iRulebase; 
    }

    /**
     * Returns the {@linkplain ScreenService} object associated with this session.
     * 
     * @return the {@link ScreenService}
     * @see ScreenService
     */
    public ScreenService getScreenService(){
        return this.screenService; 
    }
    
	/** 
	 * Creates a snapshot of this session together with the current goal and 
	 * the optional client application data.
	 * 
	 * @param goal the current <em>interview goal</em>
	 * @param appData optional client application data to be stored 
	 *                	in the checkpoint
	 * @return the checkpoint data
	 */
    public byte[] createCheckpoint(InterviewGoal goal, JSONObject appData) {
        return SessionPersister.snapshotSession(goal, this, appData);
    }
    
    /**
     * Returns the set of identifiers of the screens previously visited 
     * as part of the interview for the current session.
     * @return 
     * 		a {@code HashSet<String>} containing the visited screen IDs
     */
    public HashSet<String> getVisitedScreens(){
    	// The live set is returned, so changes made by the caller affect what hasVisitedScreen
    	// reports.
    	return this.visitedScreens; 
    }
	
    /** 
     * Marks the screen having the specified screen ID as having been 
     * visted as part of the current interview.
     * @param screenId the screen ID
     */
    public void markScreenVisited(String screenId){
    	this.visitedScreens.add(screenId); 
    }
    
    /** 
     * Returns a boolean flag indicating whether the <em>interview screen</em> 
     * having the specified ID has been visited as part of the current interview 
     * session.
	 *
     * @param screenId the screen ID
     * @return <tt>true</tt> if a screen having the specified screen ID has 
     * been visited by the current interview session; otherwise <tt>false</tt>
     *
     */
    public boolean hasVisitedScreen(String screenId){
    	return this.visitedScreens.contains(screenId); 
    }
    
    /**
     * Generates the document having the specified document ID, document type and 
     * entity instance, and returns the generated document's contents as a 
     * buffered resource.
     * 
     * @param documentId 	the document ID
     * @param documentType	the document type (the generated document's <em>format</em>)
     * @param entityInstance the entity instance
     * 
     * @return a buffered resource with the generated document's content
     * @throws DocumentGenerationException if no document with the ID exists
     * @see DocGenUtils#generateDocument
     */
    public BufferedResource generateDocument(String documentId, String documentType, EntityInstance entityInstance) {
		// The lookup uses the registry for this session's locale; an unknown ID raises
		// DocumentGenerationException before any generation starts.
		DocumentTemplate template = this.iRulebase.getDocumentRegistry(this.getLocale()).getDocumentById(documentId);
		if (template == null) {
			throw new DocumentGenerationException(documentId, "document does not exist");
		}
		return DocGenUtils.generateDocument(this, template, documentType, entityInstance);
	}
    
	/**
	 * Returns the form, signature and transcript attachments to be submitted 
	 * with the specified <em>Interview Screen</em>, including only the 
	 * attachments whose attach condition holds, with their content.
	 * 
	 * @param screen 
	 * 			the <em>Interview Screen</em> to collect attachments for
	 * @return
	 * 			the generated list of {@linkplain InterviewAttachment} instances
	 */
	public List<InterviewAttachment> generateScreenSubmitFiles(final InterviewScreen screen) {
		return generateScreenSubmitFiles(screen, false, true);
	}
	
	/**
	 * Returns the form, signature and transcript attachments to be submitted 
	 * with the specified <em>Interview Screen</em>.
	 * 
	 * @param screen 
	 * 			the <em>Interview Screen</em> to collect attachments for
	 * @param all 
	 * 			if {@code true}, attachments whose attach condition does not hold 
	 * 			are included as well (with the attach flag unset); otherwise only 
	 * 			the attachments to be attached are included
	 * @param includeContent
	 * 			if {@code true}, the attachment content is generated and forms 
	 * 			for which no content could be generated are left out; if 
	 * 			{@code false}, no content is included
	 * @return
	 * 			the generated list of {@linkplain InterviewAttachment} instances
	 */
	public List<InterviewAttachment> generateScreenSubmitFiles(final InterviewScreen screen, final boolean all, final boolean includeContent) {
		// Attachments are gathered in three passes, forms, then signatures, then transcripts, and
		// returned in that order.
		final List<InterviewAttachment> attachments = new ArrayList<>();
		
		// Used to keep track of names per entity instance.
		final HashMap<String, List<String>> fileNamesByAttachmentID = new HashMap<>();
		
		// Used to hold form document content generated once per document within (and across) entity instances.
		final HashMap<String, byte[]> formDataByKey = new HashMap<>();
		
		// One form template can yield many attachments: one per instance of its target entity,
		// times one per document instance that DocGenUtils finds for that owner.
		for (final FormAttachmentTemplate formTemplate : screen.getFormsToAttach()) {
			final DocumentTemplate doc = this.iRulebase.getDocumentRegistry(this.getLocale()).getDocumentById(formTemplate.getDocumentId());
						
			final Entity targetEntity = formTemplate.getTargetEntity();
			
			final List<EntityInstance> attachmentInstances;
			final boolean legacy;
			
			// With a target entity every current instance of it is an owner; without one the
			// template is treated as legacy and the global instance is the only owner.
			if(targetEntity != null) {
				attachmentInstances = this.session.getEntityInstances(targetEntity);
				legacy = false;
			} else {
				// Legacy form attachment without a target entity: assume a single global attachment
				final EntityInstance globalEI = this.session.getGlobalEntityInstance();
				attachmentInstances = new ArrayList<>();
				attachmentInstances.add(globalEI);
				legacy = true;
			}
			
			for(final EntityInstance attachmentEI : attachmentInstances) {
				final List<EntityInstance> docInstances = DocGenUtils.getDocumentTemplateInstances(attachmentEI, doc);

				// attachmentID names the owner the file is attached to, while docEntityInstanceID
				// below names the instance the document is generated from; the two can differ.
				InterviewInstanceIdentifier attachmentID = new InterviewInstanceIdentifier(attachmentEI);
				
				for (final EntityInstance docEI : docInstances) 
				{
					InterviewInstanceIdentifier docEntityInstanceID = new InterviewInstanceIdentifier(docEI);
					
					// The attach condition is evaluated on the owning instance, not the document
					// instance, so every document instance under one owner shares the same
					// decision. A template without a condition attribute always attaches;
					// otherwise only a value of exactly Boolean.TRUE does, so false, unknown and
					// uncertain all leave attach unset.
					final boolean attach = formTemplate.getAttribute() == null || Boolean.TRUE.equals(RuleSessionUtils.evaluateAttribute(attachmentEI, formTemplate.getAttribute()));
					
					// With all set, forms whose condition does not hold are still listed, flagged
					// by setAttach(false) below.
					if (all || attach) 
					{
						String fileName;

						if (!legacy) {
							if(formTemplate.getFilename() != null && formTemplate.getFilename().length() > 0) {
								// A filename is specified, substitute any entities
								boolean contained = isContainedByEntity(targetEntity, doc.getEntity());
								fileName = SubstitutionUtils.getSubstitutedText(formTemplate.getFilename(), contained ? attachmentEI : docEI, FilenameSanitiser.getInstance());
							}
							else {
								// No filename is specified, use the document's output file name
								fileName = DocGenUtils.getOutputFileName(doc, formTemplate.getDocumentType());
							}
							
							// Only files that will really be attached reserve a name in the
							// per-owner registry, so entries listed only because all is set keep
							// their unsuffixed names and never push an attached file onto a
							// suffix.
							if(attach) {
								fileName = makeFileName(fileNamesByAttachmentID, fileName, attachmentID);
							}
						} else {
							// No attachment instance identifier, so the file is attached to the global instance
							attachmentID = null;
							
							fileName = DocGenUtils.getOutputFileName(doc, formTemplate.getDocumentType());
							
							if(attach) {
								// Legacy forms all share the registry key global, since
								// makeFileName maps a null identifier to it.
								fileName = makeFileName(fileNamesByAttachmentID, fileName, null);
							}
						}
							
						byte[] data = null;
						if (includeContent) 
						{
							// The key combines document type, document ID and document instance
							// name, so the same document for the same instance is generated once
							// per call even when several owners or templates reach it; two owners
							// that map to one document instance reuse the first generated bytes.
							final String key = String.format("%s:%s:%s", formTemplate.getDocumentType(), formTemplate.getDocumentId(), DocGenUtils.toEntityInstanceName(docEntityInstanceID));
							if (formDataByKey.containsKey(key)) 
							{
								data = formDataByKey.get(key);
							} 
							else 
							{
								// generateDocument throws DocumentGenerationException when the
								// document ID is not registered, which ends the whole call.
								BufferedResource stream = generateDocument(formTemplate.getDocumentId(), formTemplate.getDocumentType(), docEI);							
								if (stream != null) 
								{
									// Read all bytes off the buffered resource
									data = StreamUtils.readAll(stream.getContent());
									formDataByKey.put(key, data);
								}
								
							}
						}
						if (data == null && includeContent) 
						{
							// If include content was set and data is null there was an error
							continue;
						}
						
						// The display name is the file name without its last extension: form.pdf
						// becomes form, archive.tar.gz becomes archive.tar, and a name with no dot
						// is kept as it is.
						InterviewAttachment attachment = new InterviewAttachment(fileName, data, attachmentID, InterviewAttachmentType.Form);
						attachment.setName(fileName.lastIndexOf('.') < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf('.')));
						attachment.setDescription("Form auto generated by Intelligent Advisor.");
						attachment.setAttach(attach);
						attachment.setTemplate(formTemplate);
						attachment.setDocumentInstanceIdentifier(docEntityInstanceID);
						attachments.add(attachment);
					}
				}
			}
	    }
		
		// Signature attachments come only from instances of the template's entity that currently
		// hold a signature; instances without one are skipped whatever the condition.
		for (final SignatureAttachmentTemplate signatureTemplate : screen.getSignaturesToAttach()) {
			final Entity entity = signatureTemplate.getEntity();

			for (final EntityInstance instance : entity.getEntityInstances(this.session)) {
				final com.oracle.determinations.engine.UploadFile signature = instance.getSignature();
				if (signature != null) {
					final boolean attach = signatureTemplate.getAttribute() == null || Boolean.TRUE.equals(RuleSessionUtils.evaluateAttribute(instance, signatureTemplate.getAttribute()));
					if (all || attach) 
					{
						final InterviewInstanceIdentifier id = new InterviewInstanceIdentifier(instance);
						
						String fileName;
						// A non-empty template filename is substituted against the signing
						// instance through the filename sanitiser; an empty or missing one falls
						// back to the name stored with the signature.
						if(signatureTemplate.getFilename() != null && signatureTemplate.getFilename().length() > 0) {
							fileName = SubstitutionUtils.getSubstitutedText(signatureTemplate.getFilename(), instance, FilenameSanitiser.getInstance());
						} else {
							// Use name provided in the signature attachment
							fileName = signature.getFileName();
						}

						// Signatures share the name registry with the forms above, so a signature
						// named like an attached form of the same owner gets a numbered suffix.
						if(attach) {
							fileName = makeFileName(fileNamesByAttachmentID, fileName, id);
						}

						// Without includeContent the attachment carries null data, while its name,
						// owner and flags are still set.
						InterviewAttachment attachment = new InterviewAttachment(fileName, includeContent ? signature.getData() : null, id, InterviewAttachmentType.Signature);
						attachment.setAttach(attach);
						attachment.setTemplate(signatureTemplate);
						
						attachments.add(attachment);
					}
				}
			}
		}
		
		// Transcripts come from the screen template's transcript entries; one attachment is
		// produced per instance of each entry's entity whose condition holds, or per instance when
		// all is set.
		for (final TranscriptAttachmentTemplate templ : screen.getTemplate().getTranscriptAttachmentTemplateInfo()) 
		{
			for (final EntityInstance inst : templ.getEntity().getEntityInstances(session)) 
			{
				final boolean attach = templ.getAttribute() == null || Boolean.TRUE.equals(RuleSessionUtils.evaluateAttribute(inst, templ.getAttribute()));
				
				if (all || attach) 
				{
					InterviewInstanceIdentifier id = new InterviewInstanceIdentifier(inst);
					// Transcript names are not passed through makeFileName, so they keep the name
					// the template derives from the rulebase name and are not suffixed.
					String fileName = templ.getFilename(getRulebase().getName());				
					byte[] data = null;
					
					if (includeContent) {
						// Generate transcript JSON
						JSONStringer jw = new JSONStringer();
						// The transcript call takes the session, not the loop instance, and its
						// JSON text is encoded as UTF-8 bytes.
						SessionTranscriptWriter.writeTranscript(jw, this, new java.util.ArrayList<>(0), "12.2.21");						
						data = jw.toString().getBytes(StandardCharsets.UTF_8);
					}
					InterviewAttachment attachment = new InterviewAttachment(fileName, data, id, InterviewAttachmentType.Transcript);
					attachment.setAttach(attach);
					attachment.setTemplate(templ);
					attachment.setDescription("Transcript auto generated by Intelligent Advisor.");
					
					attachments.add(attachment);
				}
			}
		}
		
		return attachments;
	}

	/**
	 * Walks from entity up its parent chain until the global entity, returning true as soon as
	 * testEntity is met; with a chain member, household, global, testing household gives true, and
	 * an entity outside the chain gives false once global is reached. Because the global entity
	 * itself is compared, testing global gives true for any entity.
	 */
	private boolean isContainedByEntity(Entity entity, Entity testEntity) {
		if(entity == testEntity) {
			return true;
		}
		
		Entity runEntity = entity;
		
		while(!runEntity.isGlobal() ) {
			runEntity = runEntity.getParentEntity();
			
			if(runEntity == testEntity) {
				return true;
			}
		} 
		
		return false; 
	}

	/**
	 * Makes fileName unique among the names already handed out for one owning instance and records
	 * the result. A null identifier, or one whose entity ID is global, shares the key global. A
	 * null fileName is returned unchanged and reserves nothing.
	 */
	private String makeFileName(HashMap<String, List<String>> fileNamesByInstanceID, String fileName, InterviewInstanceIdentifier id ) {
		String result = fileName;
		if(result != null) {			
			final String instanceID;			
			final List<String> fileNames;
			
			if(id == null || "global".equals(id.getEntityId())) {
				instanceID = "global";
			} else {
				instanceID = id.toString();
			}
			
			if(fileNamesByInstanceID.containsKey(instanceID)) {
				fileNames = fileNamesByInstanceID.get(instanceID);
			} else {
				fileNames = new ArrayList<>();
				fileNamesByInstanceID.put(instanceID, fileNames);
			}
			
			// Rename file if it already exists for this collection of instances
			if (fileNames.contains(result.toLowerCase())) {
				int counter = 2;
				String ext;
				String name;
				String suffix;
				int extIdx = result.lastIndexOf('.');
				ext = (extIdx < 0) ? "" : result.substring(extIdx, result.length());
				name = (extIdx < 0) ? result : ((extIdx == 0) ? "" : result.substring(0, extIdx));
				do {
					suffix = "(" + counter + ")" + ext;
					result = name + suffix;
					counter++;
				}while(fileNames.contains(result.toLowerCase()));
			}

			// The final name is recorded lowercased so later calls in the same pass see it.
			fileNames.add(result.toLowerCase());
		}
		return result;
	}
	
    /**
     * Tests whether the {@linkplain InterviewRulebase} of this session uses a 
     * <em>random access interview</em>.
     * @return {@code true} if the rulebase uses a random access interview; 
     * 		{@code false} otherwise
     */
    public boolean isRandomAccessInterview(){
        return this.iRulebase.isRandomAccessInterview(); 
	}

	/**
	 * Submits the data of an <em>Interview Screen</em> to the
	 * <em>Interview Session</em> within a transaction and performs a
	 * {@code Session.think} operation. The transaction is committed if the
	 * submission succeeds and rolled back otherwise.
	 *
	 * @param screen the <em>Interview Screen</em> instance to submit to the <em>Interview Session</em>
	 * @return the {@linkplain TransactionResult} containing the status of the screen submission
	 * @see InterviewSession#setData(InterviewUserData)
	 *
	 */
	public TransactionResult submit(final InterviewScreen screen) {
		// The transaction is rolled back on an unchecked exception before it is rethrown, and on a
		// failed result, so either way the screen's changes, including the think done in setData,
		// are discarded and the session returns to its prior state.
		beginTransaction();
		TransactionResult result;
		try {
			result = setData(screen);
		} catch (final RuntimeException ex) {
			rollbackTransaction();
			throw ex;
		}
		if (result.isSuccess()) {
			commitTransaction();
		} else {
			rollbackTransaction();
		}
		return result;
	}
	
   /**
     * Submits the supplied <em>interview user data</em> model to the interview session within a
     * transaction and performs a <em>Session::think</em> operation. The transaction is committed if
     * the submission succeeds and rolled back otherwise.
     * @param dataModel
     * 		the {@linkplain InterviewUserData} instance indicating the data submitted to the session
     * @return 
     * 		the {@linkplain TransactionResult} containing the status of the submission
     * @see InterviewSession#setData(InterviewUserData)
     * 
     */
    public TransactionResult submit(InterviewUserData dataModel){
		// Same transaction handling as the screen variant: only a result with no errors is
		// committed.
		beginTransaction();
		TransactionResult result;
		try {
			result = setData(dataModel);
		} catch (final RuntimeException ex) {
			rollbackTransaction();
			throw ex;
		}
		if (result.isSuccess()) {
			commitTransaction();
		} else {
			rollbackTransaction();
		}
		return result;
    }
    
    /**
     * Destroys the <b>Interview Session</b>, logging the destruction to the instrumentation 
     * and releasing the underlying <b>Session</b> object.
     */
    public void destroy() {
    	// The destroyed event is logged while the rule session is still set; after the field is
    	// cleared, toString still works because it checks for a null session, but methods that use
    	// the session need it.
    	InstrumentationUtils.log(this, new InterviewSessionDestroyedEvent(this));
    	this.session = null;
    }
    
    @Override
    public String toString() {
    	return "InterviewSession {" 
    			+ (getRuleSession() == null ? "<no session>" : getRuleSession().toString()) 
    			+ ", " + iRulebase.toString()
    			+ '}';
    }
    
	public InstrumentationDispatcher getInstrumentationDispatcher(){
		return this.instrumentationPlugin;
	}
    
    /**
     * Applies one submitted screen in fixed phases: pick one control per target, then entity
     * collects, attributes, reference relationships, location, attachments and signatures, then
     * think. Problems are recorded in the result instead of thrown, and think runs only if no
     * phase recorded an error. The caller must already have opened a transaction, as submit does.
     */
    private TransactionResult setData(final InterviewScreen screen) {
		if (!this.session.hasActiveTransaction()) {
			throw new InterviewDataException("Can not set data. There is no active transaction");
		}

		final TransactionResult result = new TransactionResult();

		// A screen can show the same target through several controls; these maps keep one control
		// per entity, per instance and attribute, per instance and relationship, or per instance
		// for signatures and attachments.
		final HashMap<Entity, EntityCollectInterviewControl> entCollectCtrls = new HashMap<>();
		final HashMap<InterviewInstanceIdentifier, HashMap<Attribute, InputInterviewControl>> attrCtrls = new HashMap<>();
		final HashMap<InterviewInstanceIdentifier, HashMap<Relationship, ReferenceRelationshipInterviewControl>> refRelCtrls = new HashMap<>();
		final HashMap<InterviewInstanceIdentifier, SignatureInterviewControl> sigCtrls = new HashMap<>();
		final HashMap<InterviewInstanceIdentifier, AttachmentInterviewControl> attachCtrls = new HashMap<>();

		for (InterviewControl ctrl : screen.getAllControls()) {
			// For entity collects a stored visible control is never replaced, while any other
			// stored control is overwritten by a later one; so a hidden collect followed by a
			// visible one keeps the visible one, and so does the reverse order.
			if (ctrl instanceof EntityCollectInterviewControl) {

				Entity ent = ((EntityCollectInterviewControl) ctrl).getRelationship().getTargetEntity();
				EntityCollectInterviewControl entCtrl = entCollectCtrls.get(ent);
				if (entCtrl != null && entCtrl.isVisible()) {
					continue;
				}

				entCollectCtrls.put(ent, (EntityCollectInterviewControl) ctrl);
			} else if ((ctrl instanceof InputInterviewControl) && !(ctrl instanceof ReadOnlyAttributeControl)) {
				// Read-only controls never reach this branch, so they neither set data nor raise
				// warnings. For one instance and attribute the first editable control is kept and
				// later ones skipped, while a stored non-editable control is replaced by any later
				// one.
				InterviewInstanceIdentifier ident = ctrl.getContext();
				HashMap<Attribute, InputInterviewControl> ctrls = attrCtrls.get(ident);
				Attribute attr = ((InputInterviewControl) ctrl).getAttribute();

				InputInterviewControl inCtrl;
				if (ctrls == null) {
					ctrls = new HashMap<>();
					attrCtrls.put(ident, ctrls);
					inCtrl = null;
				} else {
					inCtrl = ctrls.get(attr);
				}

				if (inCtrl != null && inCtrl.isEditable()) {
					continue;
				}

				ctrls.put(attr, (InputInterviewControl) ctrl);

			} else if ((ctrl instanceof ReferenceRelationshipInterviewControl)
					&& !(ctrl instanceof ReadOnlyRelationshipControl)) {
				// Same first-editable-wins rule as for attributes, keyed by context instance and
				// relationship; read-only relationship controls are excluded.
				InterviewInstanceIdentifier ident = ctrl.getContext();
				HashMap<Relationship, ReferenceRelationshipInterviewControl> ctrls = refRelCtrls.get(ident);
				Relationship rel = ((ReferenceRelationshipInterviewControl) ctrl).getRelationship();

				ReferenceRelationshipInterviewControl relCtrl;
				if (ctrls == null) {
					ctrls = new HashMap<>();
					refRelCtrls.put(ident, ctrls);
					relCtrl = null;
				} else {
					relCtrl = ctrls.get(rel);
				}

				if (relCtrl != null && relCtrl.isEditable()) {
					continue;
				}

				ctrls.put(rel, (ReferenceRelationshipInterviewControl) ctrl);

			} else if (ctrl instanceof SignatureInterviewControl) {

				// Signature and attachment controls follow the same first-editable-wins rule,
				// keyed only by context instance.
				SignatureInterviewControl sigCtrl = sigCtrls.get(ctrl.getContext());
				if (sigCtrl != null && sigCtrl.isEditable()) {
					continue;
				}

				sigCtrls.put(ctrl.getContext(), (SignatureInterviewControl) ctrl);
			} else if (ctrl instanceof AttachmentInterviewControl) {

				AttachmentInterviewControl attachCtrl = attachCtrls.get(ctrl.getContext());
				if (attachCtrl != null && attachCtrl.isEditable()) {
					continue;
				}

				attachCtrls.put(ctrl.getContext(), (AttachmentInterviewControl) ctrl);
			}
		}

		final Rulebase rb = this.session.getRulebase();
		EntityInstance inst;
		// Resolved once up front; deleteEntityInstance uses it to refuse removing the instance the
		// screen is rooted in or any ancestor of it.
		final EntityInstance screenInst = screen.getContext().getEntityInstance(this);

		// Collects are handled in the rulebase's entity order, not screen order; remove takes each
		// entity's control out of the map as it is processed.
		if (entCollectCtrls.size() > 0) {
			for (Entity ent : rb.getEntities()) {
				final EntityCollectInterviewControl entCollectCtrl = entCollectCtrls.remove(ent);
				if (entCollectCtrl != null) {
					inst = entCollectCtrl.getContext().findEntityInstance(this);
					// An unresolvable context instance records an error and skips this collect,
					// leaving its children untouched.
					if (inst == null) {
						result.addError(new UnknownEntityInstanceError(entCollectCtrl.getContext()));
					} else {
						// For a visible collect the submitted instance names are the complete new
						// list of children: names not yet in the session are created, existing
						// children not listed are deleted, and a name already used by an instance
						// under a different parent is reported as a duplicate rather than moved.
						if (entCollectCtrl.isVisible()) {
							final Entity targetEnt = entCollectCtrl.getRelationship().getTargetEntity();
							final HashSet<String> instNames = new HashSet<>();
							final List<String> instsToAdd = new ArrayList<>();
							EntityInstanceInterviewControl instCtrl;
							InterviewInstanceIdentifier instId;
							
							for (final Iterator<EntityInstanceInterviewControl> it = entCollectCtrl.getInstances().iterator(); it.hasNext();) {
								instCtrl = it.next();
								instId = instCtrl.getContext();
								instNames.add(instId.getInstanceName());
								EntityInstance childInst = targetEnt.getEntityInstance(this.session,instId.getInstanceName());
								
								if (childInst == null) {
									instsToAdd.add(instId.getInstanceName());
								} else if(childInst.getParent() != inst){
									result.addError(new DuplicateEntityInstanceError(instId.getEntityId(), instId.getInstanceName()));
								}
							}

							// Deletions run before creations, and afterwards containment is marked
							// complete for the target entity under inst.
							for (EntityInstance child : inst.getChildren(targetEnt)) {
								if (!instNames.contains(child.getName()))
									deleteEntityInstance(child, screenInst, result);
							}

							for (final String instName : instsToAdd) {
								addEntityInstance(inst, targetEnt, instName, result);								
							}

							inst.markContainmentComplete(true, targetEnt);
						} else if (useJSONInterview()) {
							final List<EntityInstance> currentInsts = entCollectCtrl.getRelationship().getKnownTargets(inst);
							if(entCollectCtrl.getInstances().size() != currentInsts.size()) {
								result.addWarning(new InvalidValueChangeWarning(entCollectCtrl));
							} else {
								for (EntityInstance target : currentInsts) {
									if (entCollectCtrl.findInstance(target.getName()) == null) {
										result.addWarning(new InvalidValueChangeWarning(entCollectCtrl));	
										break;
									}									
								}
							}
						}
					}
				}
			}
		}

		for (Entry<InterviewInstanceIdentifier, HashMap<Attribute, InputInterviewControl>> entry : attrCtrls
				.entrySet()) {
			InterviewInstanceIdentifier ident = entry.getKey();
			inst = ident.findEntityInstance(this);
			// Outside the JSON interview, attribute controls whose instance cannot be found are
			// skipped without any error.
			if (!useJSONInterview() && inst == null) {
				continue;
			}

			for (InputInterviewControl inCtrl : entry.getValue().values()) {
				TransactionResult ctrlResult = new TransactionResult();

				Attribute attr = inCtrl.getAttribute();
				Object newVal = inCtrl.getValue();
				Object oldVal = attr.getValue(inst);

				// The mandatory check comes first: a null, uncertain or, for text attributes,
				// empty value fails it, and nothing is set. A non-editable control whose value
				// differs only warns, carrying the old value, and is not applied; a read-only
				// field showing 40 but submitted as 45 keeps 40. Only editable controls reach
				// setAttributeValue, which skips unchanged values itself.
				if (inCtrl.isMandatory() && (newVal == null || newVal == Uncertain.INSTANCE
						|| ((attr.getValueType() == AttributeType.TEXT) && newVal.equals("")))) {
					ctrlResult.addError(new MissingValueError(attr, ident));
				} else if (!inCtrl.isEditable()
						&& ((newVal == null && oldVal != null) || (newVal != null && !newVal.equals(oldVal)))) {
					ctrlResult.addWarning(new InvalidValueChangeWarning(inCtrl, oldVal));
				} else if (inCtrl.isEditable()) {
					setAttributeValue(inst, ctrlResult, attr, newVal);
				}

				result.copyAllFrom(ctrlResult);
			}
		}

		for (Entry<InterviewInstanceIdentifier, HashMap<Relationship, ReferenceRelationshipInterviewControl>> entry : refRelCtrls
				.entrySet()) {
			InterviewInstanceIdentifier ident = entry.getKey();
			inst = ident.getEntityInstance(this);
			Relationship rel;

			for (ReferenceRelationshipInterviewControl refRelCtrl : entry.getValue().values()) {
				rel = refRelCtrl.getRelationship();
				List<String> allSet = refRelCtrl.getAllSet();
				// Editable controls replace the target list with the submitted names through
				// setRelationship; non-editable ones only compare the submitted names with the
				// known targets and warn once on any difference in count or membership.
				if(refRelCtrl.isEditable()) {
					setRelationship(inst, rel, allSet, result);
				} else {
					List<EntityInstance> currentTargets = rel.getKnownTargets(inst);
					if(currentTargets.size() != allSet.size()) {
						result.addWarning(new InvalidValueChangeWarning(refRelCtrl));
					} else { 
						for(final EntityInstance target : currentTargets){
							if(!allSet.contains(target.getName())) {
								result.addWarning(new InvalidValueChangeWarning(refRelCtrl));								
								break;
							}
						}
					}
				}
			}
		}

		// Because && binds tighter than ||, location data is rejected when a longitude is given
		// with no longitude attribute, or a latitude with no latitude attribute. Otherwise each
		// configured attribute is set in the evaluation context derived from the screen's
		// instance, and a null coordinate is passed on as a null value.
		if (screen.getLongitude() != null && screen.getLongitudeAttribute() == null
				|| screen.getLatitudeAttribute() == null && screen.getLatitude() != null) {
			result.addError(new InvalidLocationDataError());
		} else {
			if (screen.getLongitudeAttribute() != null) {
				inst = RuleSessionUtils.getEvaluationContext(screen.getContext().findEntityInstance(this),
						screen.getLongitudeAttribute());
				setAttributeValue(inst, result, screen.getLongitudeAttribute(), screen.getLongitude());
			}
			if (screen.getLatitudeAttribute() != null) {
				inst = RuleSessionUtils.getEvaluationContext(screen.getContext().findEntityInstance(this),
						screen.getLatitudeAttribute());
				setAttributeValue(inst, result, screen.getLatitudeAttribute(), screen.getLatitude());
			}
		}

		// attachChanged is shared by all attachment controls and never reset, so once any control
		// has changed, later controls also reach setAttachments, which then decides for itself
		// whether their files differ.
		boolean attachChanged = false;
		for (final AttachmentInterviewControl attachCtrl : attachCtrls.values()) {
			// A non-editable control with any added or removed file only warns; a mandatory one
			// with no files left errors; only editable controls are applied.
			if (!attachCtrl.isEditable()
					&& attachCtrl.getNewAttachments().size() + attachCtrl.getRemovedAttachments().size() > 0) {
				result.addWarning(new InvalidValueChangeWarning(attachCtrl));
			} else if (attachCtrl.isMandatory() && attachCtrl.totalAttachments() <= 0) {
				result.addError(new MissingAttachmentError(attachCtrl));

			} else if (attachCtrl.isEditable()) {

				boolean hasInvalidFile = false;

				inst = attachCtrl.getContext().getEntityInstance(this);
				final UploadGroup group = inst.getEntity().getUploadGroup(attachCtrl.getUploadGroupName());
				if (group == null) {
					result.addError(
							new UnknownUploadGroupError(attachCtrl.getUploadGroupName(), inst.getEntity().getName()));
				} else {
					// The new list is the existing uploads minus those whose IDs were removed,
					// followed by the new uploads that pass isAttachmentValid; with existing a and
					// b, removing b and adding a valid c gives a then c.
					final List<UploadFile> files = new ArrayList<>();
					final List<UploadFile> existingFiles = inst.getUploads(group);
					if (existingFiles != null) {
						final HashSet<String> removedIds = new HashSet<>(attachCtrl.getRemovedAttachments());
						for (final UploadFile f : existingFiles) {
							if (!removedIds.contains(f.getId())) {
								files.add(f);
							} else {
								attachChanged = true;
							}
						}
					}
					for (UploadFile f : attachCtrl.getNewAttachments()) {
						if (isAttachmentValid(group, f, result, attachCtrl.getId())) {
							files.add(f);
							attachChanged = true;
						} else {
							hasInvalidFile = true;
						}
					}

					// Any rejected new file blocks the whole group update, so valid additions and
					// removals on the same control are not applied either; the reasons are already
					// in the result.
					if (!hasInvalidFile && attachChanged) {
						setAttachments(attachCtrl.getId(), inst, group, files, result);
					}
				}

			}
		}
		// The total size across all uploads in the session is checked only when some attachment
		// changed.
		if (attachChanged) {
			checkTotalAttachSize(result);
		}

		for (final SignatureInterviewControl sigCtrl : sigCtrls.values()) {
			// This warning does not stop the later checks for the same control: a non-editable
			// signature is still tested for being mandatory, but never stored.
			if (!sigCtrl.isEditable() && sigCtrl.signatureChanged()) {
				result.addWarning(new InvalidValueChangeWarning(sigCtrl));
			}

			UploadFile sig = sigCtrl.getSignature();

			if (sigCtrl.isMandatory() && sig == null) {
				result.addError(new SignatureBlankError(sigCtrl));
			} else if (sigCtrl.signatureChanged() && sigCtrl.isEditable()) {
				// A changed signature larger than the single-file limit is rejected and not
				// stored; with a limit of 5 any signature over 5242880 bytes fails.
				if (sig != null && sig.getData().length > this.configProperties.getAttachmentMaxMBSingle() * 1024
						* 1024) {
					result.addError(new AttachmentExceedsLimitError(sig.getFileName(), sigCtrl.getId(),
							this.configProperties.getAttachmentMaxMBSingle()));
					continue;
				}

				inst = sigCtrl.getContext().getEntityInstance(this);
				inst.setSignature(sig);
			}
		}

		// Think runs only when no phase recorded an error; the listener is cleared first so only
		// this think's output is gathered. Rule script failures become RuleScriptError and any
		// other exception a ThinkError, so a failing think fails the result instead of escaping.
		if (result.isSuccess()) {
			try {
				this.inferencingListener.clearAll();
				this.session.think();
			} catch (final RuleScriptException ex) {
				hubLog.error("Error during think of policy model " + this.iRulebase.getVersionedName() + " - "
						+ ex.getMessage());
				result.addError(new RuleScriptError(ex));
			} catch (final Exception ex) {
				hubLog.error("Error during think of policy model " + this.iRulebase.getVersionedName() + " - "
						+ ex.getMessage(), ex);
				result.addError(new ThinkError(ex.getMessage(), ex));
			}
		}

		// Listener output is merged even when think was skipped. A value reset becomes an error
		// only when the reset attribute of that instance had an input control on this screen, so
		// resets of values not shown on it pass silently.
		result.addError(this.inferencingListener.getErrors());
		result.addEvent(this.inferencingListener.getEvents());
		result.addWarning(this.inferencingListener.getWarnings());
		HashMap<Attribute, InputInterviewControl> ctrls;
		for (final AttributeValueResetEvent e : this.inferencingListener.getValueResetEvents()) {
			ctrls = attrCtrls.get(new InterviewInstanceIdentifier(e.getFilterInstance()));
			if (ctrls != null && ctrls.containsKey(e.getAttribute()))
				result.addError(new AttributeValueResetError(e));
		}

		return result;
	}  
    
	/**
	 * Sets the supplied data from the specified <em>interview user data</em> model to the interview session,
	 * forces a <em>Think</em> operation and returns the result in a transaction result.
	 * 
	 * @param data
	 * 		the {@linkplain InterviewUserData} instance containing the data to be set on to the session
	 * @return
	 *      the {@linkplain TransactionResult} containing the status of the set-data operation
	 * @see TransactionResult
	 *
	 */
    public TransactionResult setData(InterviewUserData data){
    	// Applies a data model directly rather than through screen controls: entity instances
    	// first, then unknown entity names, relationships, containment completeness, and finally
    	// think. An open transaction is required.
    	if (!this.session.hasActiveTransaction())
    		throw new InterviewDataException("Can not set data. There is no active transaction");
    	
    	final TransactionResult result = new TransactionResult(); 
    	final HashMap<InterviewInstanceIdentifier,EntityInstance> instancesById = new HashMap<>();
    	final HashSet<String> allEntities = new HashSet<>();
    	EntityInstance inst, parentInst, targetInst;
    	boolean filesChanged = false;
    	
    	// Instance status: 4 = delete, 2 = new, 1 = update
    	for(Entity ent : this.session.getRulebase().getEntities()){
    		allEntities.add(ent.getName());
    		List<InterviewEntityInstance> insts = data.getInstancesForEntity(ent.getName());
    		if(insts.size() > 0) {
    			List<InterviewEntityInstance> instsToProcess = new ArrayList<InterviewEntityInstance>(insts.size());    			
    			for(InterviewEntityInstance interviewInst : insts) {
    				if(interviewInst.getStatus() == 4) {
    					// A delete for an instance that cannot be found is ignored without error.
    					inst = interviewInst.getIdentifier().findEntityInstance(this);
    					if(inst != null) {
	    					try {	    						
	    						this.session.deleteEntityInstance(inst);
	    					} catch(Exception ex) {
	    						hubLog.error("Error removing entity instance in policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage(), ex);
	    						result.addError(new EntityInstanceDeleteError(ex.getMessage(), inst.getEntity().getName(), inst.getName())); 
	    					}
    					}
    				} else {
    					instsToProcess.add(interviewInst);
    				}
    			}
    			
    			for(InterviewEntityInstance interviewInst : instsToProcess){
    				inst = interviewInst.getIdentifier().findEntityInstance(this);
	    			parentInst = ent.isGlobal() ? null : interviewInst.getParentIdent().findEntityInstance(this);
	    			// A non-global instance needs a parent that resolves and belongs to the
	    			// entity's parent entity, and an existing instance must already sit under that
	    			// parent, so re-parenting is rejected as a containment error.
	    			if((!ent.isGlobal() && (parentInst == null || ent.getParentEntity() != parentInst.getEntity())) || inst != null && inst.getParent() != parentInst) {
	    				result.addError(new ContainmentHierarchyError("Invalid parent entity instance: " + interviewInst.getParentIdent(), interviewInst.getEntityId(), interviewInst.getInstanceName()));
	    				continue;
	    			}
					
    				// Status 2 demands a new instance and status 1 an existing one; because
    				// creation tests bit 2, a status of 3 creates the instance when missing and
    				// otherwise falls through as an update.
    				if(inst != null && interviewInst.getStatus() == 2){
    					hubLog.error("Error creating entity instance in policy model " + this.iRulebase.getVersionedName() + " - instance already exists: " + interviewInst.getIdentifier());
    					result.addError(new DuplicateEntityInstanceError(interviewInst.getEntityId(), interviewInst.getInstanceName())); 
    					continue;
    				} else if(inst == null && interviewInst.getStatus() == 1) {
    					hubLog.error("Can not update entity instance in policy  " + this.iRulebase.getVersionedName() + " - instance does not exist: " + interviewInst.getIdentifier());
    					result.addError(new UnknownEntityInstanceError(interviewInst.getEntityId(), interviewInst.getInstanceName())); 
    					continue;
    				} else if(inst == null && (interviewInst.getStatus() & 2) > 0) {
    					try { 
   							inst = this.session.createEntityInstance(ent, parentInst);
    						// Only identifiers of the InstanceName type give the new instance its
    						// submitted name; otherwise the name the session assigned stays.
    						if(interviewInst.getIdentifier().getType() == InstanceIdentifierType.InstanceName) {
    							inst.setName(interviewInst.getInstanceName());
    						}
    					} catch(Exception ex) {
    						hubLog.error("Error creating entity instance in policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage(), ex);
    						result.addError(new EntityInstanceCreationError(ex.getMessage(), interviewInst.getEntityId(), interviewInst.getInstanceName()));
    						continue;
    					}
    				}
    				
    				// Recorded so the relationship pass below can find instances created in this
    				// call.
    				instancesById.put(interviewInst.getIdentifier(), inst);

    				// Attribute names are resolved against the instance's entity; an unknown name
    				// records an error without stopping the remaining values.
    				for(Entry<String, Object> entry : interviewInst.getAttributeValues().entrySet()){
    					String attrName = entry.getKey(); 
    					Object val = entry.getValue();
    					Attribute attr = inst.getEntity().getAttribute(attrName);

    					if(attr == null){
    						hubLog.error("Error setting value for attribute '" + attrName + "' in policy model " + this.iRulebase.getVersionedName() + " - attribute does not exist in entity: " + interviewInst.getEntityId()); 							
							result.addError(new UnknownAttributeError(attrName, inst)); 
    					} else {								
    						setAttributeValue(inst, result, attr, val);
    					}	
    				}
    				
    				for(final Entry<String,List<UploadFile>> entry : interviewInst.getAllUploads().entrySet()){
    					final UploadGroup group = ent.getUploadGroup(entry.getKey());
    					if (group == null) {
    						result.addError(new UnknownUploadGroupError(entry.getKey(), ent.getName()));
    					} else {
    						// filesChanged becomes true if any group changed, which triggers the
    						// total size check once after all entities.
    						filesChanged |= setAttachments(null, inst, group, entry.getValue(), result);
    					}
    				}
    				
    				setSignature(inst, interviewInst, result);
    			}
    		} 
    	}
    	
    	if(filesChanged) {
    		checkTotalAttachSize(result);
    	}
    	
    	// Instance data for entity names not in the rulebase is never applied; each such name is
    	// reported once here.
    	for(String entId : data.getAllInstancesByEntity().keySet()){
    		if(!allEntities.contains(entId)) {
    			result.addError(new UnknownEntityError(entId));
    		}
    	}
    	
    	// Relationships are wired in a second pass, after every instance exists, so targets may be
    	// instances created in this same call. Deleted instances are skipped.
    	for(InterviewEntityInstance interviewInst : data.getAllInstances()) {
    		if(interviewInst.getStatus() == 4) continue;
    		
    		EntityInstance srcInst = instancesById.get(interviewInst.getIdentifier());
    		if(srcInst == null) {
    			interviewInst.getIdentifier().findEntityInstance(this);
    		}
    		if(srcInst == null) continue;
    		Entity srcEnt = srcInst.getEntity();
    		
    		for(Entry<String,List<String>> entry : interviewInst.getRelationshipsById().entrySet()){
    			List<String> targets; 
    			Relationship rel = srcEnt.getRelationship(entry.getKey());
   				if(rel == null){
   					hubLog.error("Error setting relationship '" + entry.getKey() + "' in policy model " + this.iRulebase.getVersionedName() + " - relationship does not exist in entity: " + srcEnt.getName()); 							
   					result.addError(new UnknownRelationshipError(entry.getKey())); 
    			} else {
    				Entity targetEnt = rel.getTargetEntity();
    				targets = entry.getValue();
    				// A null target list makes the relationship unknown, an empty one makes it
    				// known with no targets, and a non-empty one is applied only if every name
    				// resolves; three names with one missing give one error and leave the
    				// relationship unchanged.
    				if(targets == null){
    					rel.setUnknown(srcInst);
    				} else if(targets.size() == 0){
    					rel.setInstance(srcInst, new ArrayList<EntityInstance>(0));
    				} else { 
    					List<EntityInstance> targetInsts = new ArrayList<EntityInstance>(targets.size());
    					for(String instName : targets) {
    						targetInst = targetEnt.getEntityInstance(this.session, instName);
    						if(targetInst == null) {
    							hubLog.error("Error setting relationship '" + entry.getKey() + "' in policy model - " + this.iRulebase.getVersionedName() + " - target instance does not exist: " + new InterviewInstanceIdentifier(targetEnt.getName(), instName));
    							result.addError(new InvalidRelationshipInstanceError(rel, interviewInst.getIdentifier(), new InterviewInstanceIdentifier(targetEnt.getName(), instName), " target instance does not exit."));
    						} else {
    							targetInsts.add(targetInst); 
    						}
    					}
    					if(targetInsts.size() == targets.size()) {
	    					try {
	    						rel.setInstance(srcInst, targetInsts);
	    					} catch(Exception ex) {
	    						hubLog.error("Error wiring up relationships in policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage(), ex);
	    						// If setInstance fails, one error is recorded for each intended
	    						// target.
	    						for(final EntityInstance target : targetInsts){
		    						result.addError(new InvalidRelationshipInstanceError(rel, srcInst, target, ex.getMessage()));
	    						}
	    					}
    					}
    				}
    			}
    		}
    	}
    	
    	// Completeness flags are applied only when the parent resolves and the named entity
    	// exists, is a direct child entity of the parent's entity, and is not inferred; other
    	// entries are dropped without error.
    	for(Entry<InterviewInstanceIdentifier, HashMap<String,Boolean>> entry : data.getContainmentCompletenessMap().entrySet()) {
    		parentInst = entry.getKey().findEntityInstance(this);
    		if(parentInst != null) {
    			for (Entry<String, Boolean> completeEntry : entry.getValue().entrySet()) {
    				Entity ent = this.iRulebase.getRulebase().getEntity(completeEntry.getKey());
    				if(ent != null && ent.getParentEntity() == parentInst.getEntity() && !ent.isInferred()) {
    					parentInst.markContainmentComplete(completeEntry.getValue(), ent);
    				}
    			}
    		}
    	}
    	
    	// Same think handling as the screen variant, with InferredEnumValueException also reported
    	// as a ThinkError and logged without a stack trace.
    	if(result.isSuccess()) {
			try {
				inferencingListener.clearAll(); 			
				this.session.think();
			} catch (final InferredEnumValueException ex) {
				hubLog.error("Error during think of policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage());
				result.addError(new ThinkError(ex.getMessage(), ex));
			} catch (final RuleScriptException ex) {
				hubLog.error("Error during think of policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage());
				result.addError(new RuleScriptError(ex));
			} catch (final Exception ex) {
				hubLog.error("Error during think of policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage(), ex);
				result.addError(new ThinkError(ex.getMessage(), ex));
			}
    	}

		result.addError(this.inferencingListener.getErrors());		
		result.addEvent(this.inferencingListener.getEvents());
		result.addWarning(this.inferencingListener.getWarnings());

		InterviewEntityInstance interviewInst;
		// A reset is reported only for attributes this data set supplied for that instance. When
		// the rulebase ignores invalid seed data, the reset is logged as a warning instead and the
		// result can still succeed.
		for(AttributeValueResetEvent e : this.inferencingListener.getValueResetEvents()){
			interviewInst = data.findInstance(e.getAttribute().getEntity().getName(), e.getInstance().getName());
			if(interviewInst != null && interviewInst.getAttributeValues().containsKey(e.getAttribute().getName())){
				if (this.iRulebase.getIgnoreInvalidSeedData()) {
					logger.warn("Invalid data was ignored due to configuration: " + new AttributeValueResetError(e).getMessage());
				} else {
					result.addError(new AttributeValueResetError(e));
				}
			}
		}
		
		return result;
    }
	 
	/**
	 * The extension is the text after the last dot, lowercased: photo.JPG gives jpg, while file.
	 * and noext give an empty one. Checks stop at the first failure: whitelist (skipped when the
	 * group has none), empty content, then the single-file limit in megabytes times 1024 times
	 * 1024, so 10 allows up to 10485760 bytes. Each failure adds one error tagged with controlId.
	 */
	private boolean isAttachmentValid(final UploadGroup group, final UploadFile file, final TransactionResult result, String controlId) {
		String fileName = file.getFileName();
		int idx = fileName.lastIndexOf('.');
		String ext = idx > -1 && idx + 1 < fileName.length() ? fileName.substring(idx + 1, fileName.length()) : "";

		ext = ext.toLowerCase();

		if (group.getExtWhiteList() != null && !group.getExtWhiteList().contains(ext)) {
			result.addError(new AttachmentNotAllowedError(fileName, ext, group.getExtWhiteList(), controlId)); 
			return false;
		} else if (file.getData().length == 0) {
			result.addError(new AttachmentEmptyError(file.getFileName(), controlId));
			return false;
		} else if (file.getData().length > this.configProperties.getAttachmentMaxMBSingle() * 1024 * 1024) {
			result.addError(new AttachmentExceedsLimitError(fileName, controlId, this.configProperties.getAttachmentMaxMBSingle()));
			return false;
		}
		return true;
	}

	/**
	 * Writes newVal only when it differs from the current value by equals, two nulls counting as
	 * equal, and returns true only when a value was written. Exceptions from reading or writing
	 * are never rethrown; each kind becomes an error in ctrlResult with its own log code, and
	 * false is returned.
	 */
	private boolean setAttributeValue(final EntityInstance inst, final TransactionResult ctrlResult, final Attribute attr, Object newVal) {
		try {
			Object oldVal = attr.getValue(inst); 
			if((newVal != null || oldVal != null) && (newVal == null || !newVal.equals(oldVal))){
				attr.setValue(inst, newVal);
				return true;
			}
		} catch(Exception ex) {
			// Only validation failures can be ignored through the rulebase's invalid seed data
			// setting; then a warning is logged and no error is added.
			if(ex instanceof ValidationException) {
				String msg = "OPA-VAL-001:Value provided for attribute '" + attr.getName() + "' in policy model " + this.iRulebase.getVersionedName() + " failed input validation restrictions - " + ex.getMessage(); 
				if(this.iRulebase.getIgnoreInvalidSeedData()){
					logger.warn(msg + " Invalid data was ignored due to configuration.");
				} else {
					hubLog.error(msg);
					ctrlResult.addError(new AttributeValidationError((ValidationException)ex, attr, inst, newVal));
				}
			} else if(ex instanceof TemporalOrderingException) {
				hubLog.error("OPA-VAL-003:Error setting temporal value for attribute '" + attr.getName() + " in policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage());
				ctrlResult.addError(new AttributeValueTypeError(attr, inst, newVal, ex));
			} else if(ex instanceof IllegalArgumentException) {
				hubLog.error("OPA-VAL-004:Error setting value for attribute '" + attr.getName() + "' in policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage());
				ctrlResult.addError(new AttributeValueTypeError(attr, inst, newVal, ex));
			} else if(ex instanceof IllegalStateException) {
				hubLog.error("OPA-VAL-005:Error setting value for attribute '" + attr.getName() + "' in policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage(), ex);
				ctrlResult.addError(new AttributeValueTypeError(attr, inst, newVal, ex));
			} else {
				hubLog.error("Error setting value for attribute '" + attr.getName() + "' in policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage(), ex);
				ctrlResult.addError(new AttributeValueTypeError(attr, inst, newVal, ex));
			}
		}
		return false;
	}

	/**
	 * A null list makes the relationship unknown, reporting a change only if it was known or had
	 * known targets. Otherwise change starts true when the relationship is not yet known, and
	 * becomes true for any target not currently linked or for a different target count; current
	 * {A, B} and submitted [A] differ by count.
	 */
	private boolean setRelationship(final EntityInstance srcInst, final Relationship rel, List<String> newTargets, final TransactionResult result) {
		if(newTargets == null) {
			if(rel.isKnown(srcInst) || rel.getKnownTargets(srcInst).size() > 0) {
				rel.setUnknown(srcInst);
				return true;
			}
		} else {
			final HashSet<EntityInstance> currentTargets = new HashSet<>(rel.getKnownTargets(srcInst));
			final ArrayList<EntityInstance> newTargetInsts = new ArrayList<>(newTargets.size());
			InterviewInstanceIdentifier ident;
			boolean change = !rel.isKnown(srcInst);

			Relationship reverseRel = rel.getSymmetricRelationship();

			for (String instStr : newTargets) {
				ident = new InterviewInstanceIdentifier(rel.getTargetEntity().getName(), instStr);
				EntityInstance target = ident.findEntityInstance(this);
				// A target name that does not resolve is skipped when its entity can be inferred
				// or loaded externally; for any other entity an InterviewEngineException is
				// thrown.
				if (target == null) {
					if (!canBeInferred(rel.getTargetEntity()))
						throw new InterviewEngineException("Entity instance does not exist: " + this.toString());
				} else {
					change = change || !currentTargets.contains(target);
					newTargetInsts.add(target);
				}
			}

			change |= (currentTargets.size() != newTargetInsts.size());

			if (change) {
				try {
					// For a single-source relationship each new target is first detached from
					// another source holding it, so a target keeps one source: if A links X and B
					// is now given X, A's list loses X before B's is set. Only a reverse list of
					// exactly one source is handled.
					if (rel.isSingleSource()) {
						for (EntityInstance target : newTargetInsts) {
							List<EntityInstance> revTargets = reverseRel.getKnownTargets(target);
							if (revTargets.size() == 1) {
								EntityInstance otherSrc = revTargets.get(0);
								if (otherSrc != srcInst) {
									List<EntityInstance> otherTargets = new ArrayList<>(
											rel.getKnownTargets(otherSrc));
									otherTargets.remove(target);
									rel.setInstance(otherSrc, otherTargets);
								}
							}
						}
					}
					rel.setInstance(srcInst, newTargetInsts);
				} catch(Exception ex) {
					hubLog.error("Error wiring up relationships in policy model " + this.iRulebase.getVersionedName()  + " - " + ex.getMessage(), ex);
					result.addError(new InvalidRelationshipInstanceError(rel, new InterviewInstanceIdentifier(srcInst), "Can not set targets for relationship \"" + rel.getName() + "\":" + ex.getMessage()));
				}
			}
			// The return value reports whether a change was detected; a failure while setting is
			// reported through result as an InvalidRelationshipInstanceError.
			return change;
		}

		return false;
	}
	
	private void deleteEntityInstance(final EntityInstance instance, EntityInstance screenInst, final TransactionResult result) {
		
		// Walking up from screenInst meets the instance when it is the screen's own instance or an
		// ancestor of it, and deletion is refused; the refusal and any session failure both become
		// an EntityInstanceDeleteError. A null screenInst skips this guard.
		try {
			// Ensure we are not deleting the instance the screen is rooted in.
			for(EntityInstance e = screenInst; e != null; e = e.getParent()) {
				if(e == instance) {
					throw new Exception("Deleting this instance will cause the screen to be removed.");
				}
			}
			
			instance.getSession().deleteEntityInstance(instance);
		} catch(Exception ex) {
			hubLog.error("Error creating removing entity instance in policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage(), ex);
			result.addError(new EntityInstanceDeleteError(ex.getMessage(), instance.getEntity().getName(), instance.getName())); 
		}
	}
	
	private void addEntityInstance(EntityInstance parent, Entity newInstanceEntity, String instName, final TransactionResult result) {
		// Creates and names a child under parent through the parent's session; a failure becomes
		// an EntityInstanceCreationError instead of propagating.
		try { 
			EntityInstance childInst = parent.getSession().createEntityInstance(newInstanceEntity, parent);
			childInst.setName(instName);													
		} catch(Exception ex) {
			hubLog.error("Error creating entity instance in policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage(), ex);
			result.addError(new EntityInstanceCreationError(ex.getMessage(), newInstanceEntity.getName(), instName));
		}
	}
	
	private boolean setSignature(final EntityInstance inst, final InterviewEntityInstance interviewInst, final TransactionResult result) {
		// A delete request clears an existing signature first; then a new signature, if given, is
		// stored when no signature reference exists or the IDs differ, so both steps can apply in
		// one call. Oversized signatures are rejected with no control ID. Returns whether the
		// stored signature changed.
		boolean change = false;

		try {
			if (interviewInst.isDeleteSignature()) {
				if (inst.getSignature() != null) {
					inst.setSignature(null);
					change = true;
				}
			}
			if (interviewInst.getNewSignature() != null) {
				if (inst.getSignatureRef() == null || inst.getSignatureRef().getId() != interviewInst.getNewSignature().getId()) {
					if (interviewInst.getNewSignature().getData().length > this.configProperties.getAttachmentMaxMBSingle() * 1024 * 1024) {
						result.addError(new AttachmentExceedsLimitError(interviewInst.getNewSignature().getFileName(), null, this.configProperties.getAttachmentMaxMBSingle()));
					} else {
						inst.setSignature(interviewInst.getNewSignature());
						change = true;
					}
				}
			}
		} catch (Exception ex) {
			hubLog.error("Error creating entity instance in policy model " + this.iRulebase.getVersionedName() + " - " + ex.getMessage());
			result.addError(new ScreenDataError("Error setting signature on \"" + interviewInst.getIdentifier() + "\": " + ex.getMessage()));
		}
		return change;
	}
	
	private boolean setAttachments(final String controlId, final EntityInstance inst, final UploadGroup group, final List<UploadFile> files, final TransactionResult result) {
		// Replaces the group's uploads with files when they differ: a change is a null on one side
		// only, a different count, or any file ID not among the existing IDs. Every file is
		// validated, so each invalid one is reported, and nothing is written if any fails. Returns
		// whether a change was detected, even when validation or the write failed.
		final List<UploadFile> existingFiles = inst.getUploads(group);
				
		boolean change = (existingFiles == null && files != null) || (existingFiles != null && files == null) || (existingFiles != null && files.size() != existingFiles.size());
		
		boolean valid = true; 
		HashSet<String> existingIds = new HashSet<String>();
		if(existingFiles != null) {
			for(final UploadFile f : existingFiles) {
				existingIds.add(f.getId());
			}
		}
		
		if(files != null) {
			for(final UploadFile f : files) {
				valid &= isAttachmentValid(group, f, result, controlId);
				change |= !existingIds.contains(f.getId());
			}
		}
		
		if(valid && change) {
			try {
				inst.setUploads(group, files);
			} catch(Exception ex) {
				hubLog.error("Error setting attachments in " + this.iRulebase.getVersionedName() + " - " + ex.getMessage());
				final InterviewInstanceIdentifier instId = new InterviewInstanceIdentifier(inst);

				// Write failures are mapped by type: too many files, a disallowed extension, a
				// virus scan threat, or a generic screen data error naming the group and instance.
				if (ex instanceof MaxUploadExceededException) {
					result.addError(new AttachmentFileLimitExceeded(instId, group.getName(),
							group.getMaximumFiles(), controlId));
				} else if (ex instanceof InvalidFileExtensionException) {
					InvalidFileExtensionException ife = (InvalidFileExtensionException)ex;
					result.addError(
							new AttachmentNotAllowedError(ife.getFile().getFileName(), ife.getFile().getFileExtension(),
									group.getExtWhiteList()));
				} else if(ex instanceof AntiVirusThreatDetectedException) {
					final AntiVirusThreatDetectedException ave = (AntiVirusThreatDetectedException)ex;
					result.addError(new AttachmentAntiVirusThreatError(ave.getFile().getFileName(), controlId));
				} else {
					result.addError(new ScreenDataError(
							"Error setting attachment group \"" + group.getName() + "\" on \"" + instId + "\": "
									+ ex.getMessage()));
				}
			}
		}

		return change;
	}

	/**
	* Sets the supplied data values of the <em>interview user data</em> model on the controls of the
	* specified screen. The location attributes are set first, then the editable controls are set and
	* the session re-thinks until the control state no longer changes. Afterwards mandatory controls
	* are checked (unless ignored by the contract options), the total attachment size is checked if
	* uploads changed, and the collected rule events are evaluated (unless ignored).
	* 
	* @param baselineScreen
	* 		the {@linkplain InterviewScreen} instance to set the data values on
 	* @param dataToSet
 	*	    the {@linkplain InterviewUserData} instance containing the data to set
 	* @param contractOptions
 	* 		the {@linkplain DataContractOptions} instance indicating how to apply the screen data contract
 	* @return	
 	* 		the {@linkplain TransactionResult} containing the status of the set-data operation
 	* @throws ControlStateLoopException
 	* 		if the control state could not be stabilised
    */
	public TransactionResult setDynamicScreenData(final InterviewScreen baselineScreen,
			InterviewUserData dataToSet, final DataContractOptions contractOptions) {

		// An open transaction is required, and nothing here commits or rolls back, so the caller
		// decides what happens to a failed result.
		if (!this.session.hasActiveTransaction()) {
			throw new InterviewDataException("Can not set data. There is no active transaction");
		}

		final ScreenTemplate template = baselineScreen.getTemplate();

		final TransactionResult result = new TransactionResult();
		final HashMap<EntityInstance, HashSet<EventRule>> eventCollection = new HashMap<>();

		boolean change = false;
		Attribute attr;
		Object newVal;

		// Location values are read from the submitted global instance and always written to the
		// global session instance; if either changed, think runs before the control loop so the
		// control analysis sees the updated location.
		attr = template.getLatitudeAttribute();
		if (attr != null) {
			newVal = dataToSet.getGlobalInstance().getValue(attr.getName());
			change = setAttributeValue(this.session.getGlobalEntityInstance(), result, attr, newVal);
		}
		attr = template.getLongitudeAttribute();
		if (attr != null) {	
			newVal = dataToSet.getGlobalInstance().getValue(attr.getName());
			change |= setAttributeValue(this.session.getGlobalEntityInstance(), result, attr, newVal);
		}
		
		// Tracks the controls whose data has been changed, keyed by
		// <control index>%<instance identifier>
		final HashSet<String> changedControls = new HashSet<>();
		
		ControlInfo info;
		ControlAnalysis ctrlInfo;
		if (change) {
			doThink(dataToSet, eventCollection, result);
		}

		// Each pass rebuilds ControlAnalysis from the current session state, so visibility and
		// editability reflect the last think. What-if inputs are applied one at a time: the first
		// that changes something ends the scan so the session re-thinks before the next is tried.
		// Only when none changes are the ordinary inputs applied together. Any error returns the
		// result at once.
		int counter = 0;
		do {
			ctrlInfo = new ControlAnalysis(this, template,
					baselineScreen.getContext().getEntityInstance(this));
			change = false;
			for (final Iterator<ControlInfo> it = ctrlInfo.getWhatIfInputs().iterator(); it.hasNext();) {
				info = it.next();
				if (setControlData(info, dataToSet, result)) {
					change = true;
					changedControls.add(info.getCtrl().getIndex() + "%" + info.getInstanceIdentifier().toString());
					break;
				}
			}
			if (!change) {
				for (final Iterator<ControlInfo> it = ctrlInfo.getInputs().iterator(); it.hasNext();) {
					info = it.next();
					if (setControlData(info, dataToSet, result)) {
						change = true;
						changedControls.add(info.getCtrl().getIndex() + "%" + info.getInstanceIdentifier().toString());
					}
				}
			}

			if (!result.isSuccess())
				return result;

			if (change) {
				doThink(dataToSet, eventCollection, result);
			} else {
				break;
			}

			if (!result.isSuccess())
				return result;

		} while (change && counter++ < MAX_LOOPS);

		// The loop stops when a pass changes nothing. If every pass changes something, the counter
		// test fails once its value reaches MAX_LOOPS, after 20001 passes, and the exception is
		// thrown; a pass ending through break leaves the counter below the limit.
		if (counter >= MAX_LOOPS) {
			throw new ControlStateLoopException(
					"Control state(s) on screen \"" + baselineScreen.getId()
							+ "\" could not be stabilised within " + MAX_LOOPS + " iterations.");
		}

		ControlTemplate ctrlTmpl;
		boolean uploadsChanged = false;

		// Final checks use the last analysis. A control recorded as changed but no longer editable
		// was editable when it was set and lost that status after later thinks; this counts as
		// setting non-editable data and throws an InterviewDataException describing the control.
		for (Iterator<ControlInfo> it = ctrlInfo.getAllCtrlInfo().iterator(); it.hasNext();) {
			info = it.next();
			ctrlTmpl = info.getCtrl();

			if (!info.isEditable()
					&& changedControls.contains(ctrlTmpl.getIndex() + "%" + info.getInstanceIdentifier().toString())) {
				if (ctrlTmpl instanceof ContainerControlTemplate) {
					throw new InterviewDataException(
							"Can not set data on a non-editable entity collect \""
									+ ((ContainerControlTemplate) ctrlTmpl).getRelationship()
									+ "\" in instance \"" + info.getInstanceIdentifier().toString());
				} else if (ctrlTmpl instanceof RelationshipControlTemplate) {
					throw new InterviewDataException(
							"Can not set data on a non-editable relationship \""
									+ ((RelationshipControlTemplate) ctrlTmpl).getRelationship()
									+ "\" in instance \"" + info.getInstanceIdentifier().toString());
				} else if (ctrlTmpl instanceof AttributeControlTemplate) {
					throw new InterviewDataException(
							"Can not set data on a non-editable attribute \""
									+ ((AttributeControlTemplate) ctrlTmpl).getAttribute() + "\" in instance \""
									+ info.getInstanceIdentifier());
				} else if (ctrlTmpl.getControlType() == ControlType.ATTACHMENT) {
					throw new InterviewDataException(
						"Can not set uploads on non-editable attachment \""
							+ ctrlTmpl.getControlProperty("upload-id", "")
							+ "\" in instance \"" + info.getInstanceIdentifier());
				} else if (ctrlTmpl.getControlType() == ControlType.SIGNATURE) {
					throw new InterviewDataException("Can not set non-editable signature in instance \""
							+ info.getInstanceIdentifier());
				}
			}

			// Mandatory controls are checked against the final session values rather than the
			// submitted ones, unless the contract options skip these checks; attachment controls
			// find their group through the upload-id property.
			if (!contractOptions.isIgnoreMandatory() && info.isMandatory()) {
				if (ctrlTmpl instanceof AttributeControlTemplate) {
					attr = ((AttributeControlTemplate) info.getCtrl()).getAttribute();
					Object val = attr.getValue(info.getInstance());
					if (val == null || val == Uncertain.INSTANCE
							|| ((attr.getValueType() == AttributeType.TEXT) && val.equals(""))) {
						result.addError(new MissingValueError(attr, info.getInstanceIdentifier()));
					}
				} else if (ctrlTmpl.getControlType() == ControlType.ATTACHMENT) {
					final List<UploadFile> files = info.getInstance().getUploads(
							(String) ctrlTmpl.getControlProperty("upload-id", null));
					if (files == null || files.size() == 0) {
						result.addError(new MissingAttachmentError(info.getInstanceIdentifier(), ctrlTmpl));
					}
				} else if (ctrlTmpl.getControlType() == ControlType.SIGNATURE) {
					if (info.getInstance().getSignature() == null) {
						result.addError(new SignatureBlankError(info.getInstanceIdentifier(), ctrlTmpl));
					}
				}
			}

			// The total size check runs once at the end and only when an attachment control was
			// recorded as changed.
			if (ctrlTmpl.getControlType() == ControlType.ATTACHMENT
					&& changedControls
							.contains(ctrlTmpl.getIndex() + "%" + info.getInstanceIdentifier().toString())) {
				uploadsChanged = true;
			}
		}

		if (uploadsChanged) {
			checkTotalAttachSize(result);
		}

		// eventCollection holds every event rule that fired during any think of this call, per
		// instance. Each is evaluated again against the final state, so an event raised in an
		// intermediate pass but no longer true is dropped; error events become errors, warning
		// events warnings, and any other name a generic event.
		if (!contractOptions.isIgnoreEvents()) {
			for (final Map.Entry<EntityInstance, HashSet<EventRule>> entry : eventCollection.entrySet()) {
				final EntityInstance instance = entry.getKey();
				InferencingEvent event;
				for (final EventRule r : entry.getValue()) {
					if (r.evaluate(instance)) {
						event = new InferencingEvent(instance.getSession(), r.getEventName(), r.getSubstitutedParameters(instance), r, instance);
						if ("error".equals(r.getEventName())) {
							result.addError(new com.oracle.determinations.interview.engine.data.error.RuleEventError(event));
						} else if ("warning".equals(event.getName())) {
							result.addWarning(new com.oracle.determinations.interview.engine.data.error.RuleEventWarning(event));
						} else {
							result.addEvent(new com.oracle.determinations.interview.engine.data.event.GenericRuleEvent(event));
						}
					}
				}
			}
		}
		return result;
	}
	
	private void checkTotalAttachSize(final TransactionResult result){
		// Sums the byte lengths of every upload of every entity instance in all upload groups and
		// compares the running total with the total limit in megabytes times 1024 times 1024; with
		// a limit of 25, an error is added when the sum passes 26214400 bytes.
		long bytes=0;
		final long fileAttachLimit = this.configProperties.getAttachmentMaxMBTotal() * 1024 * 1024;
		
		for(final Entity ent : this.iRulebase.getRulebase().getEntities()){
			for(final UploadGroup group : ent.getUploadGroups()) {
				for(final EntityInstance inst : ent.getEntityInstances(this.session)) {
					final List<UploadFile> files = inst.getUploads(group);
					if(files != null) {
						for(final UploadFile f : files) {
							bytes += f.getData().length;
							if(bytes > fileAttachLimit){
								result.addError(new AttachmentsExceedLimitError(this.configProperties.getAttachmentMaxMBTotal()));
								break;
							}
						}
					}
				}
			}
		}
	}
	
	private static boolean canBeInferred(Entity ent) {
		// setRelationship uses this to tolerate target names that do not resolve yet.
		return ent.isInferred() || ent.canLoadExternally(); 
	}
	
	private void doThink(final InterviewUserData dataToSet, final HashMap<EntityInstance, HashSet<EventRule>> eventCollector, TransactionResult result) {
	    // Runs one think and records failures in result instead of throwing: an unknown rulebase
	    // is logged as a warning, rule script failures become RuleScriptError, exceptions that are
	    // already interview Error objects are added as they are, and anything else becomes a
	    // ThinkError.
	    try{
			inferencingListener.clearAll(); 
           	this.session.think();
		} catch(UnknownRulebaseException ex) {
			hubLog.warn("Error during think of policy model " + this.iRulebase.getVersionedName()  + " - " + ex.getMessage());
           	result.addError(new ThinkError(ex.getMessage(), ex));
		} catch(RuntimeException ex) {
			if(ex instanceof InferredEnumValueException || ex instanceof com.oracle.determinations.interview.engine.data.error.Error){
				hubLog.error("Error during think of policy model " + this.iRulebase.getVersionedName()  + " - " + ex.getMessage());
			} else {
				hubLog.error("Error during think of policy model " + this.iRulebase.getVersionedName()  + " - " + ex.getMessage(), ex);				
			}
			if(ex instanceof RuleScriptException){
				result.addError(new RuleScriptError((RuleScriptException)ex));
			} else if(ex instanceof com.oracle.determinations.interview.engine.data.error.Error){
				result.addError((com.oracle.determinations.interview.engine.data.error.Error)ex);
			} else {
				result.addError(new ThinkError(ex.getMessage(), ex));
			}
		}

		InterviewEntityInstance interviewInst;
		Object newVal;
		// A reset becomes an error only when the event's value equals the value the caller
		// submitted for that attribute, two nulls included; resets of attributes the caller did
		// not supply, or supplied with another value, pass.
		for(AttributeValueResetEvent e : inferencingListener.getValueResetEvents()){
			interviewInst = dataToSet.findInstance(e.getAttribute().getEntity().getName(), e.getInstance().getName());
			if(interviewInst != null && interviewInst.getAttributeValues().containsKey(e.getAttribute().getName())){
				newVal = interviewInst.getValue(e.getAttribute().getName());
				if((newVal == null && e.getValue() == null) || (newVal != null && newVal.equals(e.getValue()))){
					result.addError(new AttributeValueResetError(e));
				}
			}
		}

		// Event rules are gathered per instance into sets, so a rule firing in several passes is
		// kept once for the final re-evaluation in setDynamicScreenData.
		if(eventCollector != null) {
			HashSet<EventRule> eventRules;
			for(InferencingEvent event : inferencingListener.getInferencingEvents()){
				eventRules = eventCollector.get(event.getEntityInstance());
				if(eventRules == null) {
					eventRules = new HashSet<>(); 
					eventCollector.put(event.getEntityInstance(), eventRules);
				}
				eventRules.add((EventRule) event.getRule());
			}
		}
	}
	
	/**
	 * Applies the submitted data for one analysed control and returns whether the session changed.
	 * Controls whose instance is missing from the submission are left alone. For attributes and
	 * relationships only a present key is applied, so an absent key keeps the current value while
	 * a present null is passed on to the setters.
	 */
	private boolean setControlData(final ControlInfo info, final InterviewUserData dataToSet, final TransactionResult result) {
		
		// Only do something if the control is editable.
		if (!info.isEditable())
			return false;
		
		boolean change = false;
		final ControlTemplate ctrl = info.getCtrl();
		final EntityInstance instance = info.getInstance();
		
		final InterviewEntityInstance interviewInst = dataToSet.findInstance(info.getInstanceIdentifier());
		if (interviewInst != null) {
			if (ctrl.getControlType() == ControlType.ENTITY_COLLECT) {
				final ContainerControlTemplate entCtrl = (ContainerControlTemplate) ctrl;
				final Relationship rel = entCtrl.getRelationship();
				final Boolean complete = dataToSet.isContainmentComplete(interviewInst.getIdentifier(), rel.getTargetEntity().getName());
				
				// Entity collects act only when the submission states containment completeness for
				// this target entity. Deletes run first, then children with bit 2 set that do not
				// yet exist are created under this control's instance; existing children not
				// mentioned are kept.
				if(complete != null) {
					final List<InterviewEntityInstance> childInsts = interviewInst.getChildren(rel.getTargetEntity().getName());
					// Instance status: 4 = delete, 2 = new, 1 = update
					for(final InterviewEntityInstance iInst : childInsts) {
						if(iInst.getStatus() == 4) {
							final EntityInstance instToDelete = iInst.getIdentifier().findEntityInstance(this);
							if(instToDelete != null) {
								deleteEntityInstance(instToDelete, info.getOwner().getScreenInst(), result);
								change = true;
							}
						}
					}
					
					for(final InterviewEntityInstance iInst : childInsts) {
						if((iInst.getStatus() & 2) > 0 && iInst.getIdentifier().findEntityInstance(this) == null) {
							addEntityInstance(instance, rel.getTargetEntity(), iInst.getInstanceName(), result);
							change = true;
						} else if(iInst.getStatus() == 1) {
							iInst.getIdentifier().getEntityInstance(this);
						}
					}
					// Completeness is updated only when it differs, so an unchanged flag does not
					// count as a change and cause another think.
					if(instance.isContainmentComplete(rel.getTargetEntity()) != complete) {
						instance.markContainmentComplete(complete, rel.getTargetEntity());
						change = true;						
					}
				}
			} else if (ctrl instanceof AttributeControlTemplate && interviewInst.hasAttributeValue(((AttributeControlTemplate) ctrl).getAttribute().getName())) {
				Object newVal;
				final Attribute attr = ((AttributeControlTemplate) ctrl).getAttribute();
				newVal = interviewInst.getValue(attr.getName()); 
				change = setAttributeValue(instance, result, attr, newVal);
			} else if (ctrl instanceof RelationshipControlTemplate && interviewInst.hasRelationship(((RelationshipControlTemplate) ctrl).getRelationship().getName())) {				
				final Relationship rel = ((RelationshipControlTemplate) ctrl).getRelationship();
				List<String> newTargets = interviewInst.getTargets(rel.getName());
				change = setRelationship(instance, rel, newTargets, result);
			} else if(ctrl.getControlType() == ControlType.ATTACHMENT) {
				final UploadGroup group = instance.getEntity().getUploadGroup((String)ctrl.getControlProperty("upload-id", null));
								
				if(group == null) {
    				result.addError(new UnknownUploadGroupError((String)ctrl.getControlProperty("upload-id", null), instance.getEntity().getName()));
				} else if(interviewInst.hasFiles(group.getName())) {
					// The control ID is derived from the submitted instance identifier and the
					// control template, and tags any attachment errors raised for this group.
					final String controlId = AttachmentInterviewControl.generateId(interviewInst.getIdentifier(), ctrl);
	    			change = setAttachments(controlId, instance, group, interviewInst.getFiles(group.getName()), result);
				}
			} else if(ctrl.getControlType() == ControlType.SIGNATURE) {
				change = setSignature(instance, interviewInst, result);
			}
		}

		return change;
	}
	
	/**
	 * Begins a new <em>interview session</em> transaction.
	 */
	public void beginTransaction() {
		// Engine failures are rethrown as InterviewDataException with the cause attached; commit
		// and rollback do the same.
		try {
			this.session.beginTransaction();
		} catch (final Exception ex) {
			throw new InterviewDataException("Error beginning transaction: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Checks to see if the Session has an active transaction.
	 * @return
	 * 		{@code true} if the session has an active transaction
	 */
	public boolean hasActiveTransaction() {
		return this.session.hasActiveTransaction();
	}

	/**
	 * Commits the current <em>interview session</em> transaction.
	 */
	public void commitTransaction() {
		try {
			this.session.commitTransaction();
		} catch (final Exception ex) {
			throw new InterviewDataException("Error committing transaction: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Rolls back any changes made during the current <em>interview session</em> transaction.
	 */	public void rollbackTransaction() {
		try {
			this.session.rollbackTransaction();
			// Cached relevance data is dropped after a rollback, so the next generateRelevanceData
			// call rebuilds it instead of relying on the state count comparison.
			this.relevanceData = null;
		} catch (final Exception ex) {
			throw new InterviewDataException("Error rolling back transaction: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Clears all <em>interview engine</em> events that may have previously 
	 * been received for the current interview session.
	 */
	public void clearAllEngineEvents()
	{
		// Clears the same listener the setters read, so calling it between a setter and the
		// getters below empties what they return.
		this.inferencingListener.clearAll();
	}

	/**
	 * Retrieves the {@linkplain com.oracle.determinations.interview.engine.data.error.Error}
	 * instances received by the interview session.
	 * @return a {@code List<}{@linkplain com.oracle.determinations.interview.engine.data.error.Error}{@code >}
	 */
	public List<com.oracle.determinations.interview.engine.data.error.Error> getEngineErrors() 
	{
		// These getters return what the listener holds, which after a setter is the output of its
		// think, since each setter clears the listener just before thinking.
		return this.inferencingListener.getErrors();
	}
	
	/**
	 * Retrieves the {@linkplain Warning} instances received by the interview session.
	 * @return a {@code List<}{@linkplain Warning}{@code >}
	 */
	public List<Warning> getEngineWarnings() 
	{
		return this.inferencingListener.getWarnings();
	}
	
	/**
	 * Retrieves the {@linkplain RuleEvent} instances received by the interview session.
	 * @return a {@code List<}{@linkplain RuleEvent}{@code >}
	 */
	public List<RuleEvent> getEngineEvents() 
	{
		return this.inferencingListener.getEvents();
	}

}
