package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2;
import com.oracle.determinations.util.contract.ModuleContract;
import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Loads a rulebase project according to the configuration in the specified file container.
 * 
 */
public final class RulebaseLoader
{
	private RulebaseLoader()
    {
    }

    /**
     * File extension for  sentence texts.
     */
	public static final String SENTENCE_TEXT_EXTENSION = ".stxt";

	/**
	 * Given an English locale - e.g., 'en-US' - returns the locale for a
	 * parent locale - e.g., 'en' (from an input such as 'en'),  a different language (e.g., 'fr' from an input such as 'fr-CA'), or a special blank locale for and input such as '' ("").
	 * 
	 * @param locale locale to find parent for
     * @return parent locale, or null if the locale is null or empty
	 */
	public static String getParentLocale(String locale) {
		if ((locale == null) || (locale.length() == 0))
			return null;
		
		// Splits at the last hyphen only: "en-US" gives "en", "zh-Hant-TW" gives "zh-Hant", and
		// "en" gives the blank locale "".
		int sepIndex = locale.lastIndexOf('-');
		if (sepIndex < 0) {
			return "";
		} else {
			return locale.substring(0, sepIndex);
		}
	}
	
	/**
	 * Loads a rulebase project from its contents represented as zipped byte array.
	 *
	 * @param rbData Zipped rulebase as byte array
	 * @return Rulebase
	 */
	public static Rulebase loadRulebase(byte[] rbData) {
		return loadRulebase(new FilesContainerWithZip(rbData));
	}

	/**
	 * Loads the rulebase project from the contents of the files container.
	 * 
	 * @param container Container with rulebase files
	 * @return Rulebase
	 */
	public static Rulebase loadRulebase(FilesContainer container)
	{
		final String rulebaseFileName = "rulebase.xml";
		
		if (!container.hasFile(rulebaseFileName))
		    throw new RulebaseLoadException("Expected policy model file called " + rulebaseFileName);

		try
		{
			// rulebase.xml must load first, because everything below reads from or writes to this
			// instance.
			Rulebase rulebase = RulebaseCoreLoader.loadFromXml(container.getFileStream(rulebaseFileName), container);

			RulebaseVersion version = getVersionInfo(container);
            if (version != null)
                rulebase.setVersionInfo(version);

			String[] files = container.getFiles(FilesContainerFilters.stxtFilter());

			for (int idx = 0; idx < files.length; idx++)
			{
				String name = files[idx];

				SentenceText sentenceText = SentenceTextLoader.loadSentenceText(container.getFileStream(name), rulebase);

				rulebase.addLocaleSentenceText(sentenceText);
				
				// The default sentence text is chosen by file name, case-insensitively, not by
				// file order. If no rulebase.stxt exists, no default is set here.
				if ("rulebase.stxt".equalsIgnoreCase(name)) {
					rulebase.setDefaultSentenceText(sentenceText);
				}
			}

			rulebase.setFormatterConfig(FormatterConfiguration.getFormatterConfig(container));

			// Needs the time zone from the already-loaded rulebase to parse date-time enumeration
			// values. orderEnumFilters then works on the maps just set.
			rulebase.setEnumsByLocale(loadEnumerations(container, rulebase.getTimeZone()));
			rulebase.orderEnumFilters();

            if (container.hasFile("contract.json"))
                rulebase.setModuleContract(new ModuleContract(container.getFileStream("contract.json")));

            // check for project metadata and add it to rulebase
            if (container.hasFile("project-metadata.json")) {
                JSONObject metaDataJSON = new JSONObject(container.getFileStream("project-metadata.json"));
                ProjectMetaData metadata = new ProjectMetaData(rulebase, metaDataJSON);
                rulebase.setProjectMetaData(metadata) ;
            }

            return rulebase;
		}
		catch (IOException ex)
		{
			// Only IOException is wrapped; runtime exceptions from the loaders propagate
			// unchanged.
			throw new RulebaseLoadException("Can not load policy model 'rulebase': " + ex.getMessage(), ex);
		}
	}

