/*
 * Assembles ROQL text for three loads: seeding an interview, reading fields back after submit, and
 * dynamically querying an entity. Each public method returns a fresh, ordered list of ROQLQuery
 * objects. addEntityQueries recurses down the mapped relationships, carrying a list of hops (a
 * foreign key plus the parent field it holds), so that a child statement can restate the context
 * entity's condition as dotted paths from its own table. where, render, path and literal turn a
 * QueryExpression and its parameter array into WHERE text. Every member is static and nothing is
 * kept between calls.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.ExpressionAll;
import com.oracle.determinations.connector.core.mapping.ExpressionAndOr;
import com.oracle.determinations.connector.core.mapping.ExpressionComparator;
import com.oracle.determinations.connector.core.mapping.ExpressionNull;
import com.oracle.determinations.connector.core.mapping.ExpressionString;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.EnumMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.RNFieldType.FieldType;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the ROQL statements that read mapped data from Service Cloud.
 * <p>
 * Each statement reads the rows of one mapped entity: "SELECT ... FROM table WHERE ...;". The
 * primary key is selected as This_ID and each mapped field under its query alias. The rows of a
 * contained entity are those whose foreign key leads back to a row of the context record's
 * table; they also select that key as Parent_ID. The entries of a flattened list field are read
 * by a statement of their own. Statements are listed parents first.
 * <p>
 * The statements use SELECT with AS, FROM, WHERE with =, !=, &lt;, &gt;, &lt;=, &gt;=, LIKE,
 * IS NULL, IS NOT NULL, AND, OR and parentheses, '...' strings and numbers, dotted field paths
 * (a path through a foreign key field continues in the record it refers to) and LIMIT. A
 * statement sent after objects are created in the same batch names a created object's id as
 * "@variable", the chain variable of its ChainSourceID.
 */
public class ROQLBuilder
{
    /**
     * The same aliases in every statement, whatever the table's own key or foreign key field is
     * called.
     */
    private static final String THIS_ID = "This_ID";
    private static final String PARENT_ID = "Parent_ID";
    /**
     * Used by primaryKeyName when a table has no primary key recorded.
     */
    private static final String DEFAULT_PRIMARY_KEY = "ID";

    /**
     * Builds the statements that seed an interview: the identity mapping's entities read from the
     * user's identity record (by the agent's login for agent identities) and the input mapping's
     * entities read from the record named by the pre-seed ID. For a portal contact the pre-seeded
     * record must also be linked to the contact. A mapping whose record is not known is left out.
     */
    public static List<ROQLQuery> buildSeedDataQueries(ConnectorContext context)
    {
        List<ROQLQuery> queries = new ArrayList<ROQLQuery>();
        ConnectorMapping mapping = context.getConnectorMapping();
        Rulebase rulebase = context.getRulebase().getRulebase();

        AdapterMapping identity = mapping.getIdentityMapping();
        if (identity != null && identity.getGlobalEntityMapping() != null)
        {
            EntityMapping global = identity.getGlobalEntityMapping();
            if (context.isAgentConnection() && mapping.isAgentIdentity())
            {
                // Index 0 refers to the one-element array built on the next line, which holds the
                // SSO user token as the login to match.
                QueryExpression byLogin = new ExpressionComparator("Login", ExpressionComparator.EQUALS, 0);
                // A limit of -1 means no LIMIT clause, because statement only adds one for a
                // positive limit.
                addEntityQueries(mapping, rulebase, global, byLogin, new Object[] { context.getParamCache().get(ConnectorContext.SSO_USER_TOKEN) }, -1, queries);
            }
            else
            {
                Long id = context.getIdentityDatabaseId();
                if (id != null)
                {
                    // For a table whose primary key is ID and an identity id of 42 this yields
                    // WHERE ID = 42, since literal writes a Long unchanged.
                    QueryExpression byId = new ExpressionComparator(primaryKeyName(MappingUtilities.getTableForMapping(mapping, global)), ExpressionComparator.EQUALS, 0);
                    addEntityQueries(mapping, rulebase, global, byId, new Object[] { id }, -1, queries);
                }
            }
        }

        AdapterMapping input = mapping.getInputMapping();
        if (input != null && input.getGlobalEntityMapping() != null && context.hasPreseedId())
        {
            EntityMapping global = input.getGlobalEntityMapping();
            QueryExpression byId = new ExpressionComparator(primaryKeyName(MappingUtilities.getTableForMapping(mapping, global)), ExpressionComparator.EQUALS, 0);
            // The second slot stays null unless the contact condition below is added; nothing
            // refers to index 1 otherwise.
            Object[] params = new Object[] { context.getPreseedId(), null };
            HubRelationship relToIdentity = mapping.getGlobalInputRelationship();
            if (context.isContactConnection() && relToIdentity != null)
            {
                // a portal contact may only read records linked to itself
                QueryExpression byContact = new ExpressionComparator(relToIdentity.getForeignKeyField(), ExpressionComparator.EQUALS, 1);
                // This is rendered at the top level, so the AND gets no parentheses; with numeric
                // ids 7 and 12 the clause reads ID = 7 AND, then the foreign key field = 12.
                byId = new ExpressionAndOr(ExpressionAndOr.AND, Arrays.asList(byId, byContact));
                params[1] = context.getContactIdAsLong();
            }
            addEntityQueries(mapping, rulebase, global, byId, params, -1, queries);
        }

        return queries;
    }

