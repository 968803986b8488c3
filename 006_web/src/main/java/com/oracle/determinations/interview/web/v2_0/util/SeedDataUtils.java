package com.oracle.determinations.interview.web.v2_0.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.data.SeedDataError;
import com.oracle.determinations.util.collections.ArrayMap;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This utility class is used to seed data in the user data in an interview
 * with data.  The data should seed the user data, not simply create instances
 * in the user data.
 *
 */
public final class SeedDataUtils
{

  /**
   * The recognized query parameter for seed data from the initial URL (optional)
   */
  public static final String QUERY_PARAM_SEED_DATA         = "seedData";
  
  /**
   * String constants for the error codes
   */
  protected static final String ERROR_CODE_PREFIX = "OPA-SEED-1"; // OPA-SEED-1
  
  /**
   * Each code is the prefix plus two digits, for example CODE_BAD_VALUE is "OPA-SEED-102".
   */
  public static final String CODE_NO_ATTRIBUTE             = ERROR_CODE_PREFIX + "01";
  public static final String CODE_BAD_VALUE                = ERROR_CODE_PREFIX + "02";
  public static final String CODE_NOT_SEEDABLE             = ERROR_CODE_PREFIX + "03";
  public static final String CODE_INVALID_FORMAT           = ERROR_CODE_PREFIX + "04";
  public static final String CODE_NO_RELATIONSHIP          = ERROR_CODE_PREFIX + "05";
  
  public static final String CODE_NOT_ALLOWED              = ERROR_CODE_PREFIX + "99";


  /** Logger for data adapter errors */
  private static final Logger log = LogManager.getLogger("DataAdapterErrorLogger");

  /* --------------------------------------------------------------------------
   * Internal defintions and variables
   * -------------------------------------------------------------------------- */
  
  /**
   * The current session
   */
  private final InterviewSession       session;
  
  /**
   * The string containing the seed data
   */
  private final String seedData;
  
  /**
   * True if the session is being resumed.  False if it is being started.
   */
  private final boolean isResume;

  /**
   * The result object to be returned
   */
  private final TransactionResult  result = new TransactionResult();
  
  /* --------------------------------------------------------------------------
   * Constructors
   * -------------------------------------------------------------------------- */
  
  private SeedDataUtils (
    final InterviewSession session, 
    final String seedData, 
    final boolean isResume
    )
  {
    this.session = session;
    this.seedData = seedData;
    this.isResume = isResume;
  }
  
  /**
   * This method can be used to set the seed data.  It is the pass-through
   * method for the locally defined seed data method.
   * 
   * @param session The current session
   * @param seedData The seed data to be set
   * @param isResume If true, seedData is applied to a resumed session.
   * 
   * @return The transaction result
   */
  public static TransactionResult setData(InterviewSession session, String seedData, boolean isResume)
  {
    SeedDataUtils seed = new SeedDataUtils(session, seedData, isResume);
    seed.doSeedData();
    return seed.result;
  }
  
  /**
   * Builds a fresh, empty user data set, fills its global instance from the seed text and submits
   * it once. Seeding errors go into the result before the submit result is merged in.
   */
  private void doSeedData()
  {
    Rulebase rulebase = session.getRulebase().getRulebase();
    Entity globalEntity = rulebase.getGlobalEntity();
    InterviewUserData iData = new InterviewUserData();
    InterviewEntityInstance iEi = iData.getGlobalInstance();
    
    // Only text whose first character is '{' is read as JSON. Anything else, including JSON with
    // leading whitespace, takes the key=value path.
    if (seedData.startsWith("{"))
    {
      // Attempt to deserialize the data into a JSON Object
      try
      {
        JSONObject json = new JSONObject(new JSONTokener(this.seedData));
        seedEntityInstanceJSON(globalEntity, iEi, json);
      }
      catch (JSONException e)
      {
        // A parse failure here leaves the user data empty, but the empty data is still submitted
        // below.
        result.addError(new SeedDataError("Could not parse the given data", "SeedInvalidFormatError", null, null));
        log.error(getLoggableErrorMessage(CODE_INVALID_FORMAT, "Could not parse the given data as a JSON object"));
      }
    }
    else
    {
      // Attempt to parse the input as a "key=value"
      final int index = seedData.indexOf('=');
      // index > 0 rejects a missing '=' and an empty key, so such input seeds nothing. Only the
      // first '=' splits, so "a=b=c" gives key "a" and value "b=c", and that value is always a
      // String.
      if (index > 0)
      {
        final String seedKey = seedData.substring(0, index);
        final String seedVal = seedData.substring(index + 1);
        setAttributeValue(globalEntity, iEi, seedKey, seedVal);
      }
    }
    
    // Runs even when parsing failed or nothing was set, so the result always holds the submit
    // outcome.
    result.copyAllFrom(session.submit(iData));
  }
  
