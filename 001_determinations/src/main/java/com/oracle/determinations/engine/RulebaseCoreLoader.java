package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.EntityExpression;
import com.oracle.determinations.engine.eval.EntityFirstLastExpression;
import com.oracle.determinations.engine.eval.EntityForExpression;
import com.oracle.determinations.engine.eval.EntityRelationshipExpression;
import com.oracle.determinations.engine.eval.EntityScopeExpression;
import com.oracle.determinations.engine.eval.EntitySortExpression;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionAddSubtract;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.ExpressionBinaryMinMax;
import com.oracle.determinations.engine.eval.ExpressionCastToDate;
import com.oracle.determinations.engine.eval.ExpressionCastToDateTime;
import com.oracle.determinations.engine.eval.ExpressionCastToNumber;
import com.oracle.determinations.engine.eval.ExpressionCastToTimeOfDay;
import com.oracle.determinations.engine.eval.ExpressionConcatenate;
import com.oracle.determinations.engine.eval.ExpressionContains;
import com.oracle.determinations.engine.eval.ExpressionCurrentDate;
import com.oracle.determinations.engine.eval.ExpressionCurrentLocale;
import com.oracle.determinations.engine.eval.ExpressionCurrentTime;
import com.oracle.determinations.engine.eval.ExpressionDateConstant;
import com.oracle.determinations.engine.eval.ExpressionDateDifference;
import com.oracle.determinations.engine.eval.ExpressionDateNumeric;
import com.oracle.determinations.engine.eval.ExpressionDateTimeConstant;
import com.oracle.determinations.engine.eval.ExpressionDefault;
import com.oracle.determinations.engine.eval.ExpressionDivMod;
import com.oracle.determinations.engine.eval.ExpressionEndsWith;
import com.oracle.determinations.engine.eval.ExpressionExtractDate;
import com.oracle.determinations.engine.eval.ExpressionIf;
import com.oracle.determinations.engine.eval.ExpressionInstanceConcatenate;
import com.oracle.determinations.engine.eval.ExpressionInstanceCount;
import com.oracle.determinations.engine.eval.ExpressionInstanceDistinctValue;
import com.oracle.determinations.engine.eval.ExpressionInstanceMinMax;
import com.oracle.determinations.engine.eval.ExpressionInstanceSelect;
import com.oracle.determinations.engine.eval.ExpressionInstanceSum;
import com.oracle.determinations.engine.eval.ExpressionIntervalAverage;
import com.oracle.determinations.engine.eval.ExpressionIntervalCountDistinct;
import com.oracle.determinations.engine.eval.ExpressionIntervalMinMax;
import com.oracle.determinations.engine.eval.ExpressionIntervalSum;
import com.oracle.determinations.engine.eval.ExpressionIsNumber;
import com.oracle.determinations.engine.eval.ExpressionLength;
import com.oracle.determinations.engine.eval.ExpressionMakeDate;
import com.oracle.determinations.engine.eval.ExpressionMakeDateTime;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.ExpressionMultiply;
import com.oracle.determinations.engine.eval.ExpressionNextDate;
import com.oracle.determinations.engine.eval.ExpressionNextDoW;
import com.oracle.determinations.engine.eval.ExpressionNumberConstant;
import com.oracle.determinations.engine.eval.ExpressionPower;
import com.oracle.determinations.engine.eval.ExpressionRoundTrunc;
import com.oracle.determinations.engine.eval.ExpressionStartsWith;
import com.oracle.determinations.engine.eval.ExpressionSubstring;
import com.oracle.determinations.engine.eval.ExpressionTemporalAge;
import com.oracle.determinations.engine.eval.ExpressionTemporalConsecutiveDays;
import com.oracle.determinations.engine.eval.ExpressionTemporalIsWeekday;
import com.oracle.determinations.engine.eval.ExpressionTemporalOncePerMonth;
import com.oracle.determinations.engine.eval.ExpressionTemporalSelect;
import com.oracle.determinations.engine.eval.ExpressionTextConstant;
import com.oracle.determinations.engine.eval.ExpressionTextFind;
import com.oracle.determinations.engine.eval.ExpressionTimeOfDayConstant;
import com.oracle.determinations.engine.eval.ExpressionUnaryDate;
import com.oracle.determinations.engine.eval.ExpressionUnaryNumeric;
import com.oracle.determinations.engine.eval.ExpressionUnaryNumericCurrency;
import com.oracle.determinations.engine.eval.ExpressionUnaryText;
import com.oracle.determinations.engine.eval.ExpressionUncertain;
import com.oracle.determinations.engine.eval.ExpressionValueAt;
import com.oracle.determinations.engine.eval.ExpressionValueOf;
import com.oracle.determinations.engine.eval.ExpressionWeekdayCount;
import com.oracle.determinations.engine.eval.ExpressionWhen;
import com.oracle.determinations.engine.eval.PremiseAndOr;
import com.oracle.determinations.engine.eval.PremiseCertain;
import com.oracle.determinations.engine.eval.PremiseCompare;
import com.oracle.determinations.engine.eval.PremiseConstant;
import com.oracle.determinations.engine.eval.PremiseInstanceEquals;
import com.oracle.determinations.engine.eval.PremiseIntervalConditionTest;
import com.oracle.determinations.engine.eval.PremiseIsMemberOf;
import com.oracle.determinations.engine.eval.PremiseIsNull;
import com.oracle.determinations.engine.eval.PremiseKnown;
import com.oracle.determinations.engine.eval.PremiseNot;
import com.oracle.determinations.engine.eval.PremiseQuantify;
import com.oracle.determinations.engine.eval.PremiseTemporalCompare;
import com.oracle.determinations.engine.eval.PremiseUncertain;
import com.oracle.determinations.engine.eval.PremiseUnknown;
import com.oracle.determinations.engine.eval.TemporalCompareType;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.text.DateNotInTimeZoneException;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance serves one load, because its fields build up state for m_Rulebase; the static
 * entry points therefore create a new loader for every stream instead of reusing one.
 */
final class RulebaseCoreLoader
{
    /**
     * Buffer size, in bytes, of the BufferedInputStream that both static entry points wrap around
     * the caller's stream before XML parsing starts.
     */
    private static final int BUFFER_SIZE =  8192;
    
    /**
     * Decimal pattern used only to build the parser for number-value elements. Paired with
     * Locale.US symbols, it makes '.' the decimal separator whatever the JVM's default locale is.
     */
    private static final String NUM_FORMAT = "0.0########################";
    
    /**
     * Bit mask tested with & against an expression or attribute value type. A non-zero result
     * routes the numeric handling in the minus and plus branches and in restriction parsing.
     */
    private static final byte IsNumber = 12;

    /**
     * Bit mask tested with & against value types to choose the date handling in the minus and plus
     * branches of parseRuleElement.
     */
    private static final byte IsDate = 80;

    /**
     * Bit mask tested with & against value types for the time-of-day handling in minus and plus.
     * Restriction parsing tests it only after the date and date-time tests.
     */
    private static final byte IsTime = -128;

    /**
     * Bit mask tested with & against value types. Operands where both sides pass it are
     * concatenated by plus, and attributes that pass it may carry a regular-expression
     * restriction.
     */
    private static final byte IsText = 2;
    
    /**
     * Names of the optional XML attributes read by parseAttributeValueRestriction. An absent min
     * or max comes back as the empty string, which that method treats as no bound.
     */
    public static final String MAX_VAL_PROPERTY = "max-value";
    
    public static final String MIN_VAL_PROPERTY = "min-value";
    
    public static final String REG_EXP_PROPERTY = "validate-regexp";
    
    public static final String INT_ONLY_PROPERTY = "int-only";
    
    /**
     * Data model being loaded 
     */
    private Rulebase m_Rulebase = new Rulebase();
    
    /**
     * Cache of string-value constants keyed by their text, so every occurrence of the same text
     * during one load returns the same ExpressionTextConstant instance. It lives as long as the
     * loader, which is one load.
     */
    private HashMap<String, ExpressionTextConstant> m_TextConstants = new HashMap<>();
    
    /**
     * Cache of number-value constants keyed by the parsed double, so equal numbers share one
     * constant instance. Keys are compared with Double.equals, which keeps 0.0 and -0.0 as
     * separate entries.
     */
    private HashMap<Double, Expression> m_DoubleConstants = new HashMap<>();
    
    /**
     * Maps the element names of rows in a table condition column to the operator names stored on
     * RuleTableConditionRow. Names with no entry, such as empty, map to null.
     */
    private Map<String, String> m_TableOperators = new HashMap<>();
    
    /**
     * One cache handed to every RuleTagCollection.extractRuleTags call during this load, so tag
     * strings are resolved through a single shared store.
     */
    private RuleTagCache m_RuleTagCache = new RuleTagCache();
    
    /**
     * True if we want to use doubles instead of big decimals
     */
    private boolean fastMath = false;
    
    /**
     * Flag indicating that tags are being collected.
     */
    private boolean collectTags = false;
    
    /**
     * Holds collected tags.
     */
    private String collectedTags = null;
    
    
    /**
     * Constructor
     */
    public RulebaseCoreLoader()
    {
        // Filled once here and only read by parseTableConclude. A row element named uncertain maps
        // to is-uncertain, which that method treats as a row with no operand expression to parse.
        m_TableOperators.put("equals", "equal");
        m_TableOperators.put("not-equals", "not-equal");
        m_TableOperators.put("less-than", "less");
        m_TableOperators.put("greater-than", "greater");
        m_TableOperators.put("less-than-equals", "less-or-equals");
        m_TableOperators.put("greater-than-equals", "greater-or-equals");
        m_TableOperators.put("uncertain", "is-uncertain");
    }


    /**
     * Loads only the data model without trying to load the rules.
     * 
     * @param bis The input stream from which the source XML to the rulebase loader
     * @return new Rulebase instance containing only entities and attributes
     * @throws XMLWalkerException if a relationship has no symmetric relationship
     */
    private Rulebase loadModelOnly(BufferedInputStream bis) throws XMLWalkerException 
    {
        // A new Rulebase is filled here rather than m_Rulebase, and finishLoading is never called
        // on it, so the result holds only entities, attributes and relationships.
        Rulebase rulebase = new Rulebase();

        // Reads the root up to the rules element, or to the end of the root, and closes its own
        // XML walker before it returns.
        loadDataModel(bis, rulebase);

        // Both checks run after the whole model is read. Relationships, which set parents and
        // containment, may come after the entities they connect, so checking earlier would fail on
        // valid input.
        verifyEntityHierarchy(rulebase);
        verifyRelationshipPairs(rulebase);
        
        return rulebase;
    }
    
    
    /**
     * This method factors out the loading of the entities and relationships
     * from the load() method so that it can be used by the loadModelOnly() method.
     *  
     * @param bis The input stream containing the XML
     * @param rulebase The rulebase that the model will be loaded into
     */
    private static void loadDataModel(BufferedInputStream bis, Rulebase rulebase) 
    {
        // Load the model parts
        try(XMLWalker walker = new XMLWalker(bis)) {
            // The root element must be rulebase. Region is optional, but the timezone is required,
            // and without it the load stops with RulebaseLoadException.
            walker.enterRequiredElement("rulebase");
            String region = walker.getAttribute("region", null);
            rulebase.setRegion(region);
            String timeZoneId = walker.getAttribute("timezone", null);
            if (timeZoneId == null)
                throw new RulebaseLoadException("No timezone specified");
            // Only the exact text "true" turns fast math on; "TRUE" or any other value leaves it
            // off. Here the flag is only stored on the rulebase, because this path parses no
            // expressions.
            boolean fastMath = walker.getAttribute("fast-math", "false").equals("true");
            rulebase.setFastMath(fastMath);
            // Date-time restriction bounds parsed later in parseEntity read the zone back from the
            // rulebase, so the zone must be set before the first entity element is handled.
            rulebase.setTimeZone(timeZoneId);
    
            // Each child of the root is handled by its element name, and enterElement returns null
            // once the root has no more children.
            for(String elementName = walker.enterElement(); elementName != null; elementName = walker.enterElement())
            {
                switch(elementName) {
                    case "entity":
                        parseEntity(walker, rulebase);
                        break;
    
                    case "relationship":
                        parseRelationship(walker, rulebase);
                        break;
    
                    case "rules":
                        // Returning from inside try-with-resources still closes the walker. The
                        // rules element and anything after it are never read, which is what keeps
                        // model-only loading lighter than load.
                        return;
    
                    default:
                        // Any other child of the root, for example a misspelled element name,
                        // stops the load. The static caller turns this XMLWalkerException into
                        // RulebaseLoadException.
                        throw new XMLWalkerException("Unexpected element encountered when parsing policy model " + elementName);
                }
    
                // Pairs with the enterElement in the loop header, so the next iteration starts
                // again at the level of the root's children.
                walker.leaveElement();
            }
    
            // Reached only when the root has no rules element, after every entity and relationship
            // has been read.
            walker.leaveElement();
        }
    }
    

    /**
     * Loads data from the given XMLWalker
     *
     * @param walker        XMLWalker to read data from, positioned on the rulebase node
     * @param fileContent   The extracted and binary file contents
     * @return new Rulebase instance containing loaded data
     */
    private Rulebase load(XMLWalker walker, FilesContainer fileContent)
            throws XMLWalkerException
    {
        // Same root handling as loadDataModel, but results go into m_Rulebase, and the fast-math
        // flag is also kept in the field for the expression parsers.
        walker.enterRequiredElement("rulebase");
        String region = walker.getAttribute("region", null);
        m_Rulebase.setRegion(region);
        String timeZoneId = walker.getAttribute("timezone", null);
        if (timeZoneId == null)
            throw new RulebaseLoadException("No timezone specified");
        // The field must be set here, before any rule is parsed, because the divide, minus,
        // multiply and plus branches of parseRuleElement pick their arithmetic mode from it when
        // they build each expression.
        fastMath = walker.getAttribute("fast-math", "false").equals("true");
        m_Rulebase.setFastMath(fastMath);
        m_Rulebase.setTimeZone(timeZoneId);

        // Read through the tree structure, processing each element
        for(String elementName = walker.enterElement(); elementName != null; elementName = walker.enterElement())
        {
        	// Entities and relationships share the static parsers used by loadDataModel, so a
        	// model loads the same way with or without rules.
        	if ("entity".equals(elementName))
        		parseEntity(walker, m_Rulebase);
            
            else if ("relationship".equals(elementName))
            	parseRelationship(walker, m_Rulebase);
            
            else if ("rules".equals(elementName))
                parseRules(walker, m_Rulebase);

            else
                throw new XMLWalkerException("Unexpected element encountered when parsing policy model " + elementName);

            // Balances the enterElement in the loop header after each handler has consumed the
            // contents of its element.
            walker.leaveElement();
        } // for

        // Leaves the root and closes the walker. loadFromXml still closes the underlying buffered
        // stream in its own finally block.
        walker.leaveElement();
        walker.close();

        // The script context is built after all rules are parsed, and only when RuleScript reports
        // that the file contents need one. The script loader receives the fully populated
        // m_Rulebase.
        if(RuleScript.scriptContextRequired(fileContent))
        {
            RuleScriptLoader loader = new RuleScriptLoader(m_Rulebase);
            loader.load(fileContent);
            m_Rulebase.setRulebaseScriptContext(RuleScript.createRulebaseContext(loader));
        }

        // Verification comes after the script step and before finishLoading. finishLoading
        // therefore runs only on a model where every non-global entity has a parent and a
        // containing relationship, and every relationship has a symmetric partner.
        verifyEntityHierarchy(m_Rulebase);
        verifyRelationshipPairs(m_Rulebase);
        m_Rulebase.finishLoading();

        return m_Rulebase;
    } // load()



