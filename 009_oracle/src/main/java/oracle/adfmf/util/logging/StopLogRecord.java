package oracle.adfmf.util.logging;

import oracle.adfmf.performance.MonitorId;

/**
 * StopLogRecord take the information required to create a log entry in the log file for Stop() log record.
 *
 */
public class StopLogRecord extends PerfMonLogRecord {

	// ------------------------------------------------------------------------
	// CONSTANTS and variables
	// ------------------------------------------------------------------------	
	private static final long serialVersionUID = 1L;

	/**
	 * This is null until setStartRecord is called, and getStartRecord returns null until then.
	 */
	private StartLogRecord _start;

	/**
	 * StopLogRecord.StopLogRecord() create the Stop() log record information to be written to the log file.
	 * @param resourceBundle
	 *            - The message passed to the log record
	 * @param monitorId
	 *            - The monitor that created this log record
	 * @param time
	 *            - The time of this record
	 * @param startTime 
	 *            - The time, when the start was called. 
	 * @param duration
	 *            - The duration between start and stop
	 * @param instanceData  
	 *            - the parameter passed when creating the record
	 */
	public StopLogRecord(String resourceBundle, MonitorId monitorId, long time,
			long startTime, double duration, String instanceData) {
		super(resourceBundle, PerfMonLogRecordType.Stop, monitorId, instanceData);
		setDuration(duration);
		setStartTime(startTime);
		setTime(time);
	}
	
	// ------------------------------------------------------------------------
	// getter and setters
	// ------------------------------------------------------------------------	
	
	/**
	 * setStartRecord() is used to set the start record associated with this stop
	 */
	public void setStartRecord(StartLogRecord start) {
		// start must not be null. Record number, parent number and indentation are copied so the
		// stop prints with the same numbering and indent as its start, which pairs the two in the
		// story. The start time overwrites the one passed to the constructor. Time and duration
		// are kept.
		_start = start;
		this.setRecordNumber(_start.getRecordNumber());
		this.setStartTime(_start.getStartTime());
		this.setParentRecordNumber(_start.getParentRecordNumber());
		this.setIndentation(_start.getIndentation());
	}

	/**
	 * StopLogRecord.getStartRecord() returns the start record
	 * @return StartLogRecord
	 */
	public StartLogRecord getStartRecord() {
		return _start;
	}

	/**
	 * StopLogRecord.getStoryOutput() create the text to be written to the log file.
	 */	
	@Override
	public String getStoryOutput() {
		StringBuilder out = new StringBuilder();

		out.append(getRecordIntro());
		out.append(" (took = ");
		// The double is printed in its default form, e.g. 12.0 prints as "12.0", giving " (took =
		// 12.0) started at 1000 (FINE)".
		out.append(this.getDuration());
		out.append(")");
		out.append(" started at ");
		out.append(this.getStartTime());
		out.append(getLevelName(this.getMonitorId().getLevel()));
		out.append(System.lineSeparator());
		
		return out.toString();
	}

}
