package com.oracle.determinations.util.sql;

import com.oracle.determinations.util.datetime.DateTime;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.CharBufferReader;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Class SQLContext wraps a {@link java.sql.Connection} and allows prepared queries to be more easily executed. 
 * 
 */
public class SQLContext implements AutoCloseable 
{
    /**
     * Closed through the objects list only when the constructor's autoClose flag is true;
     * otherwise the caller keeps ownership.
     */
    private final Connection connection;
    /**
     * Everything registered through autoClose, in registration order. close() walks it backwards,
     * so later objects (result sets) close before earlier ones (their statements, then the
     * connection).
     */
    private final ArrayList<AutoCloseable> objects = new ArrayList<>();

    /**
     * Creates a new SQLContext that wraps the specified Connection. All objects created in this context using autoClose
     * (such as PreparedStatement objects) will be closed when the {@link #close} method is called.
     * 
     * @param connection The SQL connection to wrap. It will be closed as part of the context.
     */
    public SQLContext(Connection connection)
    {
        this(connection, true);
    }
    
    /**
     * Creates a new SQLContext that wraps the specified Connection. All objects created in this context using autoClose
     * (such as PreparedStatement objects) will be closed when the {@link #close} method is called.
     * 
     * @param connection The SQL connection to wrap. It will be closed as part of the context if autoClose is true.
     * @param autoClose true to specify that the connection should be closed as part of the SQLContext, false to leave it open.
     */
    public SQLContext(Connection connection, boolean autoClose)
    {
        this.connection = connection;
        
        // Registered first so that, once close() reverses the list, the connection is closed after
        // every statement and result set made from it.
        if (autoClose)
            autoClose(connection);
    }
    
    /**
     * Returns the Connection used by this context.
     * 
     * @return The contained Connection.
     */
    public Connection getConnection()
    {
        return connection;
    }
    
    /**
     * Turns off automatic commit, allowing the commit and rollback methods on this object
     * (or its underlying connection) to be used in order to commit or abort a transaction.
     */
    public void delayCommit() throws SQLException
    {
        // Auto-commit being off is read as a transaction in progress, so nested calls are
        // rejected. A connection handed in with auto-commit already off cannot use this method,
        // but commit and rollback still work on it.
        if (!connection.getAutoCommit())
            throw new IllegalStateException("A transaction is already in progress");
        
        connection.setAutoCommit(false);
    }
    
    /**
     * Commits the current transaction and turns on automatic commit again.
     */
    public void commit() throws SQLException
    {
        if (connection.getAutoCommit())
            throw new IllegalStateException("No transaction is in progress");
            
        // Auto-commit is restored only after the commit succeeds; if commit throws, the
        // transaction stays open and rollback can still be called.
        connection.commit();
        connection.setAutoCommit(true);
    }
    
    /**
     * Rolls back the current transaction and turns on automatic commit again.
     */
    public void rollback() throws SQLException
    {
        if (connection.getAutoCommit())
            throw new IllegalStateException("No transaction is in progress");
            
        // Same order as commit: if rollback throws, auto-commit stays off.
        connection.rollback();
        connection.setAutoCommit(true);
    }
    
    
    /**
     * Closes all of the objects that have been added by {@link #autoClose} to this context, in reverse order of
     * registration. Any cursors returned by {@link #select} will be closed, and any prepared SQL statements created
     * by {@link #select} and {@link #update} will be closed.
     */
    @Override
    public void close() 
    {
        if (!objects.isEmpty())
        {
            // The list is reversed in place and cleared straight after, so a second close() finds
            // it empty and does nothing.
            Collections.reverse(objects);   // reverse order
            
            AutoCloseable[] closeables = objects.toArray(new AutoCloseable[objects.size()]);
            
            DataSourceUtil.close(closeables);
            objects.clear();
        }
    }
    
    /**
     * Registers an object for automatic closing once this object is closed. The object's {@link AutoCloseable#close} method will be called when
     * {@link #close} is called.
     * 
     * @param obj The object to automatically close.
     * @return obj, for the sake of calling convenience.
     */
    public <T extends AutoCloseable> T autoClose(T obj)
    {
        // No duplicate check: an object registered twice has close called twice.
        objects.add(obj);
        return obj;
    }
    
    // Appends a parenthesised, comma-separated placeholder list for the given values; sequences are inlined by id.
    private static void buildArrayTemplate(StringBuilder template, Object[] params, List<Object> outParamList)
    {
        template.append('(');
        
        for (int i = 0; i < params.length; i++)
        {
            if (i > 0)
                template.append(',');
            
            Object p = params[i];
            
            // A sequence is written into the SQL text as its id and binds no value, so nothing is
            // added to outParamList. Example: (5, SQLSequence.of("s"), "x") gives "(?,s,?)" with 5
            // and "x" bound.
            if (p instanceof SQLSequence)
                template.append(((SQLSequence)p).getSequenceId());
            else
            {
                template.append('?');
                outParamList.add(p);
            }
        }
    
        template.append(')');
    }
    
