/*
 * Spreads a series of text lines over a sequence of UTF-8 files, finishing each file by renaming
 * it. writeLine opens a file lazily through openFile, then appends and flushes each line. Once the
 * line limit is reached it calls close, which renames the working file to its finished name and
 * clears the writer so that the next writeLine starts a new file. The public methods are
 * synchronized on the instance, so the open writer, the counters and both file names always change
 * together.
 */
package com.oracle.determinations.util.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes lines into a series of files in one directory. A file is written under its working
 * extension and renamed to its finished extension when it holds the given number of lines or
 * when close() is called; the next line then starts a new file. Files are named
 * prefix + UTC time stamp + sequence number, so names sort in the order they were written.
 */
public class RollingFileWriter {

    private final File directory;
    /**
     * Zero or a negative count turns the limit off, so a file is then finished only by an explicit
     * close().
     */
    private final int linesPerFile;
    private final String prefix;
    private final String workingExt;
    private final String finishedExt;

    private Writer writer;
    private File workingFile;
    private File finishedFile;
    private int linesWritten;
    /**
     * This counter is never reset, so two files opened in the same millisecond still get distinct
     * names that differ in the number after the dot, such as .0 and .1.
     */
    private int sequence;

    public RollingFileWriter(String directory, int linesPerFile, String prefix, String workingExt, String finishedExt) {
        this.directory = new File(directory);
        this.linesPerFile = linesPerFile;
        this.prefix = prefix;
        this.workingExt = workingExt;
        this.finishedExt = finishedExt;
    }

    /**
     * Writes the line and a line feed, starting a new file first if none is open.
     */
    public synchronized void writeLine(String line) throws IOException {
        if (this.writer == null) {
            openFile();
        }
        this.writer.write(line);
        this.writer.write('\n');
        // Flushing after every line puts the line in the working file by the time writeLine
        // returns, not only when the buffer fills.
        this.writer.flush();
        this.linesWritten++;
        // With linesPerFile 3, the third call closes and renames the file, and the fourth call
        // opens a new one.
        if (this.linesPerFile > 0 && this.linesWritten >= this.linesPerFile) {
            close();
        }
    }

    private void openFile() throws IOException {
        SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        stampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String baseName = this.prefix + stampFormat.format(new Date()) + "." + (this.sequence++);
        this.workingFile = new File(this.directory, baseName + this.workingExt);
        this.finishedFile = new File(this.directory, baseName + this.finishedExt);
        // The file is opened in append mode, so a working file that already exists under the same
        // name is extended rather than truncated.
        this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.workingFile, true), StandardCharsets.UTF_8));
        this.linesWritten = 0;
    }

    /**
     * Closes the current file, if any, and gives it its finished extension. The writer stays
     * usable: the next line goes to a new file.
     */
    public synchronized void close() throws IOException {
        if (this.writer != null) {
            Writer current = this.writer;
            // The field is cleared before closing, so if the close or the rename throws, the next
            // writeLine opens a fresh file instead of writing to a closed writer.
            this.writer = null;
            current.close();
            if (!this.workingFile.renameTo(this.finishedFile)) {
                throw new IOException("Could not rename '" + this.workingFile + "' to '" + this.finishedFile + "'");
            }
        }
    }

    /**
     * The path the current file has (or the last file got) once finished; null before the first
     * line.
     */
    public synchronized String getFinishedFilenameForTesting() {
        return this.finishedFile == null ? null : this.finishedFile.getAbsolutePath();
    }
}
