package com.oracle.determinations.interview.engine;

import com.oracle.determinations.compile.AssessorRulebase;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.ModelItem;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.RulebaseLoader;
import com.oracle.determinations.engine.exceptions.UnsupportedRulebaseVersionException;
import com.oracle.determinations.interview.engine.docgen.DocumentRegistry;
import com.oracle.determinations.interview.engine.docgen.DocumentTemplate;
import com.oracle.determinations.interview.engine.docgen.FontInfo;
import com.oracle.determinations.interview.engine.docgen.LocalDocumentSetXmlReader;
import com.oracle.determinations.interview.engine.exceptions.InvalidLocaleException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.LocalScreenOrderXmlReader;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderRegistry;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;
import com.oracle.determinations.interview.engine.screens.template.LocalScreenXmlLoader;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplateRegistry;
import com.oracle.determinations.upgrade.RulebaseUpgrader;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.contract.ModuleContract;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.CaseInsensitiveComparator;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLEventUtils;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances of this class represent an interview model - a collection of loaded resources
 * (screens, screen orders, documents, configuration, messages, resources and fonts) used to conduct
 * interviews against a loaded rulebase.
 */
public class InterviewRulebase {

  /**
   * File extension of screen files
   */
  public final static String SCREEN_FILE_EXT = ".exs";
  /**
   * Name of the mapping file in the rulebase
   */
  public static final String MAPPING_FILE_NAME = "rulebase-mapping.xml";
  private static final String INTERVIEW_THEME = "interview-theme/";
  private static final String CONFIG_PATH = INTERVIEW_THEME + "configuration/";
  private static final String MESSAGES_FILE_PREFIX = "messages.";
  // Resource files bundled with the interview theme
  private static final String RESOURCE_PATH = INTERVIEW_THEME + "resources/";
  private static final String IMAGES_DIR = "images/";
  
  // Configuration and fonts for BI Publisher templates
  private static final String BIP_FONTS_CONFIGURATION = "templates/fonts/fonts.xml";
  private static final String BIP_FONTS_PATH = "templates/fonts/";
  private static final String BIP_FONT_EXT = ".ttf";

  // Attributes in screen xml files
  private static final String XmlRootEl = "interactive-components";
  private static final String XmlCheckpointOnInterviewSubmit = "checkpoint-on-interview-submit";
  private static final String XmlIgnoreStaleCheckpointData = "ignore-stale-checkpoint-data";
  private static final String XmlIgnoreInvalidSeedData = "ignore-invalid-seed-data";
  private static final QName XmlQLang = QName.valueOf("{http://www.w3.org/XML/1998/namespace}lang");
  private static final QName XmlQDisableInterviewFence = QName.valueOf( "disable-interview-fence" );
  private static final QName XmlQSupportsCheckpoints = QName.valueOf( "connection-supports-checkpoints" );
  private static final QName XmlQRefreshDataResume = QName.valueOf( "refresh-seed-data-resume" );
  private static final QName XmlQFormToRTFUseTemplateLocale = QName.valueOf( "form-to-rtf-use-template-locale" );
  private static final QName XmlQFormToPDFUseTemplateLocale = QName.valueOf( "form-to-pdf-use-template-locale" );
  private static final QName XmlQFormToExcelUseTemplateLocale = QName.valueOf( "form-to-excel-use-template-locale" );

  private final static Logger logger =
      LogManager.getLogger( InterviewRulebase.class );

  private static final Pattern htmlRegex = Pattern.compile("<([a-z][a-z0-9]*)");
  private static final String HTML_TAG_WHITELIST= "a;abbr;acronym;b;bdo;big;blockquote;br;caption;cite;code;col;colgroup;dd;del;dfn;div;dl;dt;em;h1;h2;h3;h4;h5;h6;hr;i;img;kbd;li;ol;p;pre;q;s;samp;small;span;strike;strong;sub;sup;table;tbody;td;tfoot;th;thead;tr;tt;u;ul;var";
  /**
   * Tag names are split on ";" into a set.
   */
  private static final Set<String> htmlTagWhiteList = new HashSet<String>(Arrays.asList(StringUtils.split(HTML_TAG_WHITELIST, ";")));


  private final Rulebase rulebase;

  private final String etag;

  private final String[] locales;

  private String name;
  private String region;

  // Set to true if the interview is configured through JSON (appearance.json)
  private boolean useJSONInterview = false;

  private boolean isRandomAccess = false;

  /** Parsed registries, one for each supported locale */
  private HashMap<String, ScreenOrderRegistry> screenOrders = null;
  private HashMap<String, ScreenTemplateRegistry> screenSets = null;
  private HashMap<String, DocumentRegistry> documents = null;