    /**
     * Loads only the model from a rulebas project.
     * 
     * @param container Container holding the rulebase files
     * @return Rulebase instance
     */
	public static Rulebase loadRulebaseModelOnly(FilesContainer container)
	{
		final String rulebaseFileName = "rulebase.xml";
		
		if (!container.hasFile(rulebaseFileName))
		    throw new RulebaseLoadException("Expected policy model file called " + rulebaseFileName);

		try
		{
			// Model only: formatter configuration, enumerations, module contract and project
			// metadata are never loaded.
			Rulebase rulebase = RulebaseCoreLoader.loadModelFromXml(container.getFileStream(rulebaseFileName));

			RulebaseVersion version = getVersionInfo(container);
            if (version != null)
                rulebase.setVersionInfo(version);

            String[] files = container.getFiles(FilesContainerFilters.stxtFilter());

			for (int idx = 0; idx < files.length; idx++)
			{
				String name = files[idx];

				SentenceText sentenceText = SentenceTextLoader.loadSentenceText(container.getFileStream(name), rulebase);

				rulebase.addLocaleSentenceText(sentenceText);
				
				if ("rulebase.stxt".equalsIgnoreCase(name)) {
					rulebase.setDefaultSentenceText(sentenceText);
				}
			}

            return rulebase;
		}
		catch (IOException ex)
		{
			throw new RulebaseLoadException("Can not load policy model 'rulebase': " + ex.getMessage(), ex);
		}
	}
    /**
     * Gets a list of the rulebase's locales, where the default locale is always listed first.
     * 
     * @param container Container holding the rulebase files
     * @return List of locales
     */
    public static List<String> getRulebaseLocales(FilesContainer container) {
        ArrayList<String> locales = new ArrayList<String>();

        // Files whose locale cannot be read are skipped silently. Duplicate locales are kept.
        for (String file : container.getFiles(FilesContainerFilters.stxtFilter())) {
            try {
                String locale = SentenceTextLoader.getSentenceTextLocale(container.getFileStream(file));
                if ("rulebase.stxt".equalsIgnoreCase(file)) {
                    // The rulebase.stxt locale goes to the front whenever it is met. Without that
                    // file, the list has no guaranteed default first.
                    locales.add(0, locale);
                }
                else {
                    locales.add(locale);
                }
            }
            catch (IOException ex) {
            }
        }

        return Collections.unmodifiableList(locales);
    }

    /**
     * Gets the default locale of the rulebase.
     * 
     * @param container Container holding the rulebase files
     * @return Default locale
     */
    public static String getDefaultRulebaseLocale(FilesContainer container) {
        for (final String file : container.getFiles(FilesContainerFilters.stxtFilter())) {
            try {
                if ("rulebase.stxt".equalsIgnoreCase(file)) {
                    return SentenceTextLoader.getSentenceTextLocale(container.getFileStream(file));
                }
            }
            catch (IOException ex) {
            }
        }

        // Also returned when rulebase.stxt exists but cannot be read.
        return "";
    }

    /**
     * Only gets version information from rulebase project, not loading the whole rulebase, 
     * so that it is more performant than loading the rulebase to the extend possible without loading the entire rulebase project.
     * 
     * @param container Container with rulebase project
     * @return RulebaseVersion object, or null if not present
     */
    public static RulebaseVersion getRulebaseVersionInfo(FilesContainer container)
    {
        final String rulebaseFileName = "rulebase.xml";

        // rulebase.xml is required even though only version.xml is read.
        if (!container.hasFile(rulebaseFileName))
            throw new RulebaseLoadException("Expected policy model file called " + rulebaseFileName);

        try
        {
            return getVersionInfo(container);
        }
        catch (IOException ex)
        {
            throw new RulebaseLoadException("Can not load policy model 'rulebase': " + ex.getMessage(), ex);
        }
    }

    /**
     * Gets the version metadata from rulebase files.
     *
     * @return RulebaseVersion object, or null if not present
     */
    private static RulebaseVersion getVersionInfo(FilesContainer container) throws IOException
    {
        RulebaseVersion version = null;
        if (container.hasFile("version.xml")) {
            try (InputStream fs = container.getFileStream("version.xml")) {
                version = MetadataLoader.loadMetadata(fs);
            }
        }

        return version;
    }

