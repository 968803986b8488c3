package oracle.adfmf.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.metadata.Node;
import oracle.adfmf.metadata.Visitor;
import oracle.adfmf.metadata.bean.AccessorAttributeDefinition;
import oracle.adfmf.metadata.bean.AttributeDefinition;
import oracle.adfmf.util.logging.Trace;

import org.xmlpull.v1.XmlPullParser;

/**
 * This is the base class for all reflection based APIs. It is filled by
 * KXML pull-based parsing.
 * <p>
 * The native data type support of this class eases the data retrieval for
 * clients. Methods with explicit datatype signature names (e.g. 
 * <code>getAttributeBooleanValue(String attributeName)</code>, 
 * <code>getAttributeStringValue(String attributeName)</code>, ...) allow the
 * direct conversion into one of the build in datatypes.
 * <p>
 * In addition a number of utility methods (e.g. <code>getChildDefinitions(..)
 * </code>, <code>getChildDefinition(..)</code>, <code>'set'</code>,
 * <code>'get'</code> methods, ...) for intuitive data access and manipulation.
 * <p>
 * The <code>XmlAnyDefinition</code> is used to represent any valid XML
 * document. The attributes of this class fall into three main categories:
 * <uL>
 * <li>XML element - core properties, like XML element name and element name
 * space.</li>
 * <li>Attributes - XML properties, stored as attributes.</li>
 * <li>Children - nested objects of this XML definition.</li>
 * </ul>
 */
public class XmlAnyDefinition implements Node, KXmlUtil.KXmlParsableElement {
    public static final String ID_ATTRIBUTE = "id";
    public static final String XMLNS_ATTRIBUTE = "xmlns";
    public static final String PATH_ATTRIBUTE = "path";
    public static final String VERSION_ATTRIBUTE = "version";
    
    // Levels less than this value are not logged by the XML loading code.
    public static final int DEBUG_XML_PARSING = Level.INFO.intValue();
    
    private static final String NEW_LINE = "\n";
    public static final String INDENT_STRING = "   ";

    /** This is just a utility flag for the <code>getChildrenDefinitions</code>
     * method.
     */
    public static final int MATCH_EQUALS_IGNORE_CASE = 0;
    /** This is just a utility flag for the <code>getChildrenDefinitions</code>
     * method.
     */
    public static final int MATCH_STARTS_WITH_IGNORE_CASE = 1;
    /** This is just a utility flag for the <code>getChildrenDefinitions</code>
     * method.
     */
    public static final int MATCH_EQUALS = 2;

    /** This is just a utility flag for the <code>getMinOccurs</code>
     * method.
     */
    public static final int MIN_OCCURS_DEFAULT_VALUE = 1;
    
    /**
     * This is just a static empty XmlAnyDefinition so that we can return 
     * a valid object rather than null when a document is not found by 
     * <code>loadXmlFromLocation</code>.
     */
    public static final XmlAnyDefinition EMPTY_XML_ANY_DEFINITION = 
        new XmlAnyDefinition();
    
    /** XML element - namespace. */
    private String namespace = null;
    /** XML element - name. */
    private String name = null;
    /** XML element - text or CDATA. */
    private String text = null;
    /** XML element - attributes.
     * Format: Hashmap<AttributeInfo, value as String> 
     */
    private HashMap<AttributeInfo, Object> attributes = null;
    /** XML element - children. Format: List<XmlAnyDefinition> */
    protected List<XmlAnyDefinition> children = new ArrayList<XmlAnyDefinition>();
    /**
     * Set by the load methods: to the resource URL when loading by location, or to the source path
     * when loading a single document.
     */
    private String location;
    
    /**
     * This method loads XML definitions from all resources found for the
     * given location. You have to supply a valid relative location and the
     * encoding.
     * <p>
     * One definition is returned per loaded document. Resources which cannot
     * be opened are skipped with a warning.
     * <p>
     * <b><i>Please be aware, the loading of the XML is an expensive operation.
     * </i></b> The results are not cached by this method.
     * 
     * @param source <code>String</code> referencing relative path 
     *        to XML documents.
     *
     * @param encoding The encoding to use when reading the XML files.
     *
     * @return List of the loaded XML definitions, never <code>null</code>.
     */
    public static List<XmlAnyDefinition> loadXmlsFromLocation(String source,
                                                              String encoding) {

        Enumeration<URL> urls = Utility.getResources(source); 
        List<XmlAnyDefinition> definitions = new ArrayList<XmlAnyDefinition>();
        while (urls.hasMoreElements()) {
            InputStream in = null;
            
            URL url = urls.nextElement(); 
            try {
                // Try and get the InputStream & close the stream.
                in = (InputStream) url.openStream();
                if (in == null) {                    
                    if ( shouldLog(Level.FINEST) )
                        Trace.log(Utility.FrameworkLogger, Level.FINEST, XmlAnyDefinition.class, 
                                "loadXmlsFromLocation",
                                "Attempting to load from: {0}", new Object[] {source
                                });                    
                }
                else {
                    // A document that opens but fails to parse makes loadXmlFromStream throw
                    // AdfException. That is not an IOException, so it leaves this loop and ends
                    // the whole load instead of being skipped.
                    XmlAnyDefinition def = loadXmlFromStream(source, in, encoding);
                    if (def != null){
                        // Each definition records its own resource URL, so documents found under
                        // the same relative source can be told apart.
                        def.location = Utility.intern(url.toString());
                        definitions.add(def);
                    }
                }
                
            } catch (IOException e) {
                // Only failures to open a resource land here. The document is skipped and the loop
                // goes on with the next URL.
                if ( shouldLog(Level.WARNING) )
                    Trace.logWarning(Utility.FrameworkLogger, XmlAnyDefinition.class, 
                            "loadXmlsFromLocation", "oracle.adfmf.resource.SharedErrorBundle", 
                            "ADF-MF-10052", new Object[] {
                            source });
            } finally {
                // Runs after both success and failure, so every opened stream is closed before the
                // next URL is read.
                Utility.closeSilently(in);
            }
        }

        return definitions;
    }
    /**
     * Loads a single XML document, first as a resource and then from disk.
     * If the document cannot be found, {@link #EMPTY_XML_ANY_DEFINITION} is
     * returned. To load all documents found for a location call
     * {@link #loadXmlsFromLocation(java.lang.String, java.lang.String)}.
     *
     * @param source XML file name and location in the application.
     * 
     * @param encoding The encoding used in the XML file.
     * 
     * @return XML definition represented as XmlAnyDefiniton object.
     * @see #loadXmlsFromLocation(java.lang.String, java.lang.String)
     */    
    public static XmlAnyDefinition loadXmlFromLocation(String source,
                                                              String encoding) {

        InputStream in = Utility.getResourceAsStream(source);
        if (in == null){            
            if ( shouldLog(Level.FINEST) )
                Trace.log(Utility.FrameworkLogger, Level.FINEST, XmlAnyDefinition.class, 
                        "loadXmlFromLocation",
                        "Attempting to load from: {0}", new Object[] {source
                        });
            // Only fall back to reading from disk if the file exists.
            if (new File(source).exists() == false){                   
                if ( shouldLog(Level.FINEST) )
                    Trace.log(Utility.FrameworkLogger, Level.FINEST, XmlAnyDefinition.class, 
                            "loadXmlFromLocation",
                            "XML document DOES NOT exist at {0}, using default empty document", new Object[] {source});
                // This is one shared static instance. Callers must not add children or attributes
                // to it, because every missing document returns this same object.
                return EMPTY_XML_ANY_DEFINITION;
            }
            
            try {
                in = Utility.getResourceAsStreamFromDisk(source);
            } catch (FileNotFoundException e){
                if ( shouldLog(Level.WARNING) )
                    Trace.logWarning(Utility.FrameworkLogger, XmlAnyDefinition.class, 
                            "loadXmlFromLocation", 
                            "oracle.adfmf.resource.SharedErrorBundle", "ADF-MF-10052", new Object [] { source});                
                return EMPTY_XML_ANY_DEFINITION;
            }
        }
        if ( shouldLog(Level.FINEST) )
            Trace.log(Utility.FrameworkLogger, Level.FINEST, XmlAnyDefinition.class, 
                    "loadXmlFromLocation", 
                    "InputStream for ''{0}'' is {1}", 
                    new Object[]{source, in});

            XmlAnyDefinition definition = null;
            try {
                definition = loadXmlFromStream(source, in, encoding);
                if (definition != null)
                    definition.location = Utility.intern(source);
            } finally {
                // The stream is closed even when parsing throws. The AdfException then still
                // reaches the caller.
                Utility.closeSilently(in);
            }

        return definition;
    } 