  private Set<ModelItem> extensionData = new HashSet<>();

  /** Map of configuration file name to OPAExtendedProperties */
  private HashMap<String, OPAExtendedProperties> configProps =
      new HashMap<String, OPAExtendedProperties>();

  /** Map of locale to messages OPAExtendedProperties */
  private HashMap<String, OPAExtendedProperties> messagesProps =
      new HashMap<String, OPAExtendedProperties>();
  /** Map of JSON Configuration file name to JSONObject */
  private HashMap<String, JSONObject> jsonConfig = new HashMap<String, JSONObject>();



  /** Map of resource file name to resource data */
  private SortedMap<String, BufferedResource> resources =
      new TreeMap<String, BufferedResource>( new CaseInsensitiveComparator() );


  // Content of the mapping file, if the rulebase has one
  private byte[] mappingFile = null;

  /** Configuration : checkpoint-on-interview-submit */
  private boolean checkpointOnInterviewSubmit;

  /** Configuration : ignore-stale-checkpoint-data */
  private boolean ignoreStaleCheckpointData;

  /** Configuration : ignore-invalid-seed-data */
  private boolean ignoreInvalidSeedData;

  /** Configuration : disable-interview-fence */
  private boolean disableInterviewFence;

  /** Configuration : refresh-seed-data-resume */
  private boolean refreshSeedDataOnResume;

  /**
   * Configuration : connection-supports-checkpoints Indicates if the connection supports
   * storing checkpoints.
   */
  private boolean supportsCheckpoints;
  
  
  private boolean includeTextMetadata;

  private boolean formToRTFUseTemplateLocale;

  private boolean formToPDFUseTemplateLocale;

  private boolean formToExcelUseTemplateLocale;  

  /** Contains font data for BI Publisher */
  private HashMap<String, byte[]> bipFonts = new HashMap<String, byte[]>();
  /** Maps templateName to locale to a list of FontInfo (for forms) */
  private HashMap<String, HashMap<String, ArrayList<FontInfo>>> bipFontsConfig =
      new HashMap<String, HashMap<String, ArrayList<FontInfo>>>();

  private final String ident;
  public final AssessorRulebase assessor;

  public InterviewRulebase( String ident, String name, InputStream zipStream )
  {
    this( ident, name, new FilesContainerWithZip( zipStream ) );
  }

  /**
   * Builds a model with no rulebase, locales or interview components. The registry maps stay null,
   * so screen, screen order and document lookups return null. getContract can be non-null only on
   * an object built this way.
   */
  public InterviewRulebase( String ident, String name, AssessorRulebase assessor ) {
    this.name = name;
    this.ident = ident;

    this.rulebase = null;
    this.locales = null;

    this.assessor = assessor;
    this.etag = RuntimeActiveDeployment.getETagForIdentifier( ident );
  }

  /**
   * Loads the rulebase and all interview components from the container. Any failure other than an
   * unsupported version surfaces as a RulebaseLoadingException.
   */
  public InterviewRulebase( String ident, String name, FilesContainer rbContainer )
  {
    // No assessor when loaded from a files container
    this.assessor = null;

    this.name = name;
    this.ident = ident;
    this.etag = RuntimeActiveDeployment.getETagForIdentifier( ident );

    try {
      // Upgrade the rulebase if possible
      rbContainer = RulebaseUpgrader.upgradeRulebase( rbContainer );
      this.rulebase = RulebaseLoader.loadRulebase( rbContainer );

      rulebase.setName( name );
      Collection<String> availableLocales = rulebase.getAvailableLocales();

      String[] locales = new String[availableLocales.size()];
      this.locales = availableLocales.toArray( locales );
      // loadInterviewComponents calls getDefaultLocale() and passes this object to the parsers, so
      // the rulebase must be assigned before it. The appearance and extension steps below read
      // jsonConfig, configProps and resources, which this call fills.
      loadInterviewComponents( this.locales, rbContainer );


      // mapping file
      if( rbContainer.hasFile( MAPPING_FILE_NAME ))
      {
        mappingFile = rbContainer.getFile( MAPPING_FILE_NAME , false);
      }

      // set up allow-random-access property
      if( this.jsonConfig.containsKey("appearance.json") ) {
        JSONObject appearanceJSON = this.jsonConfig.get("appearance.json");
        this.isRandomAccess = appearanceJSON.getBoolean("allow-random-access");
        this.useJSONInterview = true;
      }
      else {
        OPAExtendedProperties appearanceProps = getConfiguration("appearance");
        this.isRandomAccess = appearanceProps.getBoolean("allow-random-access", false);
        this.useJSONInterview = false;
      }

      // Each listed attribute or relationship is added together with the containing relationship
      // of every non-global entity above it. The set thus holds the whole path from the global
      // entity down. For example, an attribute on an entity whose parent is global adds the
      // attribute and that entity's containing relationship.
      if( this.useJSONInterview && this.resources.containsKey( "opm.extension.data.json" ) ) {
        JSONArray jExtraData = new JSONArray( this.resources.get( "opm.extension.data.json" ).getContent() );
        for( int i = 0; i < jExtraData.length(); i++ ) {
          String attrOrRel = jExtraData.getString( i );
          ModelItem item = rulebase.getAttributeOrRelationship( attrOrRel );
          extensionData.add( item );

          Entity ent = item.getEntity();
          while(!ent.isGlobal()){
            extensionData.add( ent.getContainingRelationship() );
            ent = ent.getParentEntity();
          }
        }
      }

      // Extension data and extension config are read only in JSON mode, even if the resource files
      // exist.
      if ( this.useJSONInterview && this.resources.containsKey( "opm.extension.config.json" ) ) {
          JSONObject extensionConfig = new JSONObject( this.resources.get( "opm.extension.config.json" ).getContent() );
          includeTextMetadata = extensionConfig.optBoolean( "getValueText" );
      }

    }
    catch (final RuntimeException e1) {
      // Rethrow the exception if it is a UnsupportedRulebaseVersionException
      if (e1 instanceof UnsupportedRulebaseVersionException) {
        throw e1;
      }

      throw new RulebaseLoadingException(
          "Rulebase '" + name + "' can not be loaded.  Reason: " + e1.getMessage(), e1);
    }
  }

