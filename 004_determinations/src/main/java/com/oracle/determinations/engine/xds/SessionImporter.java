package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.exceptions.XDSException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

/**
 * Importer for XML session instance data. This will take XML in the format output by {@link SessionExporter} and populate
 * the corresponding session object with session instance data.
 *
 * @see SessionExporter
 */
public class SessionImporter {
  /**
   * The error message used when we find an unexpected XML element.
   */
  protected static final String UNRECOGNISED_ELEMENT_MESSAGE =
      "Unrecognised XML element {0}.";

  /* Instances of entities used for processing.
   * key = Entity object
   * value = Map of instance IDs to entityInstanceData objects
   */
  protected final Map<Entity, Map<String, EntityInstanceData>> m_Instances =
      new HashMap<Entity, Map<String, EntityInstanceData>>();

  /**
   * Each import needs a fresh importer because m_Instances only accumulates.
   */
  protected SessionImporter() {
    // Use readSessionData
  }

  /**
   * Populates the given session from the given XML stream.
   * 
   * @param reader the input stream
   * @param session the session to initialize
   */
  public static void readSessionData(final XMLStreamReader reader, final Session session) {
    // A new importer for every call keeps m_Instances from one import out of the next.
    SessionImporter importer = new SessionImporter();
    importer.doReadSessionData(reader, session);
  }

  /*
   * Actual implementation of readSessionData, so methods can use fields.
   */
  protected void doReadSessionData(final XMLStreamReader reader, final Session session) {
    // XMLWalkerException is wrapped into XDSException; XDSExceptions thrown below pass through
    // unchanged.
    try {
      final Rulebase rb = session.getRulebase();

      final XMLWalker parser = new XMLWalker(reader);

      parser.enterRequiredElement("session-data");
      parser.enterRequiredElement("entity");

      /*
       * sessiondata id identifies the entity
       */
      final String name = parser.getAttribute("id");
      final Entity ent = rb.getGlobalEntity();
      // A mismatching root id is rejected before any instance data is read.
      if (!name.equals(ent.getName())) {
        throw new XDSException("The root entity should be the global entity");
      }

      final EntityInstanceData rootData = readEntityInstance(parser, ent, null);

      parser.leaveElement();
      parser.leaveElement();

      // The root is bound directly to the session's global instance, so resolveInstance stops
      // recursing at it. Applying data only after the whole document is read lets relationships
      // name instances that appear later.
      rootData.resolvedInstance = session.getGlobalEntityInstance();

      // Now we've read all the data, we need to actually insert it into the
      // session.
      setData(rootData);

    } catch (XMLWalkerException ex) {
      throw new XDSException("Failed to import session: " + ex.getMessage(), ex);
    }
  }

