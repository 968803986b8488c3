package oracle.adfmf.util.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.adfmf.performance.MonitorId;

/**
 * All performance classes records to be written to the log are extensions of the PerfMonLogRecord class.
 *
 */

public abstract class PerfMonLogRecord extends LogRecord implements
		Comparable<PerfMonLogRecord> {

	// ------------------------------------------------------------------------
	// Private Constants
	// ------------------------------------------------------------------------	
	private static final String SPACES = "                    ";

	// ------------------------------------------------------------------------
	// Private variables
	// ------------------------------------------------------------------------
	/**
	 * The type of record - Stop, Start, Count
	 */
	private PerfMonLogRecordType _type;
	/**
	 * The id of the monitor the created this log entry
	 */
	private MonitorId _monitorId;

	/**
	 * The time of this record
	 */
	private long _time;

	/**
	 * The time, when the start was called.
	 */
	private long _startTime;
	
	/**
	 * The duration
	 */
	private double _duration;

	/**
	 * The indentation level
	 */
	private int _indentation = 1;

	/**
	 * The number of the record in simple story. Each Start and Stop has one
	 */
	private int _recordNumber;

	/**
	 * The number of the parent record [parentRecordNumber] in simple story. Each Start and Stop has one.
	 */
	private int _parentRecordNumber;
	
	/**
	 * Instance data written after the record type
	 */
	private String _instanceData;

	/**
	 * PerfMonLogRecord.PerfMonLogRecord() Common initialization routine for all log records. 
	 * 
	 * @param resourceBundle
	 * @param type
	 * @param monitorId
	 * @param instanceData  
	 */
	PerfMonLogRecord(String resourceBundle, PerfMonLogRecordType type,
			MonitorId monitorId, String instanceData) {
		// The second argument of LogRecord is its message, so resourceBundle becomes the record's
		// message text. monitorId must be non-null, because getLevel() is called before any field
		// is set.
		super(monitorId.getLevel(), resourceBundle);
		_type = type;
		_monitorId = monitorId;
		_instanceData = instanceData;

		// Every performance record gets this same logger name, whichever monitor created it.
		setLoggerName("oracle.maf.performance.monitor.observations.reported");
	}

	// ------------------------------------------------------------------------
	// getter and setters
	// ------------------------------------------------------------------------

	public PerfMonLogRecordType getType() {
		return _type;
	}

	public long getTime() {
		return _time;
	}

	public void setTime(long time) {
		_time = time;
	}

	public long getStartTime() {
		return _startTime;
	}

	public void setStartTime(long startTime) {
		_startTime = startTime;
	}

	public double getDuration() {
		return _duration;
	}

	public void setDuration(double duration) {
		_duration = duration;
	}

	public MonitorId getMonitorId() {
		return _monitorId;
	}

	public void setIndentation(int indentation) {
		_indentation = indentation;
	}

	public int getIndentation() {
		return _indentation;
	}

	public void setRecordNumber(int recordNumber) {
		_recordNumber = recordNumber;
	}

	public int getRecordNumber() {
		return _recordNumber;
	}

	public void setParentRecordNumber(int parentRecordNumber) {
		_parentRecordNumber = parentRecordNumber;
	}

	public int getParentRecordNumber() {
		return _parentRecordNumber;
	}

	// ------------------------------------------------------------------------
	// Public methods
	// ------------------------------------------------------------------------

	/**
	 * PerfMonLogRecord.equals() Checks to see if this record is equal to another based on values
	 */
	@Override
	public boolean equals(Object other) {
		// Instance data and the inherited LogRecord fields are not compared. Durations use ==, so
		// a NaN duration never equals anything, including itself.
		if (other instanceof PerfMonLogRecord) {
			PerfMonLogRecord that = (PerfMonLogRecord) other;
			return this._type.equals(that._type)
					&& this._monitorId.equals(that._monitorId)
					&& this._duration == that._duration
					&& this._startTime == that._startTime
					&& this._indentation == that._indentation
					&& this._time == that._time
					&& this._recordNumber == that._recordNumber
					&& this._parentRecordNumber == that._parentRecordNumber;
		}
		return false;
	}

	/**
	 * PerfMonLogRecord.hashCode() calculates a semi unique value for the object based on its attribute values
	 */
	@Override
	public int hashCode() {
		// The sum is computed as a double and cast to int. Any sum past the int range clamps to
		// Integer.MAX_VALUE, so records with large time values can share one hash. It stays
		// consistent with equals because the same fields feed both.
		return (int) (this._type.hashCode() + this._monitorId.hashCode()
				+ this._duration + this._startTime + this._indentation
				+ this._time + this._recordNumber + this._parentRecordNumber);
	}

	/**
	 * PerfMonLogRecord.compareTo() Compares two records by time. Records with the same time
	 * are ordered by descending record number.
	 */
	@Override
	public int compareTo(PerfMonLogRecord other) {
		// Records sort by ascending time. Ties sort by descending record number because the
		// arguments are swapped, e.g. numbers 3 and 5 at the same time sort as 5, then 3.
		int result = Long.compare(this._time, other.getTime());
		if (result == 0) {
			result = Integer.compare(other.getRecordNumber(),
					this.getRecordNumber());
		}
		return result;

	}

	// ------------------------------------------------------------------------
	// getStoryOutput() must be created by each class that inherits from PerfMonLogRecord.
	// It creates the text to be written to the log.
	// ------------------------------------------------------------------------
	public abstract String getStoryOutput();

	// ------------------------------------------------------------------------
	// Utility methods
	// ------------------------------------------------------------------------

	/**
	 * PerfMonLogRecord.padWithZeros()  This utility routine generates a string with the number padded
	 * with zeros up to four digits
	 * 
	 * @param number   the number to be padded
	 * @return String  The number as a string 
	 */
	private String padWithZeros(int number) {
		// The width is a minimum and longer numbers are not cut: 7 gives "0007" and 12345 gives
		// "12345". The sign counts toward the width, so -7 gives "-007".
		return String.format("%04d", number);
	}

	/**
	 * PerfMonLogRecord.getSpaces()  This utility method get a string of spaces with the specified number of spaces
	 * @param length  The number of spaces needed 
	 * @return String
	 */
	private String getSpaces(int length) {
		// Lengths up to 20 reuse the constant and longer ones build a new string. A negative
		// length makes substring throw, so indentation must not be negative.
		if (length <= SPACES.length()) {
			return SPACES.substring(0, length);
		} else {
			char[] spaces = new char[length];
			Arrays.fill(spaces, ' ');
			return new String(spaces);
		}
	}

	/**
	 * PerfMonLogRecord.getPrefix() This utility method create the prefix for the record that includes
	 * spaces to imply indentation of parent and child records. We create the indentation by adding
	 * 2 times the indentation level.
	 * Indentation levels start counting at one.
	 *  
	 * @return String
	 */
	private String getPrefix() {
		// Example: indentation 2, record 5, parent 3 gives "    0005.0002 [0003]", with four
		// leading spaces.
		StringBuilder out = new StringBuilder();
		// spaces
		out.append(getSpaces(_indentation * 2));
		// recordNumber.indentation
		out.append(padWithZeros(_recordNumber));
		out.append(".");
		out.append(padWithZeros(_indentation));
		// [parentRecordNumber]
		out.append(" [");
		out.append(padWithZeros(_parentRecordNumber));
		out.append("]");

		return out.toString();
	}

	/**
	 * PerfMonLogRecord.getLevelName() This utility generates a string containing the level of the monitor enclosed with parentheses.
	 * 
	 * @param level
	 * @return String
	 */
	protected String getLevelName(Level level) {
		// Example: Level.FINE gives " (FINE)". level must not be null.
		String levelName = level.getName();
		return " (" + levelName + ")";
	}

	/**
	 * PerfMonLogRecord.getRecordIntro() The utility method creates the common prefix for a record.
	 * @return String
	 */
	protected String getRecordIntro() {
		// The prefix begins with 2 spaces per indentation level, which is the only separator after
		// the time. Example: time 1000, indentation 1, record 1, parent 0, type Start, data "x"
		// gives "1000  0001.0001 [0000] Start: x". A null instance data prints as "null".
		StringBuilder out = new StringBuilder();
		// time
		out.append(_time);
		// spaces recordNumber.indentation [parentRecordNumber]
		out.append(getPrefix());
		// type
		out.append(" ");
		out.append(_type);
		out.append(": ");
		// instance data
		out.append(_instanceData);

		return out.toString();
	}

}