  public Collection<ModelItem> getExtensionData() {
    // Read-only view; later changes to the set are visible through it.
    return Collections.unmodifiableSet( this.extensionData  );
  }

  public JSONObject getJsonConfig(String name) {
    return jsonConfig.get( name );
  }

  /**
   * Get the content of the rulebase mapping file
   *
   * @return inputstream for the file or null if it does not exist
   */
  public InputStream getMappingFile()
  {
    // A new stream over the same bytes on each call, so every caller reads from the start.
    return mappingFile != null ? new ByteArrayInputStream(mappingFile) : null;
  }

  /**
   * Interview configuration
   *
   * @return the checkpointOnInterviewSubmit
   */
  public boolean getCheckpointOnInterviewSubmit() {
    return checkpointOnInterviewSubmit;
  }

  /**
   * Interview configuration
   *
   * @return the ignoreStaleCheckpointData
   */
  public boolean getIgnoreStaleCheckpointData() {
    return ignoreStaleCheckpointData;
  }

  /**
   * Interview configuration
   *
   * @return the ignoreInvalidSeedData
   */
  public boolean getIgnoreInvalidSeedData() {
    return ignoreInvalidSeedData;
  }

  /**
   * Interview configuration
   *
   * @return disableInterviewFence
   */
  public boolean isDisableInterviewFence() {
    return disableInterviewFence;
  }

  /**
   * @return true if the underlying connection can store checkpoints
   */
  public boolean isSupportsCheckpoints() {
    return supportsCheckpoints;
  }

  /**
   * @return true if resuming should refresh seed data
   */
  public boolean isRefreshSeedDataOnResume() {
    return refreshSeedDataOnResume;
  }
  
  /**
   * @return true if extended metadata text values should be returned.
   */
  public boolean includeTextMetadata() {
    return includeTextMetadata;
  }
  public boolean formToRTFUseTemplateLocale() {
    return formToRTFUseTemplateLocale;
  }

  public boolean formToPDFUseTemplateLocale() {
    return formToPDFUseTemplateLocale;
  }

  public boolean formToExcelUseTemplateLocale() {
    return formToExcelUseTemplateLocale;
  }


  
  /**
   * Get the BI Publisher fonts configured for a form template and locale, never null
   */
  public List<FontInfo> getFontsForTemplate( String name , String locale ) {
    
    HashMap<String, ArrayList<FontInfo>> fontsForLocale = bipFontsConfig.get( name );
    ArrayList<FontInfo> fonts = fontsForLocale != null ? fontsForLocale.get( locale ) : null;
    // Never null: an unknown template or locale gives an empty list. A known pair returns the
    // internal list itself.
    return fonts != null ? fonts : Collections.emptyList();
  }

  /**
   * Get a file resource using its name
   */
  public BufferedResource getResourceFile( String resourceFile ) {
    return resources.get( resourceFile );
  }

