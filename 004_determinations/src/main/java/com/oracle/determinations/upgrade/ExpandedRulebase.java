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

/**
 * This class organizes the process of changing an expanded rulebase. In particular it
 * keeps track of the original rulebase and any changes that have been made to it. The
 * changed rulebase is only returned once the {@link #complete()} method is called.
 */
public final class ExpandedRulebase implements FilesContainer
{
    // Information about this rulebase
    private String releaseVersion=null;
    private String componentVersion=null;
    private String productRegion=null;
    private String buildTime=null;
    private String projectName=null;
    private String id=null;
    
    /**
     * Never written to. Edits go to replacedFiles and removedFiles, and reads fall back to this
     * container.
     */
    private final FilesContainer originalRulebase;
    // Any modifications to this rulebase.
    private final Map<String, byte[]> replacedFiles = new HashMap<String, byte[]>();  // Content of any files that have been changed.
    private final Set<String> removedFiles = new HashSet<String>();  // Names of files that have been deleted
    /**
     * The effective file list: original names minus removed ones, plus replaced ones. It is
     * rebuilt after every put or remove.
     */
    private String[] files;
    
    /**
     * Keyed by the lower-cased file name, while the file maps and list use exact names. Two names
     * that differ only in case therefore share one cache entry.
     */
    private final Map<String,XmlDocument> cachedDocuments; // Any dirty docs get changed here
    
    // Flag to keep track of whether anything has changed.
    private boolean dirty;
    
    private static final String[] EMPTY_STRINGS = new String[0];
    private static final Logger log = LogManager.getLogger(ExpandedRulebase.class);
    
    /**
     * Constructor
     * 
     * @param originalRulebase The rulebase that we loaded from disk. This should never change
     */
    public ExpandedRulebase(FilesContainer originalRulebase)
    {
        this.originalRulebase = originalRulebase;
        
        // Must be set before the version reads below, because hasFile scans this array.
        files = originalRulebase.getFiles();
        cachedDocuments = new HashMap<String,XmlDocument>();
        
        // get the version information
        XMLWalker walker = null;
        try
        {
            // version.xml takes precedence over rulebase.xml for the version fields.
            if( hasFile("version.xml") )
                walker = new XMLWalker(getFileStream("version.xml"));
            else if( hasFile("rulebase.xml") )
                walker = new XMLWalker(getFileStream("rulebase.xml"));
            
            if( walker!=null )
            {
                walker.enterElement();  // <info>
                this.releaseVersion = walker.getAttribute("product-version");
                // component-version falls back to product-version when the attribute is absent.
                this.componentVersion = walker.getAttribute("component-version", releaseVersion);
                this.productRegion = walker.getAttribute("region");
            }       
        }
        finally
        {
            if( walker!=null )
            {
                walker.close();
                // Reset so that the second finally block does not close this walker again when no
                // new file is opened.
                walker=null;
            }
        }
        
        // Get the version metadata
        try
        {
            // buildTime, projectName and id come from version.xml if it exists. Otherwise
            // rulebase.metadata supplies buildTime and projectName only, and id stays null.
            if( hasFile("version.xml") )
            {
                walker = new XMLWalker(getFileStream("version.xml"));
                walker.enterElement();  // <info>
                this.buildTime = walker.getAttribute("build-time", null);
                this.projectName = walker.getAttribute("project-name", null);
                this.id = walker.getAttribute("id", null);
            }
            else if( hasFile("rulebase.metadata") )
            {
                walker = new XMLWalker(getFileStream("rulebase.metadata"));
                walker.enterElement();
                
                // Get the build time
                this.buildTime = walker.getAttribute("build-time");
                
                // Look for the property specific properties we are interested in
                if( walker.enterElement("properties-list") )
                {
                    // Loop through each property, malleable and fixed, looking for the ones we want
                    while( walker.enterElement("property") )
                    {
                        // Get the "__ProjectName" property
                        if( "__ProjectName".equals(walker.getAttribute("key", "")) )
                            this.projectName = walker.getString();
                        
                        // Every property element is left, whether it matched or not, so the next
                        // enterElement moves on to its sibling.
                        walker.leaveElement();  // </property>
                    }
                    walker.leaveElement();  // </properties-list>
                }
            }
        }
        finally
        {
            if( walker!=null ) {walker.close();}
        }
    }
    
    
    
    // ================================
    // Save and non-file getters/setters
    // ================================
    public FilesContainer complete()
    {
        // When dirty, writes the current versions into version.xml (if present) and returns this
        // container. Otherwise the untouched original is returned.
        FilesContainer result;
        
        if( dirty )
        {
            // Update the version.xml file with any changed values. 
            XmlDocument versionDoc = getVersionDocument();
            if( versionDoc!=null )
            {
                versionDoc.getDocumentElement().setAttribute("product-version", releaseVersion);
                versionDoc.getDocumentElement().setAttribute("component-version", componentVersion);
                putVersionDocument(versionDoc);
            }
            
            // Cleared after putVersionDocument, which caches the document again. Later reads then
            // reparse from the stored bytes.
            cachedDocuments.clear();
            
            result = this;
        }
        else
        {
            result = originalRulebase;
        }
        
        return result;
    }
    
