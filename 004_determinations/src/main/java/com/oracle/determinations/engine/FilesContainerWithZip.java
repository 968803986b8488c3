/*
 * Exposes files held in in-memory zip data as a FilesContainer. The constructor reads only entry
 * names, turning backslashes into slashes, and contents are decompressed on demand by scanning the
 * zip again from the start. A parallel contents array holds bytes only for entries read with cache
 * set to true, and getFileStream serves those from memory. Each scan reads a fresh read-only view,
 * so the caller's buffer position and limit are left as given.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A container of files that are stored in zip data.
 */
public final class FilesContainerWithZip implements FilesContainer
{

	private static final String[] EMPTY_STRINGS = new String[]
	{};

	private final String[] files;
	private final byte[][] contents;
	private final ByteBuffer zipData;

	/**
	 * Constructor
	 * 
	 * @param zipData a zipped file container. The buffer
	 *            will not be copied.
	 */
	public FilesContainerWithZip(ByteBuffer zipData)
	{
		try (ZipInputStream zipstream = new ZipInputStream(new ByteBufferInputStream(zipData.asReadOnlyBuffer())))
		{
			ArrayList<String> fileNames = new ArrayList<>();
			ZipEntry entry;
			while (null != (entry = zipstream.getNextEntry()))
			{
				String fileName = entry.getName().replace('\\', '/');
				fileNames.add(fileName);
				zipstream.closeEntry();
			}
			files = fileNames.toArray(EMPTY_STRINGS);
			// One slot per listed name, at the same index as in files; null means not cached yet.
			contents = new byte[fileNames.size()][];
			this.zipData = zipData;
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public FilesContainerWithZip(byte[] zipData)
	{
		this(ByteBuffer.wrap(zipData));
	}

	public FilesContainerWithZip(InputStream stream)
	{
		this(StreamUtils.readStreamToBuffer(stream));
	}

	public byte[] getFile(String name, boolean cache)
	{
		int idx = getIndex(name);
		if (idx == -1)
			return null;

		byte[] fileData = contents[idx];

		if (fileData == null)
		{
			try
			{
				ZipInputStream zipstream = new ZipInputStream(new ByteBufferInputStream(zipData.asReadOnlyBuffer()));
				ZipEntry entry;
				while (null != (entry = zipstream.getNextEntry()))
				{
					String fileName = entry.getName().replace('\\', '/');
					// Names are compared after the same slash normalization as in the constructor,
					// so the first matching entry is the one getIndex found.
					if (fileName.equals(name))
					{
						fileData = StreamUtils.readZipEntry(zipstream, entry);
						break;
					}
				}
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}

			// Uncached reads repeat the full scan on every call.
			if (fileData != null && cache)
				contents[idx] = fileData;
		}

		return fileData;
	}

	@Override
	public InputStream getFileStream(String name)
	{
		int idx = getIndex(name);
		if (idx == -1)
			return null;

		if (contents[idx] != null)
			return new ByteArrayInputStream(contents[idx]);

		try
		{
			ZipInputStream zipstream = new ZipInputStream(new ByteBufferInputStream(zipData.asReadOnlyBuffer()));
			ZipEntry entry;
			while (null != (entry = zipstream.getNextEntry()))
			{
				String fileName = entry.getName().replace('\\', '/');
				if (fileName.equals(name))
					return zipstream;
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}

		return null;
	}

	@Override
	public String[] getFiles()
	{
		return files;
	}

	@Override
	public String[] getFiles(FilesContainer.FileFilter filter)
	{
		if (filter == null)
			return files.clone();

		ArrayList<String> files = new ArrayList<>();

		for (String f : this.files)
			if (filter.accept(f))
				files.add(f);
		return files.toArray(EMPTY_STRINGS);
	}

	public String[] getFiles(String dir)
	{
		return getFiles(FilesContainerFilters.directoryFilter(dir));
	}

	@Override
	public boolean hasFile(String name)
	{
		return getIndex(name) > -1;
	}

	@Override
	public boolean hasFiles(FilesContainer.FileFilter filter)
	{
		// Without a filter, returns true when the zip has at least one entry.
		if (filter == null)
			return files != null && files.length > 0;

		for (String f : this.files)
			if (filter.accept(f))
				return true;
		return false;
	}

	/**
	 * Linear, case-sensitive exact match against normalized names, so callers must use forward
	 * slashes; returns -1 when the name is absent.
	 */
	private int getIndex(String name)
	{
		for (int idx = 0; idx < files.length; idx++)
		{
			if (name.equals(files[idx]))
				return idx;
		}

		return -1;
	}

}
