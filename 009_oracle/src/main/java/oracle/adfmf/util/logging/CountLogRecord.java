package oracle.adfmf.util.logging;

import oracle.adfmf.performance.MonitorId;

/**
 * CountLogRecord take the information required to create a log entry for performance classes
 * that are counters.
 *
 */
public class CountLogRecord extends PerfMonLogRecord {

	// ------------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------------

	private static final long serialVersionUID = 1L;

	// ------------------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------------------	

	/**
	 * CountLogRecord.CountLogRecord() Create the Count log record information to be written to the log file.
	 * @param resourceBundle
	 *            - The message passed to the log record
	 * @param monitorId
	 *            - The monitor that created this log record
	 * @param duration
	 *            - The value stored as the duration of this record
	 * @param instanceData  
	 *            - the parameter passed when creating the record
	 */
	public CountLogRecord(String resourceBundle, MonitorId monitorId,
			double duration, String instanceData) {
		// The monitor supplies the log level, so monitorId must not be null. Count records never
		// set a time, start time or record number, so those stay 0.
		super(resourceBundle, PerfMonLogRecordType.Count, monitorId, instanceData);
		// The counted value is kept in the duration field. equals and hashCode include it, so two
		// counts with different values are unequal.
		this.setDuration(duration);
	}

	/**
	 * CountLogRecord.getStoryOutput() Create the text to be written to the log file.
	 */
	@Override
	public String getStoryOutput() {
		StringBuilder out = new StringBuilder();

		return out.toString();
	}

}
