/*
 * Static JDBC helpers: a close that keeps going past nulls and failures, and an escape for values
 * placed inside single-quoted SQL literals.
 */
package com.oracle.determinations.util.sql;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JDBC helpers.
 */
public final class DataSourceUtil
{
    private static final Logger log = LogManager.getLogger(DataSourceUtil.class);

    private DataSourceUtil()
    {
        // static methods only
    }

    /**
     * Closes each object in turn, skipping nulls. A failure is logged and does not stop the rest
     * from being closed.
     */
    public static void close(AutoCloseable... objects)
    {
        for (AutoCloseable obj : objects)
        {
            if (obj != null)
            {
                try
                {
                    obj.close();
                }
                catch (Exception e)
                {
                    // Catches Exception so one failing close, checked or not, is logged as a
                    // warning and the loop moves on.
                    log.warn("Error closing " + obj.getClass().getName(), e);
                }
            }
        }
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal by doubling each quote.
     * 
     * @return the escaped value, or null for null
     */
    public static String sqlEscape(String value)
    {
        // Example: it's becomes it''s; nothing else is changed.
        return value == null ? null : value.replace("'", "''");
    }
}
