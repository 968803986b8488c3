package com.oracle.determinations.assess.batch.v12_2_7;

import com.oracle.determinations.assess.batch.BatchCase;
import com.oracle.determinations.assess.batch.BatchConfig;
import com.oracle.determinations.assess.batch.CaseParser;
import com.oracle.determinations.assess.batch.CaseProvider;
import com.oracle.determinations.assess.batch.ConfigParser;
import com.oracle.determinations.assess.batch.event.BatchCaseReadErrorEvent;
import com.oracle.determinations.assess.exception.AssessRequestException;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.json.JSONParseException;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWalkerException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.StringUtils;

import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the {@link CaseProvider} interface.
 */
public class CaseProvider1227 implements CaseProvider {

	private final Logger LOGGER = LogManager.getLogger(CaseProvider1227.class);

	private final ConfigParser configParser;
	private final CaseParser caseParser;
	private final Rulebase rulebase;
	private final JSONWalker jsonWalker;
	/**
	 * Holds the case ids seen so far. Each getInstance makes a new provider with a new set, so ids
	 * are only checked for uniqueness within one request.
	 */
	private final Set<Object> idSet = new HashSet<>();
	private boolean initialised = false;
	private BatchConfig batchConfig = null;

	/**
	 * Returns a new uninitialised instance of the case provider which contains
	 * the resources necessary to parse a JSON request. This method should be
	 * used by the factory to create an uninitialised instance that can then be
	 * initialised with a call to the {@link #getInstance(Rulebase, Reader)}
	 * method prior to use.
	 * 
	 * @return the new uninitialised a case provider instance
	 */
	public static CaseProvider getFactoryInstance(ConfigParser configParser, CaseParser caseParser) {
		// The factory instance holds no rulebase or walker. Only instances created by getInstance
		// can read.
		return new CaseProvider1227(configParser, caseParser, null, null);
	}

	/**
	 * Private constructor for use by the factory method only.
	 */
	private CaseProvider1227(ConfigParser configParser, CaseParser caseParser, Rulebase rulebase, JSONWalker jsonWalker) {
		this.configParser = configParser;
		this.caseParser = caseParser;
		this.rulebase = rulebase;
		this.jsonWalker = jsonWalker;
	}

	@Override
	public CaseProvider getInstance(Rulebase rulebase, Reader jsonReader) {
		// A null reader gives a null walker.
		return new CaseProvider1227(this.configParser, this.caseParser, rulebase, jsonReader != null ? new JSONWalker(jsonReader) : null);
	}

	/**
	 * Checks whether the case provider has been initialised. If not then this
	 * method parses the initial parts of the JSON request including reading the
	 * configuration, but stops before the first case is reached.
	 */
	private void checkInitialised() {
		// Header parsing is deferred to the first getBatchConfig or read call. The flag is set
		// only once the walker stands inside the 'cases' array, before the first case.
		if (!initialised) {
			try {
				// Initial element should be an object
				jsonWalker.enterRequiredObject();
				// The first property of the main JSON object may be named "outcomes" or "allOutcomes"
				String propertyName = jsonWalker.enterProperty();
				if (!StringUtils.equals("outcomes", propertyName) && !StringUtils.equals("allOutcomes", propertyName)) {
					throw new AssessRequestException("Expected 'outcomes' or 'allOutcomes' property but found '" + propertyName + "'");
				}
				try {
					batchConfig = new BatchConfig();
					configParser.parseConfig(jsonWalker, batchConfig, rulebase);
					jsonWalker.leaveProperty();
				} catch (Exception ex) {
					// Any failure inside the config parser is wrapped with the property name, so
					// it surfaces as an AssessRequestException like the other header errors.
					throw new AssessRequestException("Error parsing '" + propertyName + "' property: " + ex.getMessage());
				}
				// The second property of the main JSON object should be named "cases"
				propertyName = jsonWalker.enterProperty();
				// 'cases' must directly follow the outcomes property. A missing property is
				// reported as found 'null'.
				if (propertyName == null || !propertyName.equals("cases")) {
					throw new AssessRequestException("Expected 'cases' property but found '" + propertyName + "'");
				}
				try {
					jsonWalker.enterRequiredArray();
				} catch (JSONWalkerException ex) {
					throw new AssessRequestException("Error reading value of 'cases' property: " + ex.getMessage());
				}
			} catch (JSONWalkerException ex) {
				// Read error
				LOGGER.error("Error reading JSON request data: " + ex.getMessage());
				throw new AssessRequestException("Error reading JSON request data: " + ex.getMessage());
			}
			initialised = true;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return the batch config object read from the JSON
	 */
	@Override
	public BatchConfig getBatchConfig() {
		checkInitialised();
		return batchConfig;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return the next read case object
	 */
	@Override
	public BatchCase read() {
		try {
			checkInitialised();
			// enterObject returns false when no case object remains, and null then signals the end
			// to the caller.
			if (!jsonWalker.enterObject()) {
				// No more cases available
				LOGGER.debug("No more cases to read");
				return null;
			}
			BatchCase batchCase = caseParser.parseCase(jsonWalker, rulebase, rulebase.getTimeZone());
			jsonWalker.leaveObject();
			// Validation runs after the whole case object has been consumed, so the walker is at
			// the next case even when this one is rejected.
			validateCase(batchCase);
			return batchCase;
		} catch (JSONWalkerException | JSONParseException ex) {
			// Read error
			LOGGER.error("Error reading JSON request data: " + ex.getMessage());
			throw new AssessRequestException("Error reading JSON request data: " + ex.getMessage());
		}
	}

	/**
	 * Validates the case and checks it for duplicate identifiers.
	 * 
	 * @param batchCase
	 *            the case object to examine and validate
	 */
	private void validateCase(BatchCase batchCase) {
		// Check the case identifier for duplication
		Object id = batchCase.getId();
		// A duplicate id discards the case's own errors and warnings and leaves only the duplicate
		// error. The first case with that id keeps it and is unaffected.
		if (idSet.contains(id)) {
			batchCase.clearErrorAndWarningEvents();
			batchCase.addErrorEvent(new BatchCaseReadErrorEvent(batchCase, "Case identifier already used by prior case."));
		} else {
			idSet.add(id);
		}
	}

	/**
	 * Writes a sample JSON example to demonstrate the outcome configuration and
	 * the format for case data.
	 * 
	 * @param jsonWriter
	 *            the JSON writer to write the example data into
	 */
	@Override
	public void writeExample(JSONWriter jsonWriter) {
		// Initial element should be an object
		jsonWriter.object();
		// Write a sample batch configuration
		jsonWriter.key("outcomes");
		configParser.writeExample(jsonWriter, rulebase);
		// Write a sample instance data
		jsonWriter.key("cases").array();
		caseParser.writeExample(jsonWriter, rulebase);
		jsonWriter.endArray();
		jsonWriter.endObject();
	}
}