    /**
     * Reads an entity node and its children, adding the entity's attributes and upload groups to a
     * Rulebase
     *
     * @param walker        XMLWalker to read data from, currently positioned on an entity node
     * @param rulebase      Rulebase to add the new attributes to
     */
    private static void parseEntity(XMLWalker walker, Rulebase rulebase) throws XMLWalkerException
    {
        // name is required. text and identifying-attribute-name are optional and are null when
        // absent.
        String name = walker.getAttribute("name");
        String textValue = walker.getAttribute("text", null);
        String identifyingAttributeName = walker.getAttribute("identifying-attribute-name", null);
        // Records pairs of attribute name and gender-ref name, so linking can wait until every
        // attribute of this entity exists. A referenced gender attribute may be declared after the
        // attribute that uses it.
        Map<String, String> genderFixups = new HashMap<>();
        // find the entity
        Entity currentEntity;
        // The global entity already exists on the rulebase and is reused for the name global. Any
        // other name is passed to addEntity to create a new entity.
        if("global".equals(name))
            currentEntity = rulebase.getGlobalEntity();
        else // otherwise add a new entity
            currentEntity = rulebase.addEntity(name);

        // A missing XML attribute gives null, and only the exact text "true" sets the flag. The
        // same holds for the other boolean flags read in this method.
        String hasPublicName = walker.getAttribute("has-public-name", null);
        currentEntity.setHasPublicName("true".equals(hasPublicName));
        
        // The default "false" makes a missing can-load-externally attribute turn the flag off
        // rather than leaving it null.
        String canLoadExternal = walker.getAttribute("can-load-externally", "false");
        currentEntity.setCanLoadExternally(canLoadExternal.equals("true"));
        
        // The text is set only when present, so otherwise the entity keeps whatever text it has by
        // default.
        if(textValue != null)
        	currentEntity.setText(textValue);

        // Parse the next element under the entity node
        for(String elemName = walker.enterElement(); elemName != null; elemName = walker.enterElement())
        {
            // Each attribute element is added to the entity first; its flags, restrictions, gender
            // handling and decision-report conditions are then set on the new Attribute.
            if("attribute".equals(elemName) )
            {
                String attrName = walker.getAttribute("name");
                String attrType = walker.getAttribute("type");
                String attrHasPublicName = walker.getAttribute("has-public-name", null);
                canLoadExternal = walker.getAttribute("can-load-externally", "false");
                String attrSeedableByQueryParameter = walker.getAttribute("seedable-by-query-parameter", "false");

                // Add the attribute to the entity
                Attribute attr = rulebase.addAttribute(currentEntity, attrName, AttributeType.fromString(attrType));
                // As with the entity flags, only the exact text "true" sets each of these three
                // attribute flags.
                attr.setHasPublicName("true".equals(attrHasPublicName));
                attr.setSeedableByQueryParameter("true".equals(attrSeedableByQueryParameter));
                attr.setCanLoadExternally(canLoadExternal.equals("true"));

                // gender-ref names another attribute of the same entity. It is resolved after the
                // loop, once every attribute of the entity exists.
                String genderAttr = walker.getAttribute("gender-ref", null);
                // if no gender specified, this will be GENERIC
                String genderDefault = walker.getAttribute("gender-default", null);
                // Presence alone matters here, so display-unformatted="false" still turns the flag
                // on.
                if(walker.getAttribute("display-unformatted", null) != null)
                    attr.setDisplayUnformatted(true);
                
                // The value type of the freshly added attribute decides which kind of restriction
                // parseAttributeValueRestriction reads.
                attr.setInputRestrictions(parseAttributeValueRestriction(walker, rulebase, attr.getValueType()));
                
                GenderType g;
                // Without gender-default the generic gender is used. The handler built here is
                // replaced later if the attribute's gender-ref resolves to an attribute of this
                // entity.
                if(genderDefault == null)
                    g = GenderType.GENERIC;
                else
                    g = GenderType.getGender(genderDefault);
                attr.setGenderHandler(GenderHandler.getDefaultGenderHandler(g));

                // Only attributes that have a gender-ref are recorded, so the map stays empty
                // unless some attribute uses one, and the fixup loop is then skipped.
                if(genderAttr != null) // need to link it up later
                    genderFixups.put(attrName, genderAttr);

                // A plain reference to the new attribute serves as the operand of the default
                // silent and invisible premises; for example silent-if-unknown gives
                // PremiseUnknown over this reference.
                ExpressionAttributeRef attributeRef = new ExpressionAttributeRef(attr);
                Expression silentExpr = parseAttributeDecisionReportCondition(walker, SILENT_ATTRS, attributeRef);
                Expression invisibleExpr = parseAttributeDecisionReportCondition(walker, INVISIBLE_ATTRS, attributeRef);
                attr.setSilentExpression(silentExpr);
                attr.setInvisibleExpression(invisibleExpr);                

                // The match is by name, so an identifying-attribute-name that matches no attribute
                // element leaves the entity without an identifying attribute.
                // parseConcludeInstance then rejects any rule that creates instances of this
                // entity.
                if(attrName.equals(identifyingAttributeName))
                    currentEntity.setIdentifyingAttribute(attr);

                // Get enumeration aspect of this attribute
                if(walker.enterElement("enumeration-list"))
                {
                    // ref-id is required whenever the enumeration-list child is present. The two
                    // filter ids are optional and may be null.
                    String refId = walker.getAttribute("ref-id");
                    String fltrEntId = walker.getAttribute("enum-filter-ent-id",null);
                    String fltrAttrId = walker.getAttribute("enum-filter-attr-id",null);
                    attr.setEnumInfo(refId,fltrEntId,fltrAttrId);
                    // Leaves the enumeration-list element; the enclosing attribute element is left
                    // by the leaveElement at the bottom of the loop.
                    walker.leaveElement();
                }
                
            } // if
            else if (elemName.equals("upload-group"))
            {
            	// An upload-group declares a file upload slot on this entity: a required id, an
            	// optional file name prefix, an optional file limit and an optional list of
            	// allowed extensions.
            	String uploadName = walker.getAttribute("id");
            	String prefix = walker.getAttribute("name-prefix", null);
            	// -1 is kept when max-files is absent. A non-numeric value throws
            	// NumberFormatException, which loadFromXml wraps because it is an
            	// IllegalArgumentException.
            	int maxFiles = -1;
            	String maxStr = walker.getAttribute("max-files", null);
            	if (maxStr != null)
            		maxFiles = Integer.parseInt(maxStr);
            	String extFilter = walker.getAttribute("ext-filter", null);
            	
            	HashSet<String> filterWhiteList = null;
            	// The filter is split on semicolons, and each piece is trimmed, lower-cased and
            	// dropped if blank; for example " PDF; .Doc ;;" gives {"pdf", ".doc"}. An absent
            	// or empty filter leaves the whitelist null rather than an empty set.
            	if (extFilter != null && extFilter.length() > 0)
            	{
            		filterWhiteList = new HashSet<>();
            		for (String ext : extFilter.split(";"))
            		{
            			String e = ext.trim().toLowerCase();
            			if (e.length() > 0)
            				filterWhiteList.add(e);
            		}
            	}
            	
            	currentEntity.addUploadGroup(uploadName, maxFiles, prefix, filterWhiteList);
            } // else if
            
            else
                throw new XMLWalkerException("Unexpected element " + elemName +  " inside entity element");
            
            // Balances the enterElement in the loop header for both attribute and upload-group
            // elements.
            walker.leaveElement();
        } // for

        // Runs only after every attribute of the entity has been added, which is what lets a
        // gender-ref point forward to a later attribute of the same entity.
        if(!genderFixups.isEmpty())
        {
            for(Map.Entry<String, String> entry : genderFixups.entrySet())
            {
                String attrName = entry.getKey();
                String genderAttrName = entry.getValue();
                Attribute attr = currentEntity.getAttribute(attrName);
                Attribute genderAttr = currentEntity.getAttribute(genderAttrName);
                // A gender-ref that names no attribute of this entity is ignored, and the
                // attribute keeps the default handler set in the loop. When it does resolve, the
                // attribute's default gender is carried into the new handler.
                if(genderAttr != null) // link the gender attribute only if it exists in this entity
                {
                    GenderHandler handler = new GenderHandler(attr.getDefaultGender(), genderAttr);
                    attr.setGenderHandler(handler);
                }
            }
        }
    } // parseEntity()
    
    /** Attribute names for the silent decision report conditions */
    private static String SILENT_ATTRS[] = { "silent", "silent-if-unknown", "silent-if-known", "silent-if-uncertain", "silent-if-certain", "silent-if-true", "silent-if-false" }; 

    /** Attribute names for the invisible decision report conditions */
    private static String INVISIBLE_ATTRS[] = { "invisible", "invisible-if-unknown", "invisible-if-known", "invisible-if-uncertain", "invisible-if-certain", "invisible-if-true", "invisible-if-false"};
    

    /**
     * Parses a decision report condition.
     * 
     * @param walker
     *            The XML walker containing the attribute
     * @param attrs
     *            Array of 7 attribute names for the different decision report
     *            conditions
     * @param attr
     *            Reference to the attribute the condition applies to
     * @return Parsed expression, or null if no condition is present
     */
    private static Expression parseAttributeDecisionReportCondition(XMLWalker walker, String[] attrs, ExpressionAttributeRef attr) {
        // Collects the premises implied by seven decision-report flags on the current element. The
        // flags are read from attrs by position, so both name arrays must keep the same order:
        // unconditional, unknown, known, uncertain, certain, true, false.
        List<Expression> expressions = new ArrayList<>(4);

        // The unconditional flag takes precedence: when attrs[0] is present, the other six are not
        // read and the result is the constant true.
        if (walker.getAttribute(attrs[0], null) != null)
            expressions.add(PremiseConstant.TRUE_VALUE);
        else {
            // The unknown, known and uncertain flags are independent of each other, and each one
            // that is present adds its own premise.
            if (walker.getAttribute(attrs[1], null) != null)
                expressions.add(new PremiseUnknown(attr));

            if (walker.getAttribute(attrs[2], null) != null)
                expressions.add(new PremiseKnown(attr));
            
            if (walker.getAttribute(attrs[3], null) != null)
                expressions.add(new PremiseUncertain(attr));

            // The certain flag takes precedence over the value flags: when attrs[4] is present,
            // attrs[5] and attrs[6] are not read.
            if (walker.getAttribute(attrs[4], null) != null)
                expressions.add(new PremiseCertain(attr));
            else {
                // For the if-true flag the attribute reference itself is the premise; for the
                // if-false flag its negation is.
                if (walker.getAttribute(attrs[5], null) != null)
                    expressions.add(attr);
                if (walker.getAttribute(attrs[6], null) != null)
                    expressions.add(new PremiseNot(attr));
            }
        }

        // No premises gives null, so callers can fall back to a default. One premise is returned
        // as is, and several are joined with OR; for example silent-if-unknown with silent-if-true
        // gives OR(PremiseUnknown(attr), attr).
        if (expressions.size() == 0)
            return null;
        if (expressions.size() == 1)
            return expressions.get(0);
        // 2 = or
        return new PremiseAndOr(PremiseAndOr.OR, expressions.toArray(new Expression[expressions.size()]));
    }
    
    /**
     * Parses a decision report condition.
     * @param walker The XML walker containing the attribute
     * @param attrs Array of attribute names for the different decision report conditions; the first 3 are used
     * @param defaultVal Default value to return if no specific condition is found
     * @return Parsed enum value
     */
    private static DecisionReportCondition parseRelationshipDecisionReportCondition(XMLWalker walker, String[] attrs, DecisionReportCondition defaultVal) {
        // Only the first three names are read, in priority order, and the first one present
        // decides. For example an element carrying both silent and silent-if-known yields ALWAYS.
        if (walker.getAttribute(attrs[0], null) != null)
            return DecisionReportCondition.ALWAYS;
        
        if (walker.getAttribute(attrs[1], null) != null)
            return DecisionReportCondition.WHEN_UNKNOWN;
        
        if (walker.getAttribute(attrs[2], null) != null)
            return DecisionReportCondition.WHEN_KNOWN;

        // The fallback lets a relationship reference inside an expression inherit the condition
        // set on the relationship itself. parseRelationship passes null, so a relationship with no
        // flags gets no condition.
        return defaultVal;
    }
    
    /**
     * Parses the attribute value restrictions
     * 
     * @param walker
     *            XMLWalker to read data from, currently positioned on an
     *            attribute node
     * @param rulebase
     *            Rulebase supplying the time zone for date-time values
     * @param attrType
     *            Integer-encoded attribute type
     * @return the restrictions, or NullAttributeRestrictions.INSTANCE if there are none
     */
    private static AttributeValueRestrictions parseAttributeValueRestriction(XMLWalker walker, Rulebase rulebase, byte attrType) {
        // Absent values come back as the empty string, which each branch below treats as no bound
        // on that side.
        String maxValStr = walker.getAttribute(MAX_VAL_PROPERTY, "");
        String minValStr = walker.getAttribute(MIN_VAL_PROPERTY, "");

        // The type tests run in a fixed order, and the first match decides. If the matching branch
        // finds no restriction, the method returns the null-restrictions instance rather than
        // trying the later branches.
        if ((attrType & IsNumber) != 0) {
            // Double.parseDouble throws NumberFormatException on text it cannot parse. That
            // exception is an IllegalArgumentException, so the static entry points report it as a
            // policy model error.
            Double m_MaxVal = maxValStr.equals("") ? null : Double.parseDouble(maxValStr);
            Double m_MinVal = minValStr.equals("") ? null : Double.parseDouble(minValStr);
            // Case-insensitive, unlike the other boolean flags in this loader, so "True" and
            // "TRUE" both turn on integer-only input. int-only alone, with no min or max, is
            // enough to create a restriction.
            boolean integerOnly = walker.getAttribute(INT_ONLY_PROPERTY, "false").toLowerCase().equals("true");

            // Only create a NumberAttributeRestriction if one of the
            // values is different from the default.
            if ((m_MaxVal != null) || // set to non-default
                    (m_MinVal != null) || // set to non-default
                    integerOnly) // set to non-default
                return new NumberAttributeRestrictions(m_MinVal, m_MaxVal, integerOnly);
        } else if ((attrType & AttributeType.DATE) != 0) { // date
            // Dates are parsed with YearMonthDay.fromString, and either bound on its own is enough
            // to create a restriction.
            YearMonthDay m_MaxVal = maxValStr.equals("") ? null : YearMonthDay.fromString(maxValStr);
            YearMonthDay m_MinVal = minValStr.equals("") ? null : YearMonthDay.fromString(minValStr);

            // Only create a DateAttributeRestriction if one of the
            // values is different from the default.
            if ((m_MaxVal != null) || // set to non-default
                    (m_MinVal != null)) // set to non-default	 
                return new DateAttributeRestrictions(m_MinVal, m_MaxVal);
        } else if ((attrType & AttributeType.DATETIME) != 0) { // date-time
            // Date-time bounds are parsed in the rulebase's time zone, which is why load sets the
            // timezone before any entity is read.
            Date m_MaxVal = maxValStr.equals("") ? 
            		null : DateTimeFormatter.parseDefault(rulebase.getTimeZone(), maxValStr);
            Date m_MinVal = minValStr.equals("") ? 
            		null : DateTimeFormatter.parseDefault(rulebase.getTimeZone(), minValStr);

            // Only create a DateTimeAttributeRestriction if one of the
            // values is different from the default.
            if ((m_MaxVal != null) || // set to non-default
                    (m_MinVal != null)) // set to non-default	 
                return new DateTimeAttributeRestrictions(m_MinVal, m_MaxVal, rulebase.getTimeZone());
        } else if ((attrType & IsTime) != 0) {
            // Time-of-day bounds are parsed with TimeOfDay.parse, and either bound on its own
            // creates a restriction.
            TimeOfDay m_MaxVal = maxValStr.equals("") ? null : TimeOfDay.parse(maxValStr);
            TimeOfDay m_MinVal = minValStr.equals("") ? null : TimeOfDay.parse(minValStr);

            // Only create a TimeOfDayAttributeRestriction if one of the
            // values is different from the default.
            if ((m_MaxVal != null) || // set to non-default
                    (m_MinVal != null)) // set to non-default	 
                return new TimeOfDayAttributeRestrictions(m_MinVal, m_MaxVal);
        } else if ((attrType & IsText) != 0) {

            // Text attributes get a regular-expression restriction instead of bounds. On this path
            // min-value and max-value are read but not used.
            String regExpr = walker.getAttribute(REG_EXP_PROPERTY, null);
            if (regExpr != null) {
                return new TextAttributeRestrictions(regExpr);
            }
        }

        // No attribute restrictions in the rulebase
        return NullAttributeRestrictions.INSTANCE;
    }
    
    /**
     * Concatenates two tag strings, either of which may be null.
     * @param tags1 first tags, or null
     * @param tags2 second tags, or null
     * @return the combined tags, or null if both are null
     */
    private static String consolidateTags(String tags1, String tags2)
    {
    	// Plain concatenation with nothing added between the parts: "a" and "b" give "ab", null
    	// and "b" give "b", and two nulls give null. Any separator must already be part of the tag
    	// strings.
    	if ((tags1 != null) && (tags2 != null)) {
    		return tags1 + tags2;
    	} else if (tags1 != null) {
    		return tags1;
    	}
    	return tags2;
    }    

    
    /**
     * Reads the "tags" attribute of the current element.
     * @param walker XMLWalker positioned on the element
     * @return the rule tags, or null if the element has none
     */
	private RuleTagCollection parseRuleTags(XMLWalker walker)
    {
    	// Reads only the current element's own tags. Unlike the tags argument of parseRuleElement,
    	// nothing is inherited from enclosing elements.
    	String tagsStr = walker.getAttribute("tags", null);
    	if (tagsStr == null)
    		return null;  // means no tags 
    	// The loader's shared cache is passed on, so this call resolves tags through the same
    	// store as every other tag lookup in this load.
    	return RuleTagCollection.extractRuleTags(tagsStr, m_RuleTagCache);
    }
    
	
    /**
     * Parses a relationship and adds to the rulebase
     *  
     * @param walker	XMLWalker to read data from, currently positioned on a relationship node
     * @param rulebase	Rulebase to add the new relationship to
     *  
     * @throws XMLWalkerException if an attribute is missing or cannot be parsed
     */
    private static void parseRelationship(XMLWalker walker, Rulebase rulebase) throws XMLWalkerException
    {
        // relationship-id, source, target and type are required. The public-name, text, reverse-id
        // and containment attributes are optional at the XML level, but an empty reverse id is
        // rejected below.
        String id = walker.getAttribute("relationship-id");
        String hasPublicName = walker.getAttribute("has-public-name", null);
        String hasReversePublicName = walker.getAttribute("has-reverse-public-name", null);
        String reverseId = walker.getAttribute("reverse-relationship-id", null);
        String source = walker.getAttribute("source");
        String target = walker.getAttribute("target");
        String type = walker.getAttribute("type");
        String text = walker.getAttribute("relationship-text", null);
        String reverseText = walker.getAttribute("reverse-relationship-text", null);
        String isContainmentAttribute = walker.getAttribute("is-containment", null);
        
        // These checks throw IllegalArgumentException, which the static entry points report as an
        // error in the policy model.
        if(id == null || id.length() == 0)
            throw new IllegalArgumentException("No id for relationship");
        
        // Only the exact text "true" makes this a containment relationship.
        boolean isContainment = "true".equals(isContainmentAttribute);
        
        if(reverseId == null || reverseId.length() == 0)
            throw new IllegalArgumentException("No reverse id for relationship " + id);
        
        // Both ends are looked up by name, so their entity elements must appear earlier in the
        // document than this relationship.
        Entity sourceEntity = rulebase.getEntity(source);
        Entity targetEntity = rulebase.getEntity(target);

        if(sourceEntity == null)
            throw new IllegalArgumentException("Null Entity name in relationship " + id);

        if(targetEntity == null)
            throw new IllegalArgumentException("Null Entity name in relationship " + id);

        // An entity can be contained through only one relationship. A second containment
        // relationship targeting the same entity fails here, before anything is added to the
        // rulebase.
        if(isContainment && targetEntity.getContainingRelationship() != null)
            throw new IllegalArgumentException("Multiple containment relationships defined for entity " + target);
        
        // The type text is converted by RelationshipType.fromText before the relationship is
        // created.
        RelationshipType relType = RelationshipType.fromText(type);
        
        // One call creates the forward relationship, and the reverse relationship is reached
        // afterwards through getSymmetricRelationship.
        Relationship forward = rulebase.addRelationship(sourceEntity, targetEntity, relType, text, id, reverseText, reverseId, isContainment);
        forward.setHasPublicName("true".equals(hasPublicName));

        // Containment is what gives the target entity a parent and a containing relationship,
        // which verifyEntityHierarchy later requires of every non-global entity.
        if(isContainment)
        {
            targetEntity.setContainingRelationship(forward);
            sourceEntity.addChildEntity(targetEntity);
        }
        
        // null as the default means a relationship without silent or invisible flags has no
        // condition; a reference to it in an expression can still set its own.
        forward.setSilentCondition(parseRelationshipDecisionReportCondition(walker, SILENT_ATTRS, null));
        forward.setInvisibleCondition(parseRelationshipDecisionReportCondition(walker, INVISIBLE_ATTRS, null));
        
        // The reverse relationship gets its own public-name flag, but its silent and invisible
        // conditions are read from the same XML attributes as the forward ones, so both directions
        // end up with equal conditions.
        Relationship backward = forward.getSymmetricRelationship();
        backward.setHasPublicName("true".equals(hasReversePublicName));
        backward.setSilentCondition(parseRelationshipDecisionReportCondition(walker, SILENT_ATTRS, null));
        backward.setInvisibleCondition(parseRelationshipDecisionReportCondition(walker, INVISIBLE_ATTRS, null));
    } // parseRelationship()
	