    /**
     * Loads the enumerations from the rulebase project files. The project files should have already been parsed.
	 * 
	 * @param container Container with rulebase project
	 * @return Hash map of enumerations by locale
	 */
	public static HashMap<String, HashMap<String, com.oracle.determinations.engine.AttributeEnumeration>> loadEnumerations(FilesContainer container)
	{
		TimeZone rbTimezone;
		try (XMLWalker xr = new XMLWalker(container.getFileStream("rulebase.xml"))) {
			xr.enterRequiredElement("rulebase");

			// Reads only the root element's timezone attribute. TimeZone.getTimeZone falls back to
			// GMT for an unrecognised ID.
			rbTimezone = TimeZone.getTimeZone(xr.getAttribute("timezone"));
		}

		return loadEnumerations(container, rbTimezone);
	}

	/**
	 * Each enumerations file produces one map keyed by its "lang" attribute. A later file with the
	 * same lang replaces the earlier map.
	 */
	public static HashMap<String, HashMap<String, com.oracle.determinations.engine.AttributeEnumeration>> loadEnumerations(FilesContainer container, TimeZone tz)
	{
		HashMap<String, HashMap<String, com.oracle.determinations.engine.AttributeEnumeration>> enumsByLocale = new HashMap<>();

		HashMap<String, com.oracle.determinations.engine.AttributeEnumeration> enums;

		String[] allFiles = container.getFiles(FilesContainerFilters.enumerationsFilter());

		for (int i=0; i<allFiles.length; i++)
		{
			String f = allFiles[i];
			try (InputStream fs = container.getFileStream(f); XMLWalker xr = new XMLWalker(fs)) {
				xr.enterRequiredElement("enumerations");

				String locale = xr.getAttribute("lang");

				enums = new HashMap<>();

				while (xr.enterElement("enumeration")) {
					String id = xr.getAttribute("id");
					String name = xr.getAttribute("name");
					byte dataType = AttributeType.fromString(xr.getAttribute("data-type"));
					String childId = xr.getAttribute("child-enum-id", null);
					boolean isPre122 = xr.getAttribute(UpgradeRulebase_12_2.PRE_12_2_ENUM, "false").equals("true");

					com.oracle.determinations.engine.AttributeEnumeration enumeration = new com.oracle.determinations.engine.AttributeEnumeration(id, childId, name, locale, dataType, isPre122);

					// A repeated id replaces the earlier enumeration in this locale's map.
					enums.put(id, enumeration);

					// Display parents are gathered and resolved only after every value of this
					// enumeration has been read, so a child may name a parent that appears later
					// in the file.
					HashMap<EnumValue, Object> displayParents = new HashMap<>();
					
					while (xr.enterElement("val")) {
						String displayName = xr.getAttribute("display-name");
						Object val;
						// An uncertain value ignores any "value" attribute.
						boolean isUncertain = xr.getAttribute("is-uncertain", "false").equals("true");
						if (isUncertain)
							val = Uncertain.INSTANCE;
						else {
							String sVal = xr.getAttribute("value");
							val = getEnumerationValue(sVal, dataType, tz);
						}
						Object displayParent = null;
						String sVal = xr.getAttribute("display-parent", null);
						if (sVal != null) {
							// A display parent is kept as text only for type 2. Every other type
							// parses it as a number, and it must equal a parsed value for the
							// lookup on resolution to find it.
							if (dataType == AttributeType.TEXT)
								displayParent = sVal;
							else {
								try {
									DoublePrecisionFormatter parentFormatter = DoublePrecisionFormatter.CANONICAL_ROUNDED;
									displayParent = parentFormatter.parse(sVal);
								} catch (Exception ex) { throw new RulebaseLoadException("Invalid number enumeration value: " + sVal); }
							}
						}
						
						// node-depth is read only when a display parent exists and stays 0
						// otherwise. A missing or non-numeric depth then throws, and the catch
						// below reports it as an enumeration load error.
						int nodeDepth = 0;
						if (displayParent != null)
							nodeDepth = Integer.valueOf(xr.getAttribute("node-depth"));

						String uncheckedFile = null;
						String uncheckedUrl = null;
						String checkedFile = null;
						String checkedUrl = null;

						if (xr.enterElement("checked-val-img")) {
							checkedFile = xr.getAttribute("file-name", null);
							checkedUrl = xr.getAttribute("url", null);
							xr.leaveElement();
						}

						if (xr.enterElement("unchecked-val-img")) {
							uncheckedFile = xr.getAttribute("file-name", null);
							uncheckedUrl = xr.getAttribute("url", null);
							xr.leaveElement();
						}

						List<String> refChildVals = new ArrayList<>();
						if (xr.enterElement("child-vals")) {
							while (xr.enterElement("ref-val")) {
								refChildVals.add(xr.getString());
								xr.leaveElement();
							}
							xr.leaveElement();
						}

						// Leaves the val element before the value is registered, so the next loop
						// iteration starts at the following sibling.
						xr.leaveElement();

						EnumValue ev = enumeration.addEnumVal(val, displayName, refChildVals, nodeDepth);
													
						if (displayParent != null)
							displayParents.put(ev, displayParent);
												

						ev.setCheckedFile(checkedFile);
						ev.setCheckedUrl(checkedUrl);
						ev.setUncheckedFile(uncheckedFile);
						ev.setUncheckedUrl(uncheckedUrl);
													
					}
					xr.leaveElement();
					
					if (displayParents.size() > 0) {
						for (Map.Entry<EnumValue, Object> entry : displayParents.entrySet()) {
							entry.getKey().setDisplayParent(enumeration.getValue(entry.getValue()));
						}
					}
				}
				
				// Child enumerations are mapped only after the whole file is read, so a
				// child-enum-id may point forward. It can only reach enumerations from the same
				// file, which is the same locale.
				for (com.oracle.determinations.engine.AttributeEnumeration enumeration : enums.values()) {
					enumeration.mapChildEnums(enums, tz);
				}
				
				enumsByLocale.put(locale, enums);
			}
			catch (Exception ex) {
				// Every failure is wrapped here, including the RulebaseLoadException thrown for
				// bad values. The first bad file aborts the whole load.
				throw new RulebaseLoadException("Error loading enumerations: " + ex.getMessage(), ex);
			}
		}

		return enumsByLocale;
	}

