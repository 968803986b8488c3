/*
 * Loads the default messages JSON, configuration properties, binary resources and templates,
 * building each path from one of three base paths and reading files through the subclass's getFile
 * and getLastModified. When caching is enabled at construction, properties and buffered resources
 * are kept in maps keyed by full path, each guarded by its own read-write lock, and the messages
 * JSON is kept in a field. A lookup checks the cache under the read lock, loads on a miss, then
 * stores under the write lock. The three caching getters log failures and rethrow them as
 * ResourceLoadError unless they already are a ResourceLoadError or MissingResourceError.
 */
package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.exceptions.error.ResourceLoadError;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ApplicationResourceLoader
{

    private HashMap<String, OPAExtendedProperties> propsCache;
    private HashMap<String, BufferedResource> binCache;
    /**
     * Stays null when caching is off, so every call then rereads the file.
     */
    private JSONObject defaultMsgJSON = null;
    private ReentrantReadWriteLock propsCacheLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock binCacheLock = new ReentrantReadWriteLock();

    private boolean isCacheResources;
    private String resourcesPath;
    private String templatesPath;
    private String configPath;

    private static final Logger log = LogManager.getLogger(ApplicationResourceLoader.class);

    protected ApplicationResourceLoader(boolean isCacheResources,
            String resourcesPath,
            String templatesPath,
            String configPath)
    {
        this.isCacheResources = isCacheResources;
        this.resourcesPath = resourcesPath;
        this.templatesPath = templatesPath;
        this.configPath = configPath;
        // The caches only exist when caching is enabled
        if (isCacheResources)
        {
            this.propsCache = new HashMap<>();
            this.binCache = new HashMap<>();
        }
    }

    public JSONObject getDefaultMessageJSON()
    {
        // Fast path without locking; a non-null value exists only when caching is on.
        if (defaultMsgJSON != null) {
            return defaultMsgJSON;
        }

        // The field is not checked again inside this block, so concurrent first callers each load
        // the file in turn.
        synchronized (this) {
            try (InputStream fs = getFile(this.configPath + "/messages.default.json"))
            {
                JSONObject json = new JSONObject(new JSONTokener(fs));
                if (isCaching()) {
                    defaultMsgJSON = json;
                }

                return json;
            }
            catch (Exception ex)
            {
                // The loader's own error types pass through unchanged so callers can tell a
                // missing file from a failed load. Anything else, such as a JSON parse failure, is
                // wrapped with the file path.
                log.info(ex);
                if (ex instanceof ResourceLoadError)
                {
                    throw ((ResourceLoadError) ex);
                }
                if (ex instanceof MissingResourceError)
                {
                    throw ((MissingResourceError) ex);
                }

                throw new ResourceLoadError(this.configPath + "/messages.default.json", ex);
            }
        }
    }

    public OPAExtendedProperties getConfiguration(String configName)
    {
        // For example, configPath "/cfg" and configName "appearance" give
        // "/cfg/appearance.properties", which is also the cache key.
        String filePath = configPath + "/" + configName + ".properties";

        try
        {
            if (isCaching())
            {
                // The read lock is released in the finally block before any loading.
                // ReentrantReadWriteLock cannot upgrade a held read lock to the write lock taken
                // below.
                propsCacheLock.readLock().lock();
                try { 
                    OPAExtendedProperties props = propsCache.get(filePath);
                    if (props != null)
                    {
                        log.info("found config file in cache: " + filePath);
                        return props;
                    }
                } finally {
                     propsCacheLock.readLock().unlock();
                }
            }

            InputStream inStr = null;

            try
            {
                inStr = getFile(filePath);
                OPAExtendedProperties props = OPAExtendedProperties.loadFrom(inStr);
                if (isCaching())
                {
                    log.info("found config file, adding to cache: " + filePath);
                    // Two threads that miss at the same time may both load the file; the later put
                    // replaces the earlier entry.
                    propsCacheLock.writeLock().lock();
                    propsCache.put(filePath, props);
                    propsCacheLock.writeLock().unlock();
                }

                return props;
            }
            finally
            {
                // A failure to close must not hide the loaded result or the original exception.
                try
                {
                    if (inStr != null)
                    {
                        inStr.close();
                    }
                }
                catch (Exception e)
                {
                    // Only cleanup; a failure to close is logged and otherwise ignored.
                    log.info(e);
                }
            }
        }
        catch (Exception ex)
        {
            log.info(ex);
            if (ex instanceof ResourceLoadError)
            {
                throw ((ResourceLoadError) ex);
            }
            if (ex instanceof MissingResourceError)
            {
                throw ((MissingResourceError) ex);
            }

            // Unlike the messages JSON, the error is labelled with configName rather than the full
            // path.
            throw new ResourceLoadError(configName, ex);
        }
    }


    public BufferedResource getResource(String resourceFile)
    {
        try
        {
            // Used only to report elapsed milliseconds in the log messages.
            long start = System.currentTimeMillis();
            String filePath = resourcesPath + "/" + resourceFile;
            if (isCaching())
            {
                binCacheLock.readLock().lock();
                try {
                    BufferedResource cachedBin = binCache.get(filePath);
                    if (cachedBin != null)
                    {
                        log.info("found config file in cache: " + resourceFile + ". Returning in : " + (System.currentTimeMillis() - start));
                        return cachedBin;
                    }
                } finally {
                     binCacheLock.readLock().unlock();
                }
            }

            // not in cache, nothing to do but load it.
            BufferedResource bin;
            try (InputStream fs = getFile(filePath))
            {
                // "css/site.css" gives index 3 and the name "site.css"; "logo.png" gives -1, so
                // the whole string is used.
                int idx = resourceFile.lastIndexOf('/');
                String fileName =  idx > -1 ? resourceFile.substring(idx+1) : resourceFile;

                // The whole stream is read into memory before it is closed.
                bin = new BufferedResource(StreamUtils.readAll(fs), fileName, getLastModified(filePath));
            }

            if (isCaching())
            {
                log.info("found config file, adding to cache: " + filePath + ". Returning in: " + (System.currentTimeMillis() - start));
                binCacheLock.writeLock().lock();
                binCache.put(filePath, bin);
                binCacheLock.writeLock().unlock();
            }

            return bin;
        }
        catch (Exception ex)
        {
            log.info(ex);
            if (ex instanceof ResourceLoadError)
            {
                throw ((ResourceLoadError) ex);
            }
            if (ex instanceof MissingResourceError)
            {
                throw ((MissingResourceError) ex);
            }

            throw new ResourceLoadError(resourceFile, ex);
        }
    }

    /**
     * No caching or error wrapping here; the caller gets the open stream and must close it.
     */
    public InputStream getTemplate(String templatePath)
    {
        String path = templatesPath + "/" + templatePath;

        return getFile(path);
    }


    public boolean isCaching()
    {
        return isCacheResources;
    }

    protected abstract InputStream getFile(String path);

    protected abstract long getLastModified(String path);

    /**
     * For example, "messages" and "en-US" give "messages.en-US".
     */
    public static String getResourceBundleName(String bundleName, String locale)
    {
        return bundleName + '.' + locale;
    }
}