    /**
     * Parse the list of rules and add them to the specified rulebase
     *
     * @param walker    XMLWalker to read data from, currently positioned on a rules node
     * @param rulebase  Rulebase to add the rules to
     *
     * @throws XMLWalkerException if a node cannot be processed because it is missing an attribute
     */
    private void parseRules(XMLWalker walker, Rulebase rulebase) throws XMLWalkerException
    {
        // Process each rule element
        for(String name = walker.enterElement(); name != null; name = walker.enterElement())
        {
            // Each kind of rule has its own parser. Each parser is entered on its element and
            // leaves the walker inside it, so the single leaveElement below balances every branch.
            if( "conclude".equals(name) )
                parseConclude(walker, rulebase);

            else if("table-conclude".equals(name))
                parseTableConclude(walker, rulebase);

            else if("event".equals(name))
                parseEvent(walker, rulebase);

            else if("conclude-rel".equals(name))
                parseConcludeRel(walker, rulebase);

            else if("conclude-rel-value".equals(name))
                parseConcludeRelValue(walker, rulebase);
            
            else if("conclude-instance".equals(name))
                parseConcludeInstance(walker, rulebase);

            else if("conclude-associative-instance".equals(name))
                parseConcludeAssociativeInstance(walker, rulebase);

            else if("conclude-external-instance".equals(name))
                parseConcludeExternalInstance(walker, rulebase);
            
            else if("conclude-module".equals(name))
            	parseConcludeModule(walker, rulebase);

            else
                throw new XMLWalkerException("Unexpected element encountered when parsing rules " + name);

            // Leaves the rule element after its parser has read the element's children.
            walker.leaveElement();
        }
    }


    /**
     * Reads a "conclude rel" node from XML and create the corresponding rule.
     *
     * @param walker XMLWalker to read data from curretly positioned on conclude-rel
     * @param rulebase Rulebase to add the rule to
     *
     * @throws XMLWalkerException if a required attribute needed to process a rule node is missing
     */
    private void parseConcludeRel(XMLWalker walker, Rulebase rulebase) throws XMLWalkerException
    {
        // Create the new rule
        String relationshipId = walker.getAttribute("relationship-id");
        // source names the entity that owns the relationship. tags are optional, and a missing
        // value gives null, which is passed straight to extractRuleTags.
        String sourceEntityName = walker.getAttribute("source");
        String tags = walker.getAttribute(RuleTagCollection.ATTRIBUTE, null);
        
        Entity sourceEntity = rulebase.getEntity(sourceEntityName);
        if(sourceEntity == null)
            throw new IllegalArgumentException("Unknown entity " + sourceEntityName);

        // The relationship is looked up on the source entity, so an id that exists only on some
        // other entity is reported as unknown here.
        Relationship relationship = sourceEntity.getRelationship(relationshipId);
        if(relationship == null)
            throw new IllegalArgumentException("Unknown relationship " + relationshipId + " on entity " + sourceEntityName);

        RelationshipRule rule = new RelationshipRule(relationship);
        
        // Both scope ids are required. They are stored on the rule and also name the source and
        // target instances for scope references in the condition.
        String sourceScopeId = walker.getAttribute("source-scope-id");
        String targetScopeId = walker.getAttribute("target-scope-id");
        
        rule.setSourceScopeId(sourceScopeId);
        rule.setTargetScopeId(targetScopeId);

        // The context chain starts at the global entity, then adds the source entity under the
        // source scope id and the relationship's target under the target scope id. Attribute
        // references in the condition therefore resolve against the target entity.
        EntityContext ctx = EntityContext.start(m_Rulebase.getGlobalEntity(), sourceEntity, sourceScopeId)
        		.add(relationship.getTargetEntity(), targetScopeId);

        // add the condition
        while(walker.enterElement("condition"))
        {
            // Each condition element replaces any earlier one, so the last one present is the one
            // kept. With none, the rule keeps the condition it was created with.
            Expression condition = parseRuleElement(walker, ctx, null);
            rule.setCondition(condition);
            walker.leaveElement();
        }
        
        // add the rule to the model
        rule.setRuleTags(RuleTagCollection.extractRuleTags(tags, m_RuleTagCache));
        rulebase.addRule(rule);
    } // parseConcludeRel()

    
    /**
     * Reads a "conclude rel value" node from XML and create the corresponding rule.
     *
     * @param walker XMLWalker to read data from  currently positioned on conclude-rel-value
     * @param rulebase Rulebase to add the rule to
     *
     * @throws XMLWalkerException if a required attribute needed to process a rule node is missing
     */
    private void parseConcludeRelValue(XMLWalker walker, Rulebase rulebase) throws XMLWalkerException
    {
        // Determine the relationship and its source entity
        String relationshipId = walker.getAttribute("relationship-id");
        // entity-id names the source entity, and scope-id is required for this kind of rule.
        String entityName = walker.getAttribute("entity-id");
        String tags = walker.getAttribute(RuleTagCollection.ATTRIBUTE, null);
        
        Entity sourceEntity = rulebase.getEntity(entityName);
        if(sourceEntity == null)
            throw new IllegalArgumentException(MessageFormat.format("Unknown entity {0}", entityName));
        
        Relationship relationship = sourceEntity.getRelationship(relationshipId);
        if(relationship == null)
            throw new IllegalArgumentException(MessageFormat.format("Unknown relationship {0} on entity {1}", relationshipId, entityName));
        
        String scopeId = walker.getAttribute("scope-id");
        
        // Figure out the value to assign to the context
        EntityContext ctx = EntityContext.start(m_Rulebase.getGlobalEntity(), sourceEntity, scopeId);
        // The value element is mandatory and must hold a relationship expression, not an ordinary
        // value expression.
        walker.enterRequiredElement("value");
        // The context holds only the global entity and the source entity, so the value expression
        // starts walking relationships from the source entity.
        EntityExpression valueExpr = parseRelationshipExpression(walker, ctx, null);
        walker.leaveElement();

        // Add the rule to the relationship
        RelationshipValueRule rule = new RelationshipValueRule(relationship,valueExpr);
        // The scope id and the optional tags are both stored before the rule is added.
        rule.setScopeId(scopeId);
        rule.setRuleTags(RuleTagCollection.extractRuleTags(tags, m_RuleTagCache));
        
        rulebase.addRule(rule);
    } // parseConcludeRelValue()

    
    /**
     * Reads a "conclude instance" node from XML and create the corresponding rule
     * 
     * @param walker
     *            XMLWalker to read data from currently positioned on conclude-instance
     *            
     * @param rulebase
     *            Rulebase to add the rule to
     * @throws XMLWalkerException if a node cannot be processed because it is missing an attribute
     */
    private void parseConcludeInstance(XMLWalker walker, Rulebase rulebase)
            throws XMLWalkerException {
        // Same lookups as parseConcludeRel, but this rule creates instances of the relationship's
        // target entity.
        String relationshipId = walker.getAttribute("relationship-id");
        String sourceEntityName = walker.getAttribute("source");
        String tags = walker.getAttribute(RuleTagCollection.ATTRIBUTE, null);

        Entity sourceEntity = rulebase.getEntity(sourceEntityName);
        if (sourceEntity == null)
            throw new IllegalArgumentException("Unknown entity "
                    + sourceEntityName);

        Relationship relationship = sourceEntity.getRelationship(relationshipId);
        if (relationship == null)
            throw new IllegalArgumentException("Unknown relationship "
                    + relationshipId + " on entity " + sourceEntityName);

        // Find the identifying attribute
        Attribute identifyingAttribute = relationship.getTargetEntity().getIdentifyingAttribute();
        // The target entity must have an identifying attribute, set in parseEntity from
        // identifying-attribute-name; otherwise the load stops here.
        if (identifyingAttribute == null)
            throw new IllegalArgumentException(
                    "No identifying attribute for target entity "
                            + relationship.getTargetEntity().getName());

        // Create the rule
        EntityInstanceRule rule = new EntityInstanceRule(relationship);

        // Add the scope to the rule
        String scopeId = walker.getAttribute("source-scope-id", null);
        // source-scope-id is optional here, unlike in parseConcludeRel, and may be null.
        rule.setScopeId(scopeId);

        Expression conditionExpr = null;
        Expression identityExpr = null;

        // The condition and the identity are both parsed in the context of the source entity.
        EntityContext ctx = EntityContext.start(m_Rulebase.getGlobalEntity(), sourceEntity, scopeId);

        // Process each child node
        String elementName;
        // Only condition and identity children are allowed, and a repeated one replaces the
        // earlier result.
        for (elementName = walker.enterElement(); elementName != null; elementName = walker.enterElement()) {
            if ("condition".equals(elementName))
                conditionExpr = parseRuleElement(walker, ctx, null);
            else if ("identity".equals(elementName))
            {
                // The finally block always turns tag collection off, even when parsing the
                // identity throws, so a failed identity cannot leave later parses in collect mode.
                try
                {
                	// For identities, we need to collect all rule tags down to the leaf nodes.
                	collectTags();
                    // While collecting, parseRuleElement adds every nested element's tags to
                    // collectedTags instead of passing them down. The tags from all levels of the
                    // identity therefore end up on the rule option built below.
                    identityExpr = parseRuleElement(walker, ctx, null);
                }
                finally
                {
                	uncollectTags();
                }
            }
            else
                throw new XMLWalkerException(
                        "Unexpected element encountered when parsing entity instance rule "
                                + elementName);

            // Leaves the condition or identity element before the next child is entered.
            walker.leaveElement();
        } // for
        
        // Rule with no condition will always be true
        if (conditionExpr == null)
            conditionExpr = PremiseConstant.TRUE_VALUE;

        // Add the single option with the collected identity tags
        rule.addOption(new EntityInstanceRuleOption(identityExpr, conditionExpr,
        		RuleTagCollection.extractRuleTags(collectedTags, m_RuleTagCache)));
        
        // Add rule tags
        rule.setRuleTags(RuleTagCollection.extractRuleTags(tags, m_RuleTagCache));
        
        // Add to list of rules
        rulebase.addRule(rule);
    } // parseConcludeInstance()

    /**
     * Start collecting the rule tags (if any) for an entity instance rule.
     */
	private void collectTags()
    {
		// collectedTags is reset here so tags gathered for an earlier identity cannot carry over
		// into this one.
		collectTags = true;
		collectedTags = null;
    }
	
	
	/**
	 * Stop collecting the rule tags (if any) for an entity instance rule.
	 */
	private void uncollectTags()
	{
		// collectedTags is left as it is, so parseConcludeInstance can still read it after
		// collection stops.
		collectTags = false;
	}
	
    
    /**
     * Reads a "conclude associative instance" node from XML and create the corresponding rule.  
     * 
     * @param walker
     *            XMLWalker to read data from curretly positioned on conclude-associative-instance
     * @param rulebase
     *            Rulebase to add the rule to
     * @throws XMLWalkerException if a node cannot be processed because it is missing an attribute
     */
    private void parseConcludeAssociativeInstance(XMLWalker walker, Rulebase rulebase)
            throws XMLWalkerException {
    	// Read the attributes
        String entityId = walker.getAttribute("entity-id");
        // entity-id names the entity whose instances this rule proves. It must exist before its
        // relationship can be looked up.
        Entity provedEntity = rulebase.getEntity(entityId);
        if (provedEntity == null)
            throw new IllegalArgumentException("Unknown entity "
                    + entityId);
        String relationshipId = walker.getAttribute("relationship-id");
        // The relationship is looked up on the proved entity itself, not on its parent.
        Relationship relationship = provedEntity.getRelationship(relationshipId);
        if (relationship == null)
            throw new IllegalArgumentException("Unknown relationship "
                    + relationshipId + " on entity " + entityId);
        // Both scope ids are required. They are passed to the rule and used to build the context
        // for its condition.
        String sourceScopeId = walker.getAttribute("source-scope-id");
        String targetScopeId = walker.getAttribute("target-scope-id");
        // tags are optional. The context built next starts at the proved entity's parent under the
        // source scope id, then adds the relationship's target under the target scope id.
        String tags = walker.getAttribute(RuleTagCollection.ATTRIBUTE, null);

        // Figure out the entity context for subexpressions
        EntityContext ctx = EntityContext.start(m_Rulebase.getGlobalEntity(), provedEntity.getParentEntity(), sourceScopeId)
        		.add(relationship.getTargetEntity(), targetScopeId);
        
        // Create the rule
        AssociativeEntityInstanceRule rule = new AssociativeEntityInstanceRule(provedEntity, relationship, sourceScopeId, targetScopeId);

        // Process the optional condition
        if(walker.enterElement("condition"))
        {
            // The condition is optional; without it the rule keeps the condition it was created
            // with.
            Expression condition = parseRuleElement(walker, ctx, null);
            rule.setCondition(condition);
            walker.leaveElement();
        } // if

        // Add rule tags
        rule.setRuleTags(RuleTagCollection.extractRuleTags(tags, m_RuleTagCache));
        
        // Add to list of rules
        rulebase.addRule(rule);
    } // parseConcludeAssociativeInstance()
    

    /**
     * Reads a "conclude external instance" node from XML and create the corresponding rule.  
     * 
     * @param walker
     *            XMLWalker to read data from curretly positioned on conclude-external-instance
     * @param rulebase
     *            Rulebase to add the rule to
     * @throws XMLWalkerException if a node cannot be processed because it is missing an attribute
     */
    private void parseConcludeExternalInstance(XMLWalker walker, Rulebase rulebase)
            throws XMLWalkerException {
    	// Read the attributes
        String entityId = walker.getAttribute("entity-id");
        // The proved entity must exist. Its parent entity, not the entity itself, is the context
        // in which the parameter expressions are parsed.
        Entity provedEntity = rulebase.getEntity(entityId);
        if (provedEntity == null)
            throw new IllegalArgumentException("Unknown entity "
                    + entityId);

        // scope-id is required and names the parent instance in the parameter expressions.
        String parentScopeId = walker.getAttribute("scope-id");

        // Figure out the entity context for subexpressions
        EntityContext ctx = EntityContext.start(m_Rulebase.getGlobalEntity(), provedEntity.getParentEntity(), parentScopeId);
        
        // Process each child node
        List<Expression> parameters = new ArrayList<>();
        // Every remaining child element is parsed as one parameter expression, and the array keeps
        // the document order.
        while(walker.hasElement())
        {
            Expression paramExpr = parseRuleElement(walker, ctx, null);
            parameters.add(paramExpr);
        }

        // An empty array is passed when the element has no children.
        ExternalEntityInstanceRule rule = new ExternalEntityInstanceRule(provedEntity, parameters.toArray(new Expression[0]));
        rule.setScopeId(parentScopeId);

        // Add to list of rules
        rulebase.addRule(rule);
    } // parseConcludeExternalInstance()
    

