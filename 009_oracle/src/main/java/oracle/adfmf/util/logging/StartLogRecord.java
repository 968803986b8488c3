package oracle.adfmf.util.logging;

import oracle.adfmf.performance.MonitorId;

/**
 * StartLogRecord take the information required to create a log entry for Start() log record.
 *
 */
public class StartLogRecord extends PerfMonLogRecord {

	// ------------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	// ------------------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------------------	
	/**
	 * StartLogRecord.StartLogRecord() create the Start() log record information to be written to the log file.
	 *         
	 * @param resourceBundle
	 *            - The message passed to the log record
	 * @param monitorId
	 *            - The monitor that created this log record
	 * @param startTime
	 *            - The time, when the start was called; also used as the record time
	 * @param instanceData  
	 *            - the parameter passed when creating the record
	 */
	public StartLogRecord(String resourceBundle, MonitorId monitorId,
			long startTime, String instanceData) {
		// The type is fixed to Start. Duration is never set and stays 0.0.
		super(resourceBundle, PerfMonLogRecordType.Start, monitorId, instanceData);
		setStartTime(startTime);
		// Time equals start time, so the record sorts at the moment start was called. A matching
		// stop later copies this start time.
		setTime(startTime);
	}

	/**
	 * StartLogRecord.getStoryOutput() create the text to be written to the log file.
	 */
	@Override
	public String getStoryOutput() {
		// Output is the common intro plus the level and one line separator. No duration is shown,
		// since a start has none.
		StringBuilder out = new StringBuilder();
		// common start of the record
		out.append(this.getRecordIntro());

		// level and lineSeparator
		out.append(getLevelName(this.getMonitorId().getLevel()));
		out.append(System.lineSeparator());

		return out.toString();
	}

}
