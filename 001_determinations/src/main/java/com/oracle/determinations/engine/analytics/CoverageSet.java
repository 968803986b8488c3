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
 * Stores the information about how well rules are tested in a decision session.
 */
public final class CoverageSet
{
    /**
     * Items keep insertion order and may repeat; this is also the order in which they are written
     * and read back.
     */
    private final List<Coverage> m_CoverageItems;
    
    /**
     * Creates a new instance.
     */
    public CoverageSet()
    {
        m_CoverageItems = new ArrayList<Coverage>();
    }
    
    /**
     * Returns the coverage item at the specified index.
     * 
     * @param   index               The index of the coverage item to return.
     * @return  Returns the coverage item.
     */
    public Coverage get(int index)
    {
        return m_CoverageItems.get(index);
    }
    
    /**
     * Returns the number of coverage items in this set.
     * 
     * @return Returns the number of coverage items.
     */
    public int size()
    {
        return m_CoverageItems.size();
    }
    
    /**
     * Returns an array containing the coverage items stored in this set.
     * 
     * @return  Returns the coverage items in the set.
     */
    public Coverage[] toArray()
    {
        // A new array is built on each call, sized to the current count. Changing the array does
        // not change the set, but its elements are the same Coverage objects held here.
        Coverage[] coverageItems = new Coverage[m_CoverageItems.size()];
        m_CoverageItems.toArray(coverageItems);
        return coverageItems;
    }
    
    /**
     * Adds the specified coverage item to the set.
     * 
     * @param   coverage            The coverage item to add.
     */
    public void add(Coverage coverage)
    {
        m_CoverageItems.add(coverage);
    }
    
    /**
     * The marker placed at the start of a binary coverage set.
     */
    private final static byte[] MARKER = new byte[] { 
            0x63, 0x6F, 0x76, 0x65, 0x72, 0x61, 0x67, 0x65, // "coverage"
            (byte)0x9C, (byte)0x90, (byte)0x89, (byte)0x9A, // "cove" ^ 0xFF
            (byte)0x8D, (byte)0x9E, (byte)0x98, 0x65       // "rag" ^ 0xFF, then "e"
    };
    
    /**
     * Writes this coverage set into the specified file in a binary format.
     * 
     * @param   filename            The name of the file into which to write the
     *                              coverage set.
     * @throws  IOException         Thrown if an error occurs while writing the
     *                              coverage run.
     */
    public void write(String filename)
            throws IOException
    {
        // Each stream is closed in its own finally block, so the file is released even if wrapping
        // it in a BinaryOutputStream throws, or writing throws.
        FileOutputStream fileOutputStream = new FileOutputStream(filename);
        try
        {
            BinaryOutputStream outStream = new BinaryOutputStream(fileOutputStream);
            try
            {
                write(outStream);
            }
            finally
            {
                outStream.close();
            }
        }
        finally
        {
            fileOutputStream.close();
        }
    }
    
    /**
     * Writes this coverage set into the specified output data stream in a binary
     * format.
     * 
     * @param   output              The output data stream into which to write the
     *                              coverage set.
     * @throws  IOException         Thrown if an error occurs while writing the
     *                              coverage run.
     */
    public void write(DataOutput output)
            throws IOException
    {
        // Layout: the marker bytes, the version string via writeUTF, the item count as an int,
        // then each item's own encoding in list order. read(DataInput) consumes the fields in
        // exactly this order, so any change here must be mirrored there.
        output.write(MARKER);
        output.writeUTF("12.2.27.347");
        output.writeInt(m_CoverageItems.size());
        for (int i = 0; i < m_CoverageItems.size(); ++i)
        {
            Coverage coverage = m_CoverageItems.get(i);
            coverage.write(output);
        }
    }
    
    /**
     * Reads a binary coverage run from the specified file.
     * 
     * @param   filename            The name of the file to be read from.
     * @return  Returns the run information stored within the file.
     * @throws  IOException         Thrown if an error occurs while reading the
     *                              run from the file or if an error occurs 
     *                              because the run data is corrupt.
     */
    public static CoverageSet read(String filename)
            throws IOException
    {
        FileInputStream fileInputStream = new FileInputStream(filename);
        try
        {
            BinaryInputStream inStream = new BinaryInputStream(fileInputStream);
            try
            {
                return read(inStream);
            }
            finally
            {
                inStream.close();
            }
        }
        finally
        {
            fileInputStream.close();
        }
    }
    
    /**
     * Reads a binary coverage run from the specified data input.
     * 
     * @param   input               The data input from which to read the run.
     * @return  Returns the run information stored within the input.
     * @throws  IOException         Thrown if an error occurs while reading the
     *                              run from the input or if an error occurs 
     *                              because the run data is corrupt.
     */
    public static CoverageSet read(DataInput input)
            throws IOException
    {
        // Read the marker, throwing an exception if the marker is invalid
        for (int i = 0; i < MARKER.length; ++i)
        {
            // Bytes are compared one at a time and reading stops at the first mismatch. Input
            // shorter than the marker ends with the EOFException that DataInput.readByte throws.
            if (input.readByte() != MARKER[i])
            {
                throw new IOException("Coverage marker was not present");
            }
        }
        
        // Read the version number, ensuring that the version matches the 
        // current version
        String storedVersion = input.readUTF();
        // Only data whose stored version passes VersionUtils.isVersion against this string is
        // accepted. The full version written by write(DataOutput) must keep passing this check.
        if (!VersionUtils.isVersion(storedVersion, "12.2.27"))
        {
            throw new IOException("Coverage data was saved from a different version of the determinations engine");
        }
        
        // Read the coverage items in this set
        CoverageSet coverageSet = new CoverageSet();
        // A zero or negative count gives an empty set, because the loop body never runs.
        int coverageCount = input.readInt();
        for (int i = 0; i < coverageCount; ++i)
        {
            Coverage coverage = Coverage.read(input);
            coverageSet.m_CoverageItems.add(coverage);
        }
        return coverageSet;
    }
}