    /** Loads an XML definition from the given <code>InputStream</code>.
     * Any failure is logged and rethrown as an <code>AdfException</code>.
     * @param source location used in the error message
     * @param in 
     * @param encoding 
     * @return Definition of root XML (aka metamodel)
     * @see #loadXmlFromLocation
     */
    public static XmlAnyDefinition loadXmlFromStream(String source, 
                                                      InputStream in, 
                                                      String encoding) {
        XmlAnyDefinition definition = null;        
        Throwable error = null;
        try {
                definition = (XmlAnyDefinition) KXmlUtil.getInstance().
                             loadFromXml(in, XmlAnyDefinition.class, 
                                         encoding);
                if (shouldLog(Level.FINEST))
                    Trace.log(Utility.FrameworkLogger, Level.FINEST, 
                              XmlAnyDefinition.class, 
                              "loadXmlFromLocation","Loaded: {0}", new Object[] 
                              {definition});
        } catch (Throwable t) {
                error = t;
                // This logs through the logger directly rather than shouldLog, but SEVERE is above
                // INFO, so the result is the same.
                if (Utility.FrameworkLogger.isLoggable(Level.SEVERE)) {
                    Trace.logSevere(Utility.FrameworkLogger, XmlAnyDefinition.class,
                                    "loadXmlFromStream", "oracle.adfmf.resource.SharedErrorBundle",
                                    "ADF-MF-10053", new Object[] { source });
                }
                throw new AdfException(error, "ERROR");
        }
        return definition;
    } 
    
    /**
     * Loads an XML definition from the given <code>InputStream</code>
     * without any logging or error wrapping.
     *
     * @param in 
     * @param encoding 
     * @return XmlAnyDefinition
     */
    static final XmlAnyDefinition loadXmlFromStream(InputStream in, 
                                                    String encoding) {
        XmlAnyDefinition definition = 
            (XmlAnyDefinition) KXmlUtil.getInstance().loadFromXml(in, 
                                                          XmlAnyDefinition.class, 
                                                          encoding);
        return definition;
    } 

    /**
     * Loads an XML definition from the current position of the parser.
     *
     * @param parser 
     * @return XmlAnyDefinition
     */
    static final XmlAnyDefinition loadFromXml(XmlPullParser parser) {
        if (shouldLog(Level.FINEST))
            Trace.log(Utility.FrameworkLogger, Level.FINEST, 
                              XmlAnyDefinition.class, 
                              "loadFromXml","Loading XML ....");
        XmlAnyDefinition definition = (XmlAnyDefinition) KXmlUtil.getInstance().loadFromXml(parser,XmlAnyDefinition.class);
        return definition;
    } 

    /**
     * Constructor.
     */
    public XmlAnyDefinition() {
        super();
    }

    /**
     * Constructor.
     * @param parser definition which provides the XML information.
     */
    public XmlAnyDefinition(XmlAnyDefinition parser) {
        this(parser, null, null);
    }