    /**
     * Reads a "conclude module" node from XML and create the corresponding rule.
     * 
     * @param walker
     * 	          XMLWalker to read data from curretly positioned on conclude-module
     * @param rulebase
     *            Rulebase to add the rule to           
     * @throws XMLWalkerException if a node cannot be processed because it is missing an attribute
     */
	private void parseConcludeModule(XMLWalker walker, Rulebase rulebase)
            throws XMLWalkerException {
       // entity-id, module and source-name are required. is-project goes through
       // Boolean.parseBoolean, so it is case-insensitive and any other text means false.
       String entityId = walker.getAttribute("entity-id");
       String moduleName = walker.getAttribute("module");
       String source = walker.getAttribute("source-name");
       boolean isProject = Boolean.parseBoolean(walker.getAttribute("is-project", "false"));
       
       // Make sure the entity exists
       Entity entity = rulebase.getEntity(entityId);
       if (entity == null)
            throw new IllegalArgumentException("Unknown entity " + entityId);
       
       // The mappings below resolve attribute and relationship ids against this entity; nested
       // relationship mappings switch to each relationship's target entity.
       ModuleRule rule = new ModuleRule(moduleName, source, isProject, entity);
       Entity currentEntity = entity;
        
       // The input mapping is read from the integration-input child first, then the output mapping
       // from integration-output, in that order.
       walker.enterElement("integration-input");
       rule.setInputMapping(parseConcludeModuleInput(walker, rule, currentEntity));
       walker.leaveElement();
       
       walker.enterElement("integration-output");
       // The output mapping uses the same entity as the input mapping and is set on the same rule.
       rule.setOutputMapping(parseConcludeModuleOutput(walker, rule, currentEntity));
       walker.leaveElement();
       
       // Add the rule to the rulebase
       rulebase.addRule(rule);
    } 
	
	
	/**
	 * Builds a map from field-id to mapping entry for a module input. attribute children become
	 * ModuleRuleAttribute entries, and relationship children become ModuleRuleArray entries whose
	 * nested map is built recursively against the relationship's target entity. For example a
	 * relationship child with field-id items holding an attribute with field-id x gives {items:
	 * array over that relationship holding {x: attribute}}.
	 */
	private Map<String, Object> parseConcludeModuleInput(XMLWalker walker, ModuleRule rule, Entity entity)
	{
		Map<String, Object> mapping = new HashMap<>();
		String el;
		// Loops until the current element has no more children, and leaves each child at the
		// bottom of the loop body.
		while (null != (el = walker.enterElement()))
		{
			if (el.equals("attribute"))
			{
				String attrName = walker.getAttribute("attr-id");
				String fieldName = walker.getAttribute("field-id");
				// Boolean.valueOf is case-insensitive, so both "true" and "TRUE" mark the field as
				// optional.
				boolean optional = Boolean.valueOf(walker.getAttribute("optional", "false"));
				Attribute attr = entity.getAttribute(attrName);
				
				ModuleRule.ModuleRuleAttribute field = new ModuleRule.ModuleRuleAttribute();
				field.attr = attr;
				field.optional = optional;
				// A repeated field-id replaces the earlier entry, because the map is a HashMap
				// keyed by field id.
				mapping.put(fieldName, field);
				
			} 
			else if (el.equals("relationship"))
			{
				String relName = walker.getAttribute("relationship-id");
				String fieldName = walker.getAttribute("field-id");
				Relationship reln = entity.getRelationship(relName);
				
				ModuleRule.ModuleRuleArray sub = new ModuleRule.ModuleRuleArray();
				// The recursive call reads the relationship element's children until none remain
				// and returns with the walker still inside that element, which the leaveElement at
				// the end of this loop closes.
				sub.mapping = parseConcludeModuleInput(walker, rule, reln.getTargetEntity());
				sub.reln = reln;
				mapping.put(fieldName, sub);
			}
			else
				throw new IllegalArgumentException("Unexpected element " + el);
			
			// Leaves the attribute or relationship element before the next child is entered.
			walker.leaveElement();
		}
		
		return mapping;
	}
	
	
	/**
	 * Works like parseConcludeModuleInput for outputs, but with conclude and conclude-rel
	 * children; output fields carry no optional flag.
	 */
	private Map<String, Object> parseConcludeModuleOutput(XMLWalker walker, ModuleRule rule, Entity entity)
	{
		Map<String, Object> mapping = new HashMap<>();
		String el;
		while (null != (el = walker.enterElement()))
		{
			if (el.equals("conclude"))
			{
				String attrName = walker.getAttribute("attr-id");
				String fieldName = walker.getAttribute("field-id");
				Attribute attr = entity.getAttribute(attrName);
				
				ModuleRule.ModuleRuleAttribute field = new ModuleRule.ModuleRuleAttribute();
				field.attr = attr;
				mapping.put(fieldName, field);
				
			} 
			else if (el.equals("conclude-rel"))
			{
				String relName = walker.getAttribute("relationship-id");
				String fieldName = walker.getAttribute("field-id");
				Relationship reln = entity.getRelationship(relName);
				
				ModuleRule.ModuleRuleArray sub = new ModuleRule.ModuleRuleArray();
				// The nested map for conclude-rel is built against the relationship's target
				// entity, so its attr-id values are resolved on that entity.
				sub.mapping = parseConcludeModuleOutput(walker, rule, reln.getTargetEntity());
				sub.reln = reln;
				mapping.put(fieldName, sub);
			}
			else
				throw new IllegalArgumentException("Unexpected element " + el);
			
			walker.leaveElement();
		}
		
		return mapping;
	}
	
	
	
    /** 
     * Parses a simple conclusion rule and adds it to the given Rulebase
     * @param walker XMLWalker to read data from XML node positioned on conclude
     * @param rulebase the rulebase
     * @throws XMLWalkerException if attributes are missing
     */
    private void parseConclude(XMLWalker walker, Rulebase rulebase) throws XMLWalkerException
    {
        // attr-id and entity-id are required, while heuristic and tags are optional. The conclude
        // branch of parseRuleElement also calls this method, so an inline conclude element is read
        // here in the same way.
        String attrName = walker.getAttribute("attr-id");
        String entityName = walker.getAttribute("entity-id");
        String heuristicAttr = walker.getAttribute("heuristic", null);
        String tags = walker.getAttribute(RuleTagCollection.ATTRIBUTE, null);
        // Only the exact text "true" makes the rule heuristic. The flag goes both to the rule and
        // to the ExpressionIf built below.
        boolean heuristicRule = "true".equals(heuristicAttr);
        

        // get the entity and then the attribute
        Entity entity = rulebase.getEntity(entityName);
        // The entity and then the attribute are looked up by name; either one missing stops the
        // load with IllegalArgumentException.
        if (entity == null)
            throw new IllegalArgumentException("Unknown entity " + entityName);

        Attribute concludeAttr = entity.getAttribute(attrName);
        if(concludeAttr == null)
            throw new IllegalArgumentException("Unknown attribute " + attrName);
        
        // An attribute may have only one proving rule, so a second conclude for the same attribute
        // fails the load.
        if(concludeAttr.hasInfluencingRule())
            throw new IllegalArgumentException("The attribute " + attrName + " already has a proving rule, cannot add a new rule.");

        // Create the rule
        RuleSimpleValue rule = new RuleSimpleValue(concludeAttr);
        rule.setHeuristicRule(heuristicRule);
        // scope-id is optional and names this entity's instance in scope references within the
        // rule's expressions.
        String scopeId =  walker.getAttribute("scope-id",null);
        rule.setScopeId(scopeId);

        // Create the entity context
        EntityContext ctx = EntityContext.start(m_Rulebase.getGlobalEntity(), entity, scopeId);

        // For each child node, process the conditions and value
        Expression condition 	= null;
        // Each value stays null when its child element is absent.
        Expression trueValue 	= null;
        Expression falseValue 	= null;
        
        // Get the conditions
        for(String elementName = walker.enterElement(); elementName != null; elementName = walker.enterElement()) {
            // Children other than condition, value and otherwise are skipped without error, and a
            // repeated child replaces the earlier result.
            if ("condition".equals(elementName))
                condition = parseRuleElement(walker, ctx, null);
            else if ("value".equals(elementName))
                trueValue = parseRuleElement(walker, ctx, null);
            else if ("otherwise".equals(elementName))
                falseValue = parseRuleElement(walker, ctx, null);                    
            // Balances the enterElement in the loop header for every child, including the ignored
            // ones.
            walker.leaveElement();
        }
        
        // The identity comparison works because parseRuleElement returns the shared TRUE_VALUE
        // instance for true-value, so an explicit always-true condition is handled like no
        // condition at all.
        if(condition == null || condition == PremiseConstant.TRUE_VALUE)
        {
        	// Conditionless conclusion
        	rule.setValue(trueValue);
        }
        else
        {
        	// Conditional conclusion, uncertain when no otherwise value is given
            falseValue = falseValue != null ? falseValue : ExpressionUncertain.INSTANCE;
            
            // Example: condition c, value v and no otherwise give if(c, v, uncertain); with
            // otherwise o the result is if(c, v, o).
            rule.setValue(new ExpressionIf(condition, trueValue, falseValue, heuristicRule));
        }
        
        // Add control tags to the rule.
        rule.setRuleTags(RuleTagCollection.extractRuleTags(tags, m_RuleTagCache));
        // Add the rule to the rulebase
        rulebase.addRule(rule);
    }



    /**
     * Reads an event node from XML and create the corresponding rule.
     *
     * @param walker XMLWalker to read data from currently positioned on event
     * @param rulebase Rulebase to add the rule to
     * @throws XMLWalkerException if attributes are missing
     */
    private void parseEvent(XMLWalker walker, Rulebase rulebase) throws XMLWalkerException
    {
        // action is required and holds the event name, optionally followed by a parameter list in
        // parentheses.
        String entityName = walker.getAttribute("entity-id");
        String action = walker.getAttribute("action");
        String tags = walker.getAttribute(RuleTagCollection.ATTRIBUTE, null);

        // Locate the action's entity
        Entity entity = rulebase.getEntity(entityName);
        if(entity == null)
            throw new IllegalArgumentException("Unknown entity " + entityName);

        // Split action name and parameter list
        String eventName, parameters;
        
        // The action is split at the first '(' and the last ')'. "notify(a, b)" gives the name
        // "notify" and parameters "a, b"; "notify" gives null parameters; "notify(a" with no
        // closing bracket takes the rest of the text, giving "a".
        int i = action.indexOf('(');
        if(i < 0)
        {
            eventName = action;
            parameters = null;
        } // if
        else
        {
            // The event name is not trimmed, so a space before '(' stays part of the name.
            eventName = action.substring(0, i);
            int j = action.lastIndexOf(')');
            if(j < 0) j = action.length();
            // Only the parameter text is trimmed, and it is passed on as a single string.
            parameters = action.substring(i + 1, j).trim();
        } // else
        
        // Create the rule
        EventRule rule = new EventRule(entity, eventName, parameters);
        // scope-id is optional and is stored on the rule before the context is built from it.
        String scopeId = walker.getAttribute("scope-id",null);
        rule.setScopeId(scopeId);
        
        // Create the entity context
        EntityContext ctx = EntityContext.start(m_Rulebase.getGlobalEntity(), entity, scopeId);
        
        // Process the optional condition
        if(walker.enterElement("condition"))
        {
            // Without a condition element the rule gets the constant true condition.
            Expression condition = parseRuleElement(walker, ctx, null);
            rule.setCondition(condition);
            walker.leaveElement();
        } // if
        else
            rule.setCondition(PremiseConstant.TRUE_VALUE);

        // Add rule tags
        rule.setRuleTags(RuleTagCollection.extractRuleTags(tags, m_RuleTagCache));
         
        // Add the rule
        rulebase.addRule(rule);
    } // parseEvent()

    

    /**
     * Parses a conclusion table and adds the resulting rules into the
     * rulebase
     *      
     * @param walker
     *            XMLWalker to read data from currently positioned on a
     *            table-conclude node
     * @param rulebase
     *            Rulebase to read the entity from
     * 
     * @throws XMLWalkerException
     *             If a required parameter is missing
     */
    private void parseTableConclude(XMLWalker walker, Rulebase rulebase)
            throws XMLWalkerException {
        // The scope id and the heuristic flag read here apply to every conclusion column of the
        // table.
        String entityName = walker.getAttribute("entity-id");
        String scopeId = walker.getAttribute("scope-id",null);
        String heuristicAttr = walker.getAttribute("heuristic", null);
        // Only the exact text "true" makes the table's rules heuristic.
        boolean heuristicRule = "true".equals(heuristicAttr);

        // Every condition and conclusion column of the table is parsed against this entity.
        Entity entity = rulebase.getEntity(entityName);
        // Create an entity context for evaluating expressions
        EntityContext ctx = EntityContext.start(m_Rulebase.getGlobalEntity(), entity, scopeId);
        // Set up the rule table
        RuleTable table = new RuleTable(entity);
        // The table's scope id is later copied onto the entity-instance rules built from its
        // conclusion columns.
        table.setScopeId(scopeId);

        // For each condition column
        while (walker.enterElement("condition-col")) {
            // Condition columns come first in the XML. All of them are added to the table before
            // any conclusion column is read, and conclusion columns build their rules from the
            // table.
            RuleTableCondition conditionCol = new RuleTableCondition();

            // The header is optional
            if (walker.enterElement("header")) {
            	// Header tags are passed down as inherited tags, so they reach every element
            	// inside the header expression.
            	String tags = walker.getAttribute("tags", null);
                Expression headerExpr = parseRuleElement(walker, ctx, tags);
                conditionCol.setHeaderExpression(headerExpr);
                walker.leaveElement();
            } // if

            // Each condition column needs a rows element, and each child of rows is one row whose
            // element name is its comparison type.
            walker.enterRequiredElement("rows");
            String conditionType;
            // Walk through each row
            while ((conditionType = walker.enterElement()) != null) {
                // Looks up the operator for the row's element name; names outside the map,
                // including empty, give null.
                String op = m_TableOperators.get(conditionType);
                // span is optional. When present it must be an integer, or Integer.parseInt throws
                // NumberFormatException.
                String rowSpanStr = walker.getAttribute("span", null);
                // Row tags come only from the row element itself.
                RuleTagCollection rowTags = parseRuleTags(walker);
                
                // Parse and create the table row
                Expression expr = null;
                // Rows of type uncertain or empty have no operand, so no expression is parsed for
                // them and expr stays null.
                if (op != "is-uncertain" && !conditionType.equals("empty"))
                    expr = parseRuleElement(walker, ctx, null);

                RuleTableConditionRow conditionRow = new RuleTableConditionRow(op, expr, rowTags);
                // When span is absent, the row keeps its default span.
                if (rowSpanStr != null)
                    conditionRow.setRowSpan(Integer.parseInt(rowSpanStr));
                conditionCol.addRow(conditionRow);
                walker.leaveElement();
            } // while
            // Leaves rows after its last row.
            walker.leaveElement();

            // Add the conditionCol to the rule table
            table.addConditionColumn(conditionCol);
            // Leaves condition-col before the next column is tried.
            walker.leaveElement();
        } // while

        // Parse the conclusion columns
        while (walker.enterElement("conclusion-col")) {
        	// A conclusion column with attr-id concludes an attribute. Without one, the column is
        	// read as concluding entity instances through relationship-id.
        	String attrName = walker.getAttribute("attr-id", null);
        	if (attrName != null)
        		parseTableAttributeConclude(walker, table, ctx, heuristicRule);
        	else
        		parseTableEntityConclude(walker, table, ctx, heuristicRule);
        	walker.leaveElement();
        }
        
    } // parseTableConclude()

    

    /**
     * Parses a table conclusion column that concludes an attribute and adds the rule.
     * 
     * @param walker XMLWalker positioned on a conclusion-col node
     * @param table the rule table holding the condition columns
     * @param ctx entity context for evaluating expressions
     * @param heuristicRule true if the rule is heuristic
     * @throws XMLWalkerException if parsing fails
     */
    private void parseTableAttributeConclude(XMLWalker walker, RuleTable table, EntityContext ctx, boolean heuristicRule) throws XMLWalkerException
    {
        // The attribute is looked up on the table's entity and handed to the conclusion column as
        // found.
        String attrName = walker.getAttribute("attr-id",null);
        Attribute attr = table.getEntity().getAttribute(attrName);
        // Column-level tags come from the conclusion-col element itself.
        RuleTagCollection tags = parseRuleTags(walker);
        // Create the conclusion column
        RuleTableConclusion conclusionCol = new RuleTableConclusion(table,attr,tags);
        // The heuristic flag comes from the table-conclude element and is the same for every
        // column.
        conclusionCol.setHeuristicRule(heuristicRule);

        String conclusionValueType;
        // For each entry in the column
        while ((conclusionValueType = walker.enterElement()) != null) {
            Expression valueExpr = null;
            RuleTagCollection valueTags = null;
            
            // span is read before the element type is checked, so an empty entry can also cover
            // several rows.
            String rowSpanStr = walker.getAttribute("span", null);

            // If this is a value element (rather than an empty element)
            if (conclusionValueType.equals("value")) {
                // Only value entries carry tags and an expression. Any other element name, such as
                // empty, gives a row whose value and tags are both null.
                valueTags = parseRuleTags(walker);
                valueExpr = parseRuleElement(walker, ctx, null);
            } // if

            // Create the rule table conclusion row
            RuleTableConclusionRow conclusionRow = new RuleTableConclusionRow(valueExpr, valueTags);
            // Without span the row keeps its default span.
            if (rowSpanStr != null)
                conclusionRow.setRowSpan(Integer.parseInt(rowSpanStr));
            conclusionCol.addRow(conclusionRow);
            // Leaves the value or empty entry before the next one is entered.
            walker.leaveElement();
        }
        // Build the ruleTableRule
        m_Rulebase.addRule(conclusionCol.buildRule());
    } // parseTableAttributeConclude()
    

