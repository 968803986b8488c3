/*
 * Immutable record of one font entry, filled by the constructor and read through getters; the
 * regular and substitution flags have no getter and appear only in toString.
 */
package com.oracle.determinations.interview.engine.docgen;

/**
 * One font listed for a form template in the policy model's templates/fonts/fonts.xml: the
 * TrueType file, the family the template names, the PDF form field font it replaces and the
 * styles it provides.
 */
public final class FontInfo
{
  private final String fileName;
  private final String family;
  private final String fieldFont;
  /**
   * The four style flags are independent booleans, so one entry can have, for example, bold and
   * italic both set while boldItalic is false.
   */
  private final boolean regular;
  private final boolean bold;
  private final boolean italic;
  private final boolean boldItalic;
  /**
   * Set from the constructor's last argument and read nowhere but toString in this class.
   */
  private final boolean substitution;

  /**
   * Arguments are stored as given, with no null checks, so any getter may return null.
   */
  public FontInfo(String fileName, String family, String fieldFont, boolean regular, boolean bold, boolean italic,
      boolean boldItalic, boolean substitution)
  {
    this.fileName = fileName;
    this.family = family;
    this.fieldFont = fieldFont;
    this.regular = regular;
    this.bold = bold;
    this.italic = italic;
    this.boldItalic = boldItalic;
    this.substitution = substitution;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public String getFamily()
  {
    return this.family;
  }

  public String getFieldFont()
  {
    return this.fieldFont;
  }

  public boolean isBold()
  {
    return this.bold;
  }

  public boolean isItalic()
  {
    return this.italic;
  }

  public boolean isBoldItalic()
  {
    return this.boldItalic;
  }

  @Override
  public String toString()
  {
    return "FontInfo { fileName = " + this.fileName + " ; family = " + this.family + " ; fieldFont = " + this.fieldFont
        + " ; regular = " + this.regular + " ; bold = " + this.bold + " ; italic = " + this.italic + " ; boldItalic = "
        + this.boldItalic + " ; substitution = " + this.substitution + " }";
  }
}
