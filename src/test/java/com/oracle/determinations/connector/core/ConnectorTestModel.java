package com.oracle.determinations.connector.core;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The connector tests' policy model under src/test/resources/connector/crm-model, with its
 * rulebase-mapping.xml, loaded as the connector loads a deployment.
 */
public final class ConnectorTestModel {

    private static final String[] FILES = { "rulebase.xml", "rulebase.fmtr", "rulebase.stxt", "rulebase.exs", "rulebase-mapping.xml",
            "interview-theme/configuration/appearance.json" };

    private ConnectorTestModel() {
    }

    public static InterviewRulebase load() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String file : FILES) {
                try (InputStream in = ConnectorTestModel.class.getResourceAsStream("/connector/crm-model/" + file)) {
                    zip.putNextEntry(new ZipEntry(file));
                    in.transferTo(zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return new InterviewRulebase("crm-model", "crm-model", new FilesContainerWithZip(bytes.toByteArray()));
    }

    /** The model's mapping, read for the API version it names. */
    public static ConnectorMapping mapping(InterviewRulebase rb) {
        return MappingReader.importMapping(rb.getMappingFile(), rb.getRulebase(), MappingReader.getAPIVersion(rb.getMappingFile()));
    }

    /** A context for the model without a SOAP configuration (nothing is sent). */
    public static ConnectorContext context(InterviewRulebase rb, RuntimeDataService dataService) {
        return new ConnectorContext(mapping(rb), rb, null, false, false, dataService, null);
    }
}