  /**
   * Tests if at least one attribute of the given entity or one of its descendant
   * entities are marked as seedable.
   * 
   * @param ent The entity to test
   * @return True if this entity contains seedable attributes, or false otherwise
   */
  private boolean entityIsSeedable(Entity ent)
  {
    // Recurses through child entities, so one seedable attribute anywhere below makes the whole
    // subtree seedable.
    for (Attribute attr : ent.getAttributes())
      if (attr.isSeedableByQueryParameter())
        return true;
    
    for (Entity childEnt : ent.getChildEntities())
      if (entityIsSeedable(childEnt))
        return true;
    
    return false;
  }
  
  /**
   * Seeds the attributes of a entity isntance in user data with the values
   * represented by the given JSON object.
   *  
   * @param ent The entity that is represented by the iEi
   * @param iEi The entity instance to be set
   * @param o The JSON object containing the properties
   */
  private void seedEntityInstanceJSON(Entity ent, InterviewEntityInstance iEi, JSONObject o)
  {
    // An array value is read as a relationship and anything else as an attribute value. A nested
    // object that is not inside an array ends in setAttributeValue and is handled by the
    // attribute's type rules.
    for (Iterator<String> iterator = o.keys(); iterator.hasNext();)
    {
      String key = iterator.next();
      Object val = o.get(key);
      
      // If the value is a Array object, it possibly represents containment relationship data
      if (val instanceof JSONArray)
      {
        // Try to find the relationship in the entity
        JSONArray items = (JSONArray)val;
        // Relationships are looked up on the entity being seeded, so nesting in the JSON must
        // follow containment in the rulebase.
        Relationship reln = ent.getRelationship(key);
        if (reln == null)
        {
          result.addError(new SeedDataError("Could not identify the relationship to be set", "SeedNoRelationshipError", key, ""));
          log.error(getLoggableErrorMessage(CODE_NO_RELATIONSHIP, "Could not identify the relationship to be set, key=" + key));
        }
        // Else if this a containment relationship, go down the tree given the set
        // of JSON objects.
        else if (reln.isContainmentRelationship() && reln.isPrimaryDirection() && entityIsSeedable(reln.getTargetEntity()))
        {
          // If we are resuming, we can only seed data into the global entity
          if (isResume)
          {
            // One error covers the whole array. The continue also skips marking the containment
            // complete.
            result.addError(new SeedDataError("Only data in the global entity instance can be seeded when resuming a session", "SeedNotSeedableError", key, val));
            log.error(getLoggableErrorMessage(CODE_NOT_SEEDABLE, "Only data in the global entity instance can be seeded when resuming a session, " +
                                                                 "key=" + key + ", " +
                                                                 "val=" + val));
            continue;
          }
          
          Entity targetEntity = reln.getTargetEntity();
          InterviewUserData data = iEi.getOwnerDataSet();
          // The loop runs zero times for an empty array, yet containment is still marked complete.
          // That seeds "no instances" rather than leaving the set open.
          for(int idx = 0 ; idx < items.length() ; idx++)
          {
            Object item = items.get(idx);
            // if val is not a JSON Object, throw back an error
            if (!(item instanceof JSONObject))
            {
              // The error reports the whole array, not the bad item. Remaining items are still
              // processed.
              result.addError(new SeedDataError("Could not set the relationship to the requested value", "SeedBadValueError", key, val));
              log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
              continue;
            }
            
            JSONObject childObject = (JSONObject)items.get(idx);
            // The suffix uses the array index, so a rejected item leaves a gap. For items [{..},
            // 5, {..}] under key "kids" on instance "p", only "p#kids#0" and "p#kids#2" are
            // created.
            InterviewInstanceIdentifier childIdent = new InterviewInstanceIdentifier(reln.getTargetEntity().getName(), iEi.getInstanceName() + "#" + key + "#" + idx);
            InterviewEntityInstance childInstance = data.createInstance(childIdent, iEi.getIdentifier(), (byte) 2);
            // Recursion handles grandchildren. Each level looks up attributes and relationships on
            // its own target entity.
            seedEntityInstanceJSON(targetEntity, childInstance, childObject);
          }
          
          // Mark the containment relationship as complete
          data.setContainmentComplete(iEi.getIdentifier(), reln.getTargetEntity().getName(), true);
        }
        // Else cannot seed.  Throw back an error
        else
        {
          result.addError(new SeedDataError("Could not set relationship not marked as seedable", "SeedNotSeedableError", key, val));
          log.error(getLoggableErrorMessage(CODE_NOT_SEEDABLE, "Could not set attribute not marked as seedable, key=" + key + ", val=" + val));
        }
      }
      // Try to set the attribute with the given value
      else
        setAttributeValue(ent, iEi, key, val);
    }
  }