	/**
	 * The checks run in order and the first match wins. Type 2 is compared exactly; the others
	 * test bits. So a type with bits from two branches gets the earlier branch's parsing.
	 */
	static Object getEnumerationValue(String stringVal, byte dataType, TimeZone tz) throws RulebaseLoadException {
		Object val;
		if (dataType == AttributeType.TEXT)
			val = stringVal;
		else if ((dataType & AttributeType.NUMBER_OR_CURRENCY) != 0) {
			try {
				DoublePrecisionFormatter valFormatter = DoublePrecisionFormatter.CANONICAL_ROUNDED;
				val = valFormatter.parse(stringVal);
			} catch (Exception ex) { throw new RulebaseLoadException("Invalid number enumeration value: " + stringVal); }
		} else if ((dataType & AttributeType.DATE) != 0) {
			try {
				val = YearMonthDay.fromString(stringVal);
			} catch (Exception ex) { throw new RulebaseLoadException("Invalid date enumeration value: " + stringVal); }
		} else if ((dataType & AttributeType.DATETIME) != 0) {
			try {
				val = DateTimeFormatter.parseDefault(tz, stringVal);
			} catch (Exception ex) { throw new RulebaseLoadException("Invalid date time enumeration value: " + stringVal); }
		} else if ((dataType & AttributeType.TIME_OF_DAY) != 0) {
			try {
				val = TimeFormatter.DEFAULT_FORMATTER.parse(stringVal);
			} catch (Exception ex) { throw new RulebaseLoadException("Invalid time enumeration value: " + stringVal); }
		} else if ((dataType & AttributeType.BOOLEAN) != 0) {
			// Only the exact, case-sensitive string "true" gives true. Any other text, including
			// "TRUE", gives false rather than an error.
			val = stringVal.equals("true");
		} else
			throw new RulebaseLoadException("Unsupported enumeration type: " + AttributeType.toString(dataType));
		return val;
	}
	
	
	// Converts "en_US" to "en-US" for example and be tolerant if locale string is already correct BCP format
    public static String getNormalizedLocaleString(String locale)
    {
        if (locale == null)
            return null;
        StringTokenizer tk = new StringTokenizer(locale, "_");
        // StringTokenizer skips empty tokens: "en__US" gives "en-US", leading and trailing
        // underscores are dropped, and "en-US" passes through unchanged.
        StringBuffer b = new StringBuffer(locale.length());
        int t = 0;
        while (tk.hasMoreTokens())
        {
            if (t > 0)
                b.append('-');
            b.append(tk.nextToken());
            ++t;
        }
        return b.toString();
    }

}