    /**
     * Accessor
     * 
     * @return True if there are any changes to this rulebase, false if there are none.
     */
    public boolean isChanged()
    { 
        return dirty;
    }

    
    
    // ================================
    // Dedicate getter/setters for specific upgraders
    // ================================
    
    /* Get the rulebase.xml document. */
    public XmlDocument getRulesDocument()
    { return getFileAsDocument("rulebase.xml"); }
    
    
    /* Get the version.xml document. */
    public XmlDocument getVersionDocument()
    { return getFileAsDocument("version.xml"); }
    
    
    /* Replace the version.xml document. */
    public void putVersionDocument(XmlDocument doc)
    { putFile("version.xml", doc); }
    

    /* Replace the rulebase.xml document. */
    public void putRulesDocument(XmlDocument doc)
    { putFile("rulebase.xml", doc); }

        
    /* Get the rulebase.metadata document. */
    public XmlDocument getMetadataDocument()
    { return getFileAsDocument("rulebase.metadata"); }
    
    
    /* Replace the rulebase.metadata document. */
    public void putMetadataDocument(XmlDocument doc)
    { putFile("rulebase.metadata", doc); }

    
    /** Get all the screens. This DOES NOT check for enabled( which is only relevant for STXT ).
     * 
     * @return A Map of all the screens in the rulebase keyed by their filename. Empty if there are none.
     */
    public HashMap<String,XmlDocument> getAllScreensDocuments()
    {
        HashMap<String,XmlDocument> screenFiles = new HashMap<String, XmlDocument>();
        
        String[] allScreens = getFiles(FilesContainerFilters.screenFilter());
        for( String name : allScreens )
            screenFiles.put(name, getFileAsDocument(name));
        
        return screenFiles;
    }

    
    /** Get all the STXTs. This DOES NOT check for enabled.
     * 
     * @return A Map of the STXT documents in the rulebase keyed by their filename. Empty if there are none.
     */
    public HashMap<String,XmlDocument> getAllStxtDocuments()
    {
        HashMap<String,XmlDocument> stxtDocs = new HashMap<String,XmlDocument>();
        
        String[] allScreens = getFiles(FilesContainerFilters.stxtFilter());
        
        for( String name : allScreens )
            stxtDocs.put(name, getFileAsDocument(name));
        
        return stxtDocs;
    }
    
    
    /* Get a file by name */
    public byte[] getFile(String name)
    {
        return getFile(name, false);
    }
    
    /** Get the named file and parse it to an XmlDocument.
     * 
     * @param name The name of the file to get.
     * @return The XmlDocument representation of the file. Null if the file doesn't exist
     */
    public XmlDocument getFileAsDocument(String name)
    {
        // A cached document is returned as the same object. In-place edits show up in later calls
        // but reach the stored bytes only through putFile.
        XmlDocument cached = cachedDocuments.get(name.toLowerCase());
        if( cached!=null )
            return cached;
        
        byte[] data = getFile(name);
        // Null for files that are absent or removed.
        if( data==null ) return null;
        
        // Parse the document
        XmlDocument xd = null;
        try
        {
            xd = new XmlDocument();
            xd.load(data);
            // Cached only after a successful load. A parse failure is logged and rethrown.
            cachedDocuments.put(name.toLowerCase(), xd);
        }
        catch( RuntimeException e )
        {
            log.error("Unable to parse the expanded rulebase XML file: "+name, e);
            throw e;
        }
        
        return xd;
    }
    
    
    
    
    // ================================
    // File upgrade methods
    // ================================
    
    /** Re-builds the files array from the list of orig and replaced files, but skipping the removed files 
     */
    private void rebuildFilesList()
    {
        // Original files keep their order. Added names follow in HashMap order, so new files have
        // no fixed position.
        ArrayList<String> files = new ArrayList<String>();
        
        // First add all the files from the original rulebase that haven't been removed
        for( String name : originalRulebase.getFiles() )
        {
            if( !removedFiles.contains(name) )
                files.add(name);
        }
        
        // Add any files that have been added
        for( String name : replacedFiles.keySet() )
        {
            // Skips replaced files already taken from the original list, so no name appears twice.
            if(!files.contains(name))
                files.add(name);
        }
        
        this.files = files.toArray(new String[files.size()]);
    }

    
    /** Updates or adds a file to the in-memory rulebase. The original rulebase is not changed.
     * 
     * @param name The name of the file to updated/add.
     * @param data The new content of the file as a byte array.
     */
    public void putFile(String name, byte[] data)
    {
        dirty = true;
        
        // The new file will be the effective version. Remove any char based versions of it.
        cachedDocuments.remove(name.toLowerCase());
        
        // Clearing the removed mark lets a deleted file be put back.
        replacedFiles.put(name, data);
        removedFiles.remove(name);
        rebuildFilesList();
    }
    
