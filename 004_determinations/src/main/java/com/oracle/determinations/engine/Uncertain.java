package com.oracle.determinations.engine;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 A singleton to represent an uncertain value for object-typed values.
 */
public final
class Uncertain implements Serializable
  {
  private Uncertain()
    {
    }

  public String toString()
    {
    return "uncertain";
    }

  /**
   Singleton instance of this class.
   */
  public static final Uncertain INSTANCE = new Uncertain();

  /**
   Used to ensure that the instance is the singleton.
   */
  private Object readResolve() throws ObjectStreamException
    {
    // Deserialization replaces the copy that was read with INSTANCE, so identity checks against
    // Uncertain.INSTANCE still hold after a round trip.
    return Uncertain.INSTANCE;
    }

  private static final long serialVersionUID = 6831538286972428795L;
  }