    /**
     * Prepares an SQL statement based on the specified SQL and parameter values, with the ability to return
     * generated values for the specified field.
     * 
     * Note: When passing an array of values into the parameter list to replace an SQL array parameter (eg SELECT * FROM x WHERE y = ANY(?), pass
     * an Object[] value as the appropriate parameter for the SQL ? placeholder.
     * 
     * Note: When passing an array of rows for insertion into a statement of the form INSERT INTO table (col1, col2, col3, ...) VALUES (?, ?, ? ...), 
     * pass an Object[][] as the parameter value for the appropriate ? placeholder. The inner object arrays should each contain the appropriate number 
     * of parameters.
     * 
     * @param sql The SQL string to use as a base for the statement. It may contain parameter placeholders (?).
     * @param returnedFields the names of generated fields to return, or null.
     * @param params The parameters to pass to the statement.
     * 
     * @return The statement.
     * 
     * @throws java.sql.SQLException on any error during statement creation.
     */
    private PreparedStatement prepareStatement(String sql, String[] returnedFields, Object[] params) throws SQLException
    {
        // resolve nested arrays
        List<Object> flattened = new ArrayList<>();
        
        // Every '?' in the text counts as a placeholder, including one inside a quoted literal,
        // and each is paired with params in order.
        int pos = sql.indexOf('?');
        
        for (int i = 0; i < params.length; i++)
        {
            // Checked before use so that more params than placeholders fails here rather than in
            // the driver.
            if (pos == -1)
                throw new IllegalArgumentException("too many parameters passed to query");
                
            // Only Object[] is expanded; primitive arrays such as byte[] are bound below as a
            // single value.
            if (params[i] instanceof Object[])
            {
                StringBuilder replacementTemplate = new StringBuilder();
                
                Object[] array = (Object[])params[i];
                
                // An empty array would render as "()", so it is refused; insertRows returns early
                // for this reason.
                if (array.length == 0)
                    throw new IllegalArgumentException("cannot substitute an empty array");
                
                // if we get an array of arrays, assume an INSERT INTO x VALUES (1, ?, ...) (2, ?, ...) (3, ?, ...)
                if (array[0] instanceof Object[])
                {
                    // Row mode is chosen from the first element alone. Every later element is then
                    // cast to Object[], so mixing rows and scalars fails with ClassCastException.
                    // Example: VALUES ? with {{1,"a"},{2,"b"}} becomes VALUES (?,?),(?,?) binding
                    // 1, "a", 2, "b".
                    buildArrayTemplate(replacementTemplate, (Object[])array[0], flattened);
                    
                    for (int j = 1; j < array.length; j++)
                    {
                        replacementTemplate.append(",");
                        buildArrayTemplate(replacementTemplate, (Object[])array[j], flattened);
                    }
                }
                else    // assume that's an array replacement (ANY), so fill in an array (?,?,?) in the template
                {
                    // Example: a IN ? with {1,2,3} becomes a IN (?,?,?) binding 1, 2, 3.
                    buildArrayTemplate(replacementTemplate, array, flattened);
                }    
                
                sql = sql.substring(0, pos) + replacementTemplate + sql.substring(pos+1);
                // Leaves pos on the template's closing ')'. The next search then starts after the
                // inserted text, so its own '?' marks are not taken as further placeholders.
                pos += replacementTemplate.length() - 1;
            }
            else
            {
                flattened.add(params[i]);
            }
            
            pos = sql.indexOf('?', pos+1);
        }
        
        // A '?' still found here means fewer params than placeholders.
        if (pos != -1)
            throw new IllegalArgumentException("not enough parameters passed to query");
            
            
        PreparedStatement ps = null;
        
        if (returnedFields != null)
            ps = connection.prepareStatement(sql, returnedFields);
        else
            ps = connection.prepareStatement(sql);
            
        // Registered before binding, so a bind failure still leaves the statement to be closed by
        // close().
        autoClose(ps);
        
        for (int i = 0; i < flattened.size(); i++)
        {
            Object param = flattened.get(i);
            
            // Only the types below are accepted. Anything else non-null, including a top-level
            // SQLSequence, throws IllegalArgumentException, and null is bound as an untyped SQL
            // NULL. JDBC indexes are 1-based, hence i+1.
            if (param instanceof Integer)
                ps.setInt(i+1, (Integer)param);
            else if (param instanceof Long)
                ps.setLong(i+1, (Long)param);
            else if (param instanceof Boolean)
                ps.setBoolean(i+1, (Boolean)param);
            else if (param instanceof String)
                ps.setString(i+1, (String)param);
            else if (param instanceof Timestamp)
                ps.setTimestamp(i+1, (Timestamp)param);
            else if (param instanceof Date)
            {
                // Timestamp is tested first because it is a Date subclass. Going through getTime()
                // here keeps only millisecond precision and would drop a Timestamp's nanoseconds.
                Timestamp d = new Timestamp(((Date)param).getTime());
                ps.setTimestamp(i+1, d);
            }
            else if (param instanceof YearMonthDay)
                SQLUtil.setDate(ps, i+1, (YearMonthDay)param);
            else if (param instanceof DateTime)
                SQLUtil.setDateTime(ps, i+1, (DateTime)param);
            else if (param instanceof byte[])
                ps.setBytes(i+1, (byte[])param);
            else if (param instanceof CharBuffer)
            {
                CharBuffer cb = (CharBuffer)param;
                ps.setCharacterStream(i+1, new CharBufferReader(cb), cb.limit());
            }            
            else if (param instanceof ByteBuffer)
            {
                ByteBuffer bb = (ByteBuffer)param;
                ps.setBinaryStream(i+1, new ByteBufferInputStream(bb), bb.limit());
            }                        
            else if (param != null)
                throw new IllegalArgumentException("unrecognised argument type " + param.getClass().getName());
            else
                ps.setObject(i+1, null);
        }
        
        return ps;
    }
    
