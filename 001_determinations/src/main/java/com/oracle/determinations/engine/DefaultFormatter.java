/*
 * Turns engine values into display text, and text input back into values, for one session using
 * the rulebase's formatter configuration. The constructor settles the configuration, time zone,
 * language locale and localised string table once. format and parse then build a fresh
 * DecimalFormat or SimpleDateFormat on each call from that state, so no format object is shared
 * between calls. format chooses by the value's runtime class and recurses for temporal values.
 * parse chooses by the requested type, tries each candidate pattern in order and throws when none
 * consumes the whole text.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The formatter of a session: formats and parses values with the formats, separators and
 * localised strings of the rulebase's formatter configuration (rulebase.fmtr).
 *
 * <p>
 * Numbers and currencies use the configured patterns (in {@link DecimalFormat} syntax) with the
 * configured decimal separator and the first grouping separator; dates, date-times and times use
 * {@link SimpleDateFormat} patterns in the session language, date-times in the rulebase time zone.
 * Parsing tries each input format in turn, then the output format, and accepts a value only when
 * the whole text matches.
 */
public class DefaultFormatter implements Formatter {

    private static final long serialVersionUID = 3310283464155420327L;

    /**
     * The strings used when the configuration has none for the session language.
     */
    private static final Map<String, String> DEFAULT_STRINGS = new HashMap<>();

    static {
        // Used whole when no configured language has a string table, and key by key by getString
        // when the chosen table lacks a key.
        DEFAULT_STRINGS.put(FormatterConfiguration.TRUE_VAL_KEY, "Yes");
        DEFAULT_STRINGS.put(FormatterConfiguration.FALSE_VAL_KEY, "No");
        DEFAULT_STRINGS.put(FormatterConfiguration.UNKNOWN_VAL_KEY, "Unknown");
        DEFAULT_STRINGS.put(FormatterConfiguration.UNCERTAIN_VAL_KEY, "Uncertain");
        DEFAULT_STRINGS.put(FormatterConfiguration.TEMPORAL_FROM_KEY, "from");
    }

    /**
     * Never null: a rulebase without a configuration gets a default-constructed one here.
     */
    private final FormatterConfiguration m_Config;

    /**
     * Used for date-times only; dates always format and parse in GMT to pair with
     * YearMonthDay.toGMTDate and fromGMTDate.
     */
    private final TimeZone m_TimeZone;

    /**
     * Drives month and day names in date patterns and the TimeFormatter calls; number symbols come
     * from the configuration via Locale.ROOT instead.
     */
    private final Locale m_LanguageLocale;

    /**
     * A single table chosen in the constructor; it may be DEFAULT_STRINGS itself.
     */
    private final Map<String, String> m_Strings;

    /**
     * Creates the formatter for a session.
     * @param rulebase the rulebase, whose formatter configuration and time zone are used
     * @param langId the session language, e.g. "en-US"
     */
    public DefaultFormatter(Rulebase rulebase, String langId) {
        // A rulebase loaded as a model only has no formatter configuration; the field defaults
        // of FormatterConfiguration then apply.
        this.m_Config = rulebase.getFormatterConfig() != null
                ? rulebase.getFormatterConfig() : new FormatterConfiguration();
        // The rulebase's own zone wins; otherwise the configured id goes to TimeZone.getTimeZone,
        // which gives GMT for an id it does not recognise.
        this.m_TimeZone = rulebase.getTimeZone() != null
                ? rulebase.getTimeZone() : TimeZone.getTimeZone(this.m_Config.getTimeZone());
        // A null or empty id falls back to the JVM default locale.
        this.m_LanguageLocale = (langId == null || langId.length() == 0)
                ? Locale.getDefault() : Locale.forLanguageTag(langId);

        // The strings of the language itself, else of its parent locales ("en-US", then "en"),
        // else of the first configured language.
        Map<String, String> strings = null;
        // Stops at the first language that has a table, even if that table lacks some keys;
        // getString fills those from DEFAULT_STRINGS. A null langId skips the loop.
        for (String loc = langId; strings == null && loc != null && loc.length() > 0; loc = RulebaseLoader.getParentLocale(loc)) {
            strings = this.m_Config.getFormatterStrings(loc);
        }
        if (strings == null && !this.m_Config.getLanguages().isEmpty()) {
            strings = this.m_Config.getFormatterStrings(this.m_Config.getLanguages().get(0));
        }
        this.m_Strings = strings != null ? strings : DEFAULT_STRINGS;
    }

