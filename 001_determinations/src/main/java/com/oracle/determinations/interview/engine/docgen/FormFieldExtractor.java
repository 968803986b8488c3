/*
 * Scans the raw PDF bytes with regular expressions and makes two passes over the indirect objects.
 * The first pass records which page lists each annotation reference in its /Annots array. The
 * second pass turns every object that has a /T string into a FormField, taking the page from the
 * object's own /P reference or else from the first pass. The extractor owns the template stream,
 * and close releases it.
 */
package com.oracle.determinations.interview.engine.docgen;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.template.FormProcessor;

/**
 * Reads the form fields of the PDF template held by a form processor. Fields are found in the
 * uncompressed objects of the PDF: a field has a name (/T), may have a tool tip (/TU) and names
 * its page (/P) or is listed in the annotations of a page.
 */
public final class FormFieldExtractor implements AutoCloseable
{
  /**
   * The groups are object number, generation and body; the reluctant body stops at the first
   * endobj, so each object is matched separately.
   */
  private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
  /**
   * Matches a literal string up to the first unescaped closing parenthesis; group 1 is the raw
   * text with its backslash escapes still in place.
   */
  private static final String PDF_STRING = "\\s*\\(((?:\\\\.|[^\\\\)])*)\\)";
  /**
   * A parenthesis must follow /T after optional spaces, so /TU and /Type are not taken as field
   * names.
   */
  private static final Pattern NAME = Pattern.compile("/T" + PDF_STRING, Pattern.DOTALL);
  private static final Pattern TOOL_TIP = Pattern.compile("/TU" + PDF_STRING, Pattern.DOTALL);
  private static final Pattern PAGE = Pattern.compile("/P\\s+(\\d+\\s+\\d+)\\s+R");
  private static final Pattern ANNOTS = Pattern.compile("/Annots\\s*\\[([^\\]]*)\\]");

  private InputStream template;

  /**
   * @param formProcessor the processor whose template is read
   * @param template the PDF template to read instead, or null to read the processor's
   */
  public FormFieldExtractor(FormProcessor formProcessor, InputStream template)
  {
    // An explicit template takes priority; with neither, template stays null and extract returns
    // an empty map.
    this.template = template != null ? template : formProcessor.getTemplate();
  }

  /**
   * @return the fields by name; a name given twice keeps the last field
   * @throws IOException if the template can not be read
   */
  public HashMap<String, FormField> extract() throws IOException
  {
    HashMap<String, FormField> fields = new HashMap<String, FormField>();
    if (this.template == null)
    {
      return fields;
    }
    // ISO-8859-1 maps each byte to exactly one char, so binary content survives and the patterns
    // see every byte.
    String pdf = new String(this.template.readAllBytes(), StandardCharsets.ISO_8859_1);

    // Page of each annotation object, from the /Annots arrays of the pages.
    HashMap<String, String> pageByAnnotation = new HashMap<String, String>();
    Matcher m = OBJECT.matcher(pdf);
    while (m.find())
    {
      Matcher annots = ANNOTS.matcher(m.group(3));
      if (m.group(3).contains("/Page") && annots.find())
      {
        Matcher ref = Pattern.compile("(\\d+\\s+\\d+)\\s+R").matcher(annots.group(1));
        while (ref.find())
        {
          // Whitespace inside a reference is collapsed, so "5  0" and "5 0" give the same key,
          // matching the keys built from object headers.
          pageByAnnotation.put(ref.group(1).replaceAll("\\s+", " "), m.group(1) + " " + m.group(2));
        }
      }
    }

    m = OBJECT.matcher(pdf);
    while (m.find())
    {
      String body = m.group(3);
      Matcher name = NAME.matcher(body);
      if (name.find())
      {
        Matcher toolTip = TOOL_TIP.matcher(body);
        Matcher page = PAGE.matcher(body);
        // Example: a field in object 7 0 with no /P that appears in the /Annots of page 3 0 gets
        // page key "3 0"; with no entry there either, the key is null.
        String pageKey = page.find() ? page.group(1).replaceAll("\\s+", " ") : pageByAnnotation.get(m.group(1) + " " + m.group(2));
        String fieldName = unescape(name.group(1));
        fields.put(fieldName, new FormField(fieldName, pageKey, toolTip.find() ? unescape(toolTip.group(1)) : null));
      }
    }
    return fields;
  }

  private static String unescape(String text)
  {
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c != '\\' || i + 1 >= text.length())
      {
        out.append(c);
        continue;
      }
      c = text.charAt(++i);
      if (c >= '0' && c <= '7')
      {
        // Up to three octal digits are read, so \101 gives 'A', and the & 0xFF keeps the result
        // within one byte, so \777 becomes 255.
        int end = i + 1;
        while (end < text.length() && end < i + 3 && text.charAt(end) >= '0' && text.charAt(end) <= '7')
        {
          end++;
        }
        out.append((char) (Integer.parseInt(text.substring(i, end), 8) & 0xFF));
        i = end - 1;
      }
      else if ("nrtbf".indexOf(c) >= 0)
      {
        out.append("\n\r\t\b\f".charAt("nrtbf".indexOf(c)));
      }
      else if (c == '\r' || c == '\n')
      {
        // A backslash at the end of a line continues the string on the next line.
        if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
        {
          i++;
        }
      }
      else
      {
        // Any other escaped character stands for itself, so \( gives ( and a doubled backslash
        // gives one.
        out.append(c);
      }
    }
    return out.toString();
  }

  @Override
  public void close() throws IOException
  {
    if (this.template != null)
    {
      this.template.close();
      // Nulling the stream means a second close does nothing and a later extract returns an empty
      // map.
      this.template = null;
    }
  }
}
