/*
 * Holds the formatting settings of a rulebase: region, time zone, grouping and decimal separators,
 * currency symbol, input and output patterns for currency, number, date, datetime and time values,
 * and per-language display strings. The static getFormatterConfig opens rulebase.fmtr from a
 * FilesContainer and walks its XML with an XMLWalker in one fixed element order, filling a fresh
 * instance, so a field initializer survives only where the file gives no replacement. Getters hand
 * out the stored lists, arrays and maps themselves, so a caller that mutates them changes this
 * configuration. Setters replace whole values.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.DeterminationsEngineException;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents formatting configuration used when parsing or formatting text,
 * or numbers, for custom locales.
 */
public final class FormatterConfiguration implements Serializable
{
    // -------------------------------------------------------------------------
    //  Serialization constants
    // -------------------------------------------------------------------------
    /**
     * The serial version UID for this class.
     */
    private static final long serialVersionUID = -687991492884005033L;

    // -------------------------------------------------------------------------
    //  Public constants
    // -------------------------------------------------------------------------
    /**
     * The filename of the Formatter configuration.
     */
    public static final String  FORMATTER_FILE = "rulebase.fmtr";
    /**
     * The Formatter key for True values.
     */
    public static final String  TRUE_VAL_KEY = "true-val";
    /**
     * The Formatter key for False values.
     */
    public static final String FALSE_VAL_KEY = "false-val";
    /**
     * The Formatter key for Unknown values.
     */
    public static final String UNKNOWN_VAL_KEY = "unknown-val";
    /**
     * The Formatter key for Uncertain values.
     */
    public static final String UNCERTAIN_VAL_KEY = "uncertain-val";
    /**
     * The Formatter key for Temporal From values.
     */
    public static final String TEMPORAL_FROM_KEY = "temporal-from";

    // -------------------------------------------------------------------------
    //  Private members
    // -------------------------------------------------------------------------
    /**
     * The locale specifying formatter behaviour.
     */
    private String                                 region                = "en-US";
    /**
     * The time zone of the configuration.
     */
    private String                                 timezone              = "Etc/GMT";
    /**
     * The region specific separators between hundreds, thousands, and millions grouping within a numeric value.
     */
    private char[]                                 groupingSeparators    = new char[]
                                                                         { ',', ' ' };
    /**
     * The region specific separator between units and decimals.
     */
    private char                                   decimalSeparator      = '.';
    /**
     * The currency symbol from the region.
     */
    private String                                 currencySymbol        = "$";

    /**
     * Empty until loading; the loader appends each input child of currency-format in document
     * order and keeps duplicates. The other input-format lists below fill the same way.
     */
    private ArrayList<String>                      currencyInputFormats  = new ArrayList<String>();
    /**
     * Stays at this default when currency-format has no output child; with several output children
     * the last one read wins, as for the other output patterns.
     */
    private String                                 currencyOutputFormat  = "#,##0.00";

    private ArrayList<String>                      dateInputFormats      = new ArrayList<String>();
    private String                                 dateOutputFormat      = "yyyy-MM-dd";

    private ArrayList<String>                      numberInputFormats    = new ArrayList<String>();
    private String                                 numberOutputFormat    = "#,##0.###############";

    private ArrayList<String>                      datetimeInputFormats  = new ArrayList<String>();
    private String                                 dateTimeOutputFormat  = "yyyy-MM-dd HH:mm:ss";

    private ArrayList<String>                      timeInputFormats      = new ArrayList<String>();
    private String                                 timeOutputFormat      = "HH:mm:ss";

    /**
     * Keyed by the lang attribute of each localised-strings element; every inner map the loader
     * builds holds exactly the five *_KEY entries.
     */
    private HashMap<String, HashMap<String, String>> localisedStrings    = new HashMap<String, HashMap<String, String>>();
    /**
     * Gets one entry per localised-strings element in document order, so a repeated lang appears
     * twice here while localisedStrings keeps only the later map.
     */
    private ArrayList<String>                      languages             = new ArrayList<String>();


    public String getRegion()
    {
        return region;
    }


    public String getTimeZone()
    {
        return timezone;
    }


    /**
     * @return The languages found in the "lang" attributes of the configuration file's "localised-strings" elements.
     */
    public List<String> getLanguages()
    {
        // Returns the stored list itself, not a copy; setFormatterStrings never adds to it.
        return languages;
    }


    /**
     * Returns the stored array, so writing into it changes the separators this configuration
     * reports.
     */
    public char[] getGroupingSeparators()
    {
        return groupingSeparators;
    }


    public char getDecimalSeparator()
    {
        return decimalSeparator;
    }


    public String getCurrencySymbol()
    {
        return currencySymbol;
    }


    public ArrayList<String> getCurrencyInputFormats()
    {
        return currencyInputFormats;
    }


    public String getCurrencyOutputFormat()
    {
        return currencyOutputFormat;
    }


    public ArrayList<String> getDateInputFormats()
    {
        return dateInputFormats;
    }


    public String getDateOutputFormat()
    {
        return dateOutputFormat;
    }