    /**
     * Executes a SELECT query based on the specified SQL and parameter values.
     * 
     * Note: When passing an array of values into the parameter list to replace an SQL array parameter (eg SELECT * FROM x WHERE y = ANY(?), pass
     * an Object[] value as the appropriate parameter for the SQL ? placeholder.
     * 
     * @param sql The SQL string to use as a base for the statement. It may contain parameter placeholders (?).
     * @param params The parameters to pass to the query.
     * 
     * @return A ResultSet containing the results of the query. It has been added to this SQLContext via {@link #autoClose} and will be closed when {@link #close} is called.
     * 
     * @throws java.sql.SQLException on any error during statement creation.
     */    
    public ResultSet select(String sql, Object... params) throws SQLException
    {
        PreparedStatement ps = prepareStatement(sql, null, params);
        // The result set is registered with the context, so it must be read before close() runs.
        return autoClose(ps.executeQuery());
    }

    /**
     * Runs a query based on the specified SQL and parameter values. This is generally used in order to run a stored procedure
     * or a SQL function where the return value is not captured.
     * 
     * Note: When passing an array of values into the parameter list to replace an SQL array parameter (eg SELECT * FROM x WHERE y = ANY(?), pass
     * an Object[] value as the appropriate parameter for the SQL ? placeholder.
     * 
     * @param sql The SQL string to use as a base for the statement. It may contain parameter placeholders (?).
     * @param params The parameters to pass to the query.
     * 
     * @throws java.sql.SQLException on any error during execution.
     */    
    public void execute(String sql, Object... params) throws SQLException
    {
        PreparedStatement ps = prepareStatement(sql, null, params);
        // Any result or update count produced by execute() is discarded.
        ps.execute();
    }
    
    
    /**
     * Executes an INSERT query based on the specified SQL and parameter values, returning a ResultSet
     * containing the generated keys for the returned fields.
     * 
     * Note: When passing an array of values into the parameter list to replace an SQL array parameter (eg SELECT * FROM x WHERE y = ANY(?), pass
     * an Object[] value as the appropriate parameter for the SQL ? placeholder.
     * 
     * Note: When passing an array of rows for insertion into a statement of the form INSERT INTO table (col1, col2, col3, ...) VALUES (?, ?, ? ...), 
     * pass an Object[][] as the parameter value for the appropriate ? placeholder. The inner object arrays should each contain the appropriate number 
     * of parameters.
     * 
     * @param sql The SQL string to use as a base for the statement. It may contain parameter placeholders (?).
     * @param returnedFields the names of fields that will be returned by the statement but are not explicitly specified.
     * @param params The parameters to pass to the statement.
     * 
     * @return the generated keys of the inserted rows.
     * 
     * @throws java.sql.SQLException on any error during statement creation.
     */
    public ResultSet insert(String sql, String[] returnedFields, Object... params) throws SQLException
    {
        PreparedStatement ps = prepareStatement(sql, returnedFields, params);
        ps.execute();
        // Generated keys are registered like a select result and stay open until close().
        return autoClose(ps.getGeneratedKeys());
    }
    
