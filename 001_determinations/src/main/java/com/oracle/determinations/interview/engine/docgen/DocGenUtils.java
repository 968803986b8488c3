package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.io.BufferedResource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to hold the workflow for dispatching documents to the PDF or RTF document
 * generators.
 *
 */
public final class DocGenUtils {

    private static final Logger logger = LogManager.getLogger(DocGenUtils.class);

    /**
     * Get the MimeType for the document type.
     *
     * @param documentType Document type.
     * @return The document MimeType.
     */
    public static String getMimeTypeForDoc(String documentType) {
        // Matching is case-insensitive, and PDF, PDFA and PDFUA share one MIME type. An unknown
        // type throws IllegalArgumentException instead of getting a default.
        if (documentType.equalsIgnoreCase("rtf")) {
            return "application/rtf";
        } else if (documentType.equalsIgnoreCase("pdf")
                || documentType.equalsIgnoreCase("pdfa")
                || documentType.equalsIgnoreCase("pdfua") ) {
            return "application/pdf";
        } else if (documentType.equalsIgnoreCase("excel")) {
            return "application/vnd.ms-excel";
        } else if (documentType.equalsIgnoreCase("html")) {
            return "text/html";
        } else if (documentType.equalsIgnoreCase("xml")) {
            return "text/xml";
        }

        throw new IllegalArgumentException("Invalid document type: " + documentType);
    }

    /**
     * Generate a document based on the type of template.
     *
     * @param session InterviewSession
     * @param template Document template.
     * @param documentType Document type such as EXCEL, PDF and HTML.
     * @param entityInstance Optional entity instance used to scope the interview.
     * @return The document.
     */
    public static BufferedResource generateDocument(
            InterviewSession session,
            DocumentTemplate template,
            String documentType,
            EntityInstance entityInstance) {
        try {
            String templateType = template.getTemplateType();
            // The template type is compared case-sensitively, unlike documentType.
            if ("rtf".equals(templateType)) {
                return generateFromRTFTemplate(session, template, documentType, entityInstance);
            } else if ("pdf".equals(templateType)) {
                return generateFromPDFTemplate(session, template, documentType, entityInstance);
            } else {
                throw new DocumentGenerationException(template.getId(), "Unknown template type " + templateType);
            }
        } catch (DocumentGenerationException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new DocumentGenerationException(template.getId(), ex);
        }
    }

    /**
     * Builds the output file name from the template name. XML is checked before the template type,
     * so XML gets .xml even for an unknown type. Example: the template "Letter" as PDFA gives
     * "Letter.pdf". A PDF template always gives ".pdf", whatever the document type.
     */
    public static String getOutputFileName(
            DocumentTemplate template,
            String documentType) {
        try {
            String templateType = template.getTemplateType();
            String outputFilename = template.getName();
            if (documentType.equalsIgnoreCase("XML")) {
                outputFilename += ".xml";
            } else if ("rtf".equals(templateType)) {
                if (documentType.equalsIgnoreCase("EXCEL")) {
                    outputFilename += ".xls";
                } else if (documentType.equalsIgnoreCase("HTML")) {
                    outputFilename += ".html";
                } else if (documentType.equalsIgnoreCase("PDF")) {
                    outputFilename += ".pdf";
                } else if (documentType.equalsIgnoreCase("PDFA")) {
                    outputFilename += ".pdf";
                } else if (documentType.equalsIgnoreCase("PDFUA")) {
                    outputFilename += ".pdf";
                } else if (documentType.equalsIgnoreCase("RTF")) {
                    outputFilename += ".rtf";
                }
            } else if ("pdf".equals(templateType)) {
                outputFilename = template.getName() + ".pdf";
            } else {
                throw new DocumentGenerationException(template.getId(), "Unknown template type " + templateType);
            }

            return outputFilename;
        } catch (DocumentGenerationException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new DocumentGenerationException(template.getId(), ex);
        }
    }

    /**
     * Generate the XML data model for the template.
     * @param writer XMLStreamWriter
     * @param iSession InterviewSession
     * @param template Document template definition.
     * @param entityInstance Optional entity instance used to scope the interview.
     */
    public static void generateXml(
            XMLStreamWriter writer,
            InterviewSession iSession,
            DocumentTemplate template,
            EntityInstance entityInstance) {
        try {
            String templateType = template.getTemplateType();
            if ("rtf".equals(templateType)) {
                RTFTemplateData.generateXml(writer, iSession, template, entityInstance);
            } else if ("pdf".equals(templateType)) {
                PDFTemplateData.generateXml(writer, iSession, template, entityInstance);
            } else {
                throw new DocumentGenerationException(template.getId(), "Unknown template type " + templateType);
            }
        } catch (DocumentGenerationException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new DocumentGenerationException(template.getId(), ex);
        }
    }

