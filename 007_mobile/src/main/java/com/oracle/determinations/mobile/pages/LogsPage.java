/*
 * Keeps a plain-text sync log in a file. Each log method appends one line per entry, while the
 * page reads the whole file only when the bean is built and on refreshLog, which also fires the
 * "log" change. Appends and reads share the instance lock, so a refresh through this bean never
 * sees a half-written line. Between refreshes the page shows the text as last read, not what has
 * been appended since.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.HubUpdate;
import com.oracle.determinations.mobile.platform.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;

/**
 * Backing bean for the logs page: the hub sync log, one line per change or error, newest last.
 * The lines are kept in the application directory, so the log survives a restart.
 */
public class LogsPage {

  private static final String LOG_FILE = "hub-sync.log";

  /**
   * The file sits under the directory root the framework returns for the number given, and the
   * first append creates it.
   */
  private final File logFile = new File(AdfmfJavaUtilities.getDirectoryPathRoot(1), LOG_FILE);

  private String log;

  public LogsPage() {
    // A missing file gives an empty log.
    this.log = readLog();
  }

  /**
   * Logs an error of a sync, e.g. "2024-05-01 10:00:00 - An error occurred while updating from the hub.".
   */
  public void logUpdateException(String message) {
    // A fresh SimpleDateFormat on each call, as the class is not thread-safe.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    append(df.format(new Date()) + " - " + message);
  }

  /**
   * Logs the policy model and assessment changes of a sync; each update gives its own line.
   */
  public void logLibraryChanges(HubUpdate[] updates) {
    for (HubUpdate update : updates) {
      // Each update's toString is the whole line, so its text decides what the log shows; an empty
      // array writes nothing.
      append(update.toString());
    }
  }

  public void logAssessmentSubmissionFailures(List<AssessmentSubmissionFailure> failures) {
    for (AssessmentSubmissionFailure failure : failures) {
      append(failure.toString());
    }
  }

  /**
   * Reloads the log from its file and tells the page.
   */
  public void refreshLog() {
    String oldLog = this.log;
    this.log = readLog();
    // The event carries the old and new text, and flushDataChangeEvent then pushes it to the page.
    propertyChangeSupport.firePropertyChange("log", oldLog, this.log);
    AdfmfJavaUtilities.flushDataChangeEvent();
  }

  public String getLog() {
    return log;
  }

  private synchronized void append(String line) {
    try {
      Files.write(logFile.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                  StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException ex) {
      // A failed write is logged and the line is dropped; callers never see the error.
      Log.severe(this, ex);
    }
  }

  private synchronized String readLog() {
    try {
      return logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8) : "";
    } catch (IOException ex) {
      Log.severe(this, ex);
      return "";
    }
  }

  // Data Change Event Support
  protected transient PropertyChangeSupport propertyChangeSupport =
    new PropertyChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }
}
