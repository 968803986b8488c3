package com.oracle.determinations.file;

/**
 * Implementations report being disabled through return values, not exceptions: addFile gives false
 * and getFile gives null. Callers must handle both results or check isEnabled first.
 */
public interface FileStore {

	/**
	 * @return
	 *     True if the FileStore is configured and usable.
	 */
	public boolean isEnabled();

	/**
	 * Adds a file to the FileStore
	 * 
	 * @param fileName
	 *     The file name to use for the uploaded file
	 *     
	 * @param data
	 *     The data to add as a byte array.
	 *     
	 * @param overwrite
	 *     If true, overwrite existing file with same name, if false, do not overwrite existing file.
	 * 
	 * @return
	 *     True if successfully added, false otherwise. If the configured FileStore implementation is not enabled, return value will be false.
	 */
	public boolean addFile(String fileName, byte[] data, boolean overwrite);

	/**
	 * Retrieves a file by name.
	 * 
	 * @param fileName
	 *     The file name which identifies the file in the FileStore.
	 * 
	 * @return
	 *     The file data. If the configured FileStore implementation is not enabled, return value will be null.
	 */
	public byte[] getFile(String fileName);

}