    /**
     * Builds the statements that read back the load-after-submit fields of the global records just
     * saved by the identity output and output mappings. A created record is named by its chain
     * variable, an updated one by its ID. Their rows all go into the global instance.
     */
    public static List<ROQLQuery> buildSubmitDataQueries(ConnectorContext context, InterviewInstanceIdentifier globalIdentifier)
    {
        List<ROQLQuery> queries = new ArrayList<ROQLQuery>();
        ConnectorMapping mapping = context.getConnectorMapping();

        // Identity output first, then output, so their statements keep that order in the returned
        // list.
        for (MappingType type : new MappingType[] { MappingType.IDENTITY_OUTPUT, MappingType.OUTPUT })
        {
            AdapterMapping adapterMapping = mapping.getAdapterMapping(type);
            if (adapterMapping == null || adapterMapping.getGlobalEntityMapping() == null)
            {
                continue;
            }
            // Each mapping follows its own save type: the identity's for identity output and the
            // global output's for output.
            ConnectorContext.SaveType saveType = (type == MappingType.IDENTITY_OUTPUT) ? context.getSaveTypeForIdentity() : context.getSaveTypeForGlobalOutput();
            EntityMapping global = adapterMapping.getGlobalEntityMapping();
            // Nothing was saved, or no field needs reading back, so no statement is built for this
            // mapping.
            if (saveType == ConnectorContext.SaveType.NONE || global.getAfterSubmitAttributes().isEmpty())
            {
                continue;
            }

            String recordId;
            if (saveType == ConnectorContext.SaveType.UPDATE)
            {
                // An UPDATE save type presumes the matching id is set, since toString is called on
                // it directly.
                recordId = ((type == MappingType.IDENTITY_OUTPUT) ? context.getIdentityDatabaseId() : context.getPreseedId()).toString();
            }
            else
            {
                // The created record's id is not known when the batch is built, so the condition
                // names it through its chain variable, for example ID = @var.
                recordId = "@" + RNObject.getChainingVariableName(adapterMapping, globalIdentifier);
            }

            HubTable table = MappingUtilities.getTableForMapping(mapping, global);
            String tablePrefix = table.getTypeName() + ".";
            List<String> columns = new ArrayList<String>();
            Map<String, List<HubField>> flattenedGroups = new LinkedHashMap<String, List<HubField>>();
            // Only the after-submit attributes are selected, with no prefix, because this
            // statement reads the global table directly rather than through hops.
            columns.add(primaryKeyName(table) + " AS " + THIS_ID);
            addFieldColumns(mapping, global.getAfterSubmitAttributes(), "", columns, flattenedGroups);
            // Submit reads pass true as the third flag; the fourth is true only for the flattened
            // list statements below, as in addEntityQueries.
            queries.add(new ROQLQuery(global, "", statement(columns, table, primaryKeyName(table) + " = " + recordId, -1), true, false, null));

            for (List<HubField> group : flattenedGroups.values())
            {
                // Flattened statements write every path with the table prefix, so the id condition
                // carries it too, for example CO.Application.ID = @var.
                queries.add(new ROQLQuery(global, tablePrefix,
                        statement(flattenedColumns(table, tablePrefix, group), table, tablePrefix + primaryKeyName(table) + " = " + recordId, -1),
                        true, true, null));
            }
        }
        return queries;
    }