  /**
   * A method to attempt to set a single attribute with a key-value par.
   * 
   * @param globalEntity
   * @param iEi
   * @param key
   * @param val
   */
  private void setAttributeValue(Entity globalEntity, InterviewEntityInstance iEi, String key, Object val)
  {
    // The entity here is the one iEi belongs to, which during JSON recursion is not the global
    // entity. An unknown key stops with an error before the seedable check.
    Attribute attr = globalEntity.getAttribute(key);
    if (attr == null)
    {
      result.addError(new SeedDataError("Could not identify the attribute to be set", "SeedNoAttributeError", key, val));
      log.error(getLoggableErrorMessage(CODE_NO_ATTRIBUTE, "Could not identify the attribute to be set, key=" + key + ", val=" + val));
      return;
    }
    byte attrType = attr.getValueType();
    // Values are set and errors raised under the attribute's own name, while the log line uses the
    // key as given.
    String attrName = attr.getName();
    
    if (!attr.isSeedableByQueryParameter())
    {
      result.addError(new SeedDataError("Could not set attribute not marked as seedable", "SeedNotSeedableError", key, val));
      log.error(getLoggableErrorMessage(CODE_NOT_SEEDABLE, "Could not set attribute not marked as seedable, key=" + key + ", val=" + val));
      return;
    }
    
    // For every type, a value that cannot be used records an error and leaves the attribute
    // untouched.
    switch (attrType)
    {
      // Time of day
      case AttributeType.TIME_OF_DAY:
        //   If val is a string, and the string parses, then set the time
        if (val == null || val == JSONObject.NULL || "".equals(val))
          iEi.setAttribute(attrName, null);
        else
        {
          // Only String input is parsed. A JSON number is an error.
          if (val instanceof String)
          {
            try
            {
              iEi.setAttribute(attrName, TimeOfDay.parse((String)val));
            }
            catch (IllegalArgumentException e)
            {
              result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
              log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
            }
          }
          //   Otherwise, throw back an error
          else
          {
            result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
            log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
          }
        }
        break;
        
      // Boolean
      case AttributeType.BOOLEAN:
        // null, JSONObject.NULL and "" all clear the attribute. Boolean objects match only by
        // identity with Boolean.TRUE or Boolean.FALSE.
        if (val == null || val == JSONObject.NULL || "".equals(val))
          iEi.setAttribute(attrName, null);
        else
        {
          // If val is a Boolean, set it
          if (val == Boolean.TRUE || val == Boolean.FALSE)
            iEi.setAttribute(attrName, val);
          // Else if the Object represents a boolean {true, false, 0, 1}, set it
          else if ("true".equals(val) || "1".equals(val))
            iEi.setAttribute(attrName, Boolean.TRUE);
          else if ("false".equals(val) || "0".equals(val))
            iEi.setAttribute(attrName, Boolean.FALSE);
          // Else if value is a number, set the appropriate boolean value
          else if (val instanceof Number)
          {
            // Compared as float, so 1 and 1.0 give TRUE and 0 gives FALSE. Any other number, such
            // as 2 or 0.5, is an error.
            float floatVal = ((Number)val).floatValue();
            if (0f == floatVal)
              iEi.setAttribute(attrName, Boolean.FALSE);
            else if (1f == floatVal)
              iEi.setAttribute(attrName, Boolean.TRUE);
            else
            {
              result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
              log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
            }
          }
          // Else, throw back an error
          else
          {
            result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
            log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
          }
        }
        break;

      // String
      case AttributeType.TEXT:
        // Unlike the other types, "" is stored as an empty string rather than clearing the
        // attribute. A JSON number or boolean is an error, not converted text.
        if (val == null || val == JSONObject.NULL)
          iEi.setAttribute(attrName, null);
        else if (val instanceof String)
          iEi.setAttribute(attrName, val);
        else
        {
          result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
          log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
        }
        break;

      // Numeric types
      case AttributeType.NUMBER:
      case AttributeType.CURRENCY:
      case AttributeType.NUMBER_OR_CURRENCY:
        // All three numeric types are stored as a double. A JSON integer 3 becomes 3.0, and a
        // string "1e3" becomes 1000.0.
        if (val == null || val == JSONObject.NULL || "".equals(val))
          iEi.setAttribute(attrName, null);
        else if (val instanceof String)
          try
          {
            // Double.parseDouble ignores surrounding whitespace and also accepts "NaN" and
            // "Infinity".
            iEi.setAttribute(attrName, Double.parseDouble((String)val));
          }
          catch (NumberFormatException e)
          {
            result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
            log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
          }
        else if (val instanceof Number)
          iEi.setAttribute(attrName, ((Number)val).doubleValue());
        else
        {
          result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
          log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
        }
        break;

      // Date
      case AttributeType.DATE:
        //   If val is a string, and the string parses, then set the Date
        if (val == null || val == JSONObject.NULL || "".equals(val))
          iEi.setAttribute(attrName, null);
        else
        {
          if (val instanceof String)
          {
            try
            {
              // Only an IllegalArgumentException from the parse becomes a seed error. Any other
              // exception propagates out of setData.
              iEi.setAttribute(attrName, YearMonthDay.fromString((String)val));
            }
            catch (IllegalArgumentException e)
            {
              result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
              log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
            }
          }
          //   Otherwise, throw back an error
          else
          {
            result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
            log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
          }
        }
        break;

      // Date and time
      case AttributeType.DATETIME:
        //   If val is a string, and the string parses, then set the Date
        if (val == null || val == JSONObject.NULL || "".equals(val))
          iEi.setAttribute(attrName, null);
        else
        {
          if (val instanceof String)
          {
            try
            {
              String dateText = (String)val;
                // Text of 15 characters or fewer is rejected without parsing. A 10-character text
                // is an error, while 16 or more are handed to the parser.
                if (dateText.length() > 15)
                {
                  // Parsed against the rulebase's time zone, taken from the entity's rulebase.
                  iEi.setAttribute(attrName, DateTimeFormatter.parseWithTimezone(globalEntity.getRulebase().getTimeZone(), dateText));
                }
                else
                {
                  result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
                  log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
                }
            }
            catch (IllegalArgumentException e)
            {
              result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
              log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
            }
          }
          //   Otherwise, throw back an error
          else
          {
            result.addError(new SeedDataError("Could not set the attribute to the requested value", "SeedBadValueError", attrName, val));
            log.error(getLoggableErrorMessage(CODE_BAD_VALUE, "Could not set the attribute to the requested value, key=" + key + ", val=" + val));
          }
        }
        break;
        
      // Do nothing, for now
      default:
        // Types not listed are skipped with no error recorded, so the value is silently dropped.
        break;
    }
  }