  /**
   * Reads one entity instance.
   * 
   * @param parser the XML stream
   * @param ent the entity to read an instance of
   * @param parent the instance that contains this one (or null)
   * @return instance data
   */
  protected EntityInstanceData readEntityInstance(final XMLWalker parser, final Entity ent,
      final EntityInstanceData parent) {

    // Null means no further instance element, which ends the child loop in the caller.
    if (!parser.enterElement("instance")) {
      return null;
    }

    final String instanceId = parser.getAttribute("id");

    final EntityInstanceData ei = new EntityInstanceData(instanceId, parent);

    Map<String, EntityInstanceData> instances = m_Instances.get(ent);
    if (instances == null) {
      instances = new HashMap<String, EntityInstanceData>();
      m_Instances.put(ent, instances);
    }

    // A duplicate id within one entity replaces the earlier entry here, though the earlier data
    // remains in its parent's children list.
    instances.put(instanceId, ei);

    while (true) {
      // The loop ends once kindlyLeaveElement reports the instance element is finished; every
      // branch below must consume its element fully.
      if (parser.kindlyLeaveElement()) {
        break;
      } else if (parser.enterElement("attribute")) {
        // Read attribute definition here
        final String attrId = parser.getAttribute("id");
        final Attribute attr = ent.getAttribute(attrId);

        final String inferred = parser.getAttribute("inferred", null);

        // For an inferred entity identified by an attribute, that attribute's value is kept as the
        // identity used to match an existing instance rather than set as a value.
        if (ent.isInferred() && ent.getIdentifyingRelationship() == null && attr != null
            && ent.getIdentifyingAttribute() == attr) {
          // This is the identifying attribute so we should set the identity
          // not the actual attribute value.
          ei.identity = readAttributeValue(parser, attr);
        } else if (attr == null || "true".equals(inferred)) {
          // Ignore inferred or unknown attributes for now
          parser.skip();
        } else {
          // This is the actual attribute definition so we need to store it
          final Object val = readAttributeValue(parser, attr);
          // A repeated attribute overwrites the earlier value.
          ei.attributes.put(attr, val);
        }
        parser.leaveElement();

      } else if (parser.enterElement("relationship")) {
        // Read relationship details of instance
        final String relId = parser.getAttribute("id");

        // Missing known or user-set attributes count as true.
        final boolean known = readBooleanAttribute(parser, "known", true);
        final boolean userSet = readBooleanAttribute(parser, "user-set", true);

        final Relationship rel = ent.getRelationship(relId);

        if (ent.isInferred() && rel != null && ent.getIdentifyingRelationship() == rel && known) {
          // This is the identifying relationship, so store the identity.
          final List<String> targets = readKnownRelationship(parser, rel);
          // Only a single target gives an identity. Otherwise identity stays null and resolving
          // this instance later throws XDSException because no instance has a null id.
          if (targets.size() == 1) {
            ei.identity = targets.get(0);
          }
        } else if (rel == null || rel.isInferred() || !userSet || !known) {
          // Ignore the data
          parser.skip();
        } else {
          // Targets are kept as ids and resolved only in setData, once every instance has been
          // read.
          final List<String> targets = readKnownRelationship(parser, rel);

          // Store the known targets of the relationship
          ei.relationships.put(rel, targets);
        }

        parser.leaveElement();

      } else if (parser.enterElement("entity")) {
        // Read child entity instances
        final String childId = parser.getAttribute("id");
        // The child entity is looked up rulebase-wide, then checked to be a direct child of ent.
        final Entity childEnt = ent.getRulebase().getEntity(childId);
        final boolean complete = readBooleanAttribute(parser, "complete", true);
        // Read only to consume the attribute; the value is discarded.
        readBooleanAttribute(parser, "inferred", false);

        if (childEnt == null || childEnt.getParentEntity() != ent) {
          throw new XDSException(MessageFormat.format("Invalid child entity {0} for parent entity {1}",
              childId, ent.getName()));
        }

        final List<EntityInstanceData> children = new ArrayList<EntityInstanceData>();

        EntityInstanceData instance;
        while ((instance = readEntityInstance(parser, childEnt, ei)) != null) {
          children.add(instance);
        }

        // An incomplete flag is kept as a trailing null in the list; setData turns it back into
        // markContainmentComplete(false).
        if (!ent.isInferred() && !complete) {
          children.add(null);
        }

        // A second entity element for the same child entity replaces the earlier list.
        ei.children.put(childEnt, children);
        parser.leaveElement();

      } else {
        final String elementName = parser.enterElement();
        throw new XDSException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE,
            elementName));
      }
    }
    return ei;
  }

  /**
   * Utility method to parse a boolean from an attribute.
   */
  protected static boolean readBooleanAttribute(final XMLWalker parser,
      final String attrName, final boolean defaultValue) {
    final String attrValue = parser.getAttribute(attrName, null);
    // Only exact "true" is true; any other present value, e.g. "TRUE", is false. A missing
    // attribute gives the default.
    return attrValue == null ? defaultValue : attrValue.equals("true");
  }

  /**
   * Reads the value for an attribute.
   * 
   * @param parser the XML stream
   * @param attr the attribute to read the value of
   * @return the data read
   */
  public static Object readAttributeValue(final XMLWalker parser,
      final Attribute attr) {
    // The list exists only once a change-point is seen, so scalar values come back unwrapped.
    List<ChangePoint> cpList = null;

    // If we have a temporal attribute we may have more than one change point
    // to read (in the case of a scalar attribute we'll only ever read one
    // value though).
    Object newValue = null;

    // A plain value element sets the initial value; if several appear, the last wins.
    while (parser.hasElement()) {
      if (parser.enterElement("change-point")) {
        // enter change point.
        final YearMonthDay d = YearMonthDayFormatter.ISO_FORMATTER.parse(parser.getAttribute("date"));
        final Object v = readObjectXml(parser, attr);

        if (cpList == null) {
          cpList = new ArrayList<ChangePoint>();
        }
        cpList.add(new ChangePoint(d, v));
        parser.leaveElement();
      } else {
        newValue = readObjectXml(parser, attr);

      }

    }

    // For example, number-val 5 plus one change-point gives TemporalValue(5.0, [cp]); with no
    // change points the bare value, possibly null, is returned.
    return cpList != null ? new TemporalValue(newValue, cpList) : newValue;
  }

  /*
   * Reads a set of targets of a relationship that may be in "not-known" state.
   */
  protected List<String> readKnownRelationship(final XMLWalker parser,
      final Relationship rel) {
    // Only instance-ids from known-targets are kept; entity-id is ignored.
    final List<String> targets = new ArrayList<String>();

    while (parser.hasElement()) {
      if (parser.enterElement("known-targets")) {

        while (parser.enterElement("target")) {
          targets.add(parser.getAttribute("instance-id"));
          parser.leaveElement();
        }
        parser.leaveElement();

      } else if (parser.enterElement("known-not-targets")) {
        // We do not need to store these
        parser.skip();
        parser.leaveElement();
      } else {
        throw new XDSException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE,
            parser.enterElement()));
      }
    }
    return targets;
  }

  /**
   * Converts the XML to an object value.
   * 
   * @param parser the XML stream
   * @param attr the attribute of the object value
   * @return the imported object
   */
  public static Object readObjectXml(final XMLWalker parser,
      final Attribute attr) {
    Object val = null;

    // Enter element.
    final String localName = parser.enterRequiredElement();

    if (localName.equals("unknown-val")) {
      val = null;
    } else if (localName.equals("uncertain-val")) {
      val = Uncertain.INSTANCE;
    } else if (localName.equals("number-val") || localName.equals("currency-val")) {
      // Number and currency both become Double. Text that does not parse fails with
      // NumberFormatException, not XDSException.
      final double value = Double.valueOf(parser.getString()).doubleValue();
      val = Double.valueOf(value);
    } else if (localName.equals("boolean-val")) {
      // Any text other than "true" in any case, including empty text, gives FALSE.
      final boolean boolVal = "true".equalsIgnoreCase(parser.getString());
      val = boolVal ? Boolean.TRUE : Boolean.FALSE;
    } else if (localName.equals("date-val")) {
      final String dateText = parser.getString();
      try {
        val = YearMonthDay.fromString(dateText);
      } catch (IllegalArgumentException ex) {
        throw new XDSException(MessageFormat.format("Failed to parse ''{0}'' as a YearMonthDay in XML",
            dateText));
      }
    } else if (localName.equals("datetime-val")) {
      final String dateTime = parser.getString();
      
      /*
       * Parse the universal value first
       */
      try {
        // Any failure here is swallowed so the rulebase time zone can be tried next; only a
        // failure of that second parse is reported.
        val = DateTimeFormatter.parseISOGMT(dateTime);
      } catch (Exception ex) {
        // Keep going here - we hit a parsing error which leaves val as null
      }

      /*
       * Parse the value in the default timezone for the rulebase
       */
      if (val == null) {
        try {
          // Needs attr to belong to an entity with a rulebase.
          val = DateTimeFormatter.parseISO(attr.getEntity().getRulebase().getTimeZone(), dateTime);
        } catch (IllegalArgumentException ex) {
          throw new XDSException(MessageFormat.format("Failed to parse ''{0}'' as a datetime in XML",
              dateTime));
        }
      }
    } else if (localName.equals("time-val")) {
      final String timeText = parser.getString();
      try {
        val = TimeOfDay.parse(timeText);
      } catch (IllegalArgumentException ex) {
        throw new XDSException(MessageFormat.format("Failed to parse ''{0}'' as a time in XML",
            timeText));
      }
    } else if (localName.equals("text-val")) {
      val = parser.getString();
    } else {
      throw new XDSException(MessageFormat.format("XML element {0} is not a valid attribute value",
          localName));
    }
    // Leaves the value element entered above, for every branch that does not throw.
    parser.leaveElement();

    return val;
  }

  /*
   * Update the session object with contents read into the temporary data structure.
   */
  protected void setData(final EntityInstanceData data) {

    // Set the values of each of the attributes
    for (Map.Entry<Attribute, Object> attrInst : data.attributes.entrySet()) {
      // resolvedInstance must be set before setData runs: the root is set before the first call
      // and each child just before its recursive call.
      attrInst.getKey().setValue(data.resolvedInstance, attrInst.getValue());
    }

    // Set the set of target instances of each of the relationships
    for (Map.Entry<Relationship, List<String>> relData : data.relationships.entrySet()) {
      final Relationship rel = relData.getKey();

      final List<EntityInstance> targets = new ArrayList<EntityInstance>();

      for (String targetId : relData.getValue()) {

        // Get the data for the targetId.
        final EntityInstanceData targetData = getEntityInstanceData(rel.getTargetEntity(),
            targetId);

        // Targets are looked up among all instances read from the document and may be created in
        // their own parent if the session lacks them.
        resolveInstance(targetData, rel.getTargetEntity());

        targets.add(targetData.resolvedInstance);
      }
      // The relationship is set to exactly these targets, replacing what the instance had.
      rel.setInstance(data.resolvedInstance, targets);
    }

    // Set all the children.
    for (Entity childEnt : data.children.keySet()) {
      final List<EntityInstanceData> children = data.children.get(childEnt);

      // A null entry is the incomplete-containment marker, not an instance.
      boolean complete = true;
      for (EntityInstanceData childData : children) {
        if (childData == null) {
          complete = false;
          continue;
        }
        resolveInstance(childData, childEnt);
        setData(childData);
      }

      if (!childEnt.isInferred()) {
        // Completeness is recorded only for non-inferred child entities.
        data.resolvedInstance.markContainmentComplete(complete, childEnt);
      }
    }
  }

  /*
   * Takes instance data which we have already read, and makes sure it has an EntityInstance object
   * available - either by finding the corresponding instance object in the session or creating a new
   * one for it.
   */
  protected void resolveInstance(final EntityInstanceData data, final Entity entity) {
    // Returning early both avoids resolving an instance twice and ends the parent recursion at the
    // root, which is resolved beforehand.
    if (data.resolvedInstance != null) {
      return;
    }

    // First make sure we have a resolved instance of the containing entity
    resolveInstance(data.parent, entity.getParentEntity());

    // The parent is always resolved by now; only the root has a null parent, and the root returns
    // early above.
    final EntityInstance parentInst = data.parent.resolvedInstance;

    EntityInstance instance = null;

    if (entity.isInferred()) {

      // Find the instance of this inferred entity that must be associated with
      // this parent instance
      if (entity.getIdentifyingRelationship() != null) {
        final Relationship identityRel = entity.getIdentifyingRelationship();

        // For this kind of inferred entity the identity is the target's instance-id, read as a
        // String.
        final EntityInstanceData targetData = getEntityInstanceData(
            identityRel.getTargetEntity(), (String) data.identity);

        // Make sure the identifying instance is resolved
        resolveInstance(targetData, identityRel.getTargetEntity());

        // Find an instance of this entity that has the same target instance
        for (EntityInstance possibleInstance : parentInst.getChildren(entity)) {
          // Targets are compared by reference, which works because both sides come from the same
          // session.
          if (identityRel.getTarget(possibleInstance) == targetData.resolvedInstance) {
            instance = possibleInstance;
            break;
          }
        }

        if (instance == null) {
          // Instance doesn't already exist, so create a new one
          instance = parentInst.getSession().createEntityInstance(entity, parentInst);
          // We have to set the name here, so we always know what the name is
          instance.setName(data.instanceId);
          // And set the identifying relationship.
          identityRel.setInstance(instance, targetData.resolvedInstance);
        }
      } else {
        // Find an instance with the same identifying attribute
        final Attribute identityAttr = entity.getIdentifyingAttribute();

        for (EntityInstance possibleInstance : parentInst.getChildren(entity)) {
          // An unknown or uncertain identity never matches, so such data always creates a new
          // instance.
          if (matchingIdentity(identityAttr.getValue(possibleInstance), data.identity)) {
            instance = possibleInstance;
            break;
          }
        }

        if (instance == null) {
          // Instance doesn't already exist, so create a new one
          instance = parentInst.getSession().createEntityInstance(entity, parentInst);
          // We have to set the name here, so we always know what the name is
          instance.setName(data.instanceId);
          // And set the identifying attribute.
          identityAttr.setValue(instance, data.identity);
        }
      }
    } else
    // This is not an inferred entity, so we can just find the child instances
    // by identifier
    {
      // Find the instance by identifier (probably more efficient than using the
      // instances of the parent)
      instance = entity.getEntityInstance(parentInst.getSession(),
          data.instanceId);

      // Non-inferred instances are found by name across the session. One found under a different
      // parent is deleted and recreated, so its existing data is lost.
      if (instance == null) {
        // Instance not found - we have to create it
        instance = parentInst.getSession().createEntityInstance(entity, parentInst);
        // We have to set the name here, so we always know what the name is
        instance.setName(data.instanceId);
      } else if (instance.getContainingEntityInstance() != parentInst) {
        // Instance found - but contained by a different parent. So we delete it.
        parentInst.getSession().deleteEntityInstance(instance);

        // Set the instance to be a new instance
        instance = parentInst.getSession().createEntityInstance(entity, parentInst);

        // We have to set the name here, so the name is exported correctly
        instance.setName(data.instanceId);
      }
    }

    // Save the resolved instance
    data.resolvedInstance = instance;
  }

  /*
   * Compares two identities to see if they match.
   */
  protected static boolean matchingIdentity(final Object v1, final Object v2) {
    // Null or uncertain on either side never matches, even when both are null.
    if (v1 == null || v2 == null || v1 == Uncertain.INSTANCE
        || v2 == Uncertain.INSTANCE) {
      return false;
    }

    return ExpressionUtils.compare(v1, v2) == 0;
  }

  /*
   * Utility method to get the temporary instance data.
   */
  protected EntityInstanceData getEntityInstanceData(final Entity entity, final String id) {
    final Map<String, EntityInstanceData> dataById = m_Instances.get(entity);

    final EntityInstanceData data = dataById != null ? dataById.get(id) : null;

    // An unknown id or an entity with no instances read both end in XDSException.
    if (data == null) {
      throw new XDSException(MessageFormat.format(
          "Cannot find target entity instance \"{0}\" in entity \"{1}\"",
          id, entity.getName()));
    }
    return data;
  }

  /*
   * Class used to hold temporary data during the importing of a session.
   */
  protected static final class EntityInstanceData {
    // Parent of the entity instance.
    public EntityInstanceData parent;

    // The value of the identifying attribute or the identifying instance ID
    // depending on the type of inferred entity.
    public Object identity = null;

    // The ID of the instance.
    public String instanceId;

    // The resolved EntityInstance object in the session.
    public EntityInstance resolvedInstance = null;

    // A map containing the values of all the attributes of the instance
    // key=Attribute object
    // value=Attribute's Value object.
    public Map<Attribute, Object> attributes = new HashMap<Attribute, Object>();

    // A map containing the targets of all the relationships of the instance
    // key=Relationship object
    // value=List of IDs of the instances that are targets
    public Map<Relationship, List<String>> relationships = new HashMap<Relationship, List<String>>();

    // A map containing all the child entity instances of the instance.
    // key=Entity object representing the child entity
    // value=A list of EntityInstanceData objects representing the child
    // instances.
    // may also contain null if containmentComplete=false
    public Map<Entity, List<EntityInstanceData>> children = new HashMap<Entity, List<EntityInstanceData>>();

    public EntityInstanceData(final String instanceId,
        final EntityInstanceData parent) {
      this.instanceId = instanceId;
      this.parent = parent;
    }
  }
}
