/*
 * Sends messages to the platform's application logger at INFO, WARNING or SEVERE, tagged with a
 * source class name. Overloads that take a Class use its name directly, while those that take an
 * Object use that object's runtime class. Throwable overloads log only the localized message.
 */
package com.oracle.determinations.mobile.platform.util;

import java.util.logging.Level;

import oracle.adfmf.util.Utility;

public class Log {

  public static void info(Class caller, String message) {
    Utility.ApplicationLogger.logp(Level.INFO, caller.getName(), "", message);
  }

  public static void warning(Class caller, String message) {
    Utility.ApplicationLogger.logp(Level.WARNING, caller.getName(), "", message);
  }

  public static void warning(Class caller, Throwable e) {
    // Unlike the severe overloads, this one does not print the stack trace.
    Utility.ApplicationLogger.logp(Level.WARNING, caller.getName(), "", e.getLocalizedMessage());
  }

  public static void severe(Class caller, String message) {
    Utility.ApplicationLogger.logp(Level.SEVERE, caller.getName(), "", message);
  }

  public static void severe(Class caller, Throwable e) {
    // Prints the full stack trace to standard error, because the logger call below records only
    // the message.
    e.printStackTrace();
    Utility.ApplicationLogger.logp(Level.SEVERE, caller.getName(), "", e.getLocalizedMessage());
  }

  public static void info(Object caller, String message) {
    Utility.ApplicationLogger.logp(Level.INFO, caller.getClass().getName(), "", message);
  }

  public static void warning(Object caller, String message) {
    Utility.ApplicationLogger.logp(Level.WARNING, caller.getClass().getName(), "", message);
  }

  public static void severe(Object caller, String message) {
    Utility.ApplicationLogger.logp(Level.SEVERE, caller.getClass().getName(), "", message);
  }

  /**
   * @param caller
   * @param e
   */
  public static void severe(Object caller, Throwable e) {
    e.printStackTrace();
    Utility.ApplicationLogger.logp(Level.SEVERE, caller.getClass().getName(), "", e.getLocalizedMessage());
  }


}