    /**
     * @return the locale of the session language
     */
    public Locale getLanguageLocale() {
        return this.m_LanguageLocale;
    }

    /**
     * Formats a value. Unknown (null) and uncertain values give the localised strings, and a
     * temporal value gives its first value followed by each change, e.g. "No, Yes from 2020-01-01".
     * The value's class picks the format; the type only tells currencies from numbers.
     */
    @Override
    public String format(byte type, Object value, Attribute attribute, EntityInstance context) {
        // Unknown is tested first, and Uncertain by identity, so only the Uncertain singleton
        // counts as uncertain.
        if (value == null) {
            return getString(FormatterConfiguration.UNKNOWN_VAL_KEY);
        }
        if (value == Uncertain.INSTANCE) {
            return getString(FormatterConfiguration.UNCERTAIN_VAL_KEY);
        }
        if (value instanceof TemporalValue) {
            TemporalValue tv = (TemporalValue) value;
            // Index 0 is the value before any change and has no date to print, which is why the
            // loop starts at 1; each value may itself come out as the unknown or uncertain string.
            StringBuilder sb = new StringBuilder(format(type, tv.getValue(0), attribute, context));
            for (int idx = 1; idx < tv.size(); idx++) {
                sb.append(", ").append(format(type, tv.getValue(idx), attribute, context));
                sb.append(' ').append(getString(FormatterConfiguration.TEMPORAL_FROM_KEY));
                sb.append(' ').append(format(AttributeType.DATE, tv.getDate(idx), null, null));
            }
            return sb.toString();
        }
        if (value instanceof Boolean) {
            return getString(((Boolean) value).booleanValue()
                    ? FormatterConfiguration.TRUE_VAL_KEY : FormatterConfiguration.FALSE_VAL_KEY);
        }
        // Every Number, Integer and BigDecimal included, goes through doubleValue before
        // formatting.
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // Up to fifteen fraction digits, trailing zeros dropped, with no currency pattern even
            // for CURRENCY. This format keeps DecimalFormat's default HALF_EVEN rounding, unlike
            // getNumberFormat.
            if (attribute != null && attribute.isDisplayUnformatted()) {
                // Plain digits: no grouping, the configured decimal separator.
                DecimalFormat plain = new DecimalFormat("0.###############", getSymbols());
                return plain.format(number);
            }
            // Only CURRENCY picks the currency pattern; NUMBER_OR_CURRENCY formats as a number.
            return getNumberFormat(type == AttributeType.CURRENCY
                    ? this.m_Config.getCurrencyOutputFormat() : this.m_Config.getNumberOutputFormat()).format(number);
        }
        if (value instanceof YearMonthDay) {
            // The day becomes midnight GMT and prints in GMT, so the printed day is the stored day
            // whatever the rulebase zone.
            return getDateFormat(this.m_Config.getDateOutputFormat(), TimeZone.getTimeZone("GMT"))
                    .format(((YearMonthDay) value).toGMTDate());
        }
        if (value instanceof Date) {
            return getDateFormat(this.m_Config.getDateTimeOutputFormat(), this.m_TimeZone).format((Date) value);
        }
        if (value instanceof TimeOfDay) {
            // The time pattern is applied in the session language.
            return TimeFormatter.format(this.m_Config.getTimeOutputFormat(), this.m_LanguageLocale, (TimeOfDay) value);
        }
        // Text and any class not handled above fall back to toString.
        return value.toString();
    }

    /**
     * Parses a value of the given type. Text is taken as it is; for the other types the localised
     * unknown and uncertain strings give null and {@link Uncertain#INSTANCE}.
     * @throws IllegalArgumentException if the text matches none of the formats of the type
     */
    @Override
    public Object parse(byte type, String value, Attribute attribute) {
        // Text is returned before trimming and before the unknown and uncertain checks, so the
        // text "Unknown" stays a string and null stays null.
        if (type == AttributeType.TEXT) {
            return value;
        }
        // Both checks are case-insensitive and run on the untrimmed value; trimming applies only
        // to the formats below.
        if (value == null || value.equalsIgnoreCase(getString(FormatterConfiguration.UNKNOWN_VAL_KEY))) {
            return null;
        }
        if (value.equalsIgnoreCase(getString(FormatterConfiguration.UNCERTAIN_VAL_KEY))) {
            return Uncertain.INSTANCE;
        }
        String text = value.trim();
        switch (type) {
            case AttributeType.BOOLEAN:
                // Besides the localised words, "true" and "false" are accepted in any case and in
                // every language.
                if (text.equalsIgnoreCase(getString(FormatterConfiguration.TRUE_VAL_KEY)) || text.equalsIgnoreCase("true")) {
                    return Boolean.TRUE;
                }
                if (text.equalsIgnoreCase(getString(FormatterConfiguration.FALSE_VAL_KEY)) || text.equalsIgnoreCase("false")) {
                    return Boolean.FALSE;
                }
                break;

            case AttributeType.NUMBER:
            case AttributeType.CURRENCY:
            case AttributeType.NUMBER_OR_CURRENCY:
                // NUMBER_OR_CURRENCY tries the number formats first, since only CURRENCY selects
                // the currency formats.
                Double number = parseNumber(type == AttributeType.CURRENCY
                        ? formats(this.m_Config.getCurrencyInputFormats(), this.m_Config.getCurrencyOutputFormat())
                        : formats(this.m_Config.getNumberInputFormats(), this.m_Config.getNumberOutputFormat()), text);
                // A currency may also be given with its symbol where the format has none.
                if (number == null && type != AttributeType.NUMBER && text.contains(this.m_Config.getCurrencySymbol())) {
                    // The symbol is removed wherever it occurs and the rest is tried against the
                    // currency formats, e.g. "$1,234.50" with symbol "$" is retried as "1,234.50".
                    number = parseNumber(formats(this.m_Config.getCurrencyInputFormats(), this.m_Config.getCurrencyOutputFormat()),
                            text.replace(this.m_Config.getCurrencySymbol(), "").trim());
                }
                if (number != null) {
                    return number;
                }
                break;

            case AttributeType.DATE:
                // Parsed in GMT and turned into a YearMonthDay by fromGMTDate, the reverse of what
                // format does.
                Date date = parseDate(formats(this.m_Config.getDateInputFormats(), this.m_Config.getDateOutputFormat()),
                        TimeZone.getTimeZone("GMT"), text);
                if (date != null) {
                    return YearMonthDay.fromGMTDate(date);
                }
                break;

            case AttributeType.DATETIME:
                // Parsed in the rulebase zone and kept as a Date.
                Date dateTime = parseDate(formats(this.m_Config.getDatetimeInputFormats(), this.m_Config.getDateTimeOutputFormat()),
                        this.m_TimeZone, text);
                if (dateTime != null) {
                    return dateTime;
                }
                break;

            case AttributeType.TIME_OF_DAY:
                // TimeFormatter reports a mismatch with IllegalArgumentException, so the first
                // pattern that does not throw wins; other exceptions propagate.
                for (String pattern : formats(this.m_Config.getTimeInputFormats(), this.m_Config.getTimeOutputFormat())) {
                    try {
                        return TimeFormatter.parse(pattern, this.m_LanguageLocale, text);
                    } catch (IllegalArgumentException ex) {
                        // try the next format
                    }
                }
                break;

            default:
                // Types with no parser fail at once, with a message naming the type rather than
                // the text.
                throw new IllegalArgumentException("Can not parse a value of type " + AttributeType.toString(type));
        }
        // Reached through break when a parsable type matched no format; the message quotes the
        // untrimmed input.
        throw new IllegalArgumentException("Can not parse value '" + value + "' as " + AttributeType.toString(type));
    }

    /**
     * Looks in the session table, then in DEFAULT_STRINGS; null only for a key neither has.
     */
    private String getString(String key) {
        String str = this.m_Strings.get(key);
        return str != null ? str : DEFAULT_STRINGS.get(key);
    }

    /**
     * The input formats followed by the output format, which is always accepted too.
     */
    private static List<String> formats(List<String> inputFormats, String outputFormat) {
        // Copies the list so the configuration's own list is never changed, and adds the output
        // format last and only once, e.g. inputs [d/M/yyyy] with output dd/MM/yyyy give [d/M/yyyy,
        // dd/MM/yyyy].
        List<String> formats = new ArrayList<>(inputFormats);
        if (!formats.contains(outputFormat)) {
            formats.add(outputFormat);
        }
        return formats;
    }

    private DecimalFormatSymbols getSymbols() {
        // Starting from Locale.ROOT keeps the JVM locale out; with no configured grouping
        // separators the ROOT grouping separator stays.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
        symbols.setDecimalSeparator(this.m_Config.getDecimalSeparator());
        // DecimalFormat uses the monetary separator for patterns with a currency sign, so both
        // must match the configuration.
        symbols.setMonetaryDecimalSeparator(this.m_Config.getDecimalSeparator());
        char[] grouping = this.m_Config.getGroupingSeparators();
        if (grouping.length > 0) {
            symbols.setGroupingSeparator(grouping[0]);
        }
        symbols.setCurrencySymbol(this.m_Config.getCurrencySymbol());
        return symbols;
    }

    private DecimalFormat getNumberFormat(String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, getSymbols());
        // HALF_UP makes 0.125 with two fraction digits give 0.13, where DecimalFormat's default
        // HALF_EVEN gives 0.12.
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    private Double parseNumber(List<String> patterns, String text) {
        // Any configured grouping separator is accepted; the formats know only the first.
        char[] grouping = this.m_Config.getGroupingSeparators();
        // Maps each further grouping separator onto the first, which the formats know, e.g.
        // separators [',', ' '] with '.' decimal turn "1 234.5" into "1,234.5". A separator equal
        // to the decimal one is skipped so it keeps its decimal meaning.
        for (int i = 1; i < grouping.length; i++) {
            if (grouping[i] != this.m_Config.getDecimalSeparator()) {
                text = text.replace(grouping[i], grouping[0]);
            }
        }
        for (String pattern : patterns) {
            ParsePosition pos = new ParsePosition(0);
            // With a ParsePosition, parse returns null rather than throwing. The index check
            // refuses a partial match, e.g. "12abc" yields 12 but stops at index 2.
            Number number = getNumberFormat(pattern).parse(text, pos);
            if (number != null && pos.getIndex() == text.length()) {
                // DecimalFormat may return a Long or a Double; either becomes a Double.
                return number.doubleValue();
            }
        }
        return null;
    }

    private SimpleDateFormat getDateFormat(String pattern, TimeZone tz) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, this.m_LanguageLocale);
        // Non-lenient, so fields out of range such as month 13 or 31 February fail instead of
        // rolling into the next month.
        format.setLenient(false);
        format.setTimeZone(tz);
        return format;
    }

    private Date parseDate(List<String> patterns, TimeZone tz, String text) {
        for (String pattern : patterns) {
            ParsePosition pos = new ParsePosition(0);
            Date date = getDateFormat(pattern, tz).parse(text, pos);
            // Same whole-text rule as parseNumber: trailing characters make the pattern fail.
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