    /**
     * @param entity Entity definition.
     * @return Entity name in XML format.
     */
    public static String makeXmlName(Entity entity) {
        // An entity named claim that has a public name gives "claim-instance". Other entities give
        // "instance", and a null entity gives null.
        if (entity != null) {
            if (entity.hasPublicName()) {
                // entities with a public name get it as prefix
                return (entity.getName() + "-instance");
            }
            return ("instance");
        }
        return null;
    }

    /**
     * Return an EntityInstance for this name, or null if one cannot be found.
     * @param instanceName
     * @param session InterviewSession
     * @return an EntityInstance for this name, or null if one cannot be found.
     */
    public static EntityInstance toEntityInstance(String instanceName, InterviewSession session) {
        if (instanceName != null) {
            //"Entity[index_value]"
            int index = instanceName.indexOf('[');
            // The expected form is entity[name]. For example, "person[3]" gives the entity id
            // "person" and the name "3". index > 0 requires a non-empty entity id, and the length
            // check rejects "a[]". The split is at the first '[', so "a[b[c]" gives the name
            // "b[c". Any other form returns null.
            if (index > 0 && instanceName.length() >= 4
                    && instanceName.charAt(instanceName.length() - 1) == ']') {
                String entityID = instanceName.substring(0, index);
                String name = instanceName.substring(index + 1, instanceName.length() - 1);
                InterviewInstanceIdentifier id = new InterviewInstanceIdentifier(entityID, name);
                return id.findEntityInstance(session);
            }
        }
        return null;
    }

    /**
     * Returns the entity instance name of the substitution context of the control.
     * @param control the instance's control
     * @return the entity instance name
     */
    public static String toEntityInstanceName(DocumentInterviewControl control) {
        EntityInstance entityInstance = RuleSessionUtils.getSubstitutionContext(control);
        if (entityInstance != null) {
            InterviewInstanceIdentifier id = new InterviewInstanceIdentifier(entityInstance);
            return toEntityInstanceName(id);
        } else {
            // Gives an empty string, not null, when the control has no substitution context.
            return "";
        }
    }

    /**
     * Returns the entity instance name of the identifier, or an empty string if it is null.
     * @param identifier
     * @return the entity instance name
     */
    public static String toEntityInstanceName(InterviewInstanceIdentifier identifier) {
        if (identifier != null) {
            return identifier.toString();
        } else {
            return "";
        }
    }

    /**
     * Get a list of instances for the Document Interview.
     *
     * @param attachmentEI The EntityInstance to which the document is attached.
     * @param document The reporting subject template.
     * @return List of instances for the Document Interview
     */
    public static List<EntityInstance> getDocumentTemplateInstances(
            EntityInstance attachmentEI,
            DocumentTemplate document) {
        List<EntityInstance> instances = new ArrayList<EntityInstance>();

        // A null argument or unrelated entities yield an empty list, never null.
        if (attachmentEI == null || document == null) {
            return instances;
        }

        Entity docEntity = document.getEntity();
        Entity attachmentEntity = attachmentEI.getEntity();

        // Entities are compared by identity. Case 1: the document entity is the attachment's own
        // entity.
        if (docEntity == attachmentEntity) {
            instances.add(attachmentEI);
            return instances;
        }

        // Case 2: the document entity is an ancestor. Walk up the parent instances until a global
        // entity and take the first match. If the attachment entity is global, the loop does not
        // run.
        EntityInstance runEntityInstance = attachmentEI;
        Entity runEntity = runEntityInstance.getEntity();
        while (!runEntity.isGlobal()) {
            runEntityInstance = runEntityInstance.getParent();
            runEntity = runEntityInstance.getEntity();
            if (docEntity == runEntity) {
                instances.add(runEntityInstance);
                break;
            }
        }

        if (instances.size() != 0) {
            return instances;
        }

        // Case 3: the document entity is a descendant. list holds the chain from the document
        // entity upward and leaves out the attachment entity. Example: with attachment entity A
        // and document entity C, where C's parent is B and B's parent is A, list is [C, B]. fill
        // starts at B and collects every C under every B.
        List<Entity> list = new ArrayList<Entity>();

        runEntity = docEntity;
        list.add(runEntity);

        // If the climb reaches a global entity without meeting the attachment entity, nothing is
        // added.
        while (!runEntity.isGlobal()) {
            runEntity = runEntity.getParentEntity();
            if (runEntity == attachmentEntity) {
                fill(instances, attachmentEI, list, list.size() - 1);
                break;
            } else {
                list.add(runEntity);
            }
        }

        return instances;
    }