  /**
   * Bundle a resource into a buffered resource, stripping any leading paths
   *
   * @param resourceFile full path of the resource, not null
   * @param data data to be bundled, not null
   */
  private BufferedResource bundleResourceFile( String resourceFile, byte[] data ) {
    // Strips the folder part of the path, for example "images/logo.png" gives "logo.png". The map
    // key keeps the full relative path, and the resource is stamped with the rulebase build time.
    final int idx = resourceFile.lastIndexOf( "/" );
    String fileName;
    if ( idx == -1 ) {
      fileName = resourceFile;
    } else {
      fileName = resourceFile.substring( idx + 1 );
    }
    return new BufferedResource( data, fileName, this.rulebase.getBuildTime().getTime() );
  }

  public ModuleContract getContract(){
    return this.assessor != null ? this.assessor.getContract() : null;
  }

  public boolean isRandomAccessInterview() {
    return this.isRandomAccess;
  }

  /**
   * Get the resource file paths that are bundled inside this module, not null. Resources
   * are available via getResourceFile().
   */
  public Collection<String> getResourceFiles() {
    // Live key view of the case-insensitive resource map, in case-insensitive order.
    return resources.keySet();
  }

  /**
   * get image resource data;
   * @param imageFile Image filename, not null
   * @return image data BufferedResource or null if not exists
   */
  public BufferedResource getImageFile( String imageFile ) {
    // Resource lookup uses a case-insensitive map, so "Logo.PNG" finds "images/logo.png".
    return getResourceFile( IMAGES_DIR + imageFile );
  }

  /**
   * Get a configuration property object
   *
   * @return a interview configuration property object for a global configuration file such as
   *         appearance, or null if does not exist
   */
  public OPAExtendedProperties getConfiguration( String configName ) {
    // For example, "appearance" looks up "appearance.properties". JSON configuration files are
    // available only through getJsonConfig.
    final String file = configName + ".properties";
    return configProps.get( file );
  }

  /**
   * Get the messages for a specified local module
   *
   * @param locale Name of locale, not null.
   * @return The messages or null if does not exist
   */
  public OPAExtendedProperties getMessages( String locale ) {
    // Keyed by the locale text taken from the messages file name.
    return messagesProps.get( locale );
  }

  public byte[] getFontData( String fontName ) {
    return bipFonts.get( fontName );
  }

  public String getIdentifier() {
    return ident;
  }

  /**
   * @return E-Tag for the identifier of this rulebase
   */
  public String getETag() {
    return etag;
  }

  /**
   * Get the supported locales of this rulebase
   *
   * @return A String array of supported locales
   */
  public String[] getLocales() {
    return locales;
  }

  /**
   * Tests if <code>locale</code> matches one of the supported locales of this rulebase
   */
  public boolean supportsLocale( final String locale ) {
    // Asks the rulebase directly rather than the locales array.
    return rulebase.getAvailableLocales().contains( locale );
  }

  public String getRegion() {
    // Reads the region from the rulebase once and caches it.
    if (region == null) {
      region = getRulebase().getRegion();
    }

    return region;
  }


  /**
   * Gets the name of this module.
   *
   * @return The name
   */
  public String getName() {
    return name;
  }

  public String getVersionedName() {

    // Just the name if there is no deployment version
    final Integer version = RuntimeActiveDeployment.tryGetVersionFromIdentifier( ident );
    // For example, deployment version 3 gives "name:3".
    return version != null ? name + ":" + version : name;
  }

  public String getVersion() {
    return this.rulebase.getVersion();
  }

  public Date getBuildTime() {
    return rulebase.getBuildTime();
  }

  public String getReleaseVersion() {
    return this.rulebase.getReleaseVersion();
  }

  /**
   * Get the underlying rulebase
   *
   * @return The rulebase
   */
  public Rulebase getRulebase() {
    return rulebase;
  }

  public String getDefaultLocale() {
    return getRulebase().getDefaultLocale();
  }


  public boolean useJSONInterview() {
    return this.useJSONInterview;
  }

  public TimeZone getTimeZone() {
    return rulebase.getTimeZone();
  }

  /**
   * Get a screen template for a specified locale
   *
   * @param locale The locale of the screens or null to return the default
   * @param screenId the ID of the screen template to retrieve
   * @return the screen template, or null if there are no screens
   */
  public ScreenTemplate getScreenById( String locale, String screenId ) {
    if ( screenSets == null ) {
      return null;
    }
    // An unknown locale throws InvalidLocaleException from getScreenRegistry rather than returning
    // null.
    return getScreenRegistry( locale ).getScreenById( screenId );
  }

