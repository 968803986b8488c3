/*
 * Presents a wrapped FilesContainer as an editable overlay: written files go into an in-memory map
 * that takes precedence over the original, removed names go into a set that hides them, and the
 * visible file list is rebuilt after every change. The constructor reads the product version,
 * region, build time, project name and id from version.xml, rulebase.xml or rulebase.metadata.
 * Parsed XML documents are cached by lowercased name. Any write or version change marks the
 * overlay dirty, and complete() then stores the version fields in version.xml.
 */
package com.oracle.determinations.upgrade;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerFilters;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.dom.XmlDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final public class ExpandedRulebase implements FilesContainer
{
  /**
   * Parsed documents keyed by lowercased file name; putFile and removeFile drop the entry for
   * their name, and complete() clears them all.
   */
  private final Map<String, XmlDocument>    cachedDocuments;
  /**
   * Set by every put, remove and version setter; no method in this class resets it.
   */
  private boolean                           dirty;
  private String                            releaseVersion  = null;
  private String                            componentVersion = null;
  private String                            productRegion   = null;
  private String                            buildTime       = null;
  private String                            projectName     = null;
  private String                            id              = null;

  private final FilesContainer              originalRulebase;
  /**
   * Names here shadow the original on every read; putFile and removeFile move a name out of the
   * other collection, so a name is never in both.
   */
  private final Map<String, byte[]>         replacedFiles   = new HashMap<String, byte[]>();
  private final Set<String>                 removedFiles    = new HashSet<String>();
  /**
   * Visible names, first the original's list, then rebuilt by rebuildFilesList after each change.
   */
  private String[]                          files;

  private static final String[]             EMPTY_STRINGS   = new String[0];

  private static final Logger               log             = LogManager.getLogger(ExpandedRulebase.class);

  public ExpandedRulebase(FilesContainer originalRulebase)
  {
    this.originalRulebase = originalRulebase;
    // Must be set before the hasFile calls below, because hasFile scans this array.
    this.files = originalRulebase.getFiles();

    cachedDocuments = new HashMap<String, XmlDocument>();
    XMLWalker walker = null;
    try
    {
      // Get products PI
      if (hasFile("version.xml"))
        walker = new XMLWalker(getFileStream("version.xml"));
      else if (hasFile("rulebase.xml"))
        walker = new XMLWalker(getFileStream("rulebase.xml"));
      if (walker != null)
      {
        walker.enterElement();
        releaseVersion   = walker.getAttribute("product-version");
        // When component-version is absent, it falls back to the release version just read.
        componentVersion = walker.getAttribute("component-version", releaseVersion);
        productRegion    = walker.getAttribute("region");
      }
    }
    finally
    {
      if (walker != null)
      {
        walker.close();
        // Reset so the finally block of the second pass does not close this walker again when no
        // metadata file is found.
        walker = null;
      }
    }

    try
    {
      // metadata attributes
      if (hasFile("version.xml"))
      {
        walker = new XMLWalker(getFileStream("version.xml"));
        walker.enterElement();
        buildTime   = walker.getAttribute("build-time"  , null);
        projectName = walker.getAttribute("project-name", null);
        id          = walker.getAttribute("id"          , null);
      }
      else if (hasFile("rulebase.metadata"))
      {
        walker = new XMLWalker(getFileStream("rulebase.metadata"));
        walker.enterElement();
        buildTime  = walker.getAttribute("build-time");
        if (walker.enterElement("properties-list"))
        {
          while (walker.enterElement("property"))
          {
            // The empty-string default means a property without a key never matches.
            if ("__ProjectName".equals(walker.getAttribute("key","")))
              projectName = walker.getString();
            // Leaves each property before looking for the next one.
            walker.leaveElement();
          }
          walker.leaveElement();
        }
      }
    }
    finally
    {
      if (walker != null)
        walker.close();
    }
  }

  /**
   * When anything marked the overlay dirty, writes both version fields into version.xml (if
   * present) and returns this container. Otherwise returns the wrapped container itself, so callers
   * can detect "no change" by identity.
   */
  public FilesContainer complete()
  {
    if (dirty)
    {
      // Null when version.xml is not visible; the new versions then exist only in the fields.
      XmlDocument versionDoc = getVersionDocument();
      if (versionDoc != null)
      {
        versionDoc.getDocumentElement().setAttribute("product-version", releaseVersion);
        versionDoc.getDocumentElement().setAttribute("component-version", componentVersion);
        putVersionDocument(versionDoc);
      }

      // Later reads parse the stored bytes again instead of reusing document objects that callers
      // may still hold.
      cachedDocuments.clear();
      return this;
    }
    return originalRulebase;
  }
  public boolean isChanged() { return dirty; }

  public XmlDocument getRulesDocument()                   { return getFileAsDocument("rulebase.xml"); }
  public XmlDocument getVersionDocument()                 { return getFileAsDocument("version.xml");  }
  public void        putVersionDocument(XmlDocument doc)  { putFile("version.xml", doc); }
  public void        putRulesDocument(XmlDocument doc)    { putFile("rulebase.xml", doc);  }

  public XmlDocument getMetadataDocument()                { return getFileAsDocument("rulebase.metadata"); }
  public void        putMetadataDocument(XmlDocument doc) { putFile("rulebase.metadata", doc);  }

  public HashMap<String, XmlDocument> getAllScreensDocuments()
  {
    HashMap<String, XmlDocument> screenFiles = new HashMap<String, XmlDocument>();
    for (String name : getFiles(FilesContainerFilters.screenFilter()))
      screenFiles.put(name, getFileAsDocument(name));
    return screenFiles;
  }
  public HashMap<String, XmlDocument> getAllStxtDocuments()
  {
    HashMap<String, XmlDocument> stxtDocs = new HashMap<String, XmlDocument>();
    for (String name : getFiles(FilesContainerFilters.stxtFilter()))
      stxtDocs.put(name, getFileAsDocument(name));
    return stxtDocs;
  }

  public byte[]      getFile(String name)                 { return getFile(name, false); }

  public XmlDocument getFileAsDocument(String name)
  {
    // Lookup is by lowercased name, so "Rulebase.xml" and "rulebase.xml" share one cached entry.
    XmlDocument cached = cachedDocuments.get(name.toLowerCase());
    if (cached != null)
      return cached;

    byte[] data = getFile(name);
    if (data == null)
      return null;

    XmlDocument xd = null;
    try
    {
      xd = new XmlDocument();
      // When parsing throws, the error is logged with the file name and rethrown, and nothing is
      // cached.
      xd.load(data);
      cachedDocuments.put(name.toLowerCase(), xd);
      return xd;
    }
    catch (RuntimeException e)
    {
      log.error("Unable to parse the expanded rulebase XML file: " + name, e);
      throw e;
    }
  }

  /**
   * Keeps the original order minus removed names, then appends replaced names not yet listed; for
   * example, original [a,b,c], removed {b} and replaced {c,d} give [a,c,d].
   */
  private void  rebuildFilesList()
  {
    ArrayList<String> files = new ArrayList<String>();
    for (String name : originalRulebase.getFiles())
    {
      if (!removedFiles.contains(name))
        files.add(name);
    }
    for (String name : replacedFiles.keySet())
    {
      if (!files.contains(name))
        files.add(name);
    }

    this.files = files.toArray(new String[files.size()]);
  }

  public void        putFile(String name, byte[] data)
  {
    dirty = true;
    // Drops the stale parsed form so the next getFileAsDocument parses the new bytes.
    cachedDocuments.remove(name.toLowerCase());

    replacedFiles.put(name, data);
    removedFiles.remove(name);

    rebuildFilesList();
  }
  /**
   * Serializes the document into bytes and stores them through putFile.
   */
  public void        putFile(String name, XmlDocument xd)
  {
    dirty = true;

    try
    {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      xd.save(output);
      byte[] data = output.toByteArray();
      putFile(name, data);
      // Re-added after putFile removed it, so later reads return this same document object.
      cachedDocuments.put(name.toLowerCase(), xd);
    }
    catch (Exception ex)
    {
      // Save failures are wrapped as unchecked; dirty is already true even though nothing was
      // stored.
      throw new RuntimeException(ex);
    }
  }
  public void        removeFile(String name)
  {
    dirty = true;
    cachedDocuments.remove(name.toLowerCase());

    // The name is added to removedFiles even when the original never had it.
    replacedFiles.remove(name);
    removedFiles.add(name);

    rebuildFilesList();
  }

  public String getReleaseVersion()   { return releaseVersion; }
  public String getComponentVersion() { return componentVersion; }
  public String getRegion()           { return productRegion; }
  public String getBuildTime()        { return buildTime; }
  public String getProjectName()      { return projectName; }
  public String getID()               { return id; }

  /**
   * Only the field changes here; version.xml is rewritten in complete().
   */
  public void setReleaseVersion(String newVersion)
  {
    releaseVersion = newVersion;
    dirty = true;
  }
  public void setComponentVersion(String newVersion)
  {
    componentVersion = newVersion;
    dirty = true;
  }

  @Override
  public String[] getFiles()
  {
    // Returns the internal array itself, whereas getFiles(null) returns a copy.
    return files;
  }

  @Override
  public String[] getFiles(FileFilter filter)
  {
    if (filter == null)
      return files.clone();

    ArrayList<String> files = new ArrayList<String>();
    for (String f : this.files)
    {
      if (filter.accept(f))
        files.add(f);
    }
    return files.toArray(EMPTY_STRINGS);
  }

  @Override
  public boolean hasFile(String name)
  {
    // Case-sensitive exact match.
    for (int idx=0;idx<files.length;idx++)
    {
      if (files[idx].equals(name))
        return true;
    }
    return false;
  }

  @Override
  public boolean hasFiles(FileFilter filter)
  {
    // A null filter means that any file counts.
    if (filter == null)
      return files != null && files.length > 0;

    for (String f : files)
    {
      if (filter.accept(f))
        return true;
    }
    return false;
  }

  @Override
  public byte[] getFile(String name, boolean cache)
  {
    // Replaced bytes win even for names the original lacks; for others, the hasFile check hides
    // removed originals, because they are absent from files.
    if (replacedFiles.containsKey(name))
      return replacedFiles.get(name);

    if (!hasFile(name))
      return null;

    return originalRulebase.getFile(name, cache);
  }

  @Override
  public InputStream getFileStream(String name)
  {
    // Each call gives a fresh stream over the stored bytes.
    if (replacedFiles.containsKey(name))
      return new ByteArrayInputStream(replacedFiles.get(name));

    if (!hasFile(name))
      return null;

    return originalRulebase.getFileStream(name);
  }
}
