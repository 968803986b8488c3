/*
 * Immutable value that only classes in this package, such as the form field extractor, can
 * construct.
 */
package com.oracle.determinations.interview.engine.docgen;

/**
 * A form field of a PDF template: its name, the page it is placed on and its tool tip (which may
 * carry a repeating-field marker).
 */
public final class FormField
{
  private final String name;
  private final String pageKey;
  private final String toolTip;

  /**
   * The extractor passes the name and tool tip already unescaped from PDF string syntax, and the
   * page key as an object reference such as "12 0".
   */
  FormField(String name, String pageKey, String toolTip)
  {
    this.name = name;
    this.pageKey = pageKey;
    this.toolTip = toolTip;
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * Identifies the page object the field is placed on, or null when the field names no page.
   */
  public String getPageKey()
  {
    return this.pageKey;
  }

  /**
   * The tool tip, or null when the field has none.
   */
  public String getToolTip()
  {
    return this.toolTip;
  }
}