    /**
     * Builds the statements that read the rows of a dynamically queried entity matching an
     * expression, and the rows of the entities its mapping contains.
     *
     * @param expr the optimised query of the entity (never matching nothing)
     * @param params the values of the query parameters
     */
    public static List<ROQLQuery> buildTableQueryRequest(ConnectorMapping mapping, EntityMapping entityMapping, QueryExpression expr, Object[] params)
    {
        List<ROQLQuery> queries = new ArrayList<ROQLQuery>();
        // A null rulebase makes the recursion follow every mapped relationship; only the queried
        // entity's own statement gets the mapping's query limit, and contained entities are passed
        // -1.
        addEntityQueries(mapping, null, entityMapping, expr, params, entityMapping.getQueryLimit(), queries);
        return queries;
    }

    /**
     * Adds the statements for a context entity whose rows match the condition, then for the
     * entities it contains.
     */
    private static void addEntityQueries(ConnectorMapping mapping, Rulebase rulebase, EntityMapping entityMapping, QueryExpression condition, Object[] params,
                                         int limit, List<ROQLQuery> queries)
    {
        // The context entity is its own context mapping, and it starts with no hops and no parent
        // relationship.
        addEntityQueries(mapping, rulebase, entityMapping, entityMapping, condition, params, Collections.<Hop>emptyList(), null, limit, queries);
    }

    /**
     * Adds the statements for an entity and, recursively, for the entities its relationships
     * contain.
     *
     * @param rulebase used to skip relationships that are not containments; null to follow every
     *        mapped relationship
     * @param contextMapping the mapping of the entity whose table the condition is on
     * @param condition the condition on the fields of the context record's table
     * @param hops the foreign keys from this entity's table back to the context record's table,
     *        nearest first
     * @param parentLink the relationship from the parent entity, or null for the context entity
     */
    private static void addEntityQueries(ConnectorMapping mapping, Rulebase rulebase, EntityMapping contextMapping, EntityMapping entityMapping,
                                         QueryExpression condition, Object[] params, List<Hop> hops, RelationshipMapping parentLink, int limit,
                                         List<ROQLQuery> queries)
    {
        HubTable table = MappingUtilities.getTableForMapping(mapping, entityMapping);
        // The condition always names fields of the context record's table, so that table, not the
        // current one, supplies the field types used for literals.
        HubTable rootTable = hops.isEmpty() ? table : MappingUtilities.getTableForMapping(mapping, contextMapping);
        String tablePrefix = table.getTypeName() + ".";
        // The context statement uses bare field names; contained statements prefix every column
        // and path with their type name, for example CO.Child.ID.
        String prefix = hops.isEmpty() ? "" : tablePrefix;

        List<String> columns = new ArrayList<String>();
        // LinkedHashMap keeps the groups in first-seen order, so flattened statements come out in
        // attribute order.
        Map<String, List<HubField>> flattenedGroups = new LinkedHashMap<String, List<HubField>>();
        columns.add(prefix + primaryKeyName(table) + " AS " + THIS_ID);
        if (!hops.isEmpty())
        {
            // The first hop is the nearest, so its foreign key points at the immediate parent row,
            // not at the context row.
            columns.add(prefix + hops.get(0).foreignKey + " AS " + PARENT_ID);
        }
        addFieldColumns(mapping, entityMapping.getAttributes(), prefix, columns, flattenedGroups);
        queries.add(new ROQLQuery(entityMapping, prefix, statement(columns, table, where(mapping, rootTable, condition, params, hops, prefix), limit), false, false, parentLink));

        for (List<HubField> group : flattenedGroups.values())
        {
            // Flattened statements always use the full table prefix, even for the context entity,
            // so their WHERE paths match the columns flattenedColumns writes with that same
            // prefix.
            queries.add(new ROQLQuery(entityMapping, tablePrefix,
                    statement(flattenedColumns(table, tablePrefix, group), table, where(mapping, rootTable, condition, params, hops, tablePrefix), -1),
                    false, true, null));
        }

        for (RelationshipMapping relMapping : entityMapping.getRelationships())
        {
            EntityMapping target = relMapping.getTargetEntityMapping();
            if (target == null)
            {
                continue;
            }
            // With a rulebase, only containment relationships in their primary direction are
            // followed; anything else, or a relationship the rulebase does not know, is skipped.
            if (rulebase != null)
            {
                Relationship rel = relMapping.getRelationshipForMapping(rulebase);
                if (rel == null || !rel.isContainmentRelationship() || !rel.isPrimaryDirection())
                {
                    continue;
                }
            }
            HubRelationship hubRel = MappingUtilities.getRelForMapping(mapping, relMapping);
            // When the relationship names no primary key field, the foreign key is taken to hold
            // the parent's own primary key.
            String key = (hubRel.getPrimaryKeyField() != null) ? hubRel.getPrimaryKeyField() : primaryKeyName(table);
            List<Hop> childHops = new ArrayList<Hop>(hops.size() + 1);
            // The new hop goes first so the list stays nearest first; for a grandchild it holds
            // the grandchild-to-child hop, then the child-to-context hop.
            childHops.add(new Hop(hubRel.getForeignKeyField(), key));
            childHops.addAll(hops);
            // Contained entities are never limited, whatever limit the context statement had.
            addEntityQueries(mapping, rulebase, contextMapping, target, condition, params, childHops, relMapping, -1, queries);
        }
    }

