/*
 * Loads the connector test model from a zip built out of a resource folder and derives its mapping
 * and a ConnectorContext from it. mapping() reads the mapping file again on each call, so a caller
 * may change the returned ConnectorMapping without affecting other contexts. context() builds on
 * mapping(), and the only setting a caller passes is the RuntimeDataService.
 */
package com.oracle.determinations.connector.core;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.configuration.RuntimeDataService;

/**
 * The connector tests' policy model under src/test/resources/connector/crm-model, with its
 * rulebase-mapping.xml, loaded as the connector loads a deployment.
 */
public final class ConnectorTestModel {

    private ConnectorTestModel() {
    }

    public static InterviewRulebase load() {
        // The folder is zipped in memory and read through FilesContainerWithZip, as a deployed
        // model would be.
        return new InterviewRulebase("crm-model", "crm-model", new FilesContainerWithZip(HouseholdRulebase.zipFolder("connector/crm-model")));
    }

    /** The model's mapping, read for the API version it names. */
    public static ConnectorMapping mapping(InterviewRulebase rb) {
        // The API version is first read from the mapping file itself, then handed back so the
        // import reads the file for that version.
        return MappingReader.importMapping(rb.getMappingFile(), rb.getRulebase(), MappingReader.getAPIVersion(rb.getMappingFile()));
    }

    /** A context for the model without a SOAP configuration (nothing is sent). */
    public static ConnectorContext context(InterviewRulebase rb, RuntimeDataService dataService) {
        return new ConnectorContext(mapping(rb), rb, null, false, false, dataService, null);
    }
}
