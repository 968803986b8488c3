/*
 * Copies every file of a FilesContainer, in getFiles order, into a new zip written to the given
 * stream, passing each file through one 16 KB buffer. Each source stream is closed after its
 * entry, and closing the zip writes its trailer and closes the target.
 */
package com.oracle.determinations.engine;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FilesContainerZipWriter
{
	private static final int BUFFLEN = 16384;

	private FilesContainerZipWriter()
	{
	}

	public static void zipFilesContainerToStream(FilesContainer container, OutputStream target) throws IOException
	{
		ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(target));
		byte[] buffer = new byte[BUFFLEN];
		String[] files = container.getFiles();
		for (int idx = 0; idx < files.length; idx++)
		{
			String file = files[idx];

			InputStream data = container.getFileStream(file);
			try
			{
				ZipEntry entry = new ZipEntry(file);
				output.putNextEntry(entry);
				int count;
				while ((count = data.read(buffer, 0, BUFFLEN)) > 0)
				{
					output.write(buffer, 0, count);
				}
			}
			finally
			{
				data.close();
			}
		}
		output.close();
	}
}
