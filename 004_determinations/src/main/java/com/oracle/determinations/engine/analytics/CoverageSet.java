package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.io.BinaryInputStream;
import com.oracle.determinations.util.io.BinaryOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Represents a collection of Coverage objects and provides a container to manage persistence of the coverage data. This
 * container allows for saving collected coverage without having to merge it.
 * </p>
 *
 */
public final class CoverageSet {

    /**
     * Items are kept unmerged in insertion order, which write and read preserve.
     */
    private final List<Coverage> m_CoverageItems = new ArrayList<Coverage>();

    /**
     * <p>
     * Returns the coverage item in this coverage set at the specified index.
     * </p>
     *
     * @param i The index of the coverage item to return.
     * @return The coverage item in this coverage set at the specified index.
     */
    public Coverage get(int i) {
        return m_CoverageItems.get(i);
    }

    /**
     * <p>
     * Returns the number of coverage items in this set.
     * </p>
     *
     * @return The number of coverage items in this set.
     */
    public int size() {
        return m_CoverageItems.size();
    }

    /**
     * <p>
     * Returns the coverage items in this set as an array.
     * </p>
     *
     * @return The coverage items in this set as an array.
     */
    public Coverage[] toArray() {
        Coverage[] coverageItems = new Coverage[m_CoverageItems.size()];
        m_CoverageItems.toArray(coverageItems);
        return coverageItems;
    }

    /**
     * <p>
     * Adds a Coverage object to this coverage set.
     * </p>
     *
     * @param coverage The Coverage to add to the set.
     */
    public void add(Coverage coverage) {
        m_CoverageItems.add(coverage);
    }

    // A marker used to identify coverage files
    private static final byte[] MARKER = new byte[]{
            (byte) 0x63, (byte) 0x6F, (byte) 0x76, (byte) 0x65, (byte) 0x72, (byte) 0x61, (byte) 0x67, (byte) 0x65, (byte) 0x9C,
            (byte) 0x90, (byte) 0x89, (byte) 0x9A, (byte) 0x8D, (byte) 0x9E, (byte) 0x98, (byte) 0x65};

    /**
     * <p>
     * Writes the coverage items to the specified file.
     * </p>
     *
     * @param filename The name of the file to write the coverage data into.
     * @throws IOException
     */
    public void write(String filename) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(filename);
        // Nested finally blocks close both streams even if writing fails, the wrapper first and
        // then the file stream.
        try {
            BinaryOutputStream outStream = new BinaryOutputStream(fileOutputStream);
            try {
                write(outStream);
            } finally {
                outStream.close();
            }
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * <p>
     * Writes the coverage set to the specified output stream.
     * </p>
     *
     * @param output The output stream to write the data on.
     * @throws IOException
     */
    public void write(DataOutput output) throws IOException {
        // The 16 marker bytes come first. Read rejects input whose opening bytes differ, so
        // changing MARKER makes existing files unreadable.
        output.write(MARKER);
        // This string must be one that VersionUtils.isVersion accepts against "12.2.25" in read,
        // or files written here cannot be read back.
        output.writeUTF("12.2.25.295");
        // The item count precedes the items, each in the layout of Coverage.write.
        output.writeInt(m_CoverageItems.size());
        for (int i = 0; i < m_CoverageItems.size(); ++i) {
            Coverage coverage = m_CoverageItems.get(i);
            coverage.write(output);
        }
    }

    /**
     * <p>
     * Reads a CoverageSet instance from the specified file and returns it.
     * </p>
     *
     * @param filename The name of the file to read the coverage data from.
     * @return The coverage set instance.
     * @throws IOException
     */
    public static CoverageSet read(String filename) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(filename);
        // Uses the same closing order as write: the wrapper, then the file stream, even when
        // reading throws.
        try {
            BinaryInputStream inStream = new BinaryInputStream(fileInputStream);
            try {
                return read(inStream);
            } finally {
                inStream.close();
            }
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * <p>
     * Reads a CoverageSet instance from the specified input stream and returns it.
     * </p>
     *
     * @param input The input stream to read the data from.
     * @return The coverage set instance.
     * @throws IOException
     */
    public static CoverageSet read(DataInput input) throws IOException {
        // Verify the header marker
        for (int i = 0; i < MARKER.length; ++i) {
            // Both sides are bytes, so marker values above 0x7F compare correctly. Input shorter
            // than the marker ends with the EOFException of DataInput.
            if (input.readByte() != MARKER[i])
                throw new IOException("Coverage marker was not present");
        }

        // Verify the version
        String storedVersion = input.readUTF();
        // A mismatch throws IOException before any item is read.
        if (!VersionUtils.isVersion(storedVersion, "12.2.25"))
            throw new IOException("Coverage data was saved from a different version of the determinations engine");

        CoverageSet coverageSet = new CoverageSet();

        int coverageCount = input.readInt();
        for (int i = 0; i < coverageCount; ++i) {
            Coverage coverage = Coverage.read(input);
            coverageSet.m_CoverageItems.add(coverage);
        }
        return coverageSet;
    }
}