    /**
     * Adds a column for each mapped field that is not flattened, and gathers the flattened ones by
     * the list they are entries of.
     */
    private static void addFieldColumns(ConnectorMapping mapping, List<AttributeMapping> attributes, String prefix, List<String> columns,
                                        Map<String, List<HubField>> flattenedGroups)
    {
        // Aliases are tracked per call, so attributes sharing a query alias produce one column;
        // flattened fields are not checked here but in flattenedColumns.
        Set<String> aliases = new HashSet<String>();
        for (AttributeMapping attrMapping : attributes)
        {
            HubField field = MappingUtilities.getFieldForMapping(mapping, attrMapping);
            if (field.isFlattened())
            {
                // Fields on the same list of the same object share this key, and so end up in one
                // statement.
                String list = field.getFlattenedObj() + "." + field.getFlattenedReln();
                List<HubField> group = flattenedGroups.get(list);
                if (group == null)
                {
                    flattenedGroups.put(list, group = new ArrayList<HubField>());
                }
                group.add(field);
            }
            else if (aliases.add(field.getQueryAlias()))
            {
                columns.add(prefix + field.getName() + " AS " + field.getQueryAlias());
            }
        }
    }

    /**
     * One row per list entry: the record's key, the entry's type and the entry's value.
     */
    private static List<String> flattenedColumns(HubTable table, String tablePrefix, List<HubField> group)
    {
        // All fields of a group share the list, so the first supplies its path; a group is never
        // empty, because addFieldColumns creates one only when adding a field to it.
        HubField first = group.get(0);
        String listPath = tablePrefix + first.getFlattenedObj() + "." + first.getFlattenedReln() + ".";
        List<String> columns = new ArrayList<String>();
        columns.add(tablePrefix + primaryKeyName(table) + " AS " + THIS_ID);
        Set<String> aliases = new HashSet<String>();
        for (HubField field : group)
        {
            // Each alias is added once, so fields sharing a type or value column do not repeat it.
            if (aliases.add(field.getQueryFlattenedTypeAlias()))
            {
                columns.add(listPath + field.getFlattenedType() + " AS " + field.getQueryFlattenedTypeAlias());
            }
            if (aliases.add(field.getQueryFlattenedValueAlias()))
            {
                columns.add(listPath + field.getFlattenedValueField() + " AS " + field.getQueryFlattenedValueAlias());
            }
        }
        return columns;
    }