  private String getLoggableErrorMessage(String errorCode, String message)
  {
    // Produces "code:message - policy model: name", for example "OPA-SEED-101:Could not identify
    // ... - policy model: " followed by the versioned name.
    String myMessage = String.format("%s:%s - policy model: %s",
                                      errorCode,
                                      message,
                                      session.getRulebase().getVersionedName()
                                      );
    return myMessage;
  }

  /* --------------------------------------------------------------------------
   * Static methods - used for determining what can be seeded
   * -------------------------------------------------------------------------- */
  
  /**
   * Returns a SeedDataItem representing an object model representing the
   * seedable elements to data.
   * 
   * @param rb The rulebase to be examined for seedable attributes
   * @returns A SeedDataItem whose name is the global entity and containing
   *   all seedable attributes and containing relationship.
   */
  public static SeedDataItem getSeedableModel(Rulebase rb)
  {
    // First, map out all attributes belonging to each data entities and the
    // entities in which we want to flush out.
    Map<String,SeedDataItem> entitiesByName = new HashMap<>();
    // First pass: only entities owning at least one seedable attribute get an item here. Their
    // ancestors are added in the second pass.
    for (Entity e : rb.getEntities())
    {
      for (Attribute attr : e.getAttributes())
      {
        if (attr.isSeedableByQueryParameter())
        {
          // Look up the SeedDataItem or create a new one if it does not already exist
          SeedDataItem entity = entitiesByName.get(e.getName());
          if (entity == null)
          {
            // The global entity is typed "global". Every other entity is typed
            // "containingRelationship".
            entity = new SeedDataItem(e.isGlobal() ? "global" : "containingRelationship");
            entitiesByName.put(e.getName(), entity);
          }
          SeedDataItem attrItem = new SeedDataItem(AttributeType.toString(attr.getValueType()));
          entity.addChildItem(attr.getName(), attrItem);
        }
      }
    }
    
    // Second, link up the items according to how they are linked in the object model
    Queue<String> queue = new ArrayDeque<>(entitiesByName.keySet());
    SeedDataItem globalEntity = null;
    // Each name is queued at most once, because a parent is queued only when it had no item yet.
    // The loop therefore ends once every chain reaches the root.
    while (!queue.isEmpty())
    {
      // If this entity is the global entity, then save it and move to the next item
      String entName = queue.remove();
      SeedDataItem entItem = entitiesByName.get(entName);
      Entity e = rb.getEntity(entName);
      Entity parent = e.getParentEntity();
      // An entity with no parent is taken as the root, and its item is what gets returned.
      if (parent == null)
      {
        globalEntity = entItem;
        continue;
      }
      
      Relationship parentRel = e.getContainingRelationship();
      
      // Grab the parent SeedDataItem.  If it does not exist, add it to the
      // entities by name list.
      SeedDataItem parentItem = entitiesByName.get(parent.getName());
      // Ancestors without seedable attributes get an empty item so deeper seedable entities stay
      // reachable from the root.
      if (parentItem == null)
      {
        // Create a "containingRelationship" SeedDataItem for the parent and queue it
        // so it gets linked to its own parent
        parentItem = new SeedDataItem("containingRelationship");
        entitiesByName.put(parent.getName(), parentItem);
        queue.add(parent.getName());
      }
      
      // Children are keyed by the containing relationship's name, which matches the array key
      // expected in seed JSON.
      parentItem.addChildItem(parentRel.getName(), entItem);
    }
    
    // Null when no attribute in the rulebase is seedable, because then nothing was queued.
    return globalEntity;
  }
  
  /**
   * A public, final class used to model data entities and attributes that can
   * be seeded.  Items nest to build a full object representation.
   *
   */
  public static final class SeedDataItem
  {
    private final String type;
    
    /**
     * Stays null until the first child is added, so leaf items report no properties.
     */
    private Map<String,SeedDataItem> properties;
    
    public SeedDataItem(String type)
    {
      this.type = Objects.requireNonNull(type);
      this.properties = null;
    }
    
    public void addChildItem(String name, SeedDataItem item)
    {
      Map<String, SeedDataItem> items = properties;
      if (items == null)
      {
        items = new ArrayMap<>();
        properties = items;
      }
      // Adding a second child under the same name replaces the first.
      items.put(name, item);
    }
    
    public boolean hasProperties() { return properties != null; }
    
    public String getType() { return type; }
    
    /**
     * Returns null for leaves, otherwise a read-only view of the live map.
     */
    public Map<String, SeedDataItem> getProperties() { return properties == null ? null : Collections.unmodifiableMap(properties); }
    
    @Override
    public String toString()
    {
      return new StringBuilder("SeedDataItem").append(" { ").
                        append("type = ").append(type).append(", ").
                        append("properties = ").append(properties).append(" }").toString();
    }
  }
  
}