    /**
     * Similar to insert, but returns the ID field value generated by the insert. This should not be used for multi-row 
     * inserts as it will cause an error.
     * 
     * @param sql The SQL string to use as a base for the statement. It may contain parameter placeholders (?). It must insert exactly one row.
     * @param returnedIdField the name of the generated ID field to return, or null.
     * @param params The parameters to pass to the statement.
     * 
     * @return the ID field generated by the statement, or -1 if returnedIdField is null.
     * 
     * @throws java.sql.SQLException on any error during statement creation.
     */
    public int insertRow(String sql, String returnedIdField, Object... params) throws SQLException
    {
        String[] returnedFields = returnedIdField != null ? new String[]{ returnedIdField } : null;
        PreparedStatement ps = prepareStatement(sql, returnedFields, params);
        ps.execute();
        
        int newId = -1;
        
        if (returnedIdField != null)
        {
            // Read and closed here rather than registered, since only a single int leaves the
            // method.
            ResultSet rs = ps.getGeneratedKeys();
            
            try 
            {
                // The insert has already run when these checks throw; undoing it is left to the
                // caller's transaction.
                if (!rs.next())
                    throw new RuntimeException("nothing was inserted");
                else
                {
                    newId = rs.getInt(1);
                    
                    if (rs.next())
                        throw new RuntimeException("cannot use insertRow for inserting multiple rows");
                }
            }
            finally
            {
                DataSourceUtil.close(rs);
            }
        }
        
        return newId;
    }
    
    /**
     * Similar to insert, but inserts multiple rows and returns the ID field values generated by the insert.
     * 
     * Note: When passing an array of rows for insertion into a statement of the form INSERT INTO table (col1, col2, col3, ...) VALUES (?, ?, ? ...), 
     * pass an Object[][] as the parameter value for the appropriate ? placeholder. The inner object arrays should each contain the appropriate number 
     * of parameters.
     * 
     * @param sql The SQL string to use as a base for the statement. It must contain a single parameter placeholder (?) for the rows.
     * @param returnedIdField the name of the generated ID field to return, or null.
     * @param paramRows The rows of parameters to pass to the statement.
     * 
     * @return the ID fields generated by the statement, or an empty list if returnedIdField is null or there are no rows.
     * 
     * @throws java.sql.SQLException on any error during statement creation.
     */
    public List<Integer> insertRows(String sql, String returnedIdField, Object[][] paramRows) throws SQLException
    {
        // Returning early avoids prepareStatement, which refuses an empty array.
        if (paramRows.length == 0)
            return Collections.emptyList();
        
        String[] returnedFields = returnedIdField != null ? new String[]{ returnedIdField } : null;
        
        // The rows travel as a single parameter, so sql must hold exactly one '?', which expands
        // to one parenthesised group per row.
        PreparedStatement ps = prepareStatement(sql, returnedFields, new Object[]{ paramRows });
        ps.execute();
        
        List<Integer> idFields;
        
        if (returnedIdField != null)
        {
            idFields = new ArrayList<>(paramRows.length);
        
            ResultSet rs = ps.getGeneratedKeys();
            
            try 
            {
                // IDs are collected in the order the driver returns the generated keys.
                while (rs.next())
                {
                    int newId = rs.getInt(1);
                    idFields.add(newId);
                }
            }
            finally
            {
                DataSourceUtil.close(rs);
            }
        }
        else
            idFields = Collections.emptyList();
        
        return idFields;
    }
    
    /**
     * Executes an SQL update query based on the specified SQL and parameter values.
     * 
     * Note: When passing an array of values into the parameter list to replace an SQL array parameter (eg SELECT * FROM x WHERE y = ANY(?), pass
     * an Object[] value as the appropriate parameter for the SQL ? placeholder.
     * 
     * Note: When passing an array of rows for insertion into a statement of the form INSERT INTO table (col1, col2, col3, ...) VALUES (?, ?, ? ...), 
     * pass an Object[][] as the parameter value for the appropriate ? placeholder. The inner object arrays should each contain the appropriate number 
     * of parameters.
     * 
     * @param sql The SQL string to use as a base for the statement. It may contain parameter placeholders (?).
     * @param params The parameters to pass to the statement.
     * 
     * @return The number of affected rows.
     * 
     * @throws java.sql.SQLException on any error during statement creation.
     */
    public int update(String sql, Object... params) throws SQLException
    {
        PreparedStatement ps = prepareStatement(sql, null, params);
        return ps.executeUpdate();
    }
}