    public ArrayList<String> getNumberInputFormats()
    {
        return numberInputFormats;
    }


    public String getNumberOutputFormat()
    {
        return numberOutputFormat;
    }


    public ArrayList<String> getDatetimeInputFormats()
    {
        return datetimeInputFormats;
    }


    public String getDateTimeOutputFormat()
    {
        return dateTimeOutputFormat;
    }


    /**
     * Yields null for a locale with no stored strings; otherwise returns the stored map itself.
     */
    public HashMap<String, String> getFormatterStrings(String locale)
    {
        return localisedStrings.get(locale);
    }


    public ArrayList<String> getTimeInputFormats()
    {
        return timeInputFormats;
    }


    public String getTimeOutputFormat()
    {
        return timeOutputFormat;
    }


    public void setTimeInputFormats(ArrayList<String> timeInputFormats)
    {
        this.timeInputFormats = timeInputFormats;
    }


    public void setTimeOutputFormat(String timeOutputFormat)
    {
        this.timeOutputFormat = timeOutputFormat;
    }


    public void setRegion(String region)
    {
        this.region = region;
    }


    public void setGroupingSeparators(char[] groupingSeparators)
    {
        this.groupingSeparators = groupingSeparators;
    }


    public void setDecimalSeparator(char decimalSeparator)
    {
        this.decimalSeparator = decimalSeparator;
    }


    public void setCurrencySymbol(String currencySymbol)
    {
        this.currencySymbol = currencySymbol;
    }


    public void setCurrencyInputFormats(ArrayList<String> currencyInputFormats)
    {
        this.currencyInputFormats = currencyInputFormats;
    }


    public void setCurrencyOutputFormat(String currencyOutputFormat)
    {
        this.currencyOutputFormat = currencyOutputFormat;
    }


    public void setDateInputFormats(ArrayList<String> dateInputFormats)
    {
        this.dateInputFormats = dateInputFormats;
    }


    public void setDateOutputFormat(String dateOutputFormat)
    {
        this.dateOutputFormat = dateOutputFormat;
    }


    public void setNumberInputFormats(ArrayList<String> numberInputFormats)
    {
        this.numberInputFormats = numberInputFormats;
    }


    public void setNumberOutputFormat(String numberOutputFormat)
    {
        this.numberOutputFormat = numberOutputFormat;
    }


    public void setDatetimeInputFormats(ArrayList<String> datetimeInputFormats)
    {
        this.datetimeInputFormats = datetimeInputFormats;
    }


    public void setDateTimeOutputFormat(String dateTimeOutputFormat)
    {
        this.dateTimeOutputFormat = dateTimeOutputFormat;
    }


    /**
     * Stores or replaces the map for the locale without touching languages, so getLanguages does
     * not report a locale that was added only through this method.
     */
    public void setFormatterStrings(String locale, HashMap<String, String> strings)
    {
        localisedStrings.put(locale, strings);
    }

