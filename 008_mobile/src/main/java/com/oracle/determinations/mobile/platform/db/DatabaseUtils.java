/*
 * Opens, creates and migrates one shared SQLite database connection for the app. getConnection
 * fills the static conn lazily. If the database file is missing, or it exists but no password is
 * stored under the generation key, createDatabase runs the bundled init.sql, records the schema
 * version and encrypts the file with a newly generated password. Otherwise the file is opened with
 * the stored password and upgradeDatabase applies every bundled script whose target version is
 * above the stored one, then rewrites the version row. getConnection and getVersion both return or
 * use the cached connection.
 */
package com.oracle.determinations.mobile.platform.db;

import SQLite.JDBCDataSource;

import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.GeneratedPassword;

public class DatabaseUtils {

  /**
   * Connection shared by all callers. It is null until getConnection succeeds, and it is set back
   * to null when an upgrade fails so that the next call tries again.
   */
  protected static Connection conn = null;
  
  /**
   * Key used both to store the generated database password and to read it back when the file is
   * reopened, so creation and reopening must use the same key.
   */
  private final static String DB_PASSWORD_GENERATION_KEY = "OPA_MOBILE_DB";

  private final static String DATABASE_FILE = "opa.db";
  
  /**
   * Full path of the database file, assigned once in the static block below.
   */
  private static String DATABASE_PATH ;
  
  static {
    try {
      // Uses the platform directory root; if that lookup throws a NullPointerException, the system
      // temp directory is used instead.
      DATABASE_PATH = AdfmfJavaUtilities.getDirectoryPathRoot(1) + File.separator + DATABASE_FILE;
    } catch (NullPointerException ex) {
      String tempDir = System.getProperty("java.io.tmpdir");
      
      DATABASE_PATH = tempDir + DATABASE_FILE;
    }
  }
  
  public static Connection getConnection() {
    
    // Work happens only on the first call, or after an upgrade has failed. Later calls return the
    // cached connection without checking it.
    if (conn == null) {
      try {

        if(databaseFileExists()) {
          String connStr = "jdbc:sqlite:" + DATABASE_PATH;
          // A null password means the file exists but no password has been stored for it, and the
          // code treats such a file as a 12.0.0 database.
          char[] dbPwdChars = GeneratedPassword.getPassword(DB_PASSWORD_GENERATION_KEY);

          //Check if we are upgrading from 12.0.0
          if(dbPwdChars == null) {
            Log.info(DatabaseUtils.class, "Upgrading database from 12.0.0 to 12.1.0");
            // createDatabase assigns conn itself.
            createDatabase(); //Which will upgrade
          } else {
            String dbPwd = String.valueOf(dbPwdChars);
            conn = new JDBCDataSource(connStr).getConnection(null, dbPwd);
            try {
              // Upgrades run before any caller receives the connection.
              upgradeDatabase(conn);
            } catch (RuntimeException e) {
              // The connection is closed and the cache cleared before the exception is rethrown. A
              // later getConnection then reopens and upgrades again instead of handing out a
              // half-upgraded connection.
              Connection failed = conn;
              conn = null;
              try {
                failed.close();
              } catch (SQLException closeEx) {
                Log.severe(DatabaseUtils.class, closeEx);
              }
              throw e;
            }
          }
        } else {
          createDatabase();
        }                
      } catch (SQLException e) {
        // An SQLException from opening is only logged, and the method then returns conn, which is
        // still null in that case.
        Log.severe(DatabaseUtils.class, e);
      }
    }
    return conn;
  }
  
  private static boolean databaseFileExists() {
    File file = new File(DATABASE_PATH);
    return file.exists();
  }

  /**
   * Every check compares against the version read before any script ran, and the checks go in
   * ascending order. A database that reports 12.1.0 therefore qualifies for all four scripts, one
   * after another.
   */
  private static void upgradeDatabase(Connection conn) {
    Log.info(DatabaseUtils.class, "In upgrade method");
    int[] versionData = doGetVersion(conn);
    Log.info(DatabaseUtils.class, "Version: " + Arrays.toString(versionData));
    
    String versionString = versionData[0] + "." + versionData[1] + "." + versionData[2] + "." + versionData[3];
    
    /**
     * Add future upgrades here
     * All upgrades run in sequence - if this version is lower than 12.1.1 then run 12.1.1 upgrade, otherwise go to next version
     */
    if (VersionUtils.isLowerVersion(versionString, "12.1.1")) {
      Log.info(DatabaseUtils.class, "Upgrading to 12.1.1");
      executeUpgradeScript("12.1.0_to_12.1.1.sql");
    }
    
    if (VersionUtils.isLowerVersion(versionString, "12.2.8")) {
      Log.info(DatabaseUtils.class, "Upgrading to 12.2.8");
      executeUpgradeScript("12.2.7_to_12.2.8.sql");
    }

    if (VersionUtils.isLowerVersion(versionString, "12.2.9")) {
      Log.info(DatabaseUtils.class, "Upgrading to 12.2.9");
      executeUpgradeScript("12.2.8_to_12.2.9.sql");
    }
    
    if (VersionUtils.isLowerVersion(versionString, "12.2.12")) {
      Log.info(DatabaseUtils.class, "Upgrading to 12.2.11");
      executeUpgradeScript("12.2.11_to_12.2.12.sql");
    }
    
    // Rewrites the version row even when no script ran.
    setVersion(conn);
    
  }
  