    /**
     * Get a list of related instances for the parent Entity Instance and child Entity in a chain of child Entities.
     *
     * @param instances List of instances for the reporting subject.
     * @param parentEntityInstance Parent entity instance.
     * @param list List of Entity chain.
     * @param index Zero-based index of the current Entity in the Entity chain list.
     */
    private static void fill(
            List<EntityInstance> instances,
            EntityInstance parentEntityInstance,
            List<Entity> list,
            int index) {
        // The recursion walks the chain from the end down to index 0. Results are depth first and
        // keep the order given by getChildren.
        Entity childEntity = list.get(index);
        List<EntityInstance> children = parentEntityInstance.getChildren(childEntity);
        if (index == 0) {
            instances.addAll(children);
        } else {
            for (EntityInstance child : children) {
                fill(instances, child, list, index - 1);
            }
        }
    }

    /**
     * Generate document from a RTF template.
     *
     * @param session InterviewSession
     * @param template RTF template definition.
     * @param documentType Document type such as EXCEL, PDF and HTML.
     * @param entityInstance Optional entity instance used to scope the interview.
     * @return the document generated.
     */
    private static BufferedResource generateFromRTFTemplate(
            InterviewSession session,
            DocumentTemplate template,
            String documentType,
            EntityInstance entityInstance) {
        try {
            // XML export is handled before the library probe, so it works without the publisher
            // libraries.
            if (documentType.toLowerCase().equals("xml")) {
                return generateXmlDocument(session, template, entityInstance);
            }

            try {
                // Calling noop forces BIPublisherDocGen to load. If the publisher classes are
                // missing, this throws NoClassDefFoundError and the method returns null instead of
                // a document, so callers must handle null.
                BIPublisherDocGen.noop();
            } catch (NoClassDefFoundError e) {
                logger.error("Oracle Analytics Publisher libraries are not available");
                return null;
            }

            byte[] compiledTemplate = template.getCompiledRTFTemplate();
            ByteBuffer data = RTFTemplateData.generateData(session, template, entityInstance);
            return BIPublisherDocGen.generateDocumentFromRTFTemplate(session, data, compiledTemplate, template, documentType);
        } catch (DocumentGenerationException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new DocumentGenerationException(template.getId(), ex);
        }
    }

    /**
     * Generate document from a PDF template.
     *
     * @param session InterviewSession
     * @param template PDF template definition.
     * @param documentType Document type such as EXCEL, PDF and HTML.
     * @param entityInstance Optional entity instance used to scope the interview.
     * @return the document generated.
     */
    private static BufferedResource generateFromPDFTemplate(
            InterviewSession session,
            DocumentTemplate template,
            String documentType,
            EntityInstance entityInstance) {
        try {
            if (documentType.toLowerCase().equals("xml")) {
                return generateXmlDocument(session, template, entityInstance);
            }

            try {
                // Same probe as for RTF: a missing library gives null, not an exception.
                BIPublisherDocGen.noop();
            } catch (NoClassDefFoundError e) {
                logger.error("Oracle Analytics Publisher libraries are not available");
                return null;
            }

            ByteBuffer data = PDFTemplateData.generateData(session, template, entityInstance);
            return BIPublisherDocGen.generateDocumentFromPDFTemplate(session, data, template, documentType);
        } catch (DocumentGenerationException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new DocumentGenerationException(template.getId(), ex);
        }
    }

    /**
     * Generate the XML document using data from entity instance and the template
     * information.
     *
     * @param iSession InterviewSession
     * @param template Document template definition.
     * @param entityInstance Optional entity instance used to scope the interview.
     * @return the XML document.
     */
    private static BufferedResource generateXmlDocument(
            InterviewSession iSession,
            DocumentTemplate template,
            EntityInstance entityInstance) {
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLStreamWriter writer = null;
        try {
            writer = xof.createXMLStreamWriter(bos, "UTF-8");
            writer.writeStartDocument();

            DocGenUtils.generateXml(writer, iSession, template, entityInstance);

            writer.writeEndDocument();
            writer.flush();

            return new BufferedResource(bos.toByteArray(), template.getName() + ".xml");
        } catch (Exception ex) {
            // An InterviewEngineException passes through unchanged. Everything else, including
            // XMLStreamException, is wrapped with the template id.
            if (ex instanceof InterviewEngineException) {
                throw (InterviewEngineException) ex;
            } else {
                throw new DocumentGenerationException(template.getId(), ex);
            }

        } finally {
            // A close failure is only logged at debug level, so it cannot replace the returned
            // document or an exception already being thrown.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ex) {
                logger.debug(ex.getMessage(), ex);
            }
        }
    }
}
