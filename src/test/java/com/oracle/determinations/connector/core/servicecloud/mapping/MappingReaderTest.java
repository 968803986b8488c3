/*
 * Checks MappingReader against the mapping file that comes with the test policy model. The first
 * test reads that file into a ConnectorMapping through ConnectorTestModel and walks its flags,
 * entity mappings, query expression, hub tables and audit attributes. The other tests take the
 * same mapping text as a UTF-8 string, replace one substring, and feed it back to MappingReader as
 * a new stream. This shows which version is assumed when the attribute is missing and which edits
 * make importMapping throw.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.connector.core.ConnectorTestModel;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.ExpressionAndOr;
import com.oracle.determinations.connector.core.mapping.ExpressionComparator;
import com.oracle.determinations.connector.core.mapping.ExpressionString;
import com.oracle.determinations.connector.core.servicecloud.APIVersion;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.InvalidMappingTypeException;
import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.MappingException;
import com.oracle.determinations.interview.engine.InterviewRulebase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MappingReaderTest {

    /**
     * Loaded once and shared by every test in the class.
     */
    private static final InterviewRulebase RB = ConnectorTestModel.load();

    @Test
    void readsTheMappingOfThePolicyModel() {
        ConnectorMapping mapping = ConnectorTestModel.mapping(RB);

        assertEquals("CRM", mapping.getDataSourceName());
        assertTrue(mapping.getSupportsContactCheckpoints());
        assertFalse(mapping.getSupportsAgentCheckpoints());
        assertTrue(mapping.isDeleteCheckpointAfterSubmit());
        assertTrue(mapping.isAllowedForAnonymousUser());
        assertTrue(mapping.isContactIdentity());
        assertTrue(mapping.isContactContextInterview());

        // the identity's global entity, its child through the Children link, the input's link to the contact
        EntityMapping global = mapping.getIdentityMapping().getGlobalEntityMapping();
        assertEquals("Contact", global.getTableName());
        // The relationship with id children leads to the CO.Child table.
        assertEquals("CO.Child", global.getRelationshipMapping("children").getTargetEntityMapping().getTableName());
        assertEquals("CO.Application", mapping.getInputMapping().getRootTableId());
        // The global input is linked through a Contact foreign key field on its CO.Application
        // target table.
        assertEquals("Contact", mapping.getGlobalInputRelationship().getForeignKeyField());
        assertEquals("CO.Application", mapping.getGlobalInputRelationship().getTargetTable());

        // fields loaded after submit are kept apart from those saved
        EntityMapping output = mapping.getIdentityOutputMapping().getGlobalEntityMapping();
        // The output global entity has one saved attribute, and ID is listed apart as an attribute
        // loaded after submit.
        assertEquals(1, output.getAttributes().size());
        assertEquals("ID", output.getAfterSubmitAttributes().get(0).getFieldName());

        // the query of the benefits: MinHouseholdSize <= param 0 and Name starts with param 1, 10 rows at most
        EntityMapping benefit = mapping.getQueryMapping().getEntity("benefit");
        // The cast holds because the top expression is an AND of two parts: a comparator first and
        // a string match on Name second.
        ExpressionAndOr query = (ExpressionAndOr) benefit.getTableQuery();
        assertEquals(ExpressionAndOr.AND, query.getOperator());
        assertEquals(ExpressionComparator.LESS_THAN_EQUALS, ((ExpressionComparator) query.getChildExprs().get(0)).getOperator());
        assertEquals("Name", ((ExpressionString) query.getChildExprs().get(1)).getFieldName());
        assertEquals(10, benefit.getQueryLimit());

        // tables by type name, namespaces for the API version, aliases, flattened and custom fields, menus
        HubTable contact = mapping.getHubTable("Contact");
        // The Contact namespace follows the v1_4 version in the file, while the custom table
        // CO.Child uses CO as its namespace.
        assertEquals("urn:objects.ws.rightnow.com/v1_4", contact.getNamespace());
        assertEquals("ID", contact.getPrimaryKey().getName());
        // Dots in a field path become underscores in the query alias.
        assertEquals("Name_First", contact.getField("Name.First").getQueryAlias());
        // Email-Primary is a flattened field, and it carries a separate alias for its type column.
        HubField email = contact.getField("Email-Primary");
        assertTrue(email.isFlattened());
        assertEquals("EmailList_AddressType", email.getQueryFlattenedTypeAlias());
        // A custom field path yields its middle segment, c, as its namespace.
        assertEquals("c", contact.getField("CustomFields.c.member").getCustomFieldNamespace());
        // The menu mapping is found through the field's enum mapping id, and it maps id 1 to
        // Active.
        assertEquals("Active", mapping.getEnumMapping(contact.getField("Status").getEnumMappingId()).toAttrEnumVal("1"));
        assertEquals("CO", mapping.getHubTable("CO.Child").getNamespace());

        // assertSame shows the audit list holds the rulebase's own Attribute object.
        assertSame(RB.getRulebase().getAttribute("is_member", "global"), mapping.getAuditAttrs().get(0));
    }

    @Test
    void readsTheApiVersion() throws IOException {
        // The file's api-version attribute gives VERSION_1_4. With that attribute removed, the
        // reader falls back to VERSION_1_2.
        assertSame(APIVersion.VERSION_1_4, MappingReader.getAPIVersion(RB.getMappingFile()));
        assertSame(APIVersion.VERSION_1_2, MappingReader.getAPIVersion(stream(mappingText().replace(" api-version=\"v1_4\"", ""))));
    }

    @Test
    void refusesOtherEndpointsAndUnknownAuditAttributes() throws IOException {
        String text = mappingText();
        // Changing the endpoint type string to WebService makes the import fail with
        // InvalidMappingTypeException.
        assertThrows(InvalidMappingTypeException.class,
                () -> MappingReader.importMapping(stream(text.replace("\"RightNow\"", "\"WebService\"")), RB.getRulebase(), APIVersion.VERSION_1_4));
        // An audit attribute id missing from the rulebase fails the import, and the message names
        // that id.
        MappingException ex = assertThrows(MappingException.class,
                () -> MappingReader.importMapping(stream(text.replace("<attr id=\"is_member\"", "<attr id=\"no_such\"")), RB.getRulebase(), APIVersion.VERSION_1_4));
        assertTrue(ex.getMessage().contains("no_such"));
    }

    private static String mappingText() throws IOException {
        // try-with-resources closes the mapping stream after readAllBytes.
        try (InputStream in = RB.getMappingFile()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