    /**
     * Parses a table conclusion column that concludes entity instances and adds the rule.
     * 
     * @param walker XMLWalker positioned on a conclusion-col node
     * @param table the rule table holding the condition columns
     * @param ctx entity context for evaluating expressions
     * @param heuristicRule true if the rule is heuristic
     * @throws XMLWalkerException if parsing fails
     */
    private void parseTableEntityConclude(XMLWalker walker, RuleTable table, EntityContext ctx, boolean heuristicRule) throws XMLWalkerException
    {
        // relationship-id names a relationship on the table's entity, looked up there without a
        // null check.
        String relName = walker.getAttribute("relationship-id",null);
        Relationship rel = table.getEntity().getRelationship(relName);
        RuleTagCollection tags = parseRuleTags(walker);
        // Create the conclusion rule
        EntityInstanceRule rule = new EntityInstanceRule(rel);
        // The rule uses the table's scope id rather than reading one from the column, and the
        // column's own tags become the rule's tags.
        rule.setScopeId(table.getScopeId());
        rule.setRuleTags(tags);

        String conclusionValueType;
        // For each entry in the column
        int rowIdx = 0;
        // rowIdx is the first condition row covered by the current entry. Example: entries value
        // (span 2), empty, value give options over rows 0 to 2 and 3 to 4, and rowIdx ends at 4.
        while ((conclusionValueType = walker.enterElement()) != null) {
            String rowSpanStr = walker.getAttribute("span", null);
            // An entry without span covers one row.
            int rowSpan = (rowSpanStr != null) ? Integer.parseInt(rowSpanStr) : 1;

            // Empty entries only advance the row index
            if (conclusionValueType.equals("empty"))
            	rowIdx += rowSpan;
            else 
            {
                // Each non-empty entry contributes its own tags to the option it creates.
                RuleTagCollection valueTags = parseRuleTags(walker);
                Expression valueExpr = parseRuleElement(walker, ctx, null);
                // The condition combines the table's conditions over the half-open row range, and
                // a null result becomes constant true.
                Expression conditionExpr = table.buildConditionExpression(rowIdx, rowIdx + rowSpan);
                if (conditionExpr == null)
                	conditionExpr = PremiseConstant.TRUE_VALUE;
                rule.addOption(new EntityInstanceRuleOption(valueExpr, conditionExpr, valueTags));
                // Moves past the rows this entry covered, as the empty branch does.
                rowIdx += rowSpan;
            }
            
            walker.leaveElement();
        }
        // Add the rule to the rulebase
        m_Rulebase.addRule(rule);
    } // parseTableEntityConclude()
    
    
    
    /**
     * Creates an expression for an attribute.
     * 
     * @param walker XMLWalker positioned on the attribute element
     * @param ctx entity context holding the attribute
     * @param tags rule tags for the reference, or null
     * @return the attribute reference
     */
    private ExpressionAttributeRef getAttributeReference(XMLWalker walker, EntityContext ctx, String tags)
    {
        // attr-id is required and resolved in the innermost entity of the context, which is why
        // callers add the target entity to the context before parsing expressions nested under a
        // relationship.
        String attrName = walker.getAttribute("attr-id");
        Attribute attr = ctx.currentEntity().getAttribute(attrName);
        if(attr == null)
            throw new IllegalArgumentException("Unknown attribute " + attrName + " in entity " + ctx.currentEntity().getName());
        
        // This plain reference is used only as the operand of premises built from this element's
        // silent and invisible flags.
        ExpressionAttributeRef attributeRef = new ExpressionAttributeRef(attr);
        
        // Flags on the reference element override the attribute's own conditions. When none are
        // present, the defaults set in parseEntity are used.
        Expression silentExpr = parseAttributeDecisionReportCondition(walker, SILENT_ATTRS, attributeRef);
        if(silentExpr == null)
            silentExpr = attr.getSilentExpression();
        
        Expression invisibleExpr = parseAttributeDecisionReportCondition(walker, INVISIBLE_ATTRS, attributeRef);
        if(invisibleExpr == null)
            invisibleExpr = attr.getInvisibleExpression();

        // A second reference is built with the resolved conditions, and that one is returned.
        attributeRef = new ExpressionAttributeRef(attr, silentExpr, invisibleExpr);

        // tags already hold the inherited tags joined with the element's own, and the result is
        // attached to the returned reference.
        RuleTagCollection ruleTags = RuleTagCollection.extractRuleTags(tags, m_RuleTagCache);
        attributeRef.setRuleTags(ruleTags);

        return attributeRef;
    }


    /**
     * Parses the next rule item on the model and returns an expression corresponding to that
     * item. Leaves the walker on the matching end node.
     * 
     * @param walker
     *            XMLWalker to read data from
     * @param ctx
     *            The context of the parse; if we are parsing the attribute
     *            syntax, the ctx's entity holds that attribute
     * @param tags
     *            rule tags inherited from the enclosing elements, or null
     * @return A rule expression parsed from the model
     * 
     * @throws XMLWalkerException
     *             if parsing the model fails
     */
    private Expression parseRuleElement(XMLWalker walker, EntityContext ctx, String tags) throws XMLWalkerException
    {
        // Get the first child
        String name = walker.enterRequiredElement();
        // The tags set on the element just entered, or null.
        String currentTags = walker.getAttribute(RuleTagCollection.ATTRIBUTE, null);
        // In collect mode, used while an identity is parsed, every element's tags go into
        // collectedTags and the inherited argument is passed down unchanged. Otherwise each level
        // appends its own tags to what it inherited, so a leaf carries the tags of all its
        // ancestors.
        if (collectTags)
        {
        	collectedTags = consolidateTags(collectedTags, currentTags);
        }
        else
       	{
	        // Consolidate rule tags
	        tags = consolidateTags(tags, currentTags);
       	}
        
        // Dispatch is first on the initial letter, then on the full name. An initial letter
        // without a case throws from the default case, and a known letter where no name matches
        // breaks out of the switch and throws after it.
        switch (name.charAt(0)) {
            case 'a':
                // attribute
                if ("attribute".equals(name))
                {
                    // The finally block leaves the attribute element even when the reference
                    // cannot be built, but the exception still propagates.
                    try {
						return getAttributeReference(walker, ctx, tags);
					} finally {
						walker.leaveElement();
					}
                }
                
                // and
                if ("and".equals(name)) {
                    // Elements with any number of operands read them with parseChildElements,
                    // which also leaves this element, so these branches do not call leaveElement
                    // themselves.
                    Expression[] children = parseChildElements(walker, ctx, tags);
                    return new PremiseAndOr(PremiseAndOr.AND, children);
                }

                // add-seconds
                if ("add-seconds".equals(name)) {
                    // Binary operators read exactly two operand elements, left then right, and
                    // then leave the element. The document order of the operands is the order
                    // passed to the constructor. The other add-* branches follow the same pattern
                    // with other units.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_SECONDS,
                            leftExpr, rightExpr);                    
                }

                // add-minutes
                if ("add-minutes".equals(name)) {
                    // Same two-operand pattern as add-seconds, with the ADD_MINUTES operation.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_MINUTES, 
                            leftExpr, rightExpr);                    
                }