  /**
   * Each line of the script is run as one statement on the static conn, so a script must hold
   * exactly one complete statement per line. No transaction is opened here. Any failure becomes a
   * RuntimeException that names the script, and getConnection catches it to throw the connection
   * away.
   */
  private static void executeUpgradeScript(String upgradeFileName) {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    InputStream is = cl.getResourceAsStream(".adf/META-INF/opa/upgrade/" + upgradeFileName);
    if (is == null) {
      throw new RuntimeException("Could not look up : .adf/META-INF/opa/" + upgradeFileName);
    }
    
    try {
      String queryData = new String(StreamUtils.readAll(is));
      String[] lines = queryData.split("\n");
      for (String line : lines) {
        PreparedStatement pStmt = conn.prepareStatement(line);
        pStmt.executeUpdate();
      }
    } catch (Exception ex) {
      throw new RuntimeException("Error occurred running upgrade script " + upgradeFileName);
    }

  }

  /**
   * If init.sql cannot be found, the method logs and returns with conn unchanged.
   */
  private static void createDatabase() {
    try {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      InputStream is = cl.getResourceAsStream(".adf/META-INF/opa/init.sql");
      if (is == null) {
        Log.info(DatabaseUtils.class, "Could not look up : .adf/META-INF/opa/init.sql");
        return;
      }
      
      BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
      List stmts = new ArrayList();
      String strstmt = "";
      
      // Lines starting with REM are skipped. Other lines are joined with no separator until the
      // text ends with ';'. For example, "CREATE TABLE t (" followed by "a INT);" becomes "CREATE
      // TABLE t (a INT);". Any text after the last ';' is dropped.
      String ln = bReader.readLine();
      while(ln != null) {
        if(ln.startsWith("REM")) {
          ln = bReader.readLine();
          continue;
        } else {
          strstmt = strstmt + ln;
          if (strstmt.endsWith(";")) {
            stmts.add(strstmt);
            strstmt = "";  
            ln = bReader.readLine();
            continue;
          }else {
            ln = bReader.readLine();
          }
        }
      }

      // create a database connection
      String connStr = "jdbc:sqlite:" + DATABASE_PATH;
      // The connection is opened without a password. The file is encrypted only after the schema
      // and version have been written.
      conn = new JDBCDataSource(connStr).getConnection();
      // All init statements are committed together as one transaction.
      conn.setAutoCommit(false);
      Statement pStmt;

      for (int i = 0; i < stmts.size(); ++i) {
        pStmt = conn.createStatement();
        pStmt.executeUpdate((String) stmts.get(i));
      }
      conn.commit();
      // Autocommit is turned back on before setVersion, so the version row is committed at once.
      conn.setAutoCommit(true);
      setVersion(conn);

      // Generates a password and stores it under the key, where getConnection looks for it on
      // later opens.
      char[] dbPwdChars = GeneratedPassword.setPassword(DB_PASSWORD_GENERATION_KEY, null);
      final char[] dbPwdCharsFinal = dbPwdChars;
      AdfmfJavaUtilities.encryptDatabase(conn, String.valueOf(dbPwdCharsFinal));
      Log.info(DatabaseUtils.class, "Database initialised");

    } catch (Exception e) {
      // The failure is rethrown after logging, so getConnection passes it on instead of returning
      // null.
      Log.severe(DatabaseUtils.class, e);
      throw new RuntimeException("Error creating database", e);
    }
  }

  /*
   * Ensure that if a version already exists it is deleted, and then recorded
   */
  private static void setVersion(Connection connection) {
    try {
      PreparedStatement pStmt1 = connection.prepareStatement("DELETE FROM version;");
      pStmt1.executeUpdate();
      
      String insertSQL = "INSERT INTO version (major, minor, patch, build) VALUES (?, ?, ?, ?);";
      
      PreparedStatement pStmt2 = connection.prepareStatement(insertSQL);
      //Update this if we get a different database
      pStmt2.setInt(1, 12);
      pStmt2.setInt(2, 2);
      pStmt2.setInt(3, 27);
      pStmt2.setInt(4, 347);
      pStmt2.executeUpdate();
    } catch (SQLException ex) {
      Log.severe(DatabaseUtils.class, ex);
      throw new RuntimeException("Error recording version details", ex);
    }
  }
  
  /*
   * Currently assumes we have a single row. Could move to selecting the max of each column
   */
  public static int[] getVersion() {
    // May open, create or upgrade the database as a side effect of calling getConnection.
    Connection connection = getConnection();
    return doGetVersion(connection);
  }
  
  private static int[] doGetVersion(Connection connection) {
    String selectSQL = "SELECT major, minor, patch, build from version;";
    try {
      PreparedStatement pStmt1 = connection.prepareStatement(selectSQL);
      
      ResultSet rs = pStmt1.executeQuery();

      // Reads only the first row, in the column order major, minor, patch, build. SQL errors
      // become a RuntimeException.
      rs.next();
      int majorVersion = rs.getInt(1);
      int minorVersion = rs.getInt(2);
      int patchVersion = rs.getInt(3);
      int buildVersion = rs.getInt(4);
      
      return new int[] {majorVersion, minorVersion, patchVersion, buildVersion};
      
    } catch (SQLException ex) {
      Log.severe(DatabaseUtils.class, ex);
      throw new RuntimeException("Error retrieving version details", ex);
    }
  }

}
