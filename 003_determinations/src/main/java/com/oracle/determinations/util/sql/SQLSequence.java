/*
 * Holds a sequence identifier as an immutable value; when one appears in an array parameter,
 * SQLContext's buildArrayTemplate writes the identifier straight into the SQL text in place of a ?
 * placeholder, so it is never bound as a statement parameter. Instances compare equal by
 * identifier.
 */
package com.oracle.determinations.util.sql;

import com.oracle.determinations.util.Objects;

public final class SQLSequence
{
    public static SQLSequence of(String sequenceId)
    {
        return new SQLSequence(sequenceId);
    }
    
    private final String sequenceId;
    
    private SQLSequence(String sequenceId)
    {
        this.sequenceId = Objects.requireNonNull(sequenceId);
    }
    
    public String getSequenceId()
    {
        return sequenceId;
    }
    
    @Override
    public String toString()
    {
        return "SQLSequence { " + sequenceId + " }";
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The class is final, so the exact class match acts the same as an instanceof test.
        if (o == null || getClass() != o.getClass()) return false;

        SQLSequence that = (SQLSequence)o;
        return sequenceId.equals(that.sequenceId);
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hash(sequenceId);
    }    
}
