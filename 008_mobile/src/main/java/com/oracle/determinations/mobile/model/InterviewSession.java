/*
 * Wraps an interview engine session and the mobile session context behind simpler operations: XML
 * data import and export, audit reports for a single attribute, snapshots, and the pending-submit
 * lifecycle. Snapshot and submit calls go straight to the context, while export and audit work on
 * the engine and rule session.
 */
package com.oracle.determinations.mobile.model;

import com.oracle.determinations.connector.core.webservice.xml.v12_1.AuditReportWriter;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.mobile.error.SessionDataImportException;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.platform.controller.local.AbstractMobileSessionContext;
import com.oracle.determinations.mobile.platform.util.MobileSessionExporter;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class InterviewSession
{
    private com.oracle.determinations.interview.engine.InterviewSession interviewSession;
    private AbstractMobileSessionContext sessionContext;
    private List<InterviewEventListener> listeners;

    public InterviewSession(com.oracle.determinations.interview.engine.InterviewSession interviewSession,
                            AbstractMobileSessionContext sessionContext)
    {
        this.interviewSession = interviewSession;
        this.sessionContext = sessionContext;
        this.listeners = new ArrayList<InterviewEventListener>();
    }

    public void importData(Reader xdsDataReader) throws SessionDataImportException, XMLStreamException {
        // Imports through a static helper on the context class, so the stored context object takes
        // no part in this call.
        AbstractMobileSessionContext.importSessionDataXMLIntoSession(interviewSession, xdsDataReader);
    }

    /**
     * The exported goal comes from the context's current goal state, so the output reflects
     * whatever goal the session is on at the time of the call.
     */
    public String exportData(boolean verbose, boolean outputAttachments) throws XMLStreamException
    {
        StringWriter xdsWriter = new StringWriter();
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        XMLStreamWriter xmlWriter = xof.createXMLStreamWriter(xdsWriter);
        MobileSessionExporter.writeSessionData(xmlWriter,
                                               InterviewGoal.getGoalFromState(interviewSession, sessionContext.getCurrentGoalState()),
                                               verbose,
                                               outputAttachments);

        // Flushing and closing before reading the buffer makes sure any output the stream writer
        // is still holding reaches the string.
        xmlWriter.flush();
        xmlWriter.close();
        return xdsWriter.toString();
    }

    /**
     * Resolves the attribute by name within the given entity through the rule session's rulebase.
     */
    public String getAuditReport(String attributeName, String entityName)
    {
        Session ruleSession = interviewSession.getRuleSession();
        Rulebase rulebase = ruleSession.getRulebase();
        Attribute attribute = rulebase.getAttribute(attributeName, entityName);
        // An unknown attribute or entity name fails fast with IllegalArgumentException instead of
        // producing an empty report.
        if (attribute == null) {
            throw new IllegalArgumentException("Cannot find attribute " + attributeName + " for entity " + entityName);
        }
        // The report writer takes a list, so the single attribute is wrapped in a one-element
        // list.
        List<Attribute> attrList = new ArrayList<Attribute>();
        attrList.add(attribute);

        StringWriter auditWriter = new StringWriter();
        XMLWriterWriter xmlWriter = new XMLWriterWriter(auditWriter);
        AuditReportWriter.writeAuditReports(xmlWriter, attrList, ruleSession);

        // Returns the XML that the audit writer produced through the wrapped StringWriter.
        return auditWriter.toString();
    }

    public byte[] generateSnapshot(boolean includeUnsubmittedValues)
    {
        // The flag decides whether values not yet submitted are included in the snapshot bytes.
        return sessionContext.snapshotSession(includeUnsubmittedValues);
    }

    /**
     * hasPendingSubmit, rollbackSubmit and completeSubmit all delegate to the shared context, so
     * every wrapper built over the same context sees the same pending state.
     */
    public boolean hasPendingSubmit()
    {
        return sessionContext.hasPendingSubmit();
    }

    public void rollbackSubmit()
    {
        sessionContext.rollbackSubmit();
    }

    public void completeSubmit()
    {
        sessionContext.completeSubmit();
    }
}