    /**
     * Columns [ID AS This_ID, Name AS N], type name CO.App, where ID = 5 and limit 10 give SELECT
     * ID AS This_ID, Name AS N FROM CO.App WHERE ID = 5 LIMIT 10; a null where, or a limit of zero
     * or less, leaves that clause out.
     */
    private static String statement(List<String> columns, HubTable table, String where, int limit)
    {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(String.join(", ", columns));
        sb.append(" FROM ").append(table.getTypeName());
        if (where != null)
        {
            sb.append(" WHERE ").append(where);
        }
        if (limit > 0)
        {
            sb.append(" LIMIT ").append(limit);
        }
        return sb.append(';').toString();
    }

    /**
     * Renders the condition on the context record's fields as seen from a table reached through
     * the hops. Without a condition, a contained table's rows need only lead back to some record.
     *
     * @return the condition, or null for none
     */
    private static String where(ConnectorMapping mapping, HubTable rootTable, QueryExpression condition, Object[] params, List<Hop> hops, String prefix)
    {
        // A context entity without a condition gets no WHERE clause and reads every row, up to any
        // limit.
        if (condition == null || condition == ExpressionAll.INSTANCE)
        {
            if (hops.isEmpty())
            {
                return null;
            }
            // The last hop's key is the context table field that the farthest foreign key holds,
            // so the path is just the chain of foreign keys, for example CO.Income.Member.App IS
            // NOT NULL.
            return prefix + path(hops.get(hops.size() - 1).key, hops) + " IS NOT NULL";
        }
        StringBuilder sb = new StringBuilder();
        // Starts at the top level, so an outermost AND or OR is not wrapped in parentheses.
        render(mapping, rootTable, condition, params, hops, prefix, sb, true);
        return sb.toString();
    }

    private static void render(ConnectorMapping mapping, HubTable rootTable, QueryExpression expr, Object[] params, List<Hop> hops, String prefix,
                               StringBuilder sb, boolean top)
    {
        if (expr instanceof ExpressionAndOr)
        {
            ExpressionAndOr group = (ExpressionAndOr)expr;
            // Any operator other than AND is written as OR.
            String op = (group.getOperator() == ExpressionAndOr.AND) ? " AND " : " OR ";
            if (!top)
            {
                // Nested groups are parenthesised, so precedence follows the expression tree; for
                // example, an OR inside an AND gives A = 1 AND (B = 2 OR C = 3).
                sb.append('(');
            }
            for (int i = 0; i < group.getChildExprs().size(); i++)
            {
                if (i > 0)
                {
                    sb.append(op);
                }
                render(mapping, rootTable, group.getChildExprs().get(i), params, hops, prefix, sb, false);
            }
            if (!top)
            {
                sb.append(')');
            }
        }
        else if (expr instanceof ExpressionComparator)
        {
            ExpressionComparator comp = (ExpressionComparator)expr;
            // The array is indexed by the operator code, so its order has to match the codes
            // ExpressionComparator uses.
            final String[] ops = { " = ", " != ", " > ", " < ", " >= ", " <= " };
            sb.append(prefix).append(path(comp.getFieldName(), hops)).append(ops[comp.getOperator()]);
            // The field is looked up by its context table name even when a hop path is written,
            // since the condition's fields belong to that table.
            sb.append(literal(mapping, rootTable.getField(comp.getFieldName()), params[comp.getParamIndex()]));
        }
        else if (expr instanceof ExpressionString)
        {
            ExpressionString str = (ExpressionString)expr;
            // The parameter is escaped before it goes between the quotes.
            String value = DataSourceUtil.sqlEscape(String.valueOf(params[str.getParamIndex()]));
            sb.append(prefix).append(path(str.getFieldName(), hops)).append(" LIKE '");
            // The wildcard goes on the side where the match is open: starts-with gives 'abc%',
            // ends-with '%abc', and any other operator '%abc%'.
            sb.append(str.getOperator() == ExpressionString.STARTS_WITH ? "" : "%").append(value);
            sb.append(str.getOperator() == ExpressionString.ENDS_WITH ? "" : "%").append('\'');
        }
        else if (expr instanceof ExpressionNull)
        {
            ExpressionNull nul = (ExpressionNull)expr;
            sb.append(prefix).append(path(nul.getFieldName(), hops));
            sb.append(nul.getOperator() == ExpressionNull.IS_NULL ? " IS NULL" : " IS NOT NULL");
        }
        else
        {
            // Any other expression type stops the whole build with OPA-RN-108 instead of sending
            // part of a condition.
            throw new ServiceCloudConnectorError("OPA-RN-108", "Query expression " + expr.getOperatorName() + " can not be sent to Service Cloud");
        }
    }