  /**
   * Get the documents for the given locale (assuming they exist).
   *
   * @param locale An IETF java locale string or null to default to the default locale.
   * @return The documents for the required locale.
   * @throws InvalidLocaleException if there are no documents for the required locale.
   */
  public DocumentRegistry getDocumentRegistry( String locale ) {
    // Null means no components were loaded. A null locale uses the default locale, and a locale
    // with no registry throws instead of returning null.
    if ( this.documents == null ) {
      return null;
    }

    DocumentRegistry reg = null;

    if ( locale == null ) {
      reg = this.documents.get( getDefaultLocale() );
    } else {
      reg = this.documents.get( locale );
    }

    if ( reg == null ) {
      throw new InvalidLocaleException( locale );
    }

    return reg;
  }

  /**
   * Screen templates for a specified locale
   *
   * @param locale The locale of the screens or null to return the default
   * @return ScreenTemplateRegistry holding the screen set for a given locale
   * @throws InvalidLocaleException if there are no screens for the required locale.
   */
  public ScreenTemplateRegistry getScreenRegistry( String locale ) {
    // Same lookup rules as getDocumentRegistry: null when nothing is loaded, the default locale
    // for a null locale, and an exception for an unknown locale.
    if ( screenSets == null ) {
      return null;
    }

    ScreenTemplateRegistry reg = null;

    if ( locale == null ) {
      reg = screenSets.get( getDefaultLocale() );
    } else {
      reg = screenSets.get( locale );
    }

    if ( reg == null ) {
      throw new InvalidLocaleException( locale );
    }

    return reg;
  }

  /**
   * Gets a Screen Order by its public ID. This public ID is taken from the &lt;screen-order&gt;
   * id="" attribute in the rulebase. If the screen order name is not found null is returned.
   *
   * @param locale The name of the locale, or null to use the default locale
   * @param name The name of the screen order file, not null.
   * @return ScreenOrder
   */
  public ScreenOrder getScreenOrderByName( String locale, String name ) {

    // Screen orders are looked up by their public ID
    return getScreenOrderById( locale, name );
  }

  /**
   * Get a Screen Order by its public ID. This public ID is taken from the &lt;screen-order&gt;
   * id="" attribute in the rulebase. If the screen order name is not found null is returned.
   *
   * @param locale The name of the locale, or null to use the default locale
   * @param publicId The public attribute ID of the screen order to retrieve, not null.
   * @return ScreenOrder
   */
  public ScreenOrder getScreenOrderById( String locale, String publicId ) {
    if ( screenOrders == null ) {
      return null;
    }
    return getScreenOrderRegistry( locale ).getScreenOrderById( publicId );
  }

  /**
   * Screen orders for a specified locale
   *
   * @param locale The locale of the screen orders or null to return the default
   * @return ScreenOrderRegistry holding the screen orders for a given locale
   * @throws InvalidLocaleException if there are no screen orders for the required locale.
   */
  public ScreenOrderRegistry getScreenOrderRegistry( String locale ) {
    // Same lookup rules as getScreenRegistry.
    if ( screenOrders == null ) {
      return null;
    }

    ScreenOrderRegistry reg = null;

    if ( locale == null ) {
      reg = screenOrders.get( getDefaultLocale() );
    } else {
      reg = screenOrders.get( locale );
    }

    if ( reg == null ) {
      throw new InvalidLocaleException( locale );
    }

    return reg;
  }

  /**
   * Fetches the default screen order for a specified local module
   *
   * @param locale The name of the locale, or null to use the default locale
   * @return ScreenOrder
   */
  public ScreenOrder getDefaultScreenOrder( String locale ) {
    // Returns null only when no screen orders were loaded; an unknown locale still throws.
    final ScreenOrderRegistry registry = getScreenOrderRegistry( locale );
    return registry != null ? registry.getDefaultScreenOrder() : null;
  }

  /**
   * Fetches the default screen order of the default locale and retrieves its goal attributes
   *
   * @return goal attributes of the default screen order
   */
  public List<Attribute> getGoalAttributes() {
    // Always uses the default locale's default screen order.
    return getDefaultScreenOrder( getDefaultLocale() ).getGoalAttributes();
  }

  public int getDeploymentVersion() {
    final Integer deploymentVersion = RuntimeActiveDeployment.tryGetVersionFromIdentifier( ident );
    if ( deploymentVersion != null ) {
      return deploymentVersion;
    }
    // -1 when the identifier carries no deployment version.
    return -1;
  }

  @Override
  public String toString() {
    return  "LocalInterviewRulebase { Identifier = " + ident + " ; Locales = " + Arrays.toString( locales ) + " ; Name = " + name + " ; Rulebase = " + rulebase.toString() + '}';
  }

