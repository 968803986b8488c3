package SQLite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the SQLite JDBC data source that the mobile framework container bundles. It hands
 * the "jdbc:sqlite:&lt;file&gt;" URL on to the sqlite-jdbc driver (org.xerial). That driver cannot
 * encrypt a database, so the password is not used.
 */
public class JDBCDataSource {
    private final String url;

    public JDBCDataSource(String url) {
        this.url = url;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(this.url);
    }

    public Connection getConnection(String user, String password) throws SQLException {
        return DriverManager.getConnection(this.url);
    }
}