    /**
     * Constructor.
     * @param xlmAnyDefinition definition which provides the XML information.
     * @param definedAttributes Specifiy the attribute supported and understood
     *        by the derived implementaion. If the definition contains
     *        attributes which cannot be mapped properly, an error is logged.
     * @param definedChildren Specifiy the children supported and understood
     *        by the derived implementaion. If the definition contains
     *        children XML elements which cannot be mapped properly, an error
     *        is logged.
     */
    public XmlAnyDefinition(XmlAnyDefinition xlmAnyDefinition, 
                            String[] definedAttributes, 
                            String[] definedChildren) {
        super();
        if (xlmAnyDefinition != null) {
            // Reject an element named like this class with the
            // "Definition" suffix.
            String definedClassName = getClass().getName();
            
            // getClass() gives the runtime subclass, so each subclass is checked against its own
            // fully qualified name plus "Definition". The check ignores case.
            if ((definedClassName + "Definition").equalsIgnoreCase(xlmAnyDefinition.name)) {
                String msg = Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle", 
                                                       "ADF-MF-10055",
                                                       definedClassName,
                                                       xlmAnyDefinition.name);
                throw new ClassCastException(msg);
            }

            // Validate the attributes and children. This will
            // log a message if there are any unexpected children/attributes.
            if (definedAttributes != null) 
                validateAttributes(definedAttributes);

            if (definedChildren != null) 
                validateChildren(definedChildren);

            // Set the XML content
            this.namespace = Utility.intern(xlmAnyDefinition.namespace); 
            this.name = Utility.intern(xlmAnyDefinition.name); 
            // The attribute map and child list are taken over by reference, not copied. A change
            // made through either definition is seen by the other.
            this.attributes = xlmAnyDefinition.attributes;
            // This replaces the list created by the field initializer. Because the lists are
            // shared, addChild on the new object also adds to the source.
            this.children = xlmAnyDefinition.children;
            this.location = Utility.intern(xlmAnyDefinition.location); 
            this.text = Utility.intern(xlmAnyDefinition.text); 
        }
    }
    
    public void accept(Visitor v) {
        // The visitor maps this generic element to a typed definition. Elements it cannot map are
        // logged and not visited.
        XmlAnyDefinition derived = v.getDerivedTypeFromElementName(this);
        if (derived != null) {
            derived.accept(v);
        } else if (Utility.FrameworkLogger.isLoggable(Level.WARNING)) {
            Trace.logWarning(Utility.FrameworkLogger, XmlAnyDefinition.class,
                    "accept", "oracle.adfmf.resource.SharedInfoBundle", "ADF-MF-40014", new Object[] {name });
        }
    }
    
    public Object clone() {
        XmlAnyDefinition _clone = new XmlAnyDefinition(this);
        // The copy constructor shares the map and the list, so both are copied here. Adding or
        // removing entries on the clone then leaves the original's map and list unchanged.
        if (attributes != null)
            _clone.attributes = (HashMap) attributes.clone();
        _clone.children = (List)((ArrayList)children).clone();
        for (int i = 0; i < _clone.children.size(); i++) {
            XmlAnyDefinition child = _clone.children.get(i);
            _clone.children.set(i, (XmlAnyDefinition) child.clone());
        }        
        return _clone;
    }
   
    
    /**
     * Implementation of the <code>KXmlParsableElement</code> interface. The
     * method takes the attributes from the XML parser and stores them
     * in our internal attribute data structure. All attributes are stored
     * as strings.
     * @param parser Provides access to the current element, therefore all
     *               associated attributes.
     * @see #parseText
     * @see #parseChild
     */
    public void parseAttributes(XmlPullParser parser) {
        // Process the construct itself.
        namespace = Utility.intern(parser.getNamespace());
        name = Utility.intern(parser.getName());
        if (shouldLog(Level.FINEST))
            Trace.log(Utility.FrameworkLogger, Level.FINEST, getClass(), 
                      "parseAttributes",
                  "Parsing attributes for {0}.{1}", new Object[] {namespace, 
                  name});

        // Process all the attributes for the current element.
        int size = parser.getAttributeCount();
        if (size > 0) {

            // Sized above the attribute count to avoid rehashing at the
            // default load factor of 0.75.
            attributes = new HashMap((int)(size * 1.35));
        
            for (int i = 0; i < size; i++) {
                AttributeInfo info = new AttributeInfo();
                info.setNamespace(Utility.intern(parser.getAttributeNamespace(i)));
                info.setName(Utility.intern(parser.getAttributeName(i)));
                info.setType(Utility.intern(parser.getAttributeType(i)));
                // Values are stored as Strings. The typed getters below cast back to String.
                attributes.put(info, Utility.intern(parser.getAttributeValue(i)));
            }
        }       
    }

    /**
     * Implementation of the <code>KXmlParsableElement</code> interface. The
     * method takes the CDATA section from the XML parser. Optionally one
     * can overwrite this section to be able to apply certain filtering and
     * normalizing operations.
     * @param parser Provides access to the current element, therefore all
     *               associated CDATA contents.
     * @see #parseAttributes
     * @see #parseText
     */
    public void parseText(XmlPullParser parser) {
        // Each call replaces the earlier text, so if several text sections are delivered, only the
        // last is kept.
        text = Utility.intern(parser.getText());
    }

    /**
     * Implementation of the <code>KXmlParsableElement</code> interface. Allows
     * handling of nested XMLs.
     * @param parser Provides access to the current element, therefore all
     *               contents for the nested XMLs.
     * @see #parseAttributes
     * @see #parseText
     */
    public void parseChild(XmlPullParser parser) {
        if (shouldLog(Level.FINEST))
            Trace.log(Utility.FrameworkLogger, Level.FINEST, getClass(), 
                  "Parsing children for {0}.{1}", new Object[] {namespace, name});
        // Nested elements are parsed recursively from the parser's current position and appended
        // in document order.
        XmlAnyDefinition definition = 
            XmlAnyDefinition.loadFromXml(parser);
        addChild(definition);
    }


    /**
     *
     * This methods adds a new child the list of children. No error or null
     * checking is done on the argument.
     *
     * @param xml XmlAnyDefinition to add to the child list.
     */
    public void addChild(XmlAnyDefinition xml) {
        // A null child is accepted here. The name lookups would then throw when they read its
        // name.
        children.add(xml);
    }
    
    /** 
     * This method registers an attribute with the specified information.
     * Typically this is used by the framework after parsing XML content.
     * Attributes are stored in its native from. 
     * No error or null checking is done on the arguments.
     * @param attributeInfo Information about the attribute, which needs to be stored
     * @param attributeValue Value for the attribute
     */
    protected void addAttribute(AttributeInfo attributeInfo, Object attributeValue) {
        if (attributes == null) {
            // The map is created only on first use, so elements without attributes keep it null.
            attributes = new HashMap(3);
        }
        attributes.put(attributeInfo, attributeValue);
    }
   
   /**
     * This method returns the name of the XML construct represented as 
     * <code>XmlAnyDefinition</code> object. The name is stored as the root
     * tag name.
     * @return <code>String</code> which represents the name of the XML
     * construct.
     */
    public String getElementName() {
        return name;
    }

    protected void setElementName(String name) {
        this.name = Utility.intern(name);
    }

    /**
     * Allows for iteration over all the children contained with in the 
     * node.
     * @return List of children
     */
    public List getChildren() {
        // This returns the live list; changes to it change this node.
        return this.children;
    }

    public List<XmlAnyDefinition> getKids() {
        return this.children;
    }

     /**
     * Allows us to get back the place this node was loaded from.
     * @return String
     */
    public String getLocation() {
        return this.location;
    }

     /**
     * Allow us to set back the place this node was loaded from.
     * @param loc 
     */
    protected void setLocation(String loc) {
        this.location = loc;
    }

    /**
     * This method returns an object with the attribute information. This
     * provides access to the name and namespace of the attribute. Names are
     * compared ignoring case.
     *
     * @param attributeName Name of the attribute. If <code>null</code>, an
     * attribute without a name is looked up.
     *
     * @return AttributeInfo instance that contains the namespace and name of the attribute.
     * If not attribue is found the method returns null.
     */
    public AttributeInfo getAttributeDetailInformation(String attributeName) {
       AttributeInfo attributeInfo = null;
       if (attributes != null) {
            if (attributes != null) {
                Set<AttributeInfo> attributeSet = attributes.keySet();
                // This is a linear scan over the keys, matching on name only and ignoring case and
                // namespace. If two attributes differ only in case or namespace, which one is
                // returned depends on HashMap iteration order.
                for (AttributeInfo entry : attributeSet) {
                    if (entry.getName() != null) {
                        if (entry.getName().equalsIgnoreCase(attributeName)){
                            attributeInfo = entry;
                            break;
                        }
                    }
                    else if (attributeName == null) {
                        attributeInfo = entry;
                        break;
                    }
                }
            }
        }
        return attributeInfo;
    }

    /**
     * This method returns the value for the specified attribute
     * from an XML element. No error or null
     * checking is done on the argument.
     * @param attributeName Name of the attribute.
     * @return object for the specified attribute.
     */
    public Object getAttributeValue(String attributeName) {
        
        Object value = null;
        AttributeInfo attributeInfo = getAttributeDetailInformation(attributeName);
        if (attributeInfo != null) {
            value = attributes.get(attributeInfo);
        }
        
        return value;
    }
    
    /**
     * This method returns the value for the specified attribute
     * from an XML element. No error or null
     * checking is done on the argument.
     * @param attributeInfo - AttributeInfo instance
     * @return object for the specified attribute.
     */
    protected Object getAttributeValue(AttributeInfo attributeInfo) {
              
        Object value = null;
        if (attributeInfo != null) {
            if (attributes != null)
                value =  attributes.get(attributeInfo);
        }
        
        return value;
    }

    /**
     * API to get the value of boolean attributes. The attribute name 'attribute'
     * is used to search for a boolean attribute from its XML construct. No null checking 
     * is done.
     * @param attributeName Name of the attribute.
     * @return Boolean value for the attribute. If the attribute is not defined or can't be
     *    found the method returns <code>false</code>.
     */
    public boolean getAttributeBooleanValue(String attributeName) {
        
        return getAttributeBooleanValue(attributeName, false);
    }

    /**
     * API to get the value of boolean attributes. The attribute name 'attribute'
     * is used to search for a boolean attribute from its XML construct. No null checking 
     * is done.
     * @param attributeName Name of the attribute.
     * @param defaultValue This value is returned if the specified attribute cannot be
     *        found.
     * @return Boolean value for the attribute. If the attribute is not defined or can't be
     *    found the method returns <code>defaultValue</code>.
     */
    
    public boolean getAttributeBooleanValue(String attributeName, boolean defaultValue) {
        
        AttributeInfo attributeInfo = getAttributeDetailInformation(attributeName);
        if (attributeInfo != null) {
            // The stored value is cast to String. A non-String value placed through addAttribute
            // or setAttributeValue throws ClassCastException here.
            return Utility.stringToBool((String) attributes.get(attributeInfo), defaultValue);
        }
        return defaultValue;
    }
    /**
     * API to get the value of integer attributes. The attribute name mechanism
     * is used to search for an integer attribute from its XML construct. No 
     * error checking is done. The method assumes simply that all the strings
     * represent valid integers.
     * @param attributeName Name of the attribute.
     * @return int value for the attribute. If the attribute is not defined or 
     * cannot be found an <code>AdfException</code> is thrown. If the String
     * cannot be converted to a valid int, a runtime exception occurs.
     *
     */
    public int getAttributeIntegerValue(String attributeName) {
        
        AttributeInfo attributeInfo = getAttributeDetailInformation(attributeName);
        if (attributeInfo == null) 
            throw new AdfException("ERROR",    "oracle.adfmf.resource.SharedErrorBundle",
                               "ADF-MF-10054", new Object[] { attributeName });
        
        // A value that is not a plain base-10 integer throws NumberFormatException. Example: "42"
        // gives 42, while " 42" and "4.2" throw, and so does an attribute present with a null
        // value.
        return Integer.parseInt((String) attributes.get(attributeInfo), 10);
    }

    /**
     * API to get the value of integer attributes. The attribute name mechanism
     * is used to search for a integer attribute from its XML construct. No 
     * error checking is done. The method assumes simply that all the strings
     * represent valid integers.
     * @param attributeName Name of the attribute.
     * @param defaultValue This value is returned if the specified attribute cannot be
     *        found.
     * @return int value for the attribute. If the attribute is not defined or 
     * cannot be found the "defaultValue" is used.
     */
    public int getAttributeIntegerValue(String attributeName, int defaultValue) {
        
        AttributeInfo attributeInfo = getAttributeDetailInformation(attributeName);
        if (attributeInfo == null) 
            return defaultValue;
        // The default is used only when the attribute is absent. A present but malformed value
        // still throws NumberFormatException.
        return Integer.parseInt((String) attributes.get(attributeInfo), 10);
    }

    /**
     * API to get the value of String attributes. The attribute name mechanism
     * is used to search for a String attribute from its XML construct.
     * @param attributeName Name of the attribute.
     * @return String of the attribute. If the attribute is not defined or 
     * cannot be found, this method returns <code>null</code>. 
     * <p>
     * WARNING: Please note - if the attrbute is defined to return a non-String
     * value, the toString() is used. Calling methods must be aware that
     * performance penalties might occur.
     */
    public String getAttributeStringValue(String attributeName) {

        return getAttributeStringValue(attributeName, null);
    }

    /**
     * API to get the value of String attributes. The attribute name mechanism
     * is used to search for a String attribute from its XML construct.
     * @param attributeName Name of the attribute.
     * @param defaultValue This value is returned if the specified attribute cannot be
     *        found.
     * @return String of the attribute. If the attribute is not defined or 
     * cannot be found, the "defaultValue" is used. 
     * <p>
     * WARNING: Please note - if the attrbute is defined to return a non-String
     * value, the toString() is used. Calling methods must be aware that
     * performance penalties might occur.
     */
    public String getAttributeStringValue(String attributeName,
                                           String defaultValue) {

        String attributeValue = defaultValue;
        AttributeInfo attributeInfo = getAttributeDetailInformation(attributeName);
        if (attributeInfo != null) {
            Object _value = attributes.get(attributeInfo);
            // An attribute that exists but holds null yields defaultValue, the same as a missing
            // attribute.
            if (_value != null) {
                if (_value instanceof String) {
                    attributeValue = (String) _value;
                } else {
                    attributeValue = _value.toString();
                }
            }
        }
        
        return attributeValue;
    }

    /**
     *
     * This methods finds the first child which matches the name that is 
     * provided. The comparison ignores case.
     *
     * @param childName 
     * @return XmlAnyDefinition or <code>null</code> if not found
     */
    public XmlAnyDefinition getChildDefinition(String childName) {

        XmlAnyDefinition retVal = null;
        for (XmlAnyDefinition child : children) {
            // Calling equalsIgnoreCase on childName means a null childName throws as soon as there
            // is a child. A child with a null name never matches.
            if (childName.equalsIgnoreCase(child.name)) {
                retVal = child;
                break;
            }      
        }
        return retVal;
    }

    /**
     *
     * This is a quick access for the Nth child in the list 
     *
     * @param index 
     * @return XmlAnyDefinition or <code>null</code> if not found
     */
    public XmlAnyDefinition getChildDefinition(int index) {

        XmlAnyDefinition retVal = null;
        // Only the upper bound is checked, so a negative index reaches List.get and throws
        // IndexOutOfBoundsException.
        if (children != null && index < children.size())
            retVal = (XmlAnyDefinition) children.get(index);

        return retVal;
    }


    /*
     * Retrieves the child count 
     * by specifying a name and attribute and matching value. 
     *
     * @param childName 
     * @param attributeName 
     * @param attributeValue 
     * @return int 
     */
    public int getChildDefinitionCount(String childName,
                                        String attributeName,
                                        String attributeValue) {
        int count = 0;
        for (XmlAnyDefinition child : children) {
            if (childName.equalsIgnoreCase(child.name)) {
                String value = (String)child.getAttributeValue(attributeName);
                // A null attributeValue counts nothing. The attribute value is cast to String, so
                // a non-String value throws ClassCastException.
                if (attributeValue != null && attributeValue.equals(value)) {
                    count++;
                }
            }
        }
        return count;
    }
    
    /*
     * This method returns a <code>XmlAnyDefinition</code> object for the specified 
     * child. The child is specified by its element name as well as one
     * attribute/value pair (full match). If the child cannot be 
     * found, the return will be 'null'.
     *
     * @param childName The name of the child element, must not be <code>null</code>.
     * @param attributeName The name of the child's attribute label.
     * @param attributeValue The value of the child's attribute label; if 
     *      <code>null</code> nothing matches.
     * @return XmlAnyDefinition perhaps <code>null</code>
     */
    public XmlAnyDefinition getChildDefinition(String childName, String attributeName,
                                        String attributeValue) {
        for (XmlAnyDefinition child : children) {
            if (childName.equalsIgnoreCase(child.name)) {
                String value = (String)child.getAttributeValue(attributeName);
                if (attributeValue != null && attributeValue.equals(value)) {
                    return child;
                }
            }
        }
        
        return null;
    }
    
    public XmlAnyDefinition getChildDefinitionIncludes(String childName,
                                                    String attributeName,
                                                    String attributeValue) {
        for (XmlAnyDefinition child : children) {
            if (childName.equalsIgnoreCase(child.name)) {
                String value = (String)child.getAttributeValue(attributeName);
                // This is a case-sensitive substring test, not equality. Example: the value "a b
                // c" matches the attributeValue "b".
                if (attributeValue != null && value != null && value.indexOf(attributeValue) >= 0) {
                    return child;
                }
            }
        }
        
        return null;
    }
    
     /*
     * This method returns a list of <code>XmlAnyDefinition</code> objects for the
     * specified child. The child is specified by its element name as well as one
     * attribute/value pair (full match). If the child cannot be
     * found, the return will be a zero length List. If the attribute value is
     * <code>null</code>, nothing matches.
     *
     * @param childName The name of the child element, must not be <code>null</code>.
     * @param attributeName The name of the child's attribute label.
     * @param attributeValue The value of the child's attribute label.
     * @return List of <code>XmlAnyDefinition</code>, never <code>null</code>.
     */
    public List<XmlAnyDefinition> getChildDefinitions(String childName,
                                         String attributeName,
                                         String attributeValue) {

        List<XmlAnyDefinition> returnValue = new ArrayList<XmlAnyDefinition>();
        for (XmlAnyDefinition child : children) {
            if (childName.equalsIgnoreCase(child.name)) {
                String value = (String) child.getAttributeValue(attributeName);
                if (attributeValue != null && attributeValue.equals(value)) {
                    returnValue.add(child);
                }
            }
        }
        
        return returnValue;
    }

    
    /**
     * This method returns a <code>XmlAnyDefinition</code> object for the specified 
     * child. The child is specified by its element name as well as one
     * or multiple attribute/value pairs. Each attribute/value pair is handled independently
     * and this lookup will return as soon as a match if found. I.e. if the 
     * element matches and one fo the attribute matches and returned. If no 
     * match is found a null is returned.
     *
     * @param childName The name of the child element, must not be <code>null</code>.
     * @param _attributes Map which represents all attribute/value pair, which should be
     * checked.
     * @return Matched <code>XmlAnyDefinition</code> or 
     * <code>null</code>.
     */
    public XmlAnyDefinition getChildDefinition(String childName, Map _attributes) {

        // The keys are copied into a String array, so a map key that is not a String throws
        // ArrayStoreException. Pairs are tried in the map's key order.
        String[] attributeNames = (String[]) _attributes.keySet().toArray(new String[0]);
        for (XmlAnyDefinition child : children) {
            if (childName.equalsIgnoreCase(child.name)) {
                for (int i = 0; i < attributeNames.length; i++) {
                    String attributeValue = 
                        (String) child.getAttributeValue(attributeNames[i]);
                    String value = (String) _attributes.get(attributeNames[i]);
                    // A single matching pair is enough; the other pairs are not checked. A pair
                    // whose value is null never matches.
                    if (value != null && value.equals(attributeValue)) {
                        return child;
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * This method returns a list of <code>XmlAnyDefinition</code> objects for the 
     * specified children. The children are identified by their 
     * element name. If no
     * child can be found, the return will be a zero length List, never 
     * <code>null</code>.
     * 
     * @param childName The name of the child element, must not be<code>null</code>.
     * @return List of <code>XmlAnyDefinition</code>, perhaps empty, but never <code>
     *         null</code>. The Comparison of 'childName' - is done using String that
     * is equalsIgnoreCase( ).
     */
    public List getChildDefinitions(String childName) {
        return getChildDefinitions(childName, MATCH_EQUALS_IGNORE_CASE);
        

    }
    
    
    /**
     * This method returns a list of <code>XmlAnyDefinition</code> objects for the 
     * specified children. The children are identified by their 
     * element name. The matchMode defines how strictly we apply the starting string 
     * 
     * @param childName The name of the child element, must not be <code>null</code>.
     * @param matchMode - The mode we use in matching
     * @return List of <code>XmlAnyDefinition</code>, perhaps empty, but never <code>
     *         null</code>. Children whose name equals 'childName' ignoring case
     * are always included.
     */
    public List getChildDefinitions(String childName, int matchMode) {
        List returnValue = new ArrayList();
        
        for (XmlAnyDefinition child : children) {

            // The cases fall through on purpose, so every mode ends at the ignore-case test below.
            // MATCH_STARTS_WITH_IGNORE_CASE adds a child whose lower-cased name starts with the
            // lower-cased childName. MATCH_EQUALS still adds "item" when asked for "Item", because
            // the failed exact test falls through to the ignore-case test. Any other mode value
            // uses ignore-case equality only.
            switch (matchMode){
                case MATCH_STARTS_WITH_IGNORE_CASE:
                    // Compare both names in lower case
                    if (Utility.toLowerCase(child.name).startsWith(Utility.toLowerCase(childName))) {
                            returnValue.add(child);
                            // The continue skips the ignore-case test at the end of the loop, so a
                            // child matched here is added once, not twice.
                            continue;
                    } 
            case MATCH_EQUALS:
                
                    if (childName.equals(child.name)) {
                            returnValue.add(child);
                            continue;
                    } 
                
                
            }
            if (childName.equalsIgnoreCase(child.name)) {

                returnValue.add(child);                
            }
        }
        return returnValue;
    }
    


    /**
     * This method returns a list of <code>XmlAnyDefinition</code> objects for the 
     * specified children. The children are specified by their 
     * element name as well as one or multiple attribute/value pairs. Each 
     * attribute/value pair is handled independently; a child is added once
     * for every attribute/value pair it matches.
     * <blockquote>
     * Implementation specific details: 
     * <ol>
     * <li>This call is slow for larged data sets. Only use this call if necessary. </li>
     * <li>No full matching over all attribute/value pairs is done.</li>
     * </ol>
     * </blockquote>
     *
     * @param childName The name of the child element, must not be <code>null</code>.
     * @param _attributes Map which represents all attribute/value pair, which 
     * should be checked.
     * @return List of matched <code>XmlAnyDefinition</code>, never
     * <code>null</code>.
     */
    public List getChildDefinitions(String childName, Map _attributes) {

        List returnValue = new ArrayList();
        // Keys must be Strings, as in the single-child variant.
        String[] attributeNames = (String[]) _attributes.keySet().toArray(new String[0]);
        for (XmlAnyDefinition child : children) {
            if (childName.equalsIgnoreCase(child.name)) {
                for (int i = 0; i < attributeNames.length; i++) {
                    String attributeValue = (String) 
                           child.getAttributeValue(attributeNames[i]);
                    String value = (String) _attributes.get(attributeNames[i]);
                    // There is no break, so a child is added once for each pair it matches.
                    // Example: a child matching both pairs of a two-entry map appears twice in the
                    // result.
                    if (value != null && value.equals(attributeValue)) {
                        returnValue.add(child);
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * This method returns the custom property value string of an 
     * <code>AttributeDefinition</code> or <code>AccessorAttributeDefinition</code>
     * which matching the given custom property key. For any other
     * definition an empty string is returned.
     *
     * @param customPropertyKey key of the custom property value to return
     * @return the custom property value
     */
    public String getCustomProperty(String customPropertyKey) { 
        // Definitions that are neither AttributeDefinition nor AccessorAttributeDefinition return
        // "" here.
        String returnValue = "";
        if (this instanceof AttributeDefinition) {
            returnValue = 
                ((AttributeDefinition)this).getCustomPropertyValue(customPropertyKey);
        } 
        else if (this instanceof AccessorAttributeDefinition) {
            returnValue = 
                ((AccessorAttributeDefinition)this).getCustomPropertyValue(customPropertyKey);
        }
        return returnValue;
    }

    /**
     * This method returns the minOccurs custom property value for a Definitioned 
     * XmlAnyDefinition.  If no such custom property exists, 
     * 1 is returned by default.
     *
     * @return an Integer representing minimum number of times that this 
     * definitioned object is required.
     */
    public int getMinOccursCustomPropertyValue() {
        // The default of 1 is kept when the minOccurs custom property is empty.
        Integer returnValue = new Integer(MIN_OCCURS_DEFAULT_VALUE);
        String minOccursValue = getCustomProperty("minOccurs");
        if (!Utility.isEmpty(minOccursValue)) {
            returnValue = 
                (Integer)Utility.coerceToType(minOccursValue, 
                                               Integer.class);
        }
        return returnValue;
    }
    
    /**
     * This method return the value of the text section of a 
     *  XmlAnyDefinition element, or <code>null</code> if there is none.
     * @return String
     */
    public String getText() {
        return this.text;
    }
    
    /**
     * This method merges the children of the passed in object with the children of this object
     *
     * @param parser definition whose children are added
     */
    public void mergeChildren( XmlAnyDefinition parser){
        // Merging a node with itself, or with a node that shares the same list, would add to the
        // list while iterating it. The ArrayList iterator would then throw
        // ConcurrentModificationException.
        if (children == parser.children) {
            return;
        }
        // The children are added as the same instances, not copies, so afterwards both nodes hold
        // the same child objects.
        for (XmlAnyDefinition child : parser.children) {
            addChild(child);
        }
    }
        

    /**
     * This method allows to change the value of an attribute. If the attribute
     * cannot be found, this method does not add a new one. No null checking is
     * done for the argument.
     *
     * @param attributeName Name of the attribute.
     *
     */
    public void setAttributeValue(String attributeName, Object value) {

        AttributeInfo attributeInfo = getAttributeDetailInformation(attributeName);
        // The existing key is reused, so the attribute keeps its original name casing, namespace
        // and type. Only the value changes.
        if (attributeInfo != null)
            attributes.put(attributeInfo, value);
    } 



    /**
     * This method provides a debug string representation of the entire 
     * <code>XmlAnyDefinition</code> incl its attributes, children and optionally 
     * CDATA section. This
     * allows checking if the properly loaded the XML content.
     * @return String which represents the object
     */
    public String toString() {
        return dumpXmlAnyDefinition(INDENT_STRING);
    }


    /**
     * This method provides a debug string representation of the entire 
     * <code>XmlAnyDefinition</code> incl its attributes, children and optionally 
     * CDATA section. In comparision to the <code>toString<code> method, this
     * methods provides a nice, formated, human readable output (e.g. sorted).
     * @return String which represents the object
     */
    public String prettyPrint() {
        return dumpXmlAnyDefinition(true, INDENT_STRING);
    }

    /**
     * This method provides a debug string representation of the entire 
     * <code>XmlAnyDefinition</code> incl its attributes, children and optionally 
     * CDATA section. This
     * allows checking if the properly loaded the XML content.
     * @param indent used when person prints out these structures.
     * @return String which represents the object
     */
    public String dumpXmlAnyDefinition(String indent){
        return dumpXmlAnyDefinition(false, indent);
    }
    /**
     * This method is used to dump out an XmlAnyDefinition object as a String. 
     * It is called from both the toString and pretty print methods.
     * @param prettyPrintIt - If you want to pretty print it
     * @param indent  user for readability when printing out these nodes
     * @return String representation of the definition.
     */
    private String dumpXmlAnyDefinition(boolean prettyPrintIt, String indent) {  
        // Each nesting level adds INDENT_STRING. Example: a root printed at three spaces prints
        // its children at six and grandchildren at nine.
        String newIndent = indent + INDENT_STRING;
        String parser = "";
        parser += NEW_LINE;
        parser += indent + ((namespace != null ? namespace + "." : "") + name) + "{";
        parser += dumpAttributes(prettyPrintIt, newIndent);
        parser += dumpText(newIndent);
        parser += dumpChildren(prettyPrintIt, newIndent);
        // Everything is built by string concatenation, recursively over the whole tree. Cost grows
        // with tree size, so this is meant for debugging output only.
        parser += (indent + "}" + NEW_LINE);
        return parser;
    }

    /**
     * Get the attribute names information for this element. 
     * 
     * @return Names of attributes, always non null.
     * 
     */
    public Set<AttributeInfo> getAttributeNames() {
        
        Set<AttributeInfo> returnValue = null;
        if(attributes!= null) {
            // This returns the live key view. Removing from it removes attributes from this
            // element. The empty set returned otherwise is immutable.
            returnValue = attributes.keySet();
        }
        else {
            //never null, if empty return an empty set
            returnValue = Collections.emptySet();
        }
        
        return returnValue;
        
    }

    /**
     * This method reports back any attributes which have been parsed but not processed
     * correctly by the developer. Typically this is an indiciation of an unexpected value
     * which has not been accounted for in the parser. It is possible that the XML itself
     * does not match the specification as well.
     *
     * @param allowAttributes Names of attributes supported by the derived object. 
     * No null check is performed.
     * @return boolean true if no unrecognized attributes remain, else false
     */
    protected boolean validateAttributes(String[] allowAttributes) {

        List attributeNames = null;
        if(attributes!= null) {
            // Copied so the removals below leave the attribute map untouched.
            attributeNames = new ArrayList(attributes.keySet());
        }
        else {
            //never null, if empty use an empty list
            attributeNames = Collections.emptyList();
        }
        
        for (int i = 0; i < allowAttributes.length; i++) {
            attributeNames.remove(allowAttributes[i]);
        }
        if (Utility.FrameworkLogger.isLoggable(Level.SEVERE) &&
            attributeNames.size() > 0) {
            StringBuilder message = new StringBuilder("Unrecongnized attributes: ");
            for (int i = 0; i < attributeNames.size(); i++) {
                if (i > 0)
                    message.append(", ");
                message.append(attributeNames.get(i));
            }
          
            Trace.logSevere(Utility.FrameworkLogger, XmlAnyDefinition.class,
                             "validateAttributes",
                             "oracle.adfmf.resource.SharedErrorBundle", "ADF-MF-10050",
                             new Object[] {
                             message.toString() });
        }
         
        return attributeNames.size() == 0 ? true: false;
    }


    /**
     * This method reports back any children which have been parsed but not processed
     * correctly by the developer. Typically this is an indiciation of an unexpected value
     * which has not been accounted for in the parser. It is possible that the XML itself
     * does not match the specification as well.
     *
     * @param allowChildren Names of children  supported by the derived object. 
     * No null check is performed.
     * @return boolean true if no unrecognized children remain, else false
     */
    protected boolean validateChildren(String[] allowChildren) {

        List childNames = new ArrayList(children.size());
        for (XmlAnyDefinition child : children) {
            // Duplicate element names are listed once, so each unexpected name is reported a
            // single time.
            if (childNames.contains(child.name) == false) {
                childNames.add(child.name);
            }
        }

        for (int i = 0; i < allowChildren.length; i++) {
            // List.remove uses equals, so this check is case-sensitive, unlike the ignore-case
            // child lookups.
            childNames.remove(allowChildren[i]);
        }
        if (Utility.FrameworkLogger.isLoggable(Level.SEVERE) &&
            childNames.size() > 0) {
            StringBuilder message = new StringBuilder("Unrecongnized children: ");
            for (int i = 0; i < childNames.size(); i++) {
                if (i > 0)
                    message.append(", ");
                message.append( childNames.get(i));
            }

            Trace.logSevere(Utility.FrameworkLogger, XmlAnyDefinition.class,
                             "validateChildren",
                             "oracle.adfmf.resource.SharedErrorBundle", "ADF-MF-10051",
                             new Object[] {
                             message });
        }

        return childNames.size() == 0 ? true: false;
    }

    /**
     * This method returns a String representation of the available 
     * attributes in this XML object.
     * 
     * @param pretty sort the attributes by name
     * @param indent - What to append to the front of each line
     * @return <code>String</code> representation of the attributes
     */
    
    private String dumpAttributes(boolean pretty, String indent) {
        String returnValue = "";
        Set<AttributeInfo> attributeNames = null;
        if(attributes!= null) {
            attributeNames = attributes.keySet();
        }
        else {
            //never null, if empty return an empty set
            attributeNames = Collections.emptySet();
        }
        
        // The sort works on this copy. Unsorted output follows HashMap iteration order, which can
        // differ between runs.
        List<AttributeInfo> list = new ArrayList<AttributeInfo>(attributeNames);
        
        // Pretty print the keys in a sorted order.
        if (pretty)
            Collections.sort(list, new AttributeInfoComparator());
        
        Iterator<AttributeInfo> attrList = list.iterator();

        for (; attrList.hasNext();) {
            AttributeInfo name = (AttributeInfo)attrList.next();
            returnValue += NEW_LINE;
            returnValue += indent;
            returnValue += "Attribute: " + name.getNamespace() + "." + name.getName() 
                    + " = " + attributes.get(name);
        }
        
        // If no attribute lines were written, returnValue is empty and the placeholder line is
        // printed instead.
        return returnValue + (returnValue.length() > 1 ? NEW_LINE: NEW_LINE + indent + "** no attributes defined **" + NEW_LINE);
    }
    
    /**
     * This method returns a String representation of the available 
     * text section in this XML object.
     * @param indent - What to append to the front of each line
     * @return <code>String</code> representation of the text section
     */
    private String dumpText(String indent) {
        return NEW_LINE + indent + "Text: " + text + NEW_LINE;
    }

    /**
     * This method returns a String representation of the available 
     * children in this XML object.
     * 
     * @param pretty sort the children by id or name
     * @param indent - What to append to the front of each line
     * @return String representation of the children
     */
    private String dumpChildren(boolean pretty, String indent) {
        String returnValue = "";
        
        // The sort works on a copy, so pretty printing never reorders the real child list.
        List tempList = new ArrayList(children);
        // Pretty print the children in a sorted order.
        if (pretty)
            Collections.sort(tempList, new XmlAnyDefinitionComparator());
        Iterator list = tempList.iterator();
       
        for (; list.hasNext();) {
            returnValue += ((XmlAnyDefinition) list.next()).dumpXmlAnyDefinition(pretty, indent);
        }
        return returnValue;
    
    }

    /**
     * Check to see if we should log these messages.
     * 
     * @param level 
     * @return true if the level is at least DEBUG_XML_PARSING and loggable.
     */
    private static boolean shouldLog(Level level)
    {
        // DEBUG_XML_PARSING is INFO, so a level below it is never logged here, even if the logger
        // is set finer. With the current value, every FINEST trace in this class is skipped.
        if ( ((level.intValue() >= DEBUG_XML_PARSING)) && Utility.FrameworkLogger.isLoggable(level))
            return true;
            
        else
            return false;
    }
  

 /**
 * This is internal simple implementation of an definition comparator. Different
 * XML constructs contain different unique identifiers. The idea here is
 * sort all XmlAnyDefinition nodes by the attribute 'id', or 'name' if no
 * 'id' is present.
 *
 * @see XmlAnyDefinition#prettyPrint() 
 */
static class XmlAnyDefinitionComparator implements Comparator {

    /** Determines a String key from the given <code>Object</code>.
     * Determinantion is based on IDs, then names.
     */
    private String getName(Object obj) {

        String name = null;
        if (obj != null) {
            XmlAnyDefinition definition = (XmlAnyDefinition)obj;
            if (definition != null) {
                // The key is the "id" attribute, then "name", both looked up ignoring case. A
                // non-String value throws ClassCastException.
                name = (String)definition.getAttributeValue(XmlAnyDefinition.ID_ATTRIBUTE);
                if (name == null) {
                    name = (String)definition.getAttributeValue("name");
                }
                if (name != null) {
                    return name;
                }
            }
        }
        // Nodes with neither attribute get the empty key, so they sort before all others.
        return "";
    }

    /**
     * Compare function used for sorting the definitions by their key.
     */
    public int compare(Object obj1, Object obj2) {
        // String.compareTo is case-sensitive, so "B" sorts before "a".
        return (getName(obj1)).compareTo(getName(obj2));
    }
}
    
 /**
 * This is internal simple implementation of an comparator for the AttributeInfo.
 * It sorts AttributeInfo objects by their attribute name.
 */
static class AttributeInfoComparator implements Comparator {

    /** Determines a String key from the given <code>Object</code>.
     * Determinantion is based on names.
     */
    private String getName(Object obj) {

        if (obj != null) {
            AttributeInfo attributeInfo = (AttributeInfo)obj;
            if (attributeInfo != null) {
                if (attributeInfo.getName() != null)
                    return attributeInfo.getName();
            }
        }
        // Attributes without a name sort first under the empty key.
        return "";
    }

    /**
     * Compare function used for sorting the attributes by name.
     */
    public int compare(Object obj1, Object obj2) {
        // As with the definition comparator, the ordering is case-sensitive.
        return (getName(obj1)).compareTo(getName(obj2));
    }
}


}
