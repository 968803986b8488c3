/*
 * Exercises SQLContext on a throwaway SQLite file. It creates a table, inserts one row and gets
 * its generated key, batches two rows into one statement, updates through an expanded IN list,
 * selects, and rolls back a delayed commit. The context owns the connection and closes it when the
 * try block ends, as the final check shows.
 */
package com.oracle.determinations.util.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On a SQLite database file (sqlite-jdbc). */
class SQLContextTest {
    @TempDir
    Path dir;

    @Test
    void insertsSelectsAndUpdatesWithParameters() throws Exception {
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cases.db"));
        try (SQLContext sql = new SQLContext(connection)) {
            sql.execute("CREATE TABLE cases (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, opened DATE, open BOOLEAN)");
            // The column name id asks for the generated key, and the first AUTOINCREMENT key is 1.
            // The YearMonthDay is stored as the SQL date that is read back further down.
            int first = sql.insertRow("INSERT INTO cases (name, opened, open) VALUES (?, ?, ?)", "id",
                "first", new YearMonthDay(2024, 2, 29), true);
            assertEquals(1, first);
            // one statement, one (?,?,?) group a row
            assertEquals(Collections.emptyList(), sql.insertRows("INSERT INTO cases (name, opened, open) VALUES ?", null,
                new Object[][] { { "second", null, true }, { "third", null, false } }));

            // An Object[] argument fills IN ? with one value per element. Here it matches the rows
            // named first and second, so the update count is 2.
            assertEquals(2, sql.update("UPDATE cases SET open = ? WHERE name IN ?", false, new Object[] { "first", "second" }));
            ResultSet open = sql.select("SELECT name, opened FROM cases WHERE id = ? AND open = ?", first, false);
            assertTrue(open.next());
            assertEquals("first", open.getString(1));
            assertEquals(java.sql.Date.valueOf("2024-02-29"), open.getDate(2));

            // delayCommit keeps the following delete in an open transaction so that rollback can
            // undo it. The count read afterwards is therefore still 3.
            sql.delayCommit();
            sql.update("DELETE FROM cases");
            sql.rollback();
            ResultSet count = sql.select("SELECT count(*) FROM cases");
            assertEquals(3, count.getInt(1));
            // One placeholder with no argument to fill it is rejected with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> sql.select("SELECT * FROM cases WHERE id = ?"));
        }
        assertTrue(connection.isClosed());
    }
}