    /** Updates or adds a file to the in-memory rulebase. The original rulebase is not changed.
     * 
     * @param name The name of the file to updated/add.
     * @param xd The new content of the file as a char based document.
     */
    public void putFile(String name, XmlDocument xd)
    {
        dirty = true;
        
        try
        {
            // Any failure, including one from save, is rethrown wrapped in a RuntimeException.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            xd.save(output);
            byte[] data = output.toByteArray();
            // That call drops the cache entry, so the document is cached afterwards. Later reads
            // then return this same object.
            putFile(name, data);
            // Cache the document
            cachedDocuments.put(name.toLowerCase(), xd);
        }
        catch(Exception ex) { throw new RuntimeException(ex); }
    }

    /** Similar to {@link #putFile(String, byte[])} (which sets the data) but removes the file.
     * 
     * @param name The name of the file to remove
     */
    public void removeFile(String name)
    {
        dirty = true;
        
        // The new version of the file should be the effective version and any cached byte or document
        // representations made from the original file should be removed
        cachedDocuments.remove(name.toLowerCase());
        
        // If it is a dynamic file remove it
        replacedFiles.remove(name);
        // Marked even when the file is only a replaced one, so hasFile and getFile treat it as
        // absent.
        removedFiles.add(name);
        
        // Rebuild the list of files since a file has been removed
        rebuildFilesList();
    }
    

    
    // ================================
    // Version, rulebase meta data getters/setters
    // ================================
    
    /* Get the version number of this rulebase */
    public String getReleaseVersion()
    {
        return this.releaseVersion;
    }
    
    /* Get the component version number of this rulebase */
    public String getComponentVersion()
    {
        return this.componentVersion;
    }
    
    
    /* Get the product region of this rulebase. */
    public String getRegion()
    {
        return this.productRegion;
    }
    
    /* Get the build time of this rulebase */
    public String getBuildTime()
    {
        return this.buildTime;
    }
    
    
    /* Get the name of the project which generated this rulebase */
    public String getProjectName()
    {
        return this.projectName;
    }
    
    
    /* Get the ID of the rulebase if there is one */
    public String getID()
    {
        return this.id;
    }
    
    
    /* Set the version number of this rulebase. Only relevent when upgrading the version. */
    public void setReleaseVersion(String newVersion)
    {
        // Marks the rulebase dirty, so complete() writes this value into version.xml.
        this.releaseVersion = newVersion;
        dirty=true;
    }
    
    /* Set the component version number of this rulebase. Only relevent when upgrading the component version. */
    public void setComponentVersion(String newVersion)
    {
        this.componentVersion = newVersion;
        dirty=true;
    }
    
    
    // ================================
    // Implementation of FilesContainer Interface
    // ================================

    @Override
    public String[] getFiles()
    {
        // Returns the internal array itself, unlike getFiles(null), which returns a copy.
        return this.files;
    }


    @Override
    public String[] getFiles(FileFilter filter)
    {
        if( filter==null )
            return files.clone();
        else
        {
            ArrayList<String> files = new ArrayList<String>();
            for( String f : this.files )
            {
                if( filter.accept(f) )
                    files.add(f);
            }
            
            // Passing an empty array makes toArray allocate one of the right size.
            return files.toArray(EMPTY_STRINGS);
        }
    }


    @Override
    public boolean hasFile(String name)
    {
        // Exact, case-sensitive match, unlike the lower-cased keys of the document cache.
        for( int idx=0; idx<files.length; idx++ )
            if( files[idx].equals(name) )
                return true;
            
        return false;
    }


    @Override
    public boolean hasFiles(FileFilter filter)
    {
        if( filter==null )
            return files!=null && files.length>0;
        else
        {
            for( String f : files )
            {
                if( filter.accept(f) )
                    return true;
            }
            
            return false;
        }
    }


    @Override
    public byte[] getFile(String name, boolean cache)
    {
        // Replaced content wins. Otherwise a removed or unknown name yields null before the
        // original is asked, and the cache flag only passes through to the original container.
        if( replacedFiles.containsKey(name) )
            return replacedFiles.get(name);
        else if( !hasFile(name) )
            return null;
        else
            return originalRulebase.getFile(name, cache);
    }


    @Override
    public InputStream getFileStream(String name)
    {
        // Same lookup order as getFile. Replaced bytes are wrapped in a new stream on each call.
        if( replacedFiles.containsKey(name) )
            return new ByteArrayInputStream(replacedFiles.get(name));
        else if( !hasFile(name) )
            return null;
        else
            return originalRulebase.getFileStream(name);
    }

}