    /**
     * The path from a table reached through the hops to a field of the context record's table.
     * Each hop's foreign key leads to the record before it; a key that is the one the foreign key
     * holds needs no further step.
     */
    private static String path(String rootField, List<Hop> hops)
    {
        // Worked from the farthest hop inwards: with hops [Income to Member by Member, Member to
        // App by App], both holding ID, the field ID becomes App and then Member.App, and the
        // field Status becomes App.Status and then Member.App.Status.
        String path = rootField;
        for (int i = hops.size() - 1; i >= 0; i--)
        {
            Hop hop = hops.get(i);
            // If the path so far is exactly the field the foreign key holds, the foreign key
            // already has that value, so it replaces the path instead of extending it.
            path = path.equals(hop.key) ? hop.foreignKey : hop.foreignKey + "." + path;
        }
        return path;
    }

    /**
     * Writes a value as a ROQL literal: ids and numbers as they are (whole for integer fields),
     * booleans as 1 or 0, menu values as their ids, and text, dates and times quoted.
     */
    private static String literal(ConnectorMapping mapping, HubField field, Object value)
    {
        // Whole numbers are written as they are, without looking at the field type.
        if (value instanceof Long || value instanceof Integer)
        {
            return value.toString();
        }
        if (value instanceof Boolean)
        {
            return ((Boolean)value) ? "1" : "0";
        }
        // Text that is already a menu id is kept; otherwise it is translated, and a value with no
        // mapping falls through to the ordinary rendering below.
        if (field != null && field.hasEnumeration())
        {
            EnumMapping enumMapping = mapping.getEnumMapping(field.getEnumMappingId());
            // A Double such as 3.0 becomes 3, so it can match a menu id or value; up to eight
            // decimals are kept, so 3.25 stays 3.25.
            String text = (value instanceof Double) ? new DecimalFormat("#.########").format(value) : value.toString();
            String id = enumMapping.hasId(text) ? text : enumMapping.toDataSourceId(text);
            if (id != null)
            {
                return id;
            }
        }
        if (value instanceof Double)
        {
            // Without a field, a Double is treated as a plain decimal.
            FieldType type = (field != null) ? field.getRnFieldType().getValue() : FieldType.DECIMAL;
            if (type == FieldType.INTEGER || type == FieldType.LONG || type == FieldType.FIXEDPOINT_DECIMAL)
            {
                return DataTypeConverter.toRNString(value, type);
            }
            // For example, 100.0 gives 100 and 1.0E7 gives 10000000, never scientific notation.
            return BigDecimal.valueOf((Double)value).stripTrailingZeros().toPlainString();
        }
        String text;
        // YearMonthDay is checked before Date; each is turned into text by DataTypeConverter as a
        // DATE or a DATETIME and then quoted like any other text.
        if (value instanceof YearMonthDay)
        {
            text = DataTypeConverter.toRNString(value, FieldType.DATE);
        }
        else if (value instanceof Date)
        {
            text = DataTypeConverter.toRNString(value, FieldType.DATETIME);
        }
        else
        {
            text = value.toString();
        }
        return "'" + DataSourceUtil.sqlEscape(text) + "'";
    }

    /**
     * Falls back to ID when the table has no recorded primary key.
     */
    private static String primaryKeyName(HubTable table)
    {
        return (table.getPrimaryKey() != null) ? table.getPrimaryKey().getName() : DEFAULT_PRIMARY_KEY;
    }

    /**
     * A step from a table to its parent's table: the foreign key field and the parent's field it
     * holds.
     */
    private static final class Hop
    {
        /**
         * Name of the field on the child table that refers to the parent row.
         */
        final String foreignKey;
        /**
         * Name of the parent table's field whose value the foreign key holds; path compares
         * against it to stop one step early.
         */
        final String key;

        Hop(String foreignKey, String key)
        {
            this.foreignKey = foreignKey;
            this.key = key;
        }
    }
}
