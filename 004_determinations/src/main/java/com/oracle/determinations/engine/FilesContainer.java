/*
 * Read access to a set of named files: list names, optionally through a name filter, test
 * presence, and read contents as bytes or a stream.
 */
package com.oracle.determinations.engine;

import java.io.InputStream;

public interface FilesContainer
{
	public interface FileFilter
	{
		boolean accept(String name);
	}

	public String[] getFiles();

	public String[] getFiles(FileFilter filter);

	public boolean hasFile(String name);

	public boolean hasFiles(FileFilter filter);

	public byte[] getFile(String name, boolean cache);

	public InputStream getFileStream(String name);
}
