/*
 * Checks the ROQL text that ROQLBuilder produces from the test model's mapping: seed queries at
 * the start, read-back queries after submit, and the benefit table query. A ConnectorContext from
 * ConnectorTestModel holds the user token, contact id and preseed id. Which of these are set
 * decides which statements are built. Each ROQLQuery is compared as toROQL text, along with its
 * field prefix, deflattening flag and parent link.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.connector.core.ConnectorTestModel;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.OptimisedQuery;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ROQLBuilderTest {

    private static final InterviewRulebase RB = ConnectorTestModel.load();

    /** A portal contact (ID 7) starting the interview on application 42. */
    private static ConnectorContext contactContext() {
        ConnectorContext ctx = ConnectorTestModel.context(RB, null);
        // With the user token and contact_id set, the seed queries read the contact. The anonymous
        // test below sets neither.
        ctx.getParamCache().put(ConnectorContext.USER_TOKEN_URL_PARAM, "token");
        ctx.getParamCache().put("contact_id", "7");
        ctx.setPreseedId("42");
        return ctx;
    }

    @Test
    void seedsTheContactItsChildrenAndItsApplication() {
        // Four statements: the contact row, its flattened email list, its children found by their
        // Contact column, and application 42 limited to this contact.
        List<ROQLQuery> queries = ROQLBuilder.buildSeedDataQueries(contactContext());

        assertEquals(List.of(
                "SELECT ID AS This_ID, Name.First AS Name_First, CustomFields.c.member AS CustomFields_c_member, Status AS Status FROM Contact WHERE ID = 7;",
                "SELECT Contact.ID AS This_ID, Contact.Emails.EmailList.AddressType AS EmailList_AddressType, "
                        + "Contact.Emails.EmailList.Address AS EmailList_Address FROM Contact WHERE Contact.ID = 7;",
                "SELECT CO.Child.ID AS This_ID, CO.Child.Contact AS Parent_ID, CO.Child.Name AS Name, CO.Child.Age AS Age "
                        + "FROM CO.Child WHERE CO.Child.Contact = 7;",
                "SELECT ID AS This_ID, HouseholdSize AS HouseholdSize FROM CO.Application WHERE ID = 42 AND Contact = 7;"),
                roql(queries));
        // only the statements reading a context record have no field prefix (their record must exist)
        assertEquals(List.of("", "Contact.", "CO.Child.", ""), List.of(queries.get(0).getFieldPrefix(), queries.get(1).getFieldPrefix(),
                queries.get(2).getFieldPrefix(), queries.get(3).getFieldPrefix()));
        // The email list statement is marked as deflattened.
        assertTrue(queries.get(1).isDeflattened());
        // The child statement carries the children link, which ties its rows to the parent
        // contact.
        assertEquals("children", queries.get(2).getParentLink().getRelationshipId());
    }

    @Test
    void seedsAnAnonymousUserFromThePreseededRecordOnly() {
        ConnectorContext ctx = ConnectorTestModel.context(RB, null);
        // With no contact and no preseed id, nothing is seeded.
        assertEquals(List.of(), roql(ROQLBuilder.buildSeedDataQueries(ctx)));
        ctx.setPreseedId("42");
        // Once a preseed id is set, the application is read by ID alone, with no Contact
        // condition.
        assertEquals(List.of("SELECT ID AS This_ID, HouseholdSize AS HouseholdSize FROM CO.Application WHERE ID = 42;"),
                roql(ROQLBuilder.buildSeedDataQueries(ctx)));
    }

    @Test
    void readsBackTheSavedContactByIdOrByChainVariable() {
        // For a known contact, the read-back after submit selects contact 7 by its literal id and
        // is flagged as a post-submit query.
        List<ROQLQuery> updated = ROQLBuilder.buildSubmitDataQueries(contactContext(), InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
        assertEquals(List.of("SELECT ID AS This_ID, ID AS ID FROM Contact WHERE ID = 7;"), roql(updated));
        assertTrue(updated.get(0).isPostSubmitQuery());

        List<ROQLQuery> created = ROQLBuilder.buildSubmitDataQueries(ConnectorTestModel.context(RB, null), InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
        // Without a contact id, the WHERE clause names a variable instead of a literal id.
        assertEquals(List.of("SELECT ID AS This_ID, ID AS ID FROM Contact WHERE ID = @IdentityOutput_global_global;"), roql(created));
    }

    @Test
    void queriesBenefitsOnlyWhenEveryParameterIsKnown() {
        ConnectorContext ctx = contactContext();
        EntityMapping benefit = ctx.getConnectorMapping().getQueryMapping().getEntity("benefit");

        // Parameter 0 is compared with MinHouseholdSize, and parameter 1 is the Name prefix.
        Object[] params = { 3.0, "Child" };
        OptimisedQuery opt = QueryExpression.optimisedQuery(benefit.getTableQuery(), params);
        // Every parameter is known, so completeness is TRUE. In the text, 3.0 prints as 3, the
        // prefix gets a trailing %, and the limit of 10 comes from the mapping.
        assertSame(Boolean.TRUE, opt.getCompleteness());
        assertEquals(List.of("SELECT ID AS This_ID, Name AS Name FROM CO.Benefit WHERE MinHouseholdSize <= 3 AND Name LIKE 'Child%' LIMIT 10;"),
                roql(ROQLBuilder.buildTableQueryRequest(ctx.getConnectorMapping(), benefit, opt.getExpr(), params)));

        // One null parameter leaves both the expression and the completeness null, so no statement
        // can be built.
        OptimisedQuery unknown = QueryExpression.optimisedQuery(benefit.getTableQuery(), new Object[] { 3.0, null });
        assertNull(unknown.getExpr());
        assertNull(unknown.getCompleteness());
        // An uncertain parameter makes the completeness the Uncertain instance rather than null.
        assertSame(Uncertain.INSTANCE, QueryExpression.optimisedQuery(benefit.getTableQuery(), new Object[] { Uncertain.INSTANCE, "x" }).getCompleteness());
    }

    /**
     * Keeps the order of the list it is given, so the assertions compare statements in the order
     * they were built.
     */
    private static List<String> roql(List<ROQLQuery> queries) {
        List<String> text = new ArrayList<>();
        for (ROQLQuery q : queries) {
            text.add(q.toROQL());
        }
        return text;
    }
}
