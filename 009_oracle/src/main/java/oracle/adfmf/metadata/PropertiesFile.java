package oracle.adfmf.metadata;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import oracle.adfmf.container.metadata.cvm.CvmProperties;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

/**
 * PropertiesFile encapsulates the logic required to interact with the framework properties file.
 *
 */
public abstract class PropertiesFile {

    /**
     * Both fields are volatile for the double-checked lazy initialization below. Each is computed
     * at most once per instance.
     */
    private volatile Properties _properties;
    private volatile Boolean _fileExists;


    public PropertiesFile() {
    }


    /**
     * Returns the path of the properties file.
     */
    protected abstract String getPropertiesFilePath();


    /**
     * If the configuration file exists, it will be loaded and the Properties object created with the file contents is returned.
     * If the configuration file does not exist, then an empty Properties object is returned.  
     */
    protected Properties getProperties() {
        if(_properties == null) {   // first test, skip over the synchronized act
            synchronized(this) {
                if(_properties == null) {   // second test, finally loading the file once
                    Properties props = new Properties();
                    try {
                        // This is published only after loading. After an IOException, the empty or
                        // partly filled object stays cached and the load is never retried.

                        // If the file does not exists, don't waste cycles trying to load it.
                        if(!_propertyFileExists()) {  
                            if(Utility.FrameworkLogger.isLoggable(Level.FINEST)) {
                                Trace.log(Utility.FrameworkLogger, Level.FINEST, this.getClass(), "propertyFileExists", 
                                          "File is missing.  Return an empty properties object."); 
                            }
                            // The missing-file result is cached as well, so a file that appears
                            // later is not picked up by this instance.
                            _properties = props;
                            return props;
                        }

                        // try-with-resources closes the stream even when load throws.
                        try (InputStream iStream = _getPropertiesAsStream()) {
                            props.load(iStream);
                        }
                        if(Utility.FrameworkLogger.isLoggable(Level.FINEST)) {
                            Trace.log(Utility.FrameworkLogger, Level.FINEST, this.getClass(), "getProperties", 
                                      "Properties file loaded: {0}", new Object[] {getPropertiesFilePath()}); 
                        }
                    }
                    catch(IOException ioe) {
                        Trace.log(Utility.FrameworkLogger, this.getClass(), "getProperties", ioe);
                    }
                    _properties = props;
                }
            }
        }
        return _properties;
    }

    // Retrieves the properties file as an InputStream.
    // Attempts to load from resources first, then looks on the disk.
    // Will throw an IOException if it can't find the properties file in either place.
    private InputStream _getPropertiesAsStream() throws IOException {

        // A classpath resource takes precedence over a file on disk with the same path.
        String filename = getPropertiesFilePath();
        InputStream is = null;

        is = Utility.getResourceAsStream(filename);
        if (is == null) { // Nothing found in resources.  Go look on the disk
            is = Utility.getResourceAsStreamFromDisk(filename);
        }
        if (is == null) { // Didn't find it anywhere
            throw new IOException("Unable to open file at " + filename);
        }
        return is;

    }


    private BufferedReader getPropertiesAsBufferedReader() {

        BufferedReader br = null;

        try {
            // On failure this returns null, and callers must check for it. InputStreamReader
            // decodes with the platform default charset, whereas Properties.load(InputStream)
            // reads ISO-8859-1.
            DataInputStream iStream = new DataInputStream(_getPropertiesAsStream());
            br = new BufferedReader(new InputStreamReader(iStream));
        }
        catch(IOException ioe) {
            Trace.log(Utility.FrameworkLogger, this.getClass(), "getProperties", ioe);
        }
        return br;
    }


    private boolean _propertyFileExists() {
        if(_fileExists == null) {
            synchronized(this) {
                if(_fileExists == null) {
                    // Existence is assumed and becomes false only if opening fails. The stream is
                    // opened only to probe, then closed.
                    _fileExists = Boolean.valueOf(true);
                    try (InputStream iStream = _getPropertiesAsStream()) {
                        if(Utility.FrameworkLogger.isLoggable(Level.FINEST)) {
                            Trace.log(Utility.FrameworkLogger, Level.FINEST, CvmProperties.class, "propertyFileExists", 
                                      "File exists: " + getPropertiesFilePath()); 
                        }
                    }
                    catch(IOException ioe) {
                        _fileExists = Boolean.valueOf(false);
                        if(Utility.FrameworkLogger.isLoggable(Level.FINEST)) {
                          Trace.log(Utility.FrameworkLogger, Level.FINEST, CvmProperties.class, "propertyFileExists", 
                                    "File is missing: " + getPropertiesFilePath()); 
                        }
                        
                    }
                }
            }
        }
        return _fileExists.booleanValue();
    }


    /**
     * Returns all non-empty values found for the given key in the properties file.
     * If the file does not exist, an empty list is returned.
     */
    protected List<String> getValuesForKey(String key) {

        // This raw text scan, unlike Properties, returns every occurrence of a repeated key in
        // file order. It does not handle escapes, ':' separators or line continuations.
        List<String> values = new ArrayList<>();

        // If the file does not exists, don't waste cycles
        if(!_propertyFileExists()) {  
            if(Utility.FrameworkLogger.isLoggable(Level.FINEST)) {
              Trace.log(Utility.FrameworkLogger, Level.FINEST, CvmProperties.class, "propertyFileExists", 
                        "File is missing.  Return an empty list for key '" + key + "'"); 
            }
            return values;
        }

        BufferedReader br = getPropertiesAsBufferedReader();

        // Read the contents line by line.  Break at the first splitter found.
        // Anything on one side of the splitter is the key, the other the value.
        if (br != null) {
            try {
                String line = null;
                while((line = br.readLine()) != null) {
                    line = line.trim();
                    int splitterLoc = line.indexOf('=');
                    // Lines with no '=' or starting with '=' are skipped. Comment lines get no
                    // special handling; they simply fail to match the key.
                    if(splitterLoc > 0) {  // minimum of one character before the splitter can be valid
                        String keyText = line.substring(0, splitterLoc);
                        // Only the first '=' splits the line, so "k=a=b" yields the value "a=b".
                        String valText = line.substring(splitterLoc + 1);
                        if(valText != null && keyText != null) {
                            keyText = keyText.trim();
                            valText = valText.trim();
                            // Keys match exactly and case-sensitively. Empty values are dropped.
                            if(keyText.equals(key) && Utility.isNotEmpty(valText)) {
                                values.add(valText);
                            }
                        }
                    }
                }
            }
            catch (IOException ioe) {
                Trace.log(Utility.FrameworkLogger, this.getClass(), "getValuesForKey", ioe);
            }
            finally {
                    Utility.closeSilently(br);
            }
        }

        return values;
    }
}
