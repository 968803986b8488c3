/*
 * Static entry points that forward policy model, answer and interview session requests to the
 * shared MobileApplicationContext.INSTANCE and keep no state of their own. The two start and two
 * resume methods get a session from the context and then call initialiseInterview, which
 * initialises one of two interview pages and records which one in the application-scope flag
 * august2016InterviewMode. regenerateInterviewSubmitData restores a session headlessly and skips
 * that page setup.
 */
package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.error.AnswerException;
import com.oracle.determinations.mobile.error.SessionDataImportException;
import com.oracle.determinations.mobile.error.SessionResumeException;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.util.BeanUtils;

import javax.xml.stream.XMLStreamException;

public class InterviewRuntime {
    
    public static String getInputDataDefinition(String policyModelId, byte[] policyModelData) throws AnswerException {
        return MobileApplicationContext.INSTANCE.getInputDataDefinition(policyModelId, policyModelData);
    }
    
    public static String getAnswer(String policyModelId, byte[] policyModelData, String inputDataXml, String language) throws AnswerException {
        return MobileApplicationContext.INSTANCE.getAnswer(policyModelId, policyModelData, inputDataXml, language);
    }
    
    public static InterviewSession startInterview(String policyModelId, byte[] policyModelData) {
        InterviewSession session = MobileApplicationContext.INSTANCE.startInterview(policyModelId, policyModelData);
        initialiseInterview();
        return session;
    }
    
    /**
     * seedData is handed to the context with the model; if the context throws, initialiseInterview
     * is skipped and no page is initialised.
     */
    public static InterviewSession startInterview(String policyModelId, byte[] policyModelData, String seedData) throws SessionDataImportException, XMLStreamException {
        InterviewSession session = MobileApplicationContext.INSTANCE.startInterview(policyModelId, policyModelData, seedData);
        initialiseInterview();
        return session;
    }
    
    public static InterviewSession resumeInterview(String policyModelId, byte[] policyModelData, byte[] sessionSnapshot) throws SessionResumeException {
        InterviewSession session = MobileApplicationContext.INSTANCE.resumeInterview(policyModelId, policyModelData, sessionSnapshot);
        initialiseInterview();
        return session;
    }
    
    /**
     * Restores the snapshot and also passes loadAfterSubmitData to the context; page
     * initialisation runs only after that call returns without throwing.
     */
    public static InterviewSession resumeInterview(String policyModelId, byte[] policyModelData, byte[] sessionSnapshot, String loadAfterSubmitData) throws SessionResumeException, SessionDataImportException, XMLStreamException {
        InterviewSession session = MobileApplicationContext.INSTANCE.resumeInterview(policyModelId, policyModelData, sessionSnapshot, loadAfterSubmitData);
        initialiseInterview();
        return session;
    }
    
    /**
     * Headlessly reconstruct the session from the session snapshot, regenerate the
     * submit data and return the regenerated data.
     */
    public static String regenerateInterviewSubmitData(String policyModelId, byte[] policyModelData, byte[] sessionSnapshot) throws SessionDataImportException, XMLStreamException {
        InterviewSession session = MobileApplicationContext.INSTANCE.headlessRestoreSession(policyModelId, policyModelData, sessionSnapshot);
        // Exports from the restored session without initialising any page bean or changing
        // august2016InterviewMode.
        return session.exportData(true, true);
    }
    
    public static void registerMobileInterviewEventListener(InterviewEventListener listener) {
        MobileApplicationContext appContext = MobileApplicationContext.INSTANCE;
        appContext.addInterviewEventListener(listener);
    }
    
    public static void deregisterMobileInterviewEventListener(InterviewEventListener listener) {
        MobileApplicationContext appContext = MobileApplicationContext.INSTANCE;
        appContext.removeInterviewEventListener(listener);
    }
    
    /**
     * Reads the session from the context's current session context rather than taking the returned
     * session as a parameter, so the page choice follows whichever session the context holds at
     * that point.
     */
    private static void initialiseInterview() {
        // Sessions that don't use the JSON interview are shown on the August 2016 interview page
        boolean august2016Interview = !(MobileApplicationContext.INSTANCE.getSessionContext().getInterviewSession().useJSONInterview());
        if (august2016Interview) {
            BeanUtils.getAugust2016InterviewPage().init();
            // The flag is written on both branches, so a value left by an earlier interview is
            // replaced on every start or resume.
            BeanUtils.setVal("#{applicationScope.august2016InterviewMode}", true);
        } else {
            BeanUtils.getInterviewPage().init();
            BeanUtils.setVal("#{applicationScope.august2016InterviewMode}", false);
        }
    }
}