  private void loadInterviewComponents( String[] locales, FilesContainer rbContainer ) {
    this.screenOrders = new HashMap<String, ScreenOrderRegistry>();
    this.screenSets = new HashMap<String, ScreenTemplateRegistry>();
    this.documents = new HashMap<String, DocumentRegistry>();

    for ( int locIdx = 0; locIdx < locales.length; locIdx++ ) {
      final String loc = locales[locIdx];
      // The default locale reads "rulebase.exs"; any other locale reads a name such as
      // "rulebase.fr.exs".
      String screenFile = "rulebase";
      final boolean isDefaultLocale = loc.equals( getDefaultLocale() );

      // Screen file doesn't include the default locale
      if ( !isDefaultLocale ) {
        screenFile += "." + loc;
      }
      screenFile += SCREEN_FILE_EXT;

      InputStream exsStream = null;
      try {
        exsStream = rbContainer.getFileStream( screenFile );
        XMLEventReader xr = XMLEventUtils.createReader( exsStream );

        // skip junk until root
        XMLEvent event = XMLEventUtils.getNextSignificantEvent( xr );
        // Skips the prolog and any other events before the first start element.
        while ( !event.isStartElement() ) {
          event = XMLEventUtils.getNextSignificantEvent( xr );
        }

        // Check its the right root element
        if ( !event.asStartElement().getName().getLocalPart().equals( XmlRootEl ) ) {

          throw new ScreenLoadingException( screenFile,
              "file does not contain the expected root node 'interactive-components'" );
        }

        // Check that its the right locale
        final String lang = XMLEventUtils.getAttributeValue( event.asStartElement(), XmlQLang, "" );
        // A root without xml:lang reads as empty and fails this check. The file must declare
        // exactly the locale it is loaded for.
        if ( !lang.equals( loc ) ) {
          throw new ScreenLoadingException( screenFile,
              "xml language '" + lang + "' does not match the expected locale '" + loc + "'" );
        }

        // Set the configuration once from the default locale
        if ( isDefaultLocale ) {
          this.checkpointOnInterviewSubmit =
              XMLEventUtils
                  .getAttributeValue( event.asStartElement(), QName.valueOf( XmlCheckpointOnInterviewSubmit ), "false" )
                  .equals( "true" );
          this.ignoreStaleCheckpointData =
              XMLEventUtils
                  .getAttributeValue( event.asStartElement(), QName.valueOf( XmlIgnoreStaleCheckpointData ), "false" )
                  .equals( "true" );
          this.ignoreInvalidSeedData =
              XMLEventUtils
                  .getAttributeValue( event.asStartElement(), QName.valueOf( XmlIgnoreInvalidSeedData ), "false" )
                  .equals( "true" );
          this.disableInterviewFence =
              XMLEventUtils
                  .getAttributeValue( event.asStartElement(), XmlQDisableInterviewFence, "false" )
                  .equals( "true" );
          this.refreshSeedDataOnResume =
              XMLEventUtils
                  .getAttributeValue( event.asStartElement(), XmlQRefreshDataResume, "false" )
                  .equals( "true" );
          this.supportsCheckpoints = 
              XMLEventUtils
                  .getAttributeValue( event.asStartElement(), XmlQSupportsCheckpoints, "false" )
                  .equals( "true" );
          this.formToRTFUseTemplateLocale = 
              XMLEventUtils
                  .getAttributeValue( event.asStartElement(), XmlQFormToRTFUseTemplateLocale, "false" )
                  .equals( "true" );
          this.formToPDFUseTemplateLocale= 
                  XMLEventUtils
                      .getAttributeValue( event.asStartElement(), XmlQFormToPDFUseTemplateLocale, "false" )
                      .equals( "true" );
          this.formToExcelUseTemplateLocale= 
                  XMLEventUtils
                      .getAttributeValue( event.asStartElement(), XmlQFormToExcelUseTemplateLocale, "false" )
                      .equals( "true" );
        }

        event = XMLEventUtils.getNextSignificantEvent( xr, true );

        // check we're on the next file section
        if ( !XMLEventUtils.isStartEventForTag( event, "screen-set" ) ) {
          throw new ScreenLoadingException( screenFile, "did not find expected element 'screen-set'" );
        }

        final ScreenTemplateRegistry screenSet =
            LocalScreenXmlLoader.parseScreenSet( xr, loc, this.rulebase );
        validateHtml( screenSet );
        this.screenSets.put( loc, screenSet );


        event = XMLEventUtils.getNextSignificantEvent( xr );
        event = XMLEventUtils.getNextSignificantEvent( xr, true );

        // check we're on the next file section
        if ( !XMLEventUtils.isStartEventForTag( event, "screen-order-set" ) ) {
          throw new ScreenLoadingException( screenFile, "did not find expected element 'screen-order-set'" );
        }

        // The screen order parser receives this object while loading is still in progress. Screens
        // for the locales read so far are registered, but documents for this locale are not yet.
        final ScreenOrderRegistry screenOrders = LocalScreenOrderXmlReader.parseScreenOrderSet( xr, loc, this );
        this.screenOrders.put( loc, screenOrders );


        event = XMLEventUtils.getNextSignificantEvent( xr, true );

        // check we're on the next file section
        if ( !XMLEventUtils.isStartEventForTag( event, "document-set" ) ) {
          throw new ScreenLoadingException( screenFile, "did not find expected element 'document-set'" );
        }

        final DocumentRegistry documents = LocalDocumentSetXmlReader.parseDocumentSet( xr, loc, this, rbContainer );
        this.documents.put( loc, documents );

      } catch ( final XMLStreamException ex ) {
        throw new ScreenLoadingException( screenFile, ex.getMessage(), ex );
      } catch ( final RulebaseLoadingException ex ) {
        // Any RulebaseLoadingException raised while reading this locale's file, including one from
        // validateHtml, is reported under this message with the original as the cause.
        throw new ScreenLoadingException( "exs file", "can not find screens file '" + screenFile
            + "' in the rulebase", ex );
      } finally {
        // Each locale's stream is closed before the next locale is read; a failure to close is
        // only logged.
        if ( exsStream != null ) {
          try {
            exsStream.close();
          } catch ( final Exception ex ) {
            logger.info( ex.getMessage(), ex );
          }
        }

      }
    }


    // This loop runs only after every locale's screens file has been parsed. The screen, screen
    // order and document parsers above therefore see no configuration, messages, resources or
    // fonts loaded yet.
    final String[] fileNames = rbContainer.getFiles();
    for ( int i = 0; i < fileNames.length; i++ ) {

      final String f = fileNames[i];

      // Configuration files are sorted by name: ".json" files go to jsonConfig, names starting
      // with "messages." go to messagesProps keyed by locale, and the rest go to configProps keyed
      // by full file name, such as "appearance.properties". An empty remainder is the folder entry
      // itself and is skipped.
      if ( f.startsWith( CONFIG_PATH ) ) {
        final String configFileName = f.substring( CONFIG_PATH.length() );
        if ( configFileName.length() != 0 ) {

          if ( configFileName.endsWith( ".json" ) ) {
            final JSONObject json =
                new JSONObject( rbContainer.getFileStream( f ) );
            this.jsonConfig.put( configFileName, json );
          }

          else {
            final InputStream fs = rbContainer.getFileStream( f );

            final OPAExtendedProperties props =
                OPAExtendedProperties.loadFrom( fs );

            // Add this to the messages or the configurations
            if ( configFileName.startsWith( MESSAGES_FILE_PREFIX ) ) {
              // Takes the text between "messages." and the next dot as the locale. For example,
              // "messages.en-GB.properties" gives indexOf('.', 9) = 14 and substring(9, 14) =
              // "en-GB". A name with no second dot makes indexOf return -1, and substring then
              // throws, which the constructor wraps in a RulebaseLoadingException.
              final String locale =
                  configFileName
                      .substring( MESSAGES_FILE_PREFIX.length(), configFileName
                          .indexOf( '.', MESSAGES_FILE_PREFIX.length() ) );
              this.messagesProps.put( locale, props );
            } else {
              this.configProps.put( configFileName, props );
            }

          }
        }
      } else if ( f.startsWith( RESOURCE_PATH ) ) {
        final String resourceFileName = f.substring( RESOURCE_PATH.length() );
        // Skips entries that name the resources folder itself rather than a file.
        if ( resourceFileName.length() != 0&& !resourceFileName.equals( "/" ) ) {
          this.resources.put( resourceFileName , 
              bundleResourceFile(  resourceFileName , rbContainer.getFile( f, false ) ) );
        }
      } else if ( f.equals( BIP_FONTS_CONFIGURATION ) ) {
        // Only this exact path is parsed as font configuration.
        parseFontsConfig( rbContainer.getFileStream( f ) );
      } else if ( f.startsWith(BIP_FONTS_PATH)
          && f.toLowerCase().endsWith(BIP_FONT_EXT) ) {
        
        // The key is the path below the fonts folder, for example "templates/fonts/Arial.ttf"
        // gives "Arial.ttf". The extension match ignores case.
        bipFonts.put(f.substring(BIP_FONTS_PATH.length()),
            rbContainer.getFile( f, false ) );
      }
    }

    // Runs after every locale is loaded. Any form present in the default locale but absent from
    // another locale is filled in with the default locale's template object, so that object is
    // shared between registries.
    String defaultLocale = getDefaultLocale();
    // Add missing form templates to any non-default languages
    if ( this.documents.containsKey(defaultLocale)) {
      DocumentRegistry defaultRegistry = this.documents.get( defaultLocale );
          
      for( String locale : this.documents.keySet() ) {
        if ( !defaultLocale.equals(locale)) {
          DocumentRegistry registry = this.documents.get( locale );
          for ( String id : defaultRegistry.getAllDocumentIds()) {
            // If the form is missing in this locale
            if ( !registry.hasDocument(id)) {
              DocumentTemplate defaultTemplate = defaultRegistry.getDocumentById(id);
              registry.addDocument(defaultTemplate );
            }
          }
        }
      }
    }
  }
  