    //Static Method
    /**
     * Gets the formatter config defined in the rulebase setup.
     *
     * @param   container   The container housing the rulebase.
     * @return              The formatter config defined in the rulebase setup.
     */
    public static FormatterConfiguration getFormatterConfig(FilesContainer container)
    {
        // Both start as null so the finally block closes only what was actually opened.
        InputStream inStr = null;
        XMLWalker xr = null;
        try
        {
            inStr = container.getFileStream(FORMATTER_FILE);
            // This exception, like every one thrown in the try, goes to the catch below, which
            // passes DeterminationsEngineException instances through unchanged and wraps anything
            // else.
            if (inStr == null)
            {
                throw new RulebaseLoadException("rulebase.fmtr does not exist");
            }
            xr = new XMLWalker(inStr);

            String el;
            // The root must be formatter-configuration. The code then reads its children in
            // exactly this sequence: grouping-separators, decimal-separator, currency-symbol, the
            // five *-format elements, then zero or more localised-strings.
            xr.enterElement("formatter-configuration");

            FormatterConfiguration config = new FormatterConfiguration();
            config.region = xr.getAttribute("region");
            // Unlike region, which uses the one-argument getAttribute, timezone is read with
            // "Etc/GMT" as the fallback when the attribute is absent.
            config.timezone = xr.getAttribute("timezone","Etc/GMT");

            xr.enterElement("grouping-separators");
            // Collects one character per separator child: separators "," and " " give {',', ' '}.
            // With no separator children the result is an empty array, which still replaces the
            // default.
            StringBuffer sb = new StringBuffer(5);
            // The no-argument enterElement yields the next child's name, or null once the children
            // run out, which ends the loop. Each pass must call leaveElement before the next child
            // is entered.
            while ( (el=xr.enterElement())!=null) {
                if (!el.equals("separator")) {
                    throw new Exception("unexpected element: " + el);
                }
                String val = xr.getString();
                // A value such as "ab" or "" is rejected here and aborts the whole load.
                if (val.length()!=1) {
                    throw new Exception("grouping separator must be a single character");
                }
                sb.append(val.charAt(0));
                xr.leaveElement();
            }
            config.groupingSeparators = sb.toString().toCharArray();
            xr.leaveElement();

            // A decimal-separator of "," is stored as ','. Text of any other length than one
            // aborts the load.
            String decimalSep = readElString(xr, "decimal-separator");
            if (decimalSep.length()!=1) {
                throw new Exception("decimal separator must be a single character");
            }
            config.decimalSeparator = decimalSep.charAt(0);

            config.currencySymbol = readElString(xr, "currency-symbol");

            // The children of currency-format may be any mix of input and output in any order.
            // Each input is appended, each output overwrites the pattern, and any other element
            // name aborts the load.
            xr.enterElement("currency-format");
            while ( (el=xr.enterElement())!=null ) {
                if (el.equals("input")) {
                    config.currencyInputFormats.add(xr.getString());
                } else if (el.equals("output")) {
                    config.currencyOutputFormat = xr.getString();
                } else {
                    throw new Exception("unexpected element: " + el);
                }
                xr.leaveElement();
            }
            xr.leaveElement();

            // The number-format, date-format, datetime-format and time-format blocks below follow
            // the same input/output pattern as currency-format.
            xr.enterElement("number-format");
            while ( (el=xr.enterElement())!=null ) {
                if (el.equals("input")) {
                    config.numberInputFormats.add(xr.getString());
                } else if (el.equals("output")) {
                    config.numberOutputFormat = xr.getString();
                } else {
                    throw new Exception("unexpected element: " + el);
                }
                xr.leaveElement();
            }
            xr.leaveElement();

            xr.enterElement("date-format");
            while ( (el=xr.enterElement())!=null ) {
                if (el.equals("input")) {
                    config.dateInputFormats.add(xr.getString());
                } else if (el.equals("output")) {
                    config.dateOutputFormat = xr.getString();
                } else {
                    throw new Exception("unexpected element: " + el);
                }
                xr.leaveElement();
            }
            xr.leaveElement();

            xr.enterElement("datetime-format");
            while ( (el=xr.enterElement())!=null ) {
                if (el.equals("input")) {
                    config.datetimeInputFormats.add(xr.getString());
                } else if (el.equals("output")) {
                    config.dateTimeOutputFormat = xr.getString();
                } else {
                    throw new Exception("unexpected element: " + el);
                }
                xr.leaveElement();
            }
            xr.leaveElement();

            xr.enterElement("time-format");
            while ( (el=xr.enterElement())!=null ) {
                if (el.equals("input")) {
                    config.timeInputFormats.add(xr.getString());
                } else if (el.equals("output")) {
                    config.timeOutputFormat = xr.getString();
                } else {
                    throw new Exception("unexpected element: " + el);
                }
                xr.leaveElement();
            }
            xr.leaveElement();

            // Every child left under the root must be localised-strings. Each needs a lang
            // attribute and five children in exactly the order true-val, false-val, unknown-val,
            // uncertain-val, temporal-from, because readElString enters each one by name in
            // sequence.
            while ( (el=xr.enterElement())!=null ) {
                if (!el.equals("localised-strings")) {
                    throw new Exception("unexpected element: " + el);
                }
                String lang = xr.getAttribute("lang");

                HashMap<String,String> strings = new HashMap<String,String>(5);
                strings.put(TRUE_VAL_KEY, readElString(xr, TRUE_VAL_KEY));
                strings.put(FALSE_VAL_KEY, readElString(xr, FALSE_VAL_KEY));
                strings.put(UNKNOWN_VAL_KEY, readElString(xr, UNKNOWN_VAL_KEY));
                strings.put(UNCERTAIN_VAL_KEY, readElString(xr, UNCERTAIN_VAL_KEY));
                strings.put(TEMPORAL_FROM_KEY, readElString(xr, TEMPORAL_FROM_KEY));

                // A repeated lang overwrites the earlier map here but is still appended again to
                // languages.
                config.localisedStrings.put(lang, strings);
                config.languages.add(lang);

                xr.leaveElement();
            }
            // Leaves the root element once its last child has been read.
            xr.leaveElement();

            return config;
        }
        catch (Exception ex)
        {
            // Format errors raised above as plain Exception, and any other non-engine exception,
            // become a RulebaseLoadException. Its message is prefixed with "Can not load formatter
            // configuration: " and the original exception is kept as the cause.
            if (ex instanceof DeterminationsEngineException)
            {
                throw (DeterminationsEngineException) ex;
            }
            else
            {
                throw new RulebaseLoadException("Can not load formatter configuration: " + ex.getMessage(), ex);
            }
        }
        finally
        {
            // Closes the walker before the stream. Failures while closing are swallowed, so they
            // cannot replace the returned configuration or an exception already being thrown.
            try
            {
                if (xr != null) xr.close();
                if (inStr != null) inStr.close();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Enters the named child of the current element, reads its text and leaves again. Consecutive
     * calls must therefore name sibling elements in their document order.
     */
    private static String readElString(XMLWalker xr, String elName)
    {
        xr.enterElement(elName);
        String val = xr.getString();
        xr.leaveElement();
        return val;
    }
}
