package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;
import com.oracle.determinations.util.xml.dom.XmlNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds only static members and a private constructor, so it is used purely through
 * UpgradeRulebase. The class keeps no state of its own between steps; everything a step needs is
 * read back from the rulebase.
 */
public final class UpgradeRulebase_12_0 {

    /**
     * Runs every 12.0 upgrade step against the one rulebase object and returns nothing, so the
     * results exist only as changes to that rulebase. addFormatterFile later copies
     * getReleaseVersion into the product-version attribute of rulebase.fmtr, so moving
     * setReleaseVersion below upgradeFormatterConfig would stamp the old version there. A step
     * that throws leaves the changes of earlier steps in place, because nothing is rolled back
     * here.
     */
    public static void UpgradeRulebase(ExpandedRulebase rulebase) {
        // Up version number first so that any upgrade logic that uses this will use the correct value
        rulebase.setReleaseVersion("12.0.0.0");

        // Add time zone information, using the time zone of the upgrade machine.
        XmlDocument xd = rulebase.getRulesDocument();
        // The attribute value is the identifier of the JVM default zone, for example
        // America/New_York. The same source rulebase upgraded on machines set to different zones
        // therefore ends up with different values.
        xd.getDocumentElement().setAttribute("timezone", TimeZone.getDefault().getID());
        // Stores the edited document back into the rulebase so that the new attribute goes with
        // it.
        rulebase.putRulesDocument(xd);

        // The interview and data-mapping steps do not use the formatter output. All three steps
        // share the rulebase, though, so each one sees the files the previous one wrote.
        upgradeInterview(rulebase);

        upgradeDataMapping(rulebase);
        
        upgradeFormatterConfig(rulebase);
    }

    /**
     * Builds two outputs. The first is a region-wide block of number, currency and date formats
     * plus a small regional.properties file, and it depends only on getRegion. The second is one
     * localised-strings fragment per screen language, built once per language from
     * getAllLanguages. Both are handed to addFormatterFile at the end, which writes rulebase.fmtr.
     */
    private static void upgradeFormatterConfig(ExpandedRulebase rulebase) {
        String region = rulebase.getRegion();
        // Gives one entry per screens document. Two documents sharing an xml:lang give the same
        // locale twice; formatStrings below collapses them into a single key, and the per-locale
        // lookup gives the same result both times.
        String[] rbLangs = getAllLanguages(rulebase); // get list of languages from the regional screens
        // Maps each locale tag to the XML fragment of its five localised values, such as true-val
        // and temporal-from. A value may be null when no file or table entry matches.
        HashMap<String, String> formatStrings = new HashMap<>();

        //********* generate formatter configuration for this region
        // check for a formatter config file.
        String formatConfig;
        String regionalConfig;
        // The region tag is inserted verbatim, so region en-GB looks for
        // interview-theme/configuration/formatter.en-GB.properties. Unlike the messages files
        // below, there is no fallback here to a language-only file name.
        String formatterFile = "interview-theme/configuration/formatter." + region + ".properties";
        byte[] formatterConfig = rulebase.getFile(formatterFile);
        // A region-specific formatter file replaces the built-in table entirely, even when the
        // table has an entry for this region.
        if (formatterConfig != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(formatterConfig);
            OPAExtendedProperties formatterProps = OPAExtendedProperties.loadFrom(bis);
            formatConfig = convertFormatterProps(formatterProps);
            // Each setting is written as a key = value line followed by a newline. When the file
            // lacks a setting, the defaults yy-mm-dd and yyyy;mm;dd are used. A file holding only
            // calendar-date-format = dd/mm/yy therefore yields that line plus
            // multi-input-date-format = yyyy;mm;dd.
            regionalConfig = "calendar-date-format = " + formatterProps.getString("calendar-date-format", "yy-mm-dd") + "\n";
            regionalConfig += "multi-input-date-format = " + formatterProps.getString("multi-input-date-format",
                    "yyyy;mm;dd") + "\n";
            // Runs after the file's content has been converted into formatConfig and
            // regionalConfig. The old properties file is then taken out of the rulebase, so the
            // upgraded rulebase carries these settings only in rulebase.fmtr and
            // regional.properties.
            rulebase.removeFile(formatterFile);
        } else {
            // Exact-match lookup only, with no language fallback. A region not among the 30 table
            // keys, such as "en-NZ", gets the engine's default region, en-US.
            formatConfig = DefaultFormatterConfiguration.getFormatterConfig(region);
            if (formatConfig == null) {
                formatConfig = DefaultFormatterConfiguration.getFormatterConfig("en-US");
            }
            // Without a region file, the two date settings take the same fixed values for every
            // region. formatConfig, by contrast, still varies by region through the table.
            regionalConfig = "calendar-date-format = yy-mm-dd\nmulti-input-date-format = yyyy-mm-dd";
        }
        // Save regional configuration file.
        try {
            // The path is fixed and not region-specific, so one regional.properties is written per
            // upgrade, encoded as UTF-8.
            rulebase.putFile("interview-theme/configuration/regional.properties", regionalConfig.getBytes("utf-8"));
        } catch (Exception ex) {
            // getBytes with a charset name declares the checked UnsupportedEncodingException,
            // which must be caught. Wrapping it unchecked keeps the method signature plain while
            // still aborting the upgrade on failure.
            throw new RuntimeException(ex);
        }

        //********* generate localisation strings for this language
        for (String locale : rbLangs) {
            // Check for a locale properties file.
            String msgFile = "interview-theme/configuration/messages." + locale + ".properties";
            byte[] msgProps = rulebase.getFile(msgFile);
            // Falls back to the language part only when the full-locale file is missing and the
            // tag has a dash after its first character. For example, fr-CA tries
            // messages.fr-CA.properties, then messages.fr.properties. A tag such as fr, or one
            // starting with a dash, gets no second attempt.
            if (msgProps == null && locale.indexOf('-') > 0) {
                String parentLocale = locale.substring(0, locale.indexOf('-'));
                msgFile = "interview-theme/configuration/messages." + parentLocale + ".properties";
                msgProps = rulebase.getFile(msgFile);
            }
            String formatStr = null;
            if (msgProps != null) {
                // A found file wins over the built-in strings, even when it is the language-only
                // file reached through the fallback above.
                formatStr = convertMessageProps(msgProps);
            } else {
                // With no file, the table lookup does its own full-then-language fallback and
                // returns null when both lookups miss. For example, zh-TW finds neither a zh-TW
                // key nor a bare zh key.
                formatStr = DefaultFormatterConfiguration.getFormatterString(locale);
            }

            // Keyed by the locale as given, not by the parent used in a fallback. fr-CA stays
            // fr-CA in the output's xml:lang attribute even when its text came from the fr file.
            formatStrings.put(locale, formatStr);
        }


        // Add the file the rulebase
        addFormatterFile(rulebase, formatConfig, formatStrings);
    }

