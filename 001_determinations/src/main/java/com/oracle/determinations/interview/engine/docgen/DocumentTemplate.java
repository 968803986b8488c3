/*
 * Holds one document template loaded from a rulebase. The raw template is kept only as
 * deflate-compressed bytes, and inflated or compiled forms are produced on demand. The constructor
 * compresses the supplied stream once. getUncompressedTemplate and getCompiledRTFTemplate rebuild
 * from those bytes whenever their cached copy is absent, and keep the result behind a soft
 * reference, so the garbage collector may drop it under memory pressure and a later call rebuilds
 * it. Decision-report includes and custom properties are filled in afterwards through the
 * package-private setters.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.screens.template.DecisionReportTarget;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DocumentTemplate
{
  private static final Logger logger = LogManager.getLogger(DocumentTemplate.class);
  
  private String id;
  private String name;
  private String templateName;
  private Entity entity;
  private DecisionReportTarget[] includedDecisionReports = new DecisionReportTarget[0];
  private Map<String, String> customProps;
  private String locale;
  /**
   * Compressed template bytes: the only lasting copy of the template content, and the source that
   * both lazy getters inflate from.
   */
  private byte[] template;
  /**
   * Soft caches for the compiled and inflated forms; once the collector clears them, get() returns
   * null and the getters rebuild them.
   */
  private SoftReference<byte[]> compiledTemplate = null;
  private SoftReference<byte[]> uncompressedTemplate = null;

  DocumentTemplate(String id, String name, String templateName, InputStream templateData, Entity entity, String locale)
  {
    this.id = id;
    this.name = name;
    this.templateName = templateName;

    // The stream is read to its end here and is not kept afterwards.
    this.template = compressData(templateData);
    this.entity = entity;
    this.locale = locale;
  }

  /* =============================================
   * Public API.
   * ============================================= */
  public String getId()
  {
    return this.id;
  }

  public String getName()
  {
    return this.name;
  }

  public String getTemplateName()
  {
    return this.templateName;
  }

  public String getTemplateType()
  {
    // Takes the text after the last dot, lowercased, so "Letter.RTF" gives "rtf"; because index
    // must be above zero, a name with no dot or only a leading dot such as ".rtf" gives null.
    int index = this.templateName.lastIndexOf('.');
    if (index>0) return this.templateName.substring(index + 1).toLowerCase();
    return null;
  }

  public Entity getEntity()
  {
    return this.entity;
  }

  public String getLocale()
  {
    return this.locale;
  }

  /**
   * Synchronized so the cache check and the store happen together, and two threads cannot compile
   * the same template at the same time.
   */
  public synchronized byte[] getCompiledRTFTemplate()
  {
    // A null reference means the form was never built; a null referent means the soft cache was
    // cleared; both lead to a rebuild.
    byte[] compiledTemplateData = (this.compiledTemplate != null) ? this.compiledTemplate.get() : null;
    if (compiledTemplateData == null)
    {
      compiledTemplateData = BIPublisherDocGen.compileRTFTemplate(this.name, new InflaterInputStream(new ByteArrayInputStream(this.template)));
      this.compiledTemplate = new SoftReference<>(compiledTemplateData);
    }

    return compiledTemplateData;
  }

  public synchronized byte[] getUncompressedTemplate()
  {
    byte[] uncompressedTemplateData = (this.uncompressedTemplate != null) ? this.uncompressedTemplate.get() : null;
    if (uncompressedTemplateData == null)
    {
      uncompressedTemplateData = StreamUtils.readAll(new InflaterInputStream(new ByteArrayInputStream(this.template)));
      this.uncompressedTemplate = new SoftReference<>(uncompressedTemplateData);
    }

    return uncompressedTemplateData;
  }

  /**
   * Returns the stored array itself, which is empty until the reader sets one.
   */
  public DecisionReportTarget[] getIncludedDecisionReports()
  {
    return this.includedDecisionReports;
  }

  public Map<String, String> getCustomProperties()
  {
    return this.customProps;
  }

  /* =============================================
   * Package-private API.
   * ============================================= */
  void setIncludedDecisionReports(DecisionReportTarget[] includedDecisionReports)
  {
    this.includedDecisionReports = includedDecisionReports;
  }

  void setCustomProperties(Map<String, String> customProps)
  {
    this.customProps = customProps;
  }

  /* =============================================
   * Private API.
   * ============================================= */
  private static byte[] compressData(InputStream input)
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(8192);
    int count = 0;

    // Try-with-resources closes the deflater, which writes the final compressed block before
    // toByteArray is called; any I/O failure is rethrown as an unchecked RuntimeException.
    try (DeflaterOutputStream dos = new DeflaterOutputStream(byteStream, true))
    {
      count = StreamUtils.copyStream(input, dos);
      dos.flush();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }

    byte[] byteArray = byteStream.toByteArray();
    logger.info("Compessed data - input size = "+count+", output size = "+byteArray.length);

    return byteArray;
  }

}