  // Parse a fonts.xml file to associate a font family with a form template

  private void parseFontsConfig( InputStream config ) {
    XMLWalker parser = null;

    try {
      parser = new XMLWalker( config );
      parser.enterRequiredElement( "forms" );

      // Expects forms/form[name, locale]/fonts/font. Fonts accumulate per template name and locale
      // in document order; repeated entries are appended, not merged.
      while ( parser.enterElement( "form" ) ) {
        String templateName = parser.getAttribute( "name" );
        String locale = parser.getAttribute( "locale" );
        if ( parser.enterElement( "fonts" ) ) {
          while ( parser.enterElement( "font" ) ) {
            String fileName = parser.getAttribute( "name" );
            String family = parser.getAttribute( "family" );
            boolean isRegular =
                Boolean
                    .parseBoolean( parser.getAttribute( "regular", "false" ) );
            boolean isBold =
                Boolean.parseBoolean( parser.getAttribute( "bold", "false" ) );
            boolean isItalic =
                Boolean
                    .parseBoolean( parser.getAttribute( "italic", "false" ) );
            boolean isBoldItalic =
                Boolean.parseBoolean( parser.getAttribute( "bolditalic",
                    "false" ) );
            boolean substitution =
                Boolean.parseBoolean( parser.getAttribute( "substitution",
                    "false" ) );
            String fieldFont =
                parser.getAttribute( "field-font", null );

            FontInfo fontInfo =
                new FontInfo( fileName, family,fieldFont, isRegular, isBold, isItalic,
                    isBoldItalic, substitution );

            // Add the font info to the list for the form
            HashMap<String, ArrayList<FontInfo>> fontsByLanguage;
            if ( bipFontsConfig.containsKey( templateName ) ) {
              fontsByLanguage = bipFontsConfig.get( templateName );
            } else {
              fontsByLanguage = new HashMap<String, ArrayList<FontInfo>>();
              bipFontsConfig.put( templateName, fontsByLanguage );
            }

            ArrayList<FontInfo> fonts;
            if ( fontsByLanguage.containsKey( locale ) ) {
              fonts = fontsByLanguage.get( locale );
            } else {
              fonts = new ArrayList<FontInfo>();
              fontsByLanguage.put( locale, fonts );
            }
            fonts.add( fontInfo );

            parser.leaveElement();
          }

          parser.leaveElement();
        }

        parser.leaveElement();
      }

      parser.leaveElement();
    } catch ( XMLWalkerException ex ) {
      throw new RulebaseLoadingException( ex );
    } finally {
      // Errors while closing the parser are ignored, so they cannot mask a parse failure or a
      // successful load.
      if ( parser != null )
        try {
          parser.close();
        } catch ( Exception e ) {
        }
    }
  }