    /**
     * Reads a messages properties file as UTF-8 and turns five of its keys into the same
     * five-element fragment that formatterStringConfig holds, in the same order. The mapping is
     * boolean-true to true-val, boolean-false to false-val, boolean-unknown to unknown-val,
     * boolean-uncertain to uncertain-val and output-temporal-separator to temporal-from. Other
     * keys in the file are ignored, and any failure while loading or writing is rethrown as a
     * RuntimeException.
     */
    private static String convertMessageProps(byte[] data) {
        ByteArrayInputStream bis = null;
        try {
            // Load the properties
            bis = new ByteArrayInputStream(data);
            OPAExtendedProperties messageProps = new OPAExtendedProperties();
            // The charset is passed by name. The stream opened just above is closed in the finally
            // block whether or not this load throws.
            messageProps.load(bis, "utf-8");

            StringBuffer sb = new StringBuffer();
            // The writer appends into sb, so after the five writes the whole fragment is read from
            // sb. No enclosing root element is written, because addFormatterFile later wraps each
            // fragment in localised-strings.
            XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);
            xw.writeElement("true-val", messageProps.getString("boolean-true"));
            xw.writeElement("false-val", messageProps.getString("boolean-false"));
            xw.writeElement("unknown-val", messageProps.getString("boolean-unknown"));
            xw.writeElement("uncertain-val", messageProps.getString("boolean-uncertain"));
            xw.writeElement("temporal-from", messageProps.getString("output-temporal-separator"));

            return sb.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            // A failure while closing is swallowed inside the finally block. It therefore cannot
            // replace an exception already thrown from the try block, and closing a
            // ByteArrayInputStream does not affect the data already read.
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception ex) {
                // Ignore.
            }
        }
    }

    /**
     * Converts a region's formatter properties into the element layout used by the formatterConfig
     * table. The order is grouping separators, decimal separator and currency symbol, then the
     * currency, number, date and datetime blocks. Each block holds every input pattern from its
     * list followed by one output pattern. Keeping this order lets addFormatterFile splice either
     * source into rulebase.fmtr the same way.
     */
    private static String convertFormatterProps(OPAExtendedProperties formatterProps) {
        StringBuffer sb = new StringBuffer();
        XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);

        // Grouping separators may have been saved wrapped in quotes, so strip them before use
        String[] groupingSeparators = formatterProps.getStringArray("grouping-separators");
        // Holds one char per listed separator, in list order, so a separator is always a single
        // character in the output.
        char[] separators = new char[groupingSeparators.length];
        for (int i = 0; i < groupingSeparators.length; i++) {
            String separator = groupingSeparators[i];
            // Quotes are removed only when the same kind of quote opens and closes a value longer
            // than one character. For example, '.' becomes a dot, and a space wrapped in double
            // quotes becomes a single space. A lone ' is kept because its length is 1, and a value
            // opened by one kind of quote and closed by the other is left untouched.
            if (separator.length() > 1 && (separator.startsWith("'") && separator.endsWith("'") ||
                                           separator.startsWith("\"") && separator.endsWith("\"")))
                separator = separator.substring(1, separator.length() - 1);
            // Only the first character survives, so ab gives a. An empty entry, or a pair of
            // quotes with nothing between them, leaves an empty string. charAt(0) then throws
            // StringIndexOutOfBoundsException, which is not caught in this class and ends the
            // upgrade.
            separators[i] = separator.charAt(0);
        }
        
        xw.openElement("grouping-separators");
        for (char c : separators) {
            // Appending an empty string turns the char into a String for writeElement. With
            // separators dot and space, this writes two separator elements inside one
            // grouping-separators element.
            xw.writeElement("separator", c + "");
        }
        xw.closeElement("grouping-separators");

        // The decimal separator and currency symbol are copied through as whole strings, without
        // the quote stripping or truncation applied to grouping separators above.
        xw.writeElement("decimal-separator", formatterProps.getString("decimal-separator"));
        xw.writeElement("currency-symbol", formatterProps.getString("currency-symbol"));

        xw.openElement("currency-format");
        // Each of the four blocks below follows the same pattern: one input element per array
        // entry, in array order, then exactly one output element. An empty input array still
        // yields the block, holding only its output.
        for (String inFormat : formatterProps.getStringArray("input-currency-formats")) {
            xw.writeElement("input", inFormat);
        }
        xw.writeElement("output", formatterProps.getString("output-currency-format"));
        xw.closeElement("currency-format");

        xw.openElement("number-format");
        for (String inFormat : formatterProps.getStringArray("input-number-formats")) {
            xw.writeElement("input", inFormat);
        }
        xw.writeElement("output", formatterProps.getString("output-number-format"));
        xw.closeElement("number-format");

        xw.openElement("date-format");
        for (String inFormat : formatterProps.getStringArray("input-date-formats")) {
            xw.writeElement("input", inFormat);
        }
        xw.writeElement("output", formatterProps.getString("output-date-format"));
        xw.closeElement("date-format");

        xw.openElement("datetime-format");
        for (String inFormat : formatterProps.getStringArray("input-datetime-formats")) {
            xw.writeElement("input", inFormat);
        }
        xw.writeElement("output", formatterProps.getString("output-datetime-format"));
        xw.closeElement("datetime-format");

        return sb.toString();
    }

    /**
     * Returns one xml:lang value per screens document, in the HashMap's iteration order, which is
     * unspecified.
     */
    private static String[] getAllLanguages(ExpandedRulebase rulebase) {
        // Check the regional-screens (as we're checking to see which languages we
        // need formatter config for)
        HashMap<String, XmlDocument> screensFiles = rulebase.getAllScreensDocuments();
        // Sized to the map, so the loop fills every slot. An empty map gives an empty array, and
        // the per-language loop in upgradeFormatterConfig then does nothing.
        String[] langs = new String[screensFiles.size()];
        int i = 0;
        for (XmlDocument doc : screensFiles.values()) {
            langs[i++] = doc.getDocumentElement().getAttribute("xml:lang");
        }
        return langs;
    }

    private static void addFormatterFile(ExpandedRulebase rulebase, String formatConfig,
                                         HashMap<String, String> formatStrings) {
        // The formatter configuration document is built up as a string
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<formatter-configuration product-version=\"" + rulebase.getReleaseVersion() + "\" region=\"" +
                      rulebase.getRegion() + "\">");
            sb.append(formatConfig);
            // Entries come out in HashMap order, so the sequence of localised-strings elements
            // does not follow the screen order. Each key becomes the xml:lang attribute of its
            // element.
            for (Map.Entry<String, String> entry : formatStrings.entrySet()) {
                sb.append("<localised-strings xml:lang=\"" + entry.getKey() + "\">");
                sb.append(entry.getValue());
                sb.append("</localised-strings>");
            }
            sb.append("</formatter-configuration>");
            // Encoded as UTF-8, so the non-ASCII text in the default tables survives in the stored
            // bytes. The checked encoding exception is wrapped below, as in the other writers.
            rulebase.putFile("rulebase.fmtr", sb.toString().getBytes("utf-8"));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Makes two independent interview changes, and either one may have nothing to do. The first
     * forces one flag in appearance.properties when that file exists. The second rewrites matching
     * list option values in every screens document.
     */
    private static void upgradeInterview(ExpandedRulebase rulebase) {
        byte[] appearanceData = rulebase.getFile("interview-theme/configuration/appearance.properties");
        // A rulebase without appearance.properties skips the flag entirely, and no file is created
        // for it.
        if (appearanceData != null) {
            ByteArrayInputStream bis = null;
            ByteArrayOutputStream bos = null;
            try {
                bis = new ByteArrayInputStream(appearanceData);
                OPAExtendedProperties props = OPAExtendedProperties.loadFrom(bis);

                // Disable the dynamic control state for all upgraded interviews
                props.setProperty("disable-dynamic-control-state", "true");
                
                bos = new ByteArrayOutputStream();
                // Saves the whole property set with the flag forced to true, overwriting any
                // earlier value such as false, and writes it back under the same path. The try has
                // no catch and this method declares no throws, so any failure while loading or
                // saving is unchecked and propagates after the streams are closed.
                props.saveTo(bos);
                rulebase.putFile("interview-theme/configuration/appearance.properties", bos.toByteArray());
            } finally {
                try {
                    if (bis != null)
                        bis.close();
                    if (bos != null)
                        bos.close();
                } catch (Exception ex) {
                    // Ignored.
                }
            }
        }

        // Look through each screen document, looking for list values with value="uncertain", and changing it to have
        // a value of: ###uncertain###
        for (Map.Entry<String, XmlDocument> entry : rulebase.getAllScreensDocuments().entrySet()) {
            String fileName = entry.getKey();
            XmlDocument xd = entry.getValue();
            // The XPath picks option elements that are direct children of a list element anywhere
            // in the document and whose value attribute is exactly uncertain. Options with another
            // spelling, such as Uncertain, are not matched.
            List<XmlElement> nodes = java.util.Arrays.asList(xd.selectElements("//list/option[@value=\"uncertain\"]"));
            // Only documents with at least one match are written back, so screens without such
            // options are not stored again.
            if (nodes != null && nodes.size() > 0) {
                for (Object el : nodes) {
                    ((XmlElement) el).setAttribute("value", "###uncertain###");
                }
                // The map key is the document's file name, so putFile stores the edited document
                // under that same name.
                rulebase.putFile(fileName, xd);
            }
        }
    }

    /**
     * Acts only if the rulebase has rulebase-mapping.xml. It sets a fixed endpoint-type on the
     * root, sets on-create-only to false on every hub-field element, and then stores the document
     * under the same name.
     */
    private static void upgradeDataMapping(ExpandedRulebase rulebase) {
        XmlDocument mappingXml = rulebase.getFileAsDocument("rulebase-mapping.xml");
        if (mappingXml != null) {
            XmlElement root = mappingXml.getDocumentElement();
            root.setAttribute("endpoint-type", "RightNow");
            // The leading // matches hub-field elements at any depth, not only direct children of
            // the root.
            List<XmlNode> allFields = root.selectNodes("//hub-field");
            for (XmlNode allField : allFields) {
                // The cast holds because an XPath step that names an element selects only element
                // nodes.
                XmlElement fieldElement = (XmlElement) allField;
                fieldElement.setAttribute("on-create-only", "false");
            }
            rulebase.putFile("rulebase-mapping.xml", mappingXml);
        }
    }

    /**
     * Prevents instances, since every member of the outer class is static.
     */
    private UpgradeRulebase_12_0() {
    }

    /**
     * Built-in fallback tables used when the rulebase has no formatter or messages properties file
     * of its own. One instance is created during class initialisation. Its constructor fills both
     * maps, and after that the two static getters only read them.
     */
    final static class DefaultFormatterConfiguration {

        /**
         * Created eagerly, so the first call to either getter pays for building both tables. The
         * getters never rebuild or modify them.
         */
        private static final DefaultFormatterConfiguration INSTANCE = new DefaultFormatterConfiguration();

        /**
         * Maps a region tag to a format fragment, with 30 entries. Each entry has the same element
         * layout that convertFormatterProps produces, so the two sources are interchangeable in
         * rulebase.fmtr. Every key has the language-COUNTRY form, so a lookup by a bare language
         * such as fr returns null.
         */
        final HashMap<String, String> formatterConfig = new HashMap<>(30);
        /**
         * Maps a locale to a localised-strings fragment, with 26 entries. Most keys are bare
         * language codes, but en-GB, pt-BR, pt-PT, zh-CN and zh-HK are region-qualified. There is
         * no bare pt or zh key, so pt-AO or zh-TW find nothing even after getFormatterString drops
         * the region.
         */
        final HashMap<String, String> formatterStringConfig = new HashMap<>(26);

        /**
         * Fills both tables. Each key is put once, so the insertion order has no effect on
         * lookups.
         */
        private DefaultFormatterConfiguration() {
            //********* generate formatter configuration for each region
            formatterConfig.put(
              "ar-AE", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>د.إ</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "ar-EG", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>£</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "ar-SA", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>ر.س</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            // The grouping separator here is a single space. This region adds a dd. MM. yyyy input
            // pattern, which is also its output pattern.
            formatterConfig.put(
              "cs-CZ", 

              "<grouping-separators><separator> </separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>Kč</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><input>dd. MM. yyyy</input><output>dd. MM. yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>dd. MM. yyyy HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd. MM. yyyy HH:mm z</output></datetime-format>"

            );
            // Besides the plain pattern, currency input accepts the kr prefix with or without a
            // space. Output uses the spaced prefix form.
            formatterConfig.put(
              "da-DK", 
              "<grouping-separators><separator>.</separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>kr</currency-symbol><currency-format><input>#,##0.0#</input><input>kr#,##0.00</input><input>kr #,##0.00</input><output>kr #,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "de-DE", 
              "<grouping-separators><separator>.</separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>€</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "en-AU", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>$</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            // Like en-US below, the short date inputs read month before day, so 3/4/21 is March 4
            // under these patterns. The dd MM yyyy and yyyy-MM-dd inputs stay day-led and
            // year-led.
            formatterConfig.put(
              "en-CA", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>$</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>M/d/yy</input><input>M-d-yy</input><input>MM/dd/yyyy</input><input>MM-dd-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>MM/dd/yyyy</output></date-format><datetime-format><input>M/d/yy HH:mm</input><input>M-d-yy HH:mm</input><input>MM/dd/yyyy HH:mm</input><input>MM-dd-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>MM/dd/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "en-GB", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>£</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy hh:mm z</output></datetime-format>"
              );
            formatterConfig.put(
              "en-US", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>$</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>M/d/yy</input><input>M-d-yy</input><input>MM/dd/yyyy</input><input>MM-dd-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>MM/dd/yyyy</output></date-format><datetime-format><input>M/d/yy HH:mm</input><input>M-d-yy HH:mm</input><input>MM/dd/yyyy HH:mm</input><input>MM-dd-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>MM/dd/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "es-ES", 
              "<grouping-separators><separator>.</separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>€</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "fi-FI", 
              "<grouping-separators><separator> </separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>€</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><input>dd.MM.yyyy</input><output>dd.MM.yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>dd.MM.yyyy HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd.MM.yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "fr-FR", 
              "<grouping-separators><separator> </separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>€</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "he-IL", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>₪</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            // The only region whose currency input and output patterns have no decimal places.
            formatterConfig.put(
              "id-ID", 
              "<grouping-separators><separator>.</separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>Rp</currency-symbol><currency-format><input>#,##0</input><output>#,##0</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy hh:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "it-IT", 
              "<grouping-separators><separator>.</separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>€</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            // Accepts only two date inputs: yyyy-MM-dd, and a year-month-day pattern with unit
            // characters, which is also the output. The day-first and month-first forms listed for
            // most other regions are absent.
            formatterConfig.put(
              "ja-JP", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>¥</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>yyyy-MM-dd</input><input>yyyy年MM月dd日</input><output>yyyy年MM月dd日</output></date-format><datetime-format><input>yyyy-MM-dd HH:mm</input><input>yyyy年MM月dd日 HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>yyyy年MM月dd日 HH:mm z</output></datetime-format>"
            );
            // Accepts year-first dates with dash, dot or slash separators, plus a pattern with
            // unit characters that is also the output form.
            formatterConfig.put(
              "ko-KR", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>₩</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>yyyy-MM-dd</input><input>yyyy.MM.dd</input><input>yyyy/MM/dd</input><input>yyyy년 MM월 dd일</input><output>yyyy년 MM월 dd일</output></date-format><datetime-format><input>yyyy-MM-dd HH:mm</input><input>yyyy.MM.dd HH:mm</input><input>yyyy/MM/dd HH:mm</input><input>yyyy년 MM월 dd일 HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>yyyy년 MM월 dd일 HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "ms-MY", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>RM</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy hh:mm z</output></datetime-format>"
            );
            // Currency may carry a trailing kr with or without a space. dd.MM.yyyy is listed
            // before the slash forms and is used as the output.
            formatterConfig.put(
              "nb-NO", 
              "<grouping-separators><separator> </separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>kr</currency-symbol><currency-format><input>#,##0.0#</input><input>#,##0.0#kr</input><input>#,##0.0# kr</input><output>#,##0.00 kr</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd.MM.yyyy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd.MM.yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd.MM.yyyy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd.MM.yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "nl-NL", 
              "<grouping-separators><separator>.</separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>€</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><input>dd-MM-yyyy</input><output>dd-MM-yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>d/M/yy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd-MM-yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "pl-PL", 
              "<grouping-separators><separator> </separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>zł</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><input>dd.MM.yyyy</input><output>dd.MM.yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>dd.MM.yyyy HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd.MM.yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "pt-BR", 
              "<grouping-separators><separator>.</separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>R$</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "pt-PT", 
              "<grouping-separators><separator>.</separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>€</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "ru-RU", 
              "<grouping-separators><separator> </separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>руб.</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            // Output dates use yyyy-MM-dd. This is the only region whose datetime inputs lack the
            // yyyy-MM-dd HH:mm:ss pattern.
            formatterConfig.put(
              "sv-SE", 
              "<grouping-separators><separator>.</separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>kr</currency-symbol><currency-format><input>#,##0.0#</input><input>#,##0.0# kr</input><input>#,##0.0#kr</input><output>#,##0.00 kr</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>yyyy-MM-dd</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><output>yyyy-MM-dd HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "th-TH", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>฿</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            // Uses the letter code TRY as its currency symbol rather than a sign.
            formatterConfig.put(
              "tr-TR", 
              "<grouping-separators><separator>.</separator></grouping-separators><decimal-separator>,</decimal-separator><currency-symbol>TRY</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>d/M/yy</input><input>d-M-yy</input><input>dd/MM/yyyy</input><input>dd-MM-yyyy</input><input>dd MM yyyy</input><input>yyyy-MM-dd</input><output>dd/MM/yyyy</output></date-format><datetime-format><input>d/M/yy HH:mm</input><input>d-M-yy HH:mm</input><input>dd/MM/yyyy HH:mm</input><input>dd-MM-yyyy HH:mm</input><input>dd MM yyyy HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>dd/MM/yyyy HH:mm z</output></datetime-format>"
            );
            formatterConfig.put(
              "zh-CN", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>¥</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>yyyy-MM-dd</input><input>yyyy年M月d日</input><output>yyyy年M月d日</output></date-format><datetime-format><input>yyyy-MM-dd HH:mm</input><input>yyyy年M月d日 HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>yyyy年M月d日 HH:mm z</output></datetime-format>"
            );
            // Unlike zh-CN, this region also accepts a two-digit-year variant of the
            // unit-character pattern as input.
            formatterConfig.put(
              "zh-HK", 
              "<grouping-separators><separator>,</separator></grouping-separators><decimal-separator>.</decimal-separator><currency-symbol>$</currency-symbol><currency-format><input>#,##0.0#</input><output>#,##0.00</output></currency-format><number-format><input>#,##0.###############</input><output>#,##0.###############</output></number-format><date-format><input>yy年M月d日</input><input>yyyy-MM-dd</input><input>yyyy年M月d日</input><output>yyyy年M月d日</output></date-format><datetime-format><input>yy年M月d日 HH:mm</input><input>yyyy-MM-dd HH:mm</input><input>yyyy年M月d日 HH:mm</input><input>yyyy-MM-dd HH:mm:ss</input><output>yyyy年M月d日 HH:mm z</output></datetime-format>"
            );

            //setup full formatter string set.
            formatterStringConfig.put("ar", "<true-val>نعم</true-val><false-val>لا</false-val><unknown-val>غير معروف</unknown-val><uncertain-val>غير مؤكد</uncertain-val><temporal-from>من</temporal-from>" 
            );
            formatterStringConfig.put("cs", "<true-val>Ano</true-val><false-val>Ne</false-val><unknown-val>Neznámé</unknown-val><uncertain-val>Nejisté</uncertain-val><temporal-from>od</temporal-from>"
            );
            formatterStringConfig.put("da", "<true-val>Ja</true-val><false-val>Nej</false-val><unknown-val>Ukendt</unknown-val><uncertain-val>Usikker</uncertain-val><temporal-from>fra</temporal-from>"
            );
            formatterStringConfig.put("de", "<true-val>Ja</true-val><false-val>Nein</false-val><unknown-val>Unbekannt</unknown-val><uncertain-val>Unbestimmt</uncertain-val><temporal-from>ab</temporal-from>"
            );
            // Has the same text as the en entry below. Because this key exists, en-GB is answered
            // by the first, exact lookup in getFormatterString.
            formatterStringConfig.put("en-GB", "<true-val>Yes</true-val><false-val>No</false-val><unknown-val>Unknown</unknown-val><uncertain-val>Uncertain</uncertain-val><temporal-from>from</temporal-from>"
            );
            // Serves en-US, en-AU, en-CA and any other en- locale through the language fallback in
            // getFormatterString.
            formatterStringConfig.put("en", "<true-val>Yes</true-val><false-val>No</false-val><unknown-val>Unknown</unknown-val><uncertain-val>Uncertain</uncertain-val><temporal-from>from</temporal-from>"
            );
            formatterStringConfig.put("es", "<true-val>Sí</true-val><false-val>No</false-val><unknown-val>Desconocido</unknown-val><uncertain-val>Incierto</uncertain-val><temporal-from>de</temporal-from>"   
            );
            formatterStringConfig.put("fi", "<true-val>Kyllä</true-val><false-val>Ei</false-val><unknown-val>Tuntematon</unknown-val><uncertain-val>Epävarma</uncertain-val><temporal-from>alku</temporal-from>"
            );
            formatterStringConfig.put("fr", "<true-val>Oui</true-val><false-val>Non</false-val><unknown-val>Inconnu</unknown-val><uncertain-val>Incertain</uncertain-val><temporal-from>à partir de</temporal-from>"
            );
            formatterStringConfig.put("he", "<true-val>כן</true-val><false-val>לא</false-val><unknown-val>לא ידוע</unknown-val><uncertain-val>לא בטוח</uncertain-val><temporal-from>מ-</temporal-from>"
            );
            // temporal-from holds the English word from here, as it does for ms below.
            formatterStringConfig.put("id", "<true-val>Ya</true-val><false-val>Tidak</false-val><unknown-val>Tidak Tahu</unknown-val><uncertain-val>Tidak Pasti</uncertain-val><temporal-from>from</temporal-from>"
            );
            formatterStringConfig.put("it", "<true-val>Sì</true-val><false-val>No</false-val><unknown-val>Non noto</unknown-val><uncertain-val>Non certo</uncertain-val><temporal-from>dal</temporal-from>"
            );
            formatterStringConfig.put("ja", "<true-val>Yes</true-val><false-val>No</false-val><unknown-val>不明</unknown-val><uncertain-val>不明瞭</uncertain-val><temporal-from>開始日</temporal-from>"
            );
            formatterStringConfig.put("ko", "<true-val>예</true-val><false-val>아니요</false-val><unknown-val>알 수 없음</unknown-val><uncertain-val>확실하지 않음</uncertain-val><temporal-from>시작</temporal-from>"
            );
            formatterStringConfig.put("ms", "<true-val>Ya</true-val><false-val>Tidak</false-val><unknown-val>Tidak Diketahui</unknown-val><uncertain-val>Tidak Pasti</uncertain-val><temporal-from>from</temporal-from>"
            );
            formatterStringConfig.put("nb", "<true-val>Ja</true-val><false-val>Nei</false-val><unknown-val>Ukjent</unknown-val><uncertain-val>Usikker</uncertain-val><temporal-from>fra</temporal-from>"
            );
            formatterStringConfig.put("nl", "<true-val>Ja</true-val><false-val>Nee</false-val><unknown-val>Onbekend</unknown-val><uncertain-val>Onzeker</uncertain-val><temporal-from>van</temporal-from>"
            );
            formatterStringConfig.put("pl", "<true-val>Tak</true-val><false-val>Nie</false-val><unknown-val>Nieznane</unknown-val><uncertain-val>Niepewne</uncertain-val><temporal-from>od</temporal-from>"
            );
            // Together with pt-PT, the only Portuguese entries, so a plain pt locale has no match
            // in this table.
            formatterStringConfig.put("pt-BR", "<true-val>Sim</true-val><false-val>Não</false-val><unknown-val>Desconhecido</unknown-val><uncertain-val>Incerto</uncertain-val><temporal-from>de</temporal-from>"
            );
            formatterStringConfig.put("pt-PT", "<true-val>Sim</true-val><false-val>Não</false-val><unknown-val>Desconhecido</unknown-val><uncertain-val>Incerto</uncertain-val><temporal-from>de</temporal-from>"
            );
            formatterStringConfig.put("ru", "<true-val>Да</true-val><false-val>Нет</false-val><unknown-val>Неизвестно</unknown-val><uncertain-val>Нет уверенности</uncertain-val><temporal-from>с</temporal-from>"
            );
            formatterStringConfig.put("sv", "<true-val>Ja</true-val><false-val>Nej</false-val><unknown-val>Okänt</unknown-val><uncertain-val>Osäker</uncertain-val><temporal-from>från</temporal-from>"
            );
            formatterStringConfig.put("th", "<true-val>ใช่</true-val><false-val>ไม่</false-val><unknown-val>ไม่รู้จัก</unknown-val><uncertain-val>ไม่แน่นอน</uncertain-val><temporal-from>จาก</temporal-from>"
            );
            formatterStringConfig.put("tr", "<true-val>Evet</true-val><false-val>Hayır</false-val><unknown-val>Bilinmiyor</unknown-val><uncertain-val>Belirsiz</uncertain-val><temporal-from>başlangıç</temporal-from>"
            );
            // zh-CN and zh-HK are the only Chinese keys, so other zh- locales get null from
            // getFormatterString.
            formatterStringConfig.put("zh-CN", "<true-val>是</true-val><false-val>否</false-val><unknown-val>未知</unknown-val><uncertain-val>不确定</uncertain-val><temporal-from>自</temporal-from>"
            );
            formatterStringConfig.put("zh-HK", "<true-val>是</true-val><false-val>否</false-val><unknown-val>不明</unknown-val><uncertain-val>不確定</uncertain-val><temporal-from>起始</temporal-from>"
            );
        }

        /**
         * Returns the table fragment for the region, or null on a miss. A null region also returns
         * null, because HashMap accepts null keys. Choosing a fallback is left to the caller.
         */
        static String getFormatterConfig(String region) {
            final DefaultFormatterConfiguration config =
                INSTANCE;
            return config.formatterConfig.get(region);
        }

        /**
         * Looks up the locale as given, then the part before its first dash. For example, de-AT
         * misses and then finds de, and zh-CN hits directly. zh-TW misses both lookups and returns
         * null, and so does hu.
         */
        static String getFormatterString(String locale) {
            final DefaultFormatterConfiguration config =
                INSTANCE;
            String strings = config.formatterStringConfig.get(locale);
            if (strings != null)
                return strings;

            // no match on the full locale, so try the short form. if that fails we're stuck so just return null.
            if (locale.indexOf('-') > 0) {
                // Reached only when the tag has a dash after its first character. The cut is at
                // the first dash, so a tag such as en-GB-x yields en, not en-GB. Tags without a
                // dash skip this step and return the null from the first lookup.
                String parentLocale = locale.substring(0, locale.indexOf('-'));
                strings = config.formatterStringConfig.get(parentLocale);
            }
            return strings;
        }

    }
}