                // add-hours
                if ("add-hours".equals(name)) {
                    // Same two-operand pattern, with the ADD_HOURS operation.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_HOURS,
                            leftExpr, rightExpr);                    
                }
                
                // add-days
                if ("add-days".equals(name)) {
                    // Same two-operand pattern, with ADD_DAYS, the operation that plus and minus
                    // also use for a date combined with a number.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_DAYS, 
                            leftExpr, rightExpr);                    
                }
                
                // add-weeks
                if ("add-weeks".equals(name)) {
                    // Same two-operand pattern, with the ADD_WEEKS operation.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_WEEKS, 
                            leftExpr, rightExpr);                    
                }
                // add-months
                if ("add-months".equals(name)) {
                    // Same two-operand pattern, with the ADD_MONTHS operation.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_MONTHS,
                            leftExpr, rightExpr);                    
                }
                // add-years
                if ("add-years".equals(name)) {
                    // Same two-operand pattern, with the ADD_YEARS operation.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_YEARS, 
                            leftExpr, rightExpr);                    
                }
                // acos
                if ("acos".equals(name)) {
                    // Unary functions read one operand, leave the element and wrap the operand;
                    // the trigonometric ones use ExpressionUnaryNumeric.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.ACOS, subPremise);
                }
                // asin
                if ("asin".equals(name)) {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.ASIN, subPremise);
                }
                // atan
                if ("atan".equals(name)) {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.ATAN, subPremise);
                }
                // abs
                if ("abs".equals(name)) {
                    // abs uses ExpressionUnaryNumericCurrency, the same class that negate and sqrt
                    // use, rather than ExpressionUnaryNumeric.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumericCurrency(ExpressionUnaryNumericCurrency.ABS, subPremise);                    
                }
                
                break;
            case 'c':
                // current-date
                if ("current-date".equals(name))
                {
                    // Elements without children only need to be left before the new expression is
                    // returned.
                    walker.leaveElement();
                    return new ExpressionCurrentDate();
                }
            
                // current-time
                if ("current-time".equals(name))
                {
                    walker.leaveElement();
                    return new ExpressionCurrentTime();
                }
                
                // current-locale
                if ("current-locale".equals(name))
                {
                    walker.leaveElement();
                    return new ExpressionCurrentLocale();
                }

                // conclude
                if ("conclude".equals(name)) {
                	// entity-id is optional on an inline conclude. When present it must name the
                	// entity of the current context, because the rule created below concludes an
                	// attribute resolved in that context.
                	String entityName = walker.getAttribute("entity-id", null);
                	if(entityName != null)
                	{
                		Entity  entity = m_Rulebase.getEntity(entityName);
                		if (entity == null)
                			throw new IllegalArgumentException("Unknown entity " + entityName);
                		
                		if (entity != ctx.currentEntity())
                		{
                			String attrName = walker.getAttribute("attr-id");
                			throw new IllegalArgumentException("Cannot conclude attribute " + attrName + 
                					" in entity " + entityName + 
                					" from current entity " + ctx.currentEntity().getName());
                		}
                	}
                	
                    // The attribute reference is built first. parseConclude then reads the same
                    // element's attributes and children to register a rule for that attribute, and
                    // the expression returned is just the reference.
                    Expression attributeRef = getAttributeReference(walker, ctx, tags);
                    parseConclude(walker, m_Rulebase);
                    // parseConclude leaves the walker inside the conclude element after reading
                    // its children, so one leaveElement here closes it.
                    walker.leaveElement();
                    return attributeRef;
                }

                // concatenate-datetime
                if ("concatenate-datetime".equals(name))
                {
                    // The date operand comes before the time-of-day operand, matching the
                    // constructor's order.
                    Expression dateExpression = parseRuleElement(walker, ctx, tags);
                    Expression timeOfDayExpression = parseRuleElement(walker, ctx, tags);
                    
                    walker.leaveElement();
                    return new ExpressionMakeDateTime(dateExpression, timeOfDayExpression);
                }
                
                // concatenate
                if ("concatenate".equals(name)) {
                    // concatenate joins any number of child expressions, and text, further down,
                    // builds the same expression.
                    Expression[] children = parseChildElements(walker, ctx, tags);
                    return new ExpressionConcatenate(children);
                }

                // certain
                if ("certain".equals(name)) {
                    // certain, known, uncertain and unknown each wrap a single operand in their
                    // premise.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseCertain(subPremise);
                }

                // contains
                if ("contains".equals(name)) {
                    // The text to search comes first and the substring second.
                    Expression textExpression = parseRuleElement(walker, ctx, tags);
                    Expression substringExpression = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionContains(textExpression, substringExpression);
                }

                // cos
                if ("cos".equals(name)) {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.COS, subPremise);
                }

                break;
            
            case 'd':
                // date-value
                if ("date-value".equals(name)) {
                    // The element's character data is required and is parsed by
                    // YearMonthDay.fromString after the element is left.
                    String text = walker.getString();
                    if (text == null)
                        throw new IllegalArgumentException(
                                "Expected character data for date-value");
                    walker.leaveElement();
                    return new ExpressionDateConstant(YearMonthDay.fromString(text));
                }

                // datetime-value
                if("datetime-value".equals(name)) {
                	String text = walker.getString();
                	if (text == null)
                		throw new IllegalArgumentException("Expected character data for datetime-value");
                	// The element is left before the text is parsed, so a parse failure does not
                	// leave the walker inside it.
                	walker.leaveElement();
                	// The text is parsed in the rulebase's time zone. A DateNotInTimeZoneException
                	// caught here turns the constant into the uncertain value, and any other
                	// IllegalArgumentException is rethrown.
                	try {
                    	return new ExpressionDateTimeConstant(DateTimeFormatter.parseISO(m_Rulebase.getTimeZone(), text));
                	}
                	catch(IllegalArgumentException ex) {
        				if(ex instanceof DateNotInTimeZoneException)
    						return ExpressionUncertain.INSTANCE;
                		throw ex;
                	}
                }

                // date
                if ("date".equals(name)) {
                    // date and datetime cast one operand to the target type.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionCastToDate(subPremise);
                }

                // datetime
                if ("datetime".equals(name)) {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionCastToDateTime(subPremise);
                }

                // default & default with unknown
                if ("default".equals(name) || "default-with-unknown".equals(name))
                {
                    // The value operand comes first and the fallback second. The element name
                    // alone decides whether the fallback also applies when the value is unknown.
                    Expression valueExpr = parseRuleElement(walker, ctx, tags);
                    Expression defaultExpr = parseRuleElement(walker, ctx, tags);
                    boolean useDefaultWhenUnknown = "default-with-unknown".equals(name);
                    walker.leaveElement();
                    return new ExpressionDefault(valueExpr, defaultExpr, useDefaultWhenUnknown);
                }

                // divide
                if("divide".equals(name))
                {
                    // Divide folds from the left, so divide(a, b, c) becomes (a / b) / c. A single
                    // operand is returned unchanged and zero operands are rejected. Each step uses
                    // plain or precise division depending on fastMath.
                    Expression[] children = parseChildElements(walker, ctx, tags);
                    
                    if(children.length == 0)
                        throw new IllegalArgumentException("Divide operator needs at least one operand");
                    
                    Expression accumulatedExpr = children[0];
                    for(int i = 1; i < children.length; ++i)
                    {
                        Expression leftExpr = accumulatedExpr;
                        Expression rightExpr = children[i];
                        
                        // 1 = double division, 2 = big decimal division
                        accumulatedExpr = new ExpressionDivMod(fastMath ? ExpressionDivMod.DIVIDE : ExpressionDivMod.PRECISE_DIVIDE, leftExpr, rightExpr);                        
                    }
                    
                    return accumulatedExpr;
                }

                // day-difference
                if ("day-difference".equals(name))
                {
                	// The date difference variants read two operands in document order and pass
                	// them to ExpressionDateDifference with a fixed selector code for each element
                	// name.
                	Expression leftExpr = parseRuleElement(walker, ctx, tags);
                	Expression rightExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
                	return new ExpressionDateDifference(33, leftExpr, rightExpr);
                }

                // day-difference-inclusive
                if ("day-difference-inclusive".equals(name))
                {
                	Expression leftExpr = parseRuleElement(walker, ctx, tags);
                	Expression rightExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
                	return new ExpressionDateDifference(35, leftExpr, rightExpr);
                }

                // day-difference-exclusive
                if ("day-difference-exclusive".equals(name))
                {
                	Expression leftExpr = parseRuleElement(walker, ctx, tags);
                	Expression rightExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
                	return new ExpressionDateDifference(34, leftExpr, rightExpr);
                }
                
                break;
            
            case 'e':
                // earliest
                if ("earliest".equals(name))
                {
                	// earliest and latest return shared date constants and read no operands.
                	walker.leaveElement();
                	return ExpressionDateConstant.EARLIEST;
                }
                // ends-with
                if ("ends-with".equals(name))
                {
                    // The source text is read first and the ending to test second.
                    Expression sourceExpr = parseRuleElement(walker, ctx, tags);
                    Expression subExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionEndsWith(sourceExpr, subExpr);
                }

                // exists
                if ("exists".equals(name)) {
                    // exists reads an optional scope-id, a relationship expression, then one
                    // premise parsed in a context extended with the relationship's target entity.
                    // for-all has the same shape and differs only in the boolean passed to
                    // PremiseQuantify.
                    String scopeAttr = walker.getAttribute("scope-id",null);
                    String scopeId = scopeAttr;
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext exprCtx =  ctx.add(rel.getTargetEntity(), scopeId);
                    Expression subPremise = parseRuleElement(walker, exprCtx, tags);
                    walker.leaveElement();
                    return new PremiseQuantify(rel, subPremise, true, scopeId);
                }

                // equals
                if ("equals".equals(name)) {
                    // The equality comparison reads two operands in order. The other comparisons,
                    // greater-than, less-than and not-equals, differ only in their PremiseCompare
                    // constant.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseCompare(PremiseCompare.EQUALS, leftExpr, rightExpr);
                }

                // exists-in
                if ("exists-in".equals(name)) {
                    // Both operands are relationship expressions parsed in the current context,
                    // and the member expression comes first.
                    EntityExpression memberExpr = parseRelationshipExpression(walker, ctx, tags);
                    EntityExpression relExpr = parseRelationshipExpression(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseIsMemberOf(memberExpr, relExpr);
                }

                // extract-year
                if("extract-year".equals(name))
                {
                    // Each extract-* element reads one operand and chooses the part to extract
                    // through an ExpressionExtractDate constant.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionExtractDate(ExpressionExtractDate.YEAR, subPremise);                    
                }
                
                // extract-month
                if("extract-month".equals(name))
                {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionExtractDate(ExpressionExtractDate.MONTH, subPremise);                    
                }

                // extract-day
                if("extract-day".equals(name))
                {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionExtractDate(ExpressionExtractDate.DAY, subPremise);                    
                }

                // extract-hour
                if("extract-hour".equals(name))
                {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionExtractDate(ExpressionExtractDate.HOUR, subPremise);                    
                }

                // extract-minute
                if("extract-minute".equals(name))
                {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionExtractDate(ExpressionExtractDate.MINUTE, subPremise);                    
                }

                // extract-second
                if("extract-second".equals(name))
                {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionExtractDate(ExpressionExtractDate.SECOND, subPremise);                    
                }

                // extract-date
                if("extract-date".equals(name))
                {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionExtractDate(ExpressionExtractDate.DATE, subPremise);                    
                }

                // extract-time-of-day
                if("extract-time-of-day".equals(name))
                {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionExtractDate(ExpressionExtractDate.TIME_OF_DAY, subPremise);                    
                }

                // ex
                if ("ex".equals(name)) {
                    // ex maps to ExpressionUnaryNumeric.EXP and reads one operand.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.EXP, subPremise);
                }

                break;
            
            case 'f':
                // false-value
                if ("false-value".equals(name)) {
                    // false-value returns the shared constant rather than a new object.
                    walker.leaveElement();
                    return PremiseConstant.FALSE_VALUE;
                }

                // for
                if ("for".equals(name)) {
                    // for reads an optional scope-id, a relationship expression, then a value
                    // expression parsed in a context extended with the target entity.
                    String scopeAttr = walker.getAttribute("scope-id", null);
                    String scopeId = scopeAttr;
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    Expression subPremise = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return new ExpressionInstanceSelect(rel, subPremise, scopeId);
                }

                // for-all
                if ("for-all".equals(name)) {
                    String scopeAttr = walker.getAttribute("scope-id", null);
                    String scopeId = scopeAttr;
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    Expression subPremise = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return new PremiseQuantify(rel, subPremise, false, scopeId);
                }

                break;
                
            case 'g':
                // greater-than
                if ("greater-than".equals(name)) {
                    // Left and right operands are read in order for the comparison.
                    Expression leftExpr = parseRuleElement(walker,	 ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseCompare(PremiseCompare.GREATER_THAN, leftExpr, rightExpr);
                }

                // greater-than-equals
                if ("greater-than-equals".equals(name)) {
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseCompare(PremiseCompare.GREATER_THAN_EQUALS, leftExpr, rightExpr);
                }

                break;
            case 'h':
                // hour-difference
                if("hour-difference".equals(name))
                {
                	// hour-difference follows the same two-operand pattern as the other date
                	// difference variants, with its own selector code.
                	Expression leftExpr = parseRuleElement(walker, ctx, tags);
                	Expression rightExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
                	return new ExpressionDateDifference(25, leftExpr, rightExpr);
                }
                
                // hour-difference-inclusive
                if("hour-difference-inclusive".equals(name))
                {
                	Expression leftExpr = parseRuleElement(walker, ctx, tags);
                	Expression rightExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
                	return new ExpressionDateDifference(27, leftExpr, rightExpr);
                }
                
                // hour-difference-exclusive
                if("hour-difference-exclusive".equals(name))
                {
                	Expression leftExpr = parseRuleElement(walker, ctx, tags);
                	Expression rightExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
                	return new ExpressionDateDifference(26, leftExpr, rightExpr);
                }

                break;

            case 'i':
                // if
                if("if".equals(name))
                {
                    // if reads exactly three children, in the order condition, true branch, false
                    // branch. It is never heuristic, unlike the ExpressionIf that parseConclude
                    // builds.
                    Expression condExpr = parseRuleElement(walker, ctx, tags);
                    Expression trueExpr = parseRuleElement(walker, ctx, tags);
                    Expression falseExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionIf(condExpr, trueExpr, falseExpr, false);
                }
            	
                // instance-concat
                if("instance-concat".equals(name)) {
                    // The text expression is parsed in the child context, one instance at a time,
                    // while the separator is parsed in the current context because it does not
                    // depend on any instance.
                    String scopeAttr =  walker.getAttribute("scope-id",null);
                    String scopeId = scopeAttr;
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    Expression textExpr = parseRuleElement(walker, childCtx, tags);
                    Expression separatorExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionInstanceConcatenate(rel, textExpr, separatorExpr, scopeId);
                }

                // instance-count
                if ("instance-count".equals(name)) {
                    // instance-count takes no scope-id and no condition, and counts with the
                    // constant true condition.
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionInstanceCount(rel, PremiseConstant.TRUE_VALUE);
                }
                
                // instance-count-if
                if("instance-count-if".equals(name)) {
                    // instance-count-if parses its condition in the context of the relationship's
                    // target entity, under the optional scope id.
                    String scopeAttr = walker.getAttribute("scope-id", null );
                    String scopeId = scopeAttr;
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    Expression subPremise = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return new ExpressionInstanceCount(rel, subPremise, scopeId);
                }
                
                // instance-sum
                if ("instance-sum".equals(name)) {
                    // Without the -if suffix, the sum uses the constant true condition.
                    String scopeAttr = walker.getAttribute("scope-id",null);
                    String scopeId = scopeAttr;
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    Expression expr = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return new ExpressionInstanceSum(rel, expr, PremiseConstant.TRUE_VALUE, scopeId);
                }

                // instance-sum-if
                if ("instance-sum-if".equals(name)) {
                    // The -if form reads the condition after the value, and both are parsed in the
                    // child context.
                    String scopeAttr = walker.getAttribute("scope-id",null);
                    String scopeId = scopeAttr;
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    Expression expr = parseRuleElement(walker, childCtx, tags);
                    Expression condition = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return new ExpressionInstanceSum(rel, expr, condition, scopeId);
                }
                
                // instance-value-if
                if ("instance-value-if".equals(name)) {
                    // The value and the condition are parsed in the child context and combined
                    // into ExpressionInstanceDistinctValue.
                    String scopeAttr = walker.getAttribute("scope-id", null);
                    String scopeId = scopeAttr;
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    Expression expr = parseRuleElement(walker, childCtx, tags);
                    Expression condition = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return new ExpressionInstanceDistinctValue(rel, expr, condition, scopeId);
                }

                // instance-maximum
                // instance-maximum-if
                if("instance-maximum".equals(name) || "instance-maximum-if".equals(name) )
                {
                    // maximum and minimum have the same shape. The -if suffix decides whether a
                    // condition element follows the value; otherwise the condition is constant
                    // true.
                    String scopeAttr = walker.getAttribute("scope-id", null);
                    String scopeId = scopeAttr;
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    Expression valueExpr = parseRuleElement(walker, childCtx, tags);
                    Expression condExpr = PremiseConstant.TRUE_VALUE;
                    if(name.endsWith("-if"))
                        condExpr = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return new ExpressionInstanceMinMax(ExpressionInstanceMinMax.MAXIMUM, rel, valueExpr, condExpr, scopeId);
                }

                // instance-minimum
                // instance-minimum-if
                if("instance-minimum".equals(name) || "instance-minimum-if".equals(name) )
                {
                    String scopeAttr = walker.getAttribute("scope-id", null);
                    String scopeId = scopeAttr;
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    Expression valueExpr = parseRuleElement(walker, childCtx, tags);
                    Expression condExpr = PremiseConstant.TRUE_VALUE;
                    if(name.endsWith("-if"))
                        condExpr = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return new ExpressionInstanceMinMax(ExpressionInstanceMinMax.MINIMUM, rel, valueExpr, condExpr, scopeId);
                }

                // instance-equals
                // instance-not-equals
                if ("instance-equals".equals(name) || "instance-not-equals".equals(name)) {
                    // The same constructor serves both names, and the suffix -not-equals sets the
                    // negation flag.
                    EntityExpression leftRel = parseRelationshipExpression(walker, ctx, tags);
                    EntityExpression rightRel = parseRelationshipExpression(walker, ctx, tags);
                    boolean notEquals = name.endsWith("-not-equals");
                    walker.leaveElement();
                    return new PremiseInstanceEquals(leftRel, rightRel, notEquals);
                }
                
                // interval-daily-sum
                // interval-daily-sum-if
                if("interval-daily-sum".equals(name) || "interval-daily-sum-if".equals(name) )
                {
                    // Start date
                    Expression startDateExpr = parseRuleElement(walker, ctx, tags);
                    
                    // End date
                    Expression endDateExpr = parseRuleElement(walker, ctx, tags);

                    // Value-expression
                    Expression valueExpr = parseRuleElement(walker, ctx, tags);
                                    
                    // Add the condition if required
                    Expression condExpr = PremiseConstant.TRUE_VALUE;
                    // Interval aggregates read the start date, end date and value in the current
                    // context, and a fourth condition element only for the -if form.
                    if(name.endsWith("-if"))
                        condExpr = parseRuleElement(walker, ctx, tags);
                    
                    walker.leaveElement();
                    
                    // Build and return expression
                    return new ExpressionIntervalSum(startDateExpr, endDateExpr, valueExpr, condExpr);
                }
                
                // interval-sometimes
                if("interval-sometimes".equals(name))
                {
                    // Start date
                    Expression startDateExpr = parseRuleElement(walker, ctx, tags);
                    
                    // End date
                    Expression endDateExpr = parseRuleElement(walker, ctx, tags);

                    // Condition-expression
                    Expression conditionExpr = parseRuleElement(walker, ctx, tags);
                                    
                    // interval-sometimes and interval-always read start, end and condition, then
                    // build the premise through their factory methods.
                    walker.leaveElement();
                    
                    // Build and return expression
                    return PremiseIntervalConditionTest.newIntervalSometimes(startDateExpr, endDateExpr, conditionExpr);
                }
                
                // interval-always
                if("interval-always".equals(name))
                {
                    // Start date
                    Expression startDateExpr = parseRuleElement(walker, ctx, tags);
                    
                    // End date
                    Expression endDateExpr = parseRuleElement(walker, ctx, tags);

                    // Condition-expression
                    Expression conditionExpr = parseRuleElement(walker, ctx, tags);
                                    
                    walker.leaveElement();
                    
                    // Build and return expression
                    return PremiseIntervalConditionTest.newIntervalAlways(startDateExpr, endDateExpr, conditionExpr);
                }
                
                // interval-consecutive-days
                if("interval-consecutive-days".equals(name))
                {
                    // Start date
                    Expression startDateExpr = parseRuleElement(walker, ctx, tags);
                    
                    // End date
                    Expression endDateExpr = parseRuleElement(walker, ctx, tags);

                    // Number of days expression
                    Expression numberOfDaysExpr = parseRuleElement(walker, ctx, tags);

                    // Condition-expression
                    Expression conditionExpr = parseRuleElement(walker, ctx, tags);
                                    
                    // interval-consecutive-days and interval-at-least-days share one constructor
                    // and differ only in its first flag. Both read four operands: start, end,
                    // number of days, condition.
                    walker.leaveElement();
                    
                    // Build and return expression
                    return new PremiseIntervalConditionTest(true, startDateExpr, endDateExpr, numberOfDaysExpr, conditionExpr);
                }

                // interval-at-least-days
                if("interval-at-least-days".equals(name))
                {
                    // Start date
                    Expression startDateExpr = parseRuleElement(walker, ctx, tags);
                    
                    // End date
                    Expression endDateExpr = parseRuleElement(walker, ctx, tags);

                    // Number of days expression
                    Expression numberOfDaysExpr = parseRuleElement(walker, ctx, tags);

                    // Condition-expression
                    Expression conditionExpr = parseRuleElement(walker, ctx, tags);
                                    
                    walker.leaveElement();
                    
                    // Build and return expression
                    return new PremiseIntervalConditionTest(false, startDateExpr, endDateExpr, numberOfDaysExpr, conditionExpr);
                }
                
                // interval-weighted-average
                // interval-weighted-average-if
                if("interval-weighted-average".equals(name) || "interval-weighted-average-if".equals(name) )
                {
                    // Start date
                    Expression startDateExpr = parseRuleElement(walker, ctx, tags);
                    
                    // End date
                    Expression endDateExpr = parseRuleElement(walker, ctx, tags);

                    // Value-expression
                    Expression valueExpr = parseRuleElement(walker, ctx, tags);
                                    
                    // Add the condition if required
                    Expression condExpr = PremiseConstant.TRUE_VALUE;
                    // Same optional-condition rule as the other interval aggregates;
                    // ExpressionIntervalAverage is built from the four parts.
                    if(name.endsWith("-if"))
                        condExpr = parseRuleElement(walker, ctx, tags);
                    
                    walker.leaveElement();
                    
                    // Build and return expression
                    return new ExpressionIntervalAverage(startDateExpr, endDateExpr, valueExpr, condExpr);
                }

                // interval-maximum
                // interval-maximum-if
                // interval-minimum
                // interval-minimum-if
                if("interval-maximum".equals(name) || "interval-maximum-if".equals(name) ||
                   "interval-minimum".equals(name) || "interval-minimum-if".equals(name) )
                {
                    // Determine if we're looking to max (1) or min (2), then parse the first 3 expressions accordingly 
                    byte op = (name.indexOf("maximum") > 0) ? (byte) 1 : (byte) 2;

                    // Start date
                    Expression startDateExpr = parseRuleElement(walker, ctx, tags);
                    
                    // End date
                    Expression endDateExpr = parseRuleElement(walker, ctx, tags);

                    // Value-expression
                    Expression valueExpr = parseRuleElement(walker, ctx, tags);
                                    
                    // Add the condition if required
                    Expression condExpr = PremiseConstant.TRUE_VALUE;
                    // op comes from indexOf on "maximum", which is positive for both maximum names
                    // and -1 for both minimum names.
                    if(name.endsWith("-if"))
                        condExpr = parseRuleElement(walker, ctx, tags);
                    
                    walker.leaveElement();
                    
                    // Build and return expression
                    return new ExpressionIntervalMinMax(op, startDateExpr, endDateExpr, valueExpr, condExpr);
                }
                
                // interval-count-distinct
                // interval-count-distinct-if
                if("interval-count-distinct".equals(name) || "interval-count-distinct-if".equals(name) )
                {
                    // Start date
                    Expression startDateExpr = parseRuleElement(walker, ctx, tags);
                    
                    // End date
                    Expression endDateExpr = parseRuleElement(walker, ctx, tags);

                    // Value-expression
                    Expression valueExpr = parseRuleElement(walker, ctx, tags);
                                    
                    // Add the condition if required
                    Expression condExpr = PremiseConstant.TRUE_VALUE;
                    // Same optional-condition rule, building ExpressionIntervalCountDistinct.
                    if(name.endsWith("-if"))
                        condExpr = parseRuleElement(walker, ctx, tags);
                    
                    walker.leaveElement();
                    
                    // Build and return expression
                    return new ExpressionIntervalCountDistinct(startDateExpr, endDateExpr, valueExpr, condExpr);
                }
                
                // is-number
                if("is-number".equals(name))
                {
                    // text-expression
                    Expression textExpr = parseRuleElement(walker, ctx, tags);
                                    
                    // is-number reads one text operand, and is-null, next, reads one test operand.
                    walker.leaveElement();
                    
                    // Build and return expression
                    return new ExpressionIsNumber(textExpr);
                }
                
                // is-null
                if("is-null".equals(name))
                {
                    // test-expression
                    Expression testExpr = parseRuleElement(walker, ctx, tags);
                                    
                    walker.leaveElement();
                    
                    // Build and return expression
                    return new PremiseIsNull(testExpr);
                }
                
                break;
                
            case 'k':
                // known
                if ("known".equals(name)) {
                    // known wraps a single operand in PremiseKnown.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseKnown(subPremise);
                }

                break;
            
            case 'l':
                // latest
                if ("latest".equals(name))
                {
                	walker.leaveElement();
                	return ExpressionDateConstant.LATEST;
                }
                
                // length
                if("length".equals(name))
                {
                    // length reads one text operand.
                    Expression textExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionLength(textExpr);                
                }
                
                // ln
                if ("ln".equals(name)) {
                    // ln maps to the LOG operation, and log, next, maps to LOG10.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.LOG, subPremise);
                }

                // log
                if ("log".equals(name)) {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.LOG10, subPremise);
                }

                // lower
                if ("lower".equals(name)) {
                    // lower and upper differ only in their ExpressionUnaryText constant.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryText(ExpressionUnaryText.LOWER, subPremise);
                }
                
                // less-than
                if ("less-than".equals(name)) {
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseCompare(PremiseCompare.LESS_THAN, leftExpr, rightExpr);
                }
                
                // less-than-equals
                if ("less-than-equals".equals(name)) {
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseCompare(PremiseCompare.LESS_THAN_EQUALS, leftExpr, rightExpr);
                }

                break;
            
            case 'm':
                // marker
                if("marker".equals(name))
                {
                    // id is required. condition is optional and means true when absent, while any
                    // value other than "true" means false.
                    String identifier = walker.getAttribute("id");
                    
                    // Parse the "condition" flag
                    String isConditionAttribute = walker.getAttribute("condition", null);
                    boolean isCondition = (isConditionAttribute == null) || "true".equals(isConditionAttribute);
                    
                    Expression childExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    
                    ExpressionMarker marker = new ExpressionMarker(childExpr, identifier, isCondition);
                    // Every marker is registered with the rulebase as it is parsed, once per
                    // occurrence in the XML.
                    m_Rulebase.registerMarkerReference(marker);
                    return marker;
                }

                // minus
                if ("minus".equals(name)) {
                    // Minus folds from the left like divide, but each step decides by the type of
                    // the left side built so far: a numeric subtraction, a date or time minus a
                    // number (the number is negated and added as days or seconds), or a date or
                    // time difference. For example minus(d, 3) with a date d becomes add-days(d,
                    // negate(3)).
                    Expression[] children = parseChildElements(walker, ctx, tags);

                    if (children.length == 0)
                        throw new IllegalArgumentException(
                                "Minus operator needs at least one operand");

                    Expression accumulatedExpr = children[0];
                    for (int i = 1; i < children.length; ++i) {
                        Expression leftExpr = accumulatedExpr;
                        Expression rightExpr = children[i];

                        // The left type comes from the expression built so far, so after a step
                        // that yields a difference, the next step sees whatever value type that
                        // difference reports.
                        byte leftType = leftExpr.getValueType();
                        byte rightType = rightExpr.getValueType();

                        // If we have a minus number line expression
                        if ((leftType & IsNumber) != 0)
                            accumulatedExpr = new ExpressionAddSubtract(
                                    fastMath ? (byte) 2 : (byte) 4,
                                    leftExpr, rightExpr);
                        // Otherwise, if we have a minus date expression
                        else if ((leftType & IsDate) != 0) {
                            // When the right side is not a number, the difference expression
                            // receives the right operand first and the left operand second.
                            if ((rightType & IsNumber) != 0) {
                                // add the negated number of days
                                rightExpr = new ExpressionUnaryNumericCurrency(
                                        ExpressionUnaryNumericCurrency.NEGATE,
                                        rightExpr);
                                accumulatedExpr = new ExpressionDateNumeric(
                                        ExpressionDateNumeric.ADD_DAYS, leftExpr,
                                        rightExpr);
                            } else
                                accumulatedExpr = new ExpressionDateDifference(
                                        32,
                                        rightExpr, leftExpr);
                        }
                        // Else if we have a minus time of day expression
                        else if ((leftType & IsTime) != 0) {
                            // Same handling as dates, but a number on the right is negated and
                            // added as seconds.
                            if ((rightType & IsNumber) != 0) {
                                // add the negated number of seconds
                                rightExpr = new ExpressionUnaryNumericCurrency(
                                        ExpressionUnaryNumericCurrency.NEGATE,
                                        rightExpr);
                                accumulatedExpr = new ExpressionDateNumeric(
                                        ExpressionDateNumeric.ADD_SECONDS, leftExpr,
                                        rightExpr);
                            } else
                                accumulatedExpr = new ExpressionDateDifference(
                                        8,
                                        rightExpr, leftExpr);
                        } else
                            throw new IllegalArgumentException(
                                    "Left argument of minus expression is not number, date or time.  It is "
                                + AttributeType.toString(leftType));
                    } // for

                    return accumulatedExpr;
                }

                // multiply
                if("multiply".equals(name))
                {
                    // Multiply folds from the left; a single operand is returned unchanged. The
                    // third constructor argument is the negation of fastMath.
                    Expression[] children = parseChildElements(walker, ctx, tags);
                    
                    if(children.length == 0)
                        throw new IllegalArgumentException("Multiply operator needs at least one operand");
                    
                    Expression accumulatedExpr = children[0];
                    for(int i = 1; i < children.length; ++i)
                    {
                        Expression leftExpr = accumulatedExpr;
                        Expression rightExpr = children[i];
                        
                        // big decimal arithmetic unless fast math is on
                        accumulatedExpr = new ExpressionMultiply(leftExpr, rightExpr, !fastMath);
                    }
                    
                    return accumulatedExpr;
                }


                // minimum
                if ("minimum".equals(name)) {
                    // minimum and maximum read exactly two operands and differ only in the
                    // ExpressionBinaryMinMax constant.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionBinaryMinMax(ExpressionBinaryMinMax.MINIMUM, leftExpr, rightExpr);
                }

                // maximum
                if ("maximum".equals(name)) {
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionBinaryMinMax(ExpressionBinaryMinMax.MAXIMUM, leftExpr, rightExpr);
                }

                // modulo
                if ("modulo".equals(name)) {
                    // Modulo folds from the left like divide but always uses MODULUS, whatever
                    // fastMath is.
                    Expression[] children = parseChildElements(walker, ctx, tags);

                    if (children.length == 0)
                        throw new IllegalArgumentException("Modulo operator needs at least one operand");

                    Expression accumulatedExpr = children[0];
                    for (int i = 1; i < children.length; ++i) {
                        Expression leftExpr = accumulatedExpr;
                        Expression rightExpr = children[i];
                        accumulatedExpr = new ExpressionDivMod(ExpressionDivMod.MODULUS, leftExpr, rightExpr);
                    }

                    return accumulatedExpr;
                }

                // make-date
                if ("make-date".equals(name)) {
                    // make-date reads the year, month and day in that order.
                    Expression yearExpr = parseRuleElement(walker, ctx, tags);
                    Expression monthExpr = parseRuleElement(walker, ctx, tags);
                    Expression dayExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionMakeDate(yearExpr, monthExpr, dayExpr);
                }

			    // month-difference
	            if ("month-difference".equals(name))
	            {
	            	// The month difference variants read two operands and pass a fixed selector
	            	// code for each element name.
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	return new ExpressionDateDifference(49, leftExpr, rightExpr);
	            }

			    // month-difference-inclusive
	            if ("month-difference-inclusive".equals(name))
	            {
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	return new ExpressionDateDifference(51, leftExpr, rightExpr);
	            }

			    // month-difference-exclusive
	            if ("month-difference-exclusive".equals(name))
	            {
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	
	            	return new ExpressionDateDifference(50, leftExpr, rightExpr);
	            }

			    // minute-difference
	            if ("minute-difference".equals(name))
	            {
	            	// The minute difference variants follow the same pattern with their own
	            	// selector codes.
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	return new ExpressionDateDifference(17, leftExpr, rightExpr);
	            }

			    // minute-difference-inclusive
	            if ("minute-difference-inclusive".equals(name))
	            {
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	return new ExpressionDateDifference(19, leftExpr, rightExpr);
	            }

			    // minute-difference-exclusive
	            if ("minute-difference-exclusive".equals(name))
	            {
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	return new ExpressionDateDifference(18, leftExpr, rightExpr);
	            }

			    break;
            case 'n':
                // number-value
                if ("number-value".equals(name)) {
                    // The element's character data is required; it is parsed after the element is
                    // left.
                    String text = walker.getString();
                    if (text == null)
                        throw new IllegalArgumentException("Expected character data for number-value");
                    walker.leaveElement();

                    // Lookup the number in the cache if present
                    try {
                        // A new parser is made for every number-value element. parse(String) reads
                        // the longest numeric prefix, so "12abc" gives 12, and only text with no
                        // numeric prefix throws ParseException, which is reported as
                        // IllegalArgumentException.
                        DecimalFormat f = new DecimalFormat(NUM_FORMAT,new DecimalFormatSymbols(Locale.US));

                        // See if the value is in the cache
                        double value = f.parse(text).doubleValue();
                        Double dValue = Double.valueOf(value);
                        // For example "5" and "5.0" parse to the same double and return one shared
                        // constant instance.
                        if(m_DoubleConstants.containsKey(dValue))
                            return m_DoubleConstants.get(dValue);

                        // Else add it to the cache
                        Expression numberConstant = new ExpressionNumberConstant(value);
                        m_DoubleConstants.put(dValue, numberConstant);
                        return numberConstant;

                    } // try
                    catch (ParseException e) {
                        throw new IllegalArgumentException("could not parse number from  attribute " + text);
                    }
                }

                // not
                if ("not".equals(name)) {
                    // not wraps one operand in PremiseNot.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseNot(subPremise);
                }
                // negate
                if ("negate".equals(name)) {
                    // negate uses the same class and operation that minus uses when it negates a
                    // number before adding days or seconds.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumericCurrency(ExpressionUnaryNumericCurrency.NEGATE, subPremise);
                }

                // next-day-of-the-week
                if ("next-day-of-the-week".equals(name)) {
                    // next-day-of-the-week reads two operands in document order.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionNextDoW(leftExpr, rightExpr);
                }

                // not-equals
                if ("not-equals".equals(name)) {
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseCompare(PremiseCompare.NOT_EQUALS, leftExpr, rightExpr);
                }

                // next-date
                if ("next-date".equals(name)) {
                    // next-date reads the date, then the day, then the month.
                    Expression dateExpr = parseRuleElement(walker, ctx, tags);
                    Expression dayExpr = parseRuleElement(walker, ctx, tags);
                    Expression monthExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionNextDate(dateExpr, dayExpr, monthExpr);
                }

                // number
                if ("number".equals(name)) {
                    // number casts one operand to a number.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionCastToNumber(subPremise);
                }

                // new-line
                if ("new-line".equals(name)) {
                    // new-line and quote build a new text constant each time, without going
                    // through the text cache.
                    walker.leaveElement();
                    return new ExpressionTextConstant("\n");
                }

                break;
            case 'o':
                // or
                if ("or".equals(name)) {
                    // or takes any number of children, like and.
                    Expression[] children = parseChildElements(walker, ctx, tags);
                    return new PremiseAndOr(PremiseAndOr.OR, children);
                }

                break;
            case 'p':
                // plus
                if("plus".equals(name)) {
                    // Plus folds from the left, and each step decides by both operand types in
                    // this order: number and number; a date with a number on either side as
                    // add-days, date first; a time with a number on either side as add-seconds,
                    // time first; text and text as concatenation. For example plus(3, d) with a
                    // date d becomes add-days(d, 3). Any other mix fails the load.
                    Expression[] children = parseChildElements(walker, ctx, tags);
                    if (children.length == 0)
                        throw new IllegalArgumentException("Plus operator needs at least one operand");

                    Expression left = children[0];
                    for (int i = 1; i < children.length; ++i) {
                        Expression right = children[i];
                        byte typeL = left.getValueType();
                        byte typeR = right.getValueType();

                        // For a type that sets more than one mask bit, the first test that matches
                        // decides.
                        if ((typeL & IsNumber) != 0 && (typeR & IsNumber) != 0)
                            left = new ExpressionAddSubtract(fastMath ? (byte) 1 : (byte) 3, left, right);
                        else
                        if ((typeL & IsDate) != 0 && (typeR & IsNumber) != 0)
                            left = new ExpressionDateNumeric(ExpressionDateNumeric.ADD_DAYS, left, right);
                        else
                        if ((typeR & IsDate) != 0 && (typeL & IsNumber) != 0)
                            left = new ExpressionDateNumeric(ExpressionDateNumeric.ADD_DAYS, right, left);
                        else
                        if ((typeL & IsTime) != 0  && (typeR & IsNumber) != 0)
                            left = new ExpressionDateNumeric(ExpressionDateNumeric.ADD_SECONDS, left, right);
                        else
                        if ((typeR & IsTime) != 0  && (typeL & IsNumber) != 0)
                            left = new ExpressionDateNumeric(ExpressionDateNumeric.ADD_SECONDS, right, left);
                        else
                        if ((typeL & IsText) != 0 && (typeR & IsText) != 0)
                            left = new ExpressionConcatenate(new Expression[] { left, right });
                        else
                            throw new IllegalArgumentException(
                                    "Arguments of plus expression have unexpected type, left is "
                                    + AttributeType.toString(typeL) +
                                    ", right is: " + AttributeType.toString(typeR));
                    }
                    return left;
                }

                break;
            case 'q':
                // quote
                if ("quote".equals(name)) {
                    walker.leaveElement();
                    return new ExpressionTextConstant("\"");
                }
            case 'r':
                // round
                if ("round".equals(name)) {
                    // round and trunc read two operands in order and differ only in their
                    // ExpressionRoundTrunc constant.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionRoundTrunc(ExpressionRoundTrunc.ROUND, leftExpr, rightExpr);
                }

                break;
            
            case 's':
                // starts-with
                if("starts-with".equals(name))
                {
                    // The source text comes first and the prefix to test second.
                    Expression sourceExpr = parseRuleElement(walker, ctx, tags);
                    Expression subExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionStartsWith(sourceExpr, subExpr);
                }

                // string-value
                if ("string-value".equals(name))
                {
                    // Unlike the other value elements, the text is not checked for null. A null
                    // text would share one constant under the HashMap's null key.
                    String text = walker.getString();
                    walker.leaveElement();


                    // Add the string constant to the cache if it is not already there
                    if(m_TextConstants.containsKey(text))
                        return m_TextConstants.get(text);

                    // The first occurrence of each text creates the constant and caches it for
                    // later occurrences.
                    ExpressionTextConstant textConstant = new ExpressionTextConstant(text);
                    m_TextConstants.put(text, textConstant);
                    return textConstant;
                }

                // substring
                if("substring".equals(name))
                {
                    // substring reads the text, the offset and the length in that order.
                    Expression textExpr = parseRuleElement(walker, ctx, tags);
                    Expression offsetExpr = parseRuleElement(walker, ctx, tags);
                    Expression lengthExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionSubstring(textExpr, offsetExpr, lengthExpr);
                }

                // sqrt
                if ("sqrt".equals(name))
                {
                    // sqrt uses ExpressionUnaryNumericCurrency, like abs and negate.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumericCurrency(ExpressionUnaryNumericCurrency.SQRT, subPremise);
                }
                
                // sin
                if ("sin".equals(name))
                {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.SIN, subPremise);
                }

                // second-difference
                if("second-difference".equals(name))
                {
                	// The second difference variants follow the same pattern with their own
                	// selector codes.
                	Expression leftExpr = parseRuleElement(walker, ctx, tags);
                	Expression rightExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
                	return new ExpressionDateDifference(9, leftExpr, rightExpr);
                }

                // second-difference-inclusive
                if("second-difference-inclusive".equals(name))
                {
                	Expression leftExpr = parseRuleElement(walker, ctx, tags);
                	Expression rightExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
                	return new ExpressionDateDifference(11, leftExpr, rightExpr);
                }
                
                // second-difference-exclusive
                if("second-difference-exclusive".equals(name))
                {
                	Expression leftExpr = parseRuleElement(walker, ctx, tags);
                	Expression rightExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
                	return new ExpressionDateDifference(10, leftExpr, rightExpr);
                }
                
                
                break;
            
            case 't':
                // true-value
                if("true-value".equals(name)) {
                    // true-value returns the shared constant, which parseConclude recognises by
                    // identity.
                    walker.leaveElement();
                    return PremiseConstant.TRUE_VALUE;
                }

                // tan
                if ("tan".equals(name))
                {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.TAN, subPremise);
                }

                // trunc
                if ("trunc".equals(name)) {
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionRoundTrunc(ExpressionRoundTrunc.TRUNCATE, leftExpr, rightExpr);
                }

                // temporal-after
                if ("temporal-after".equals(name)) {
                    // Each temporal comparison reads one operand, and the comparison type is fixed
                    // by the element name.
                    Expression expr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseTemporalCompare(expr, TemporalCompareType.GREATER_THAN);
                }
                
                // temporal-on-or-after
                if ("temporal-on-or-after".equals(name)) {
                    Expression expr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseTemporalCompare(expr, TemporalCompareType.GREATER_THAN_EQUALS);
                }
                
                // temporal-before
                if ("temporal-before".equals(name)) {
                    Expression expr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseTemporalCompare(expr, TemporalCompareType.LESS_THAN);
                }
                
                // temporal-on-or-before
                if ("temporal-on-or-before".equals(name)) {
                    Expression expr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseTemporalCompare(expr, TemporalCompareType.LESS_THAN_EQUALS);
                }
                
                // temporal-on
                if ("temporal-on".equals(name)) {
                    Expression expr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseTemporalCompare(expr, TemporalCompareType.EQUALS);
                }
                
                // temporal-not-on
                if ("temporal-not-on".equals(name)) {
                    Expression expr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseTemporalCompare(expr, TemporalCompareType.NOT_EQUALS);
                }
                
                // temporal-consecutive-days
                if ("temporal-consecutive-days".equals(name)) {
                	// temporal-consecutive-days reads the minimum day count, the search day count
                	// and the condition, in that order.
                	Expression minDaysExpr = parseRuleElement(walker, ctx, tags);
                	Expression searchDaysExpr = parseRuleElement(walker, ctx, tags);
                	Expression conditionExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionTemporalConsecutiveDays(minDaysExpr, searchDaysExpr, conditionExpr);
                }

                // temporal-always-days
                if ("temporal-always-days".equals(name)) {
                	Expression minDaysExpr = parseRuleElement(walker, ctx, tags);
                	// The single count element is used as both the minimum and the search count,
                	// so only two children are read.
                	Expression searchDaysExpr = minDaysExpr;
                	Expression conditionExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionTemporalConsecutiveDays(minDaysExpr, searchDaysExpr, conditionExpr);
                }

                // temporal-sometimes-days
                if ("temporal-sometimes-days".equals(name)) {
                	// The minimum is a constant 1.0 built directly, bypassing the number cache, so
                	// only the search count and the condition are read.
                	Expression minDaysExpr = new ExpressionNumberConstant(1.0);
                	Expression searchDaysExpr = parseRuleElement(walker, ctx, tags);
                	Expression conditionExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionTemporalConsecutiveDays(minDaysExpr, searchDaysExpr, conditionExpr);
                }

                // temporal-years-since
                if("temporal-years-since".equals(name)) {
	            	// The temporal *-since variants read the start date, then the end date; the
	            	// unit comes from their ExpressionTemporalAge constant.
	            	Expression startDateExpr = parseRuleElement(walker, ctx, tags);
	            	Expression endDateExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
	            	return new ExpressionTemporalAge(ExpressionTemporalAge.YEARS, startDateExpr, endDateExpr);	
                }
                
                // temporal-months-since
                if("temporal-months-since".equals(name)) {
	            	Expression startDateExpr = parseRuleElement(walker, ctx, tags);
	            	Expression endDateExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
	            	return new ExpressionTemporalAge(ExpressionTemporalAge.MONTHS, startDateExpr, endDateExpr);	
                }

                // temporal-weeks-since
                if("temporal-weeks-since".equals(name)) {
	            	Expression startDateExpr = parseRuleElement(walker, ctx, tags);
	            	Expression endDateExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
	            	return new ExpressionTemporalAge(ExpressionTemporalAge.WEEKS, startDateExpr, endDateExpr);	
                }

                // temporal-days-since
                if("temporal-days-since".equals(name)) {
	            	Expression startDateExpr = parseRuleElement(walker, ctx, tags);
	            	Expression endDateExpr = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
	            	return new ExpressionTemporalAge(ExpressionTemporalAge.DAYS, startDateExpr, endDateExpr);	
                }

                // temporal-from-start-date
                if ("temporal-from-start-date".equals(name)) {
                    // The temporal-from-* elements read an optional scope-id and a relationship
                    // expression, then parse their date and value operands in the context of the
                    // relationship's target entity.
                    String scopeAttr = walker.getAttribute("scope-id", null);
                    String scopeId = scopeAttr;
                    
                    // Parse the expression for the input relationship
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    
                	Expression startExpr = parseRuleElement(walker, childCtx, tags);
                	Expression valueExpr = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return ExpressionTemporalSelect.newTemporalFromStartDate(rel, startExpr, valueExpr, scopeId);
                }                
                
                // temporal-from-end-date
                if ("temporal-from-end-date".equals(name)) {
                    String scopeAttr = walker.getAttribute("scope-id", null);
                    String scopeId = scopeAttr;
                    
                    // Parse the expression for the input relationship
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    
                	Expression endExpr = parseRuleElement(walker, childCtx, tags);
                	Expression valueExpr = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return ExpressionTemporalSelect.newTemporalFromEndDate(rel, endExpr, valueExpr, scopeId);
                }
                
                
                // temporal-from-range
                if ("temporal-from-range".equals(name)) {
                    String scopeAttr = walker.getAttribute("scope-id", null);
                    String scopeId = scopeAttr;
                    
                    // Parse the expression for the input relationship
                    EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
                    EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);
                    
                	// The range form reads the start, end and value expressions in that order, all
                	// in the child context.
                	Expression startExpr = parseRuleElement(walker, childCtx, tags);
                	Expression endExpr = parseRuleElement(walker, childCtx, tags);
                	Expression valueExpr = parseRuleElement(walker, childCtx, tags);
                    walker.leaveElement();
                    return ExpressionTemporalSelect.newTemporalFromRange(rel, startExpr, endExpr, valueExpr, scopeId);
                }
                
                
                // time-of-day
                if ("time-of-day".equals(name)) {
                    // time-of-day casts one operand to a time of day.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionCastToTimeOfDay(subPremise);
                }            
                
                
                // time-of-day-value
                if ("time-of-day-value".equals(name)) {
                    // The character data is required and is parsed with TimeOfDay.parse after the
                    // element is left.
                    String text = walker.getString();
                    if (text == null)
                        throw new IllegalArgumentException("Expected character data for time-of-day-value");
                    walker.leaveElement();
                    return new ExpressionTimeOfDayConstant(TimeOfDay.parse(text));
                }            
                
                // temporal-is-weekday
                if ("temporal-is-weekday".equals(name)) {
                	// temporal-is-weekday reads the start and end dates.
                	Expression startDateExpr = parseRuleElement(walker, ctx, tags);
                	Expression endDateExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionTemporalIsWeekday(startDateExpr, endDateExpr);
                }
 
                // temporal-once-per-month
                if ("temporal-once-per-month".equals(name)) {
                	// temporal-once-per-month reads the start date, end date, then day of month.
                	Expression startDateExpr = parseRuleElement(walker, ctx, tags);
                	Expression endDateExpr = parseRuleElement(walker, ctx, tags);
                	Expression dayOfMonth = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionTemporalOncePerMonth(startDateExpr, endDateExpr, dayOfMonth);
                }

                // text
                if("text".equals(name)) {
                    // text builds the same concatenation as concatenate from any number of
                    // children.
                    Expression[] expression = parseChildElements(walker, ctx, tags);
                    return new ExpressionConcatenate(expression);
                }

                // text-find
                if ("text-find".equals(name)) {
                	// The text to search comes first and the text to find second.
                	Expression textExpression = parseRuleElement(walker, ctx, tags);
                	Expression substringExpression = parseRuleElement(walker, ctx, tags);
                	walker.leaveElement();
                	return new ExpressionTextFind(textExpression, substringExpression);
                }

                break;
            
            case 'u':
                // uncertain-value
                if ("uncertain-value".equals(name)) {
                    // uncertain-value returns the shared uncertain instance, the same one
                    // parseConclude uses when there is no otherwise value.
                    walker.leaveElement();
                    return ExpressionUncertain.INSTANCE;
                }

                // uncertain
                if ("uncertain".equals(name)) {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseUncertain(subPremise);
                }

                // unknown
                if ("unknown".equals(name)) {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new PremiseUnknown(subPremise);
                }

                // upper
                if ("upper".equals(name)) {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryText(ExpressionUnaryText.UPPER, subPremise);
                }

                break;
            
            case 'v':
                // value-at
                if ("value-at".equals(name)) {
                    // value-at reads the date before the value expression.
                    Expression dateExpr = parseRuleElement(walker, ctx, tags);
                    Expression valueExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionValueAt(dateExpr, valueExpr);
                }

                // value-of
                if ("value-of".equals(name)) {
                    // value-of wraps one operand.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionValueOf(subPremise);
                }

                break;
            
            case 'w':
                // weekday-count
                if("weekday-count".equals(name))
                {
                    // weekday-count reads two operands in document order.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionWeekdayCount(leftExpr, rightExpr);
                }
                
                // week-difference
	            if ("week-difference".equals(name))
	            {
	            	// The week difference variants follow the same two-operand pattern with their
	            	// own selector codes.
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	return new ExpressionDateDifference(41, leftExpr, rightExpr);
	            }

			    // week-difference-inclusive
	            if ("week-difference-inclusive".equals(name))
	            {
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	return new ExpressionDateDifference(43, leftExpr, rightExpr);
	            }

			    // week-difference-exclusive
	            if ("week-difference-exclusive".equals(name))
	            {
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	
	            	return new ExpressionDateDifference(42, leftExpr, rightExpr);
	            }

			    // when-next
                if ("when-next".equals(name))
                {
                    // when-next and when-last both read a start date and a condition; they differ
                    // only in the flag, false for next and true for last.
                    Expression fromDateExpr = parseRuleElement(walker, ctx, tags);
                    Expression condExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionWhen(fromDateExpr, condExpr, false);
                }
			    // when-last
                if ("when-last".equals(name))
                {
                    Expression fromDateExpr = parseRuleElement(walker, ctx, tags);
                    Expression condExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionWhen(fromDateExpr, condExpr, true);
                }
                break;
         
            case 'x':
                // xy
                if("xy".equals(name))
                {
                    // xy reads two operands, left then right, for ExpressionPower.
                    Expression leftExpr = parseRuleElement(walker, ctx, tags);
                    Expression rightExpr = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionPower(leftExpr, rightExpr);
                }
                
                break;
            
            case 'y':
                // year-start
                if ("year-start".equals(name)) {
                    // year-start and year-end differ only in their ExpressionUnaryDate constant.
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryDate(ExpressionUnaryDate.YEAR_START, subPremise);
                }
                
                // year-end
                if ("year-end".equals(name)) {
                    Expression subPremise = parseRuleElement(walker, ctx, tags);
                    walker.leaveElement();
                    return new ExpressionUnaryDate(ExpressionUnaryDate.YEAR_END, subPremise);
                }

                // year-difference
	            if ("year-difference".equals(name))
	            {
	            	// The year difference variants follow the same two-operand pattern with their
	            	// own selector codes.
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	return new ExpressionDateDifference(57, leftExpr, rightExpr);
	            }

			    // year-difference-inclusive
	            if ("year-difference-inclusive".equals(name))
	            {
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	return new ExpressionDateDifference(59, leftExpr, rightExpr);
	            }

		        // year-difference-exclusive
	            if ("year-difference-exclusive".equals(name))
	            {
	            	Expression leftExpr = parseRuleElement(walker, ctx, tags);
	            	Expression rightExpr = parseRuleElement(walker, ctx, tags);
	            	walker.leaveElement();
	            	return new ExpressionDateDifference(58, leftExpr, rightExpr);
	            }

			 	break;
            default:
                // Reached for names whose first letter has no case, such as b, j or z, and for any
                // name starting with an upper-case letter.
                throw new XMLWalkerException("Unknown expression element " + name);
        }

        // Reached when the first letter has a case but no name under it matches, for example cosh
        // under c.
        throw new XMLWalkerException("Unhandled policy model item " + name);
    }


    /**
     * Parses the next relationship expression in the XML source and returns an expression that
     * walks that relationship
     *
     * @return An EntityExpression implementing the relationship expression
     */
    private EntityExpression parseRelationshipExpression(XMLWalker walker, EntityContext ctx, String tags) throws XMLWalkerException
    {
        // reference to scope
        if(walker.enterElement("scope-ref"))
        {
            // id is required and is looked up along the context chain with selectScope; the
            // expression keeps the scope id and the entity found for it.
            String scopeId = walker.getAttribute("id");
            
            EntityContext foundScope = ctx.selectScope(scopeId);
            if(foundScope == null)
                throw new IllegalArgumentException(MessageFormat.format("Unknown scope '{0}'", scopeId));
            
            walker.leaveElement();

            return new EntityScopeExpression(scopeId, foundScope.currentEntity());
        }
        
        // relationship path
        if(walker.enterElement("relationship"))
        {
            // this must be a known relationship whose source is the current entity
            String relName = walker.getAttribute("relationship-id");
            
            // The relationship must belong to the innermost entity of the context, and its source
            // entity is checked against that entity as well.
            Relationship rel = ctx.currentEntity().getRelationship(relName);
            if(rel == null)
                throw new IllegalArgumentException("Relationship is missing: " + relName);
            
            if(ctx.currentEntity() != rel.getSourceEntity())
                throw new IllegalArgumentException("Relationship source entity does not match expression source entity");

            // Flags on the reference override the relationship's own conditions; without flags,
            // the defaults stored by parseRelationship are kept.
            DecisionReportCondition silentExpr = parseRelationshipDecisionReportCondition(walker, SILENT_ATTRS, rel.getSilentCondition());
            DecisionReportCondition invisibleExpr = parseRelationshipDecisionReportCondition(walker, INVISIBLE_ATTRS, rel.getInvisibleCondition());            

            walker.leaveElement();
            
            // Build the return expression, we are done here!
            EntityRelationshipExpression expression = new EntityRelationshipExpression(rel, silentExpr, invisibleExpr);
            // The inherited tags are attached to this relationship step.
            expression.setRuleTags(RuleTagCollection.extractRuleTags(tags, m_RuleTagCache));
            
            return expression;
        } // if

        // for expression
        if(walker.enterElement("for"))
        {
            // A nested for chains two relationship expressions: the first is parsed in the current
            // context, and the second in a context extended with the first one's target entity
            // under the optional scope id.
            String scopeAttr = walker.getAttribute("scope-id", null);
            String scopeId = scopeAttr;
            EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
            
            // From here on, the context has changed, thus create a new context
            EntityContext childCtx = ctx.add(rel.getTargetEntity(), scopeId);            
            EntityExpression subRel = parseRelationshipExpression(walker, childCtx, tags);
            walker.leaveElement();

            // Build the return expression, we are done here!
            return new EntityForExpression(rel, subRel, scopeId);
        }
        
        // sort expression
        if(walker.enterElement("sort"))
        {
            // Get the base expression
            String scopeId = walker.getAttribute("scope-id");
            // scope-id is required for sort. The sort keys are parsed in a context whose innermost
            // entity is the base expression's target.
            EntityExpression baseExpr = parseRelationshipExpression(walker, ctx, tags);
            EntityContext valueCtx = ctx.add(baseExpr.getTargetEntity(), scopeId);
            
            List<EntitySortExpression.SortParameter> sortValueExpr = new ArrayList<>();
            // Each remaining child is one sort key. A key wrapped in descending is entered first
            // and left after its expression, and SortParameter receives the negation of
            // descending. For example x followed by descending(y) gives keys (x, true) and (y,
            // false).
            while(walker.hasElement())
            {
                boolean descending = walker.enterElement("descending"); 
                Expression expr = parseRuleElement(walker, valueCtx, tags);
                if(descending) walker.leaveElement();
                sortValueExpr.add(new EntitySortExpression.SortParameter(expr, !descending));
            }
            // Leaves the sort element after its last key.
            walker.leaveElement();
            
            EntitySortExpression expr = new EntitySortExpression(baseExpr, scopeId, 
                    sortValueExpr.toArray(new EntitySortExpression.SortParameter[sortValueExpr.size()]));
            
            return expr;
        }

        // first/last expression
        if (walker.enterElement("first-instance") || walker.enterElement("last-instance"))
        {
        	// The || stops at the first element that matches, so only one of the two is entered,
        	// and the current element name then tells which one it was.
        	boolean isFirst = walker.getCurrentElementName().equals("first-instance");
        	EntityExpression rel = parseRelationshipExpression(walker, ctx, tags);
        	walker.leaveElement();
        	return new EntityFirstLastExpression(rel, isFirst);
        }


        // Reached when the next element is none of the five relationship expression forms.
        throw new XMLWalkerException("Missing relationship expression");
    } // parseRelationshipExpression()



    /**
     * Parses the next level of child elements at the current node
     *
     * @param walker walker positioned on the first element to be parsed
     * @return Array of expressions corresponding to the sequence of child nodes
     *
     * @throws XMLWalkerException if an error occurs while navigating through the file
     */
    private Expression[] parseChildElements(XMLWalker walker, EntityContext ctx, String tags) throws XMLWalkerException
    {
        // Collects the operands of elements that take any number of children, such as and, or,
        // plus and text.
        List<Expression> childList = new ArrayList<>(5);

        // The loop ends when kindlyLeaveElement returns true, and callers rely on this call to
        // leave the element, which is why the variadic branches of parseRuleElement never call
        // leaveElement. An element with no children gives an empty array.
        while(!walker.kindlyLeaveElement())
        {
            Expression expr = parseRuleElement(walker, ctx, tags);
            childList.add(expr);
        }

        // Convert the list into an array
        Expression[] childArray = new Expression[childList.size()];
        childList.toArray(childArray);

        return childArray;
    } // parseChildElements()


    /**
     * Checks every non-global entity in the order returned by getEntities and stops at the first
     * failure with IllegalStateException, which the static entry points pass through without
     * wrapping.
     */
    protected static void verifyEntityHierarchy(Rulebase rulebase) throws XMLWalkerException
    {
        List<Entity> entities = rulebase.getEntities();
        for(int i = 0; i < entities.size(); ++i) {
            Entity e = entities.get(i);

            // Any entity other than global must have a parent and a containing relationship
            if(!e.isGlobal())
            {
                // Both the parent and the containing relationship are set by a containment
                // relationship in parseRelationship, so an entity that no containment relationship
                // targets fails here.
                if (e.getParentEntity() == null)
                    throw new IllegalStateException("Incorrectly defined entity hierarchy - entity " + e.getName() + " has no parent entity");
                
                if (e.getContainingRelationship() == null)
                	throw new IllegalStateException("Incorrectly defined entity hierarchy - entity " + e.getName() + " has no containment relationship");
            } // if
        }
    } // verifyEntityHierarchy


    /**
     * Every relationship must have a symmetric partner. The first one without stops the load with
     * XMLWalkerException, which the entry points wrap as RulebaseLoadException.
     */
    private static void verifyRelationshipPairs(Rulebase rulebase) throws XMLWalkerException
    {
        List<Relationship> relationships = rulebase.getRelationships();
        for(int i = 0; i < relationships.size(); ++i) 
        {
            Relationship rel = relationships.get(i);
            if (rel.getSymmetricRelationship() == null)
                throw new XMLWalkerException("Invalid inferred relationship, no symmetric relationship defined: " + rel.getName());
        } // for
    } // verifyRelationshipPairs()

    
    
    /**
     * Creates a new Rulebase object based on a serialized XML representation included in the 
     * given input stream.
     * 
     * This method does not load rules, but only the model parts of the rulebase.
     *  
     * @param stream	InputStream containing serialized XML representation
     * 
     * @return Newly created Rulebase instance 
     */
    public static Rulebase loadModelFromXml(InputStream stream) 
    {
        // The buffered stream is handed to StreamUtils.close in the finally block on every path,
        // whether the load succeeds or fails.
        BufferedInputStream bis = new BufferedInputStream(stream, BUFFER_SIZE);

        try {
            RulebaseCoreLoader loader = new RulebaseCoreLoader();
            // A throwaway loader is used; loadModelOnly fills a fresh Rulebase and never reads the
            // rules.
            return loader.loadModelOnly(bis);
        }
        catch (XMLWalkerException e) {
            // An XMLWalkerException is wrapped with its message only, not as the cause. An
            // IllegalArgumentException, including NumberFormatException from numeric attributes,
            // is wrapped with the cause kept. Other runtime exceptions, such as the
            // IllegalStateException from verifyEntityHierarchy, propagate unchanged.
            String message = "XML stream exception" + e.getMessage();
            throw new RulebaseLoadException(message);
        }
        catch (IllegalArgumentException ex) {
            String message = "Error in policy model: " + ex.getMessage();
            throw new RulebaseLoadException(message, ex);
        }
        finally {
            StreamUtils.close(bis);
        }
    }
    
    /**
     * Creates a new Rulebase object based on a serialized XML representation included in the 
     * given input stream.
     *  
     * @param stream 		InputStream containing serialized XML representation
     * @param container	Container of extracted binary file contents
     * @return Newly created Rulebase instance 
     */
    public static Rulebase loadFromXml(InputStream stream, FilesContainer container) 
    {
        // Same buffering and cleanup as loadModelFromXml, but the whole document, rules included,
        // is loaded.
        BufferedInputStream bis = new BufferedInputStream(stream, BUFFER_SIZE);

        try {
            // Create a new XML walker on the passed in stream
            XMLWalker walker = new XMLWalker(bis);
            RulebaseCoreLoader loader = new RulebaseCoreLoader();
            // load leaves the root and closes the walker itself, so only the buffered stream is
            // closed here.
            return loader.load(walker,container);
        }
        catch (XMLWalkerException e) {
            // Same wrapping rules as loadModelFromXml: walker errors lose their cause, while
            // policy model errors keep theirs.
            String message = "XML stream exception: " + e.getMessage();
            throw new RulebaseLoadException(message);
        }
        catch (IllegalArgumentException ex) {
            String message = "Error in policy model: " + ex.getMessage();
            throw new RulebaseLoadException(message, ex);
        }
        finally {
            // Runs after either a successful return or a wrapped exception.
            StreamUtils.close(bis);
        }
    }
} // RulebaseCoreLoader
