/*
 * Writes diagnostic text, stream contents and stack traces as files into one directory, controlled
 * by public static switches. A write happens only when LOG is true or the call passes force, and
 * only if LOG_DIRECTORY already exists as a directory; otherwise nothing is written. A file name
 * combines an optional running sequence, a context name and usually a random UUID. A failed write
 * is passed to throwableToFile, which records it only when LOG is true.
 */
package com.oracle.determinations.util.logging;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FolderLogger {
	/**
	 * Global switch read by every writer; the force arguments bypass it everywhere except in the
	 * stack trace writer.
	 */
	public static boolean LOG = false;
	/**
	 * When true, file names start with the counter value and an underscore, as in
	 * "3_Foo-<uuid>.txt".
	 */
	public static boolean INCLUDE_SEQUENCE = false;
	
	public static String LOG_DIRECTORY = "C:\\JIRA\\OZ-16779\\responses";
	
	/**
	 * Shared by all writers, and it advances each time toSequence builds a name, even when
	 * INCLUDE_SEQUENCE is false.
	 */
	private static long SEQUENCE = 1L;
	
	public static InputStream streamToFile(final Object context, final InputStream stream, final String extension) {
		return streamToFile(context, stream, extension, false);
	}
	
	/**
	 * Reads the whole stream into memory, writes it to a new file and returns a fresh in-memory
	 * stream over the same text. The original stream is consumed and closed, so callers must carry
	 * on with the returned stream. When writing is off or the directory is absent, the original
	 * stream comes back untouched. The context object supplies only its simple class name.
	 */
	public static InputStream streamToFile(final Object context, final InputStream stream, final String extension, boolean force) {
		var theStream = stream;
		if (force || LOG) {
			String name = context.getClass().getSimpleName();
			File directory = new File(LOG_DIRECTORY);
			if(directory.isDirectory()){
				String uuid = UUID.randomUUID().toString();
				File file = new File(directory.getAbsolutePath(),toSequence()+name + "-" + uuid + extension);

				// The bytes are decoded as UTF-8 and re-encoded the same way, so the returned
				// stream carries UTF-8.
				String text = new String(StreamUtils.readAll(stream), StandardCharsets.UTF_8);
				// The fresh stream is returned whether or not writing the file succeeds.
				theStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
				try {
					stream.close();
					toFile(file.getAbsolutePath(), text);
				} catch (final Exception e) {
					// The error file gets the same UUID as the data file, so the two can be
					// matched. If that write also fails, its IllegalArgumentException escapes this
					// method.
					throwableToFile(name, e, uuid);
				}
			}
		}
		return theStream;
	}
	
	/**
	 * Unlike textToFile, the name carries no UUID or sequence, and toFile opens the file in append
	 * mode, so repeated calls with the same name and extension keep growing one file.
	 */
	public static void appendTextToFile(final String name, final String extension, final String text, boolean force) {
		if (force || LOG) {
			File directory = new File(LOG_DIRECTORY);
			if(directory.isDirectory()){
				File file = new File(directory.getAbsolutePath(),name + extension);
				try {
					toFile(file.getAbsolutePath(), text);
				} catch (final Exception e) {
					throwableToFile(name, e, null);
				}
			}
		}
	}

	public static void appendTextToFile(final String name, final String extension, final String text) {
		appendTextToFile(name, extension, text, false);
	}
	
	/**
	 * Each call gets a new file named from the sequence, the name, a random UUID and the
	 * extension, as in "Foo-<uuid>.xml".
	 */
	public static void textToFile(final String name, final String extension, final String text, boolean force) {
		if (force || LOG) {
			File directory = new File(LOG_DIRECTORY);
			if(directory.isDirectory()){
				String uuid = UUID.randomUUID().toString();
				File file = new File(directory.getAbsolutePath(),toSequence()+name + "-" + uuid + extension);
				try {
					toFile(file.getAbsolutePath(), text);
				} catch (final Exception e) {
					throwableToFile(name, e, uuid);
				}
			}
		}
	}

	public static void textToFile(final String name, final String extension, final String text) {
		textToFile(name, extension, text, false);
	}
	
	public static void throwableToFile(final Throwable throwable, final String context) {
		throwableToFile(context, throwable, UUID.randomUUID().toString());
	}
	
	public static void throwableToFile(final Object context, final Throwable throwable) {
		throwableToFile(context.getClass().getSimpleName(), throwable, UUID.randomUUID().toString());
	}

	private static void throwableToFile(final String name, final Throwable t, final String uuid) {
		// Checks only LOG, so a forced write that fails is not recorded unless LOG is also set.
		if (LOG) {
			File directory = new File(LOG_DIRECTORY);
			if(directory.isDirectory()){
				try {
					// A null uuid drops the dash part, which gives names such as "Foo.error" for
					// failures in appendTextToFile.
					File errorfile = new File(directory.getAbsolutePath(),toSequence()+name + (uuid != null ? "-" + uuid : "") + ".error");
					PrintWriter errorWriter = new PrintWriter(new FileWriter(errorfile.getAbsolutePath()));
					t.printStackTrace(errorWriter);
					errorWriter.close();
				} catch(Exception ex) {
					// Any failure while writing the trace is rethrown as an unchecked
					// IllegalArgumentException, without the original exception attached as its
					// cause.
					throw new IllegalArgumentException(FolderLogger.class.getSimpleName() + ": cannot write error stack trace");
				}
			}
		}
	}

	/**
	 * Returns the counter followed by an underscore before incrementing, so the names get "1_" and
	 * then "2_" when INCLUDE_SEQUENCE is true, and "" otherwise. The counter moves in both cases.
	 */
	private static String toSequence() {
		String result = "";
		if (INCLUDE_SEQUENCE) {
			result = SEQUENCE + "_";
		}
		SEQUENCE = SEQUENCE + 1;
		return result;
	}
	
	private static void toFile(final String filePath, final String text) throws IOException {
		// The true flag appends to an existing file instead of truncating it.
		PrintWriter out = new PrintWriter(new FileWriter(filePath, true));
		out.write(text);
		out.close();
	}

}