  private void validateHtml( ScreenTemplateRegistry screenSet ) {
    for (ScreenTemplate screen : screenSet.getDeclaredScreens()) {
      validateHtml(screen);
    }
  }

  /**
   * Recurses into nested containers so that every caption at any depth is checked.
   */
  private void validateHtml( ControlTemplateContainer container ) {
    for (ControlTemplate ctrl : container.getControls()) {
      validateHtml( ctrl.getCaption() );

      if (ctrl instanceof ContainerControlTemplate) {
        validateHtml( (ContainerControlTemplate) ctrl );
      }
    }
  }

  /**
   * Null or empty captions have nothing to check.
   */
  private void validateHtml(String caption) {
    if(caption==null || caption.equals("")){
      return;
    }

    final Matcher matcher = htmlRegex.matcher(caption);

    while (matcher.find()) {
      // Drops the leading '<' from the match, so "<h1 class=x>" yields "h1". The pattern needs a
      // lowercase ASCII letter first, followed by lowercase letters or digits. The whitelist
      // lookup is case-sensitive.
      final String candidateTag = caption.substring(matcher.start()+1, matcher.end());


      if (!htmlTagWhiteList.contains(candidateTag)) {
        throw new RulebaseLoadingException(
            "Could not load rulebase '" + name + "' as it contains a html tag '" + candidateTag + "' in screens content that is not" +
                " allowable according to the allowlist, '" + htmlTagWhiteList + "'");
      }
    }
  }
}
