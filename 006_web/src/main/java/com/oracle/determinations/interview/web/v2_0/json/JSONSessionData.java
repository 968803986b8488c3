/*
 * Reads a screen submission from JSON into a fresh InterviewUserData and the CAPTCHA answers, and
 * converts attribute values and instance identifiers to JSON for output. The static load builds an
 * instance and fills it in a fixed order: entity instances and their attributes and attachments
 * come first, relationships second, then any screen location attributes that were not submitted,
 * then the CAPTCHA answers. Every read compares the submission against the session's existing
 * instances to decide between add, update and delete. The value converters jsonToAttrVal and
 * attrValToJSON use the same encodings for unknown, uncertain and temporal values, so a value
 * written by one can be read back by the other.
 */
package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InstanceIdentifierType;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceStatus;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.web.v2_0.exceptions.JSONDateTimeNotExistError;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateNotInTimeZoneException;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 *  JSONSessionData reads the data a client submits for a screen into interview user data. The
 *  "data" array has the form JSONDataWriter writes: one object per entity with its "instances",
 *  each instance with its identifier ("entityId", "instanceId"), "parentId", "attributes" and
 *  "relationships". An instance may also carry "attachments" (upload group name to files, each
 *  file either {"id"} of a file it already has or {"fileName", "data"} with base64 content) and
 *  "signature" ({"fileName", "data"}, or null to remove it). CAPTCHA answers come in
 *  "captchaAnswers", control id to answer.
 *
 *  Values are written as JSON null (unknown), {} (uncertain), a boolean, text, a number, a date
 *  "yyyy-MM-dd", a date-time "yyyy-MM-ddTHH:mm:ss" in the rulebase time zone, or a time of day
 *  "HH:mm:ss". A temporal value is an object with the starting "value" and one key per change date.
 */
public final class JSONSessionData {
  /**
   * Used only for lookups: whether an instance exists, its current children and uploads, and the
   * current values of the location attributes.
   */
  private final InterviewSession session;
  private final Rulebase rb;
  /**
   * Used to read date-time text that has no offset and to write date-time values.
   */
  private final TimeZone tz;
  /**
   * Starts empty for each load, so it holds only what this submission sets plus the deletions and
   * location values load adds.
   */
  private final InterviewUserData userData = new InterviewUserData();
  private final Map<String, String> captchaAnswers = new HashMap<String, String>();
  
  /**
   * Private, so load is the only way to create and fill an instance.
   */
  private JSONSessionData(final InterviewSession session) {
    this.session = session;
    this.rb = session.getRulebase().getRulebase();
    this.tz = session.getRulebase().getTimeZone();
  }
  
  /**
   * Reads the submitted data of a screen. Instances the session already has are updates, the
   * others are new. A containment relationship lists every child of its instance, so children the
   * session has and the list leaves out are deleted, and the containment is complete. Entities,
   * attributes and relationships the rulebase does not know are left out.
   *
   * @throws JSONDateTimeNotExistError if a date-time value names a time that the rulebase time
   *         zone skips
   */
  public static JSONSessionData load(final JSONObject json, final InterviewSession session, final ScreenTemplate screen) {
    JSONSessionData sessionData = new JSONSessionData(session);
    JSONArray entities = json.optJSONArray("data");
    if (entities != null) {
      // A missing or non-array "data" leaves the user data empty apart from the location values
      // added below.
      sessionData.loadData(entities);
    }
    // This runs after loadData so that submitted location values win; keepLocation only fills an
    // attribute that is still unset.
    sessionData.keepLocation(screen.getLatitudeAttribute());
    sessionData.keepLocation(screen.getLongitudeAttribute());
    
    JSONObject answers = json.has("captchaAnswers") ? json.getJSONObject("captchaAnswers") : null;
    if (answers != null) {
      for (String ctrlId : answers.keySet()) {
        // optString with a null default means a control whose answer is not text is stored with a
        // null answer.
        sessionData.captchaAnswers.put(ctrlId, answers.optString(ctrlId, null));
      }
    }
    return sessionData;
  }
  
  public InterviewUserData getUserData() {
    return this.userData;
  }
  
  /**
   * The submitted CAPTCHA answers, by control id.
   */
  public Map<String, String> getCaptchaAnswers() {
    // This is the same map load fills, not a copy.
    return this.captchaAnswers;
  }
  
  private void loadData(final JSONArray entities) {
    // The instances are all created first, so that relationships can tell the children that were
    // submitted from those that were left out.
    List<JSONObject> jInsts = new ArrayList<JSONObject>();
    List<InterviewEntityInstance> insts = new ArrayList<InterviewEntityInstance>();
    for (int i = 0; i < entities.length(); i++) {
      JSONObject jEnt = entities.getJSONObject(i);
      Entity ent = rb.getEntity(jEnt.getString("entityId"));
      JSONArray jEntInsts = jEnt.optJSONArray("instances");
      // An unknown entity is skipped with all its instances, so their relationships are never read
      // either.
      if (ent == null || jEntInsts == null) continue;
      for (int j = 0; j < jEntInsts.length(); j++) {
        JSONObject jInst = jEntInsts.getJSONObject(j);
        InterviewInstanceIdentifier ident = fromJSONInstanceId(jInst);
        // The parent identifier matters only when the instance is created here; an instance
        // already created keeps the parent it was given.
        InterviewInstanceIdentifier parentIdent = jInst.has("parentId") ? fromJSONInstanceId(jInst.getJSONObject("parentId")) : null;
        InterviewEntityInstance inst = this.getOrCreateInstance(ident, parentIdent);
        this.loadAttributes(ent, inst, jInst.optJSONArray("attributes"));
        this.loadAttachments(ent, inst, jInst);
        jInsts.add(jInst);
        insts.add(inst);
      }
    }
    // jInsts and insts are filled in step, so index i pairs each JSON instance with the instance
    // it loaded into.
    for (int i = 0; i < jInsts.size(); i++) {
      this.loadRelationships(insts.get(i), jInsts.get(i).optJSONArray("relationships"));
    }
  }
  
  /**
   * Returns the same object for a repeated identifier, so an instance submitted twice, or named by
   * a containment after it was submitted, gets all its data on one instance.
   */
  private InterviewEntityInstance getOrCreateInstance(final InterviewInstanceIdentifier ident, final InterviewInstanceIdentifier parentIdent) {
    if (ident.isGlobal()) {
      return userData.getGlobalInstance();
    }
    InterviewEntityInstance inst = userData.findInstance(ident);
    if (inst == null) {
      // Containment completeness is left to the containment relationship, not implied by a child.
      byte status = ident.findEntityInstance(session) != null ? InterviewInstanceStatus.UPDATE : InterviewInstanceStatus.ADD;
      inst = userData.createInstance(ident, parentIdent, null, status);
    }
    return inst;
  }
  
  private void loadAttributes(final Entity ent, final InterviewEntityInstance inst, final JSONArray jAttrs) {
    // A missing attributes array changes nothing; it does not clear values.
    if (jAttrs == null) return;
    for (int i = 0; i < jAttrs.length(); i++) {
      JSONObject jAttr = jAttrs.getJSONObject(i);
      Attribute attr = ent.getAttribute(jAttr.getString("attributeId"));
      // An attribute without a "value" key was not submitted.
      if (attr != null && jAttr.has("value")) {
        // JSON null gives a null value, which is unknown, and not a skipped attribute.
        inst.setAttribute(attr.getName(), this.jsonToAttrVal(jAttr.get("value"), attr, inst.getIdentifier()));
      }
    }
  }
  
  private void loadRelationships(final InterviewEntityInstance inst, final JSONArray jRels) {
    if (jRels == null) return;
    // Never null here, because loadData only creates instances for entities the rulebase knows,
    // and the global instance belongs to the global entity.
    Entity ent = rb.getEntity(inst.getEntityId());
    for (int i = 0; i < jRels.length(); i++) {
      JSONObject jRel = jRels.getJSONObject(i);
      Relationship rel = ent.getRelationship(jRel.getString("relationshipId"));
      if (rel == null) continue;
      JSONArray jTargets = jRel.optJSONArray("targets");
      List<String> targets = new ArrayList<String>();
      if (jTargets != null) {
        for (int j = 0; j < jTargets.length(); j++) {
          targets.add(jTargets.getString(j));
        }
      }
      
      if (rel.isContainmentRelationship() && rel.isPrimaryDirection()) {
        this.loadContainment(inst, rel, targets);
      } else if (!jRel.optBoolean("isKnown", true) && targets.isEmpty()) {
        inst.setUnknownRelationship(rel.getName());
      } else {
        // An empty or missing targets array sets a known relationship with no targets.
        inst.setRelationship(rel.getName(), targets);
      }
    }
  }
  
  /**
   * Example: the session parent has children a, b and c, and the submission lists [a, d]. Then a
   * is updated, d is added, and b and c are marked DELETE unless they were submitted elsewhere in
   * the data.
   */
  private void loadContainment(final InterviewEntityInstance parent, final Relationship rel, final List<String> children) {
    Entity childEnt = rel.getTargetEntity();
    HashSet<String> listed = new HashSet<String>(children);
    for (String child : children) {
      // Children are created under this parent; a child already loaded from the data keeps its own
      // status and parent.
      this.getOrCreateInstance(new InterviewInstanceIdentifier(childEnt.getName(), child), parent.getIdentifier());
    }
    EntityInstance parentInst = parent.getIdentifier().findEntityInstance(session);
    // A parent the session lacks is new, so it has no children to delete.
    if (parentInst != null) {
      for (EntityInstance child : parentInst.getChildren(childEnt)) {
        InterviewInstanceIdentifier childIdent = new InterviewInstanceIdentifier(child);
        // The findInstance check keeps a child that was submitted in the data from being marked
        // deleted just because this list leaves it out; that is why loadData creates all instances
        // first.
        if (!listed.contains(childIdent.getInstanceName()) && userData.findInstance(childIdent) == null) {
          userData.createInstance(childIdent, parent.getIdentifier(), null, InterviewInstanceStatus.DELETE);
        }
      }
    }
    // Set even when the list is empty, so an empty targets array deletes every existing child of
    // that entity.
    userData.setContainmentComplete(parent.getIdentifier(), childEnt.getName(), true);
  }
  
  private void loadAttachments(final Entity ent, final InterviewEntityInstance inst, final JSONObject jInst) {
    EntityInstance sessionInst = null;
    if (jInst.has("attachments") || jInst.has("signature")) {
      // The session lookup is done only when there is upload data to match against.
      sessionInst = inst.getIdentifier().findEntityInstance(session);
    }
    
    if (jInst.has("attachments")) {
      JSONObject jGroups = jInst.getJSONObject("attachments");
      for (String groupName : jGroups.keySet()) {
        // An upload group the entity does not define is ignored.
        if (ent.getUploadGroup(groupName) == null) continue;
        // Null when the instance is new, and then files given only by id are dropped.
        List<UploadFile> existing = sessionInst != null ? sessionInst.getUploads(groupName) : null;
        JSONArray jFiles = jGroups.getJSONArray(groupName);
        List<UploadFile> files = new ArrayList<UploadFile>(jFiles.length());
        for (int i = 0; i < jFiles.length(); i++) {
          JSONObject jFile = jFiles.getJSONObject(i);
          if (jFile.has("data")) {
            files.add(toUploadFile(jFile));
          } else if (existing != null) {
            // A file the instance already has is kept by its id; an unknown id is dropped.
            for (UploadFile f : existing) {
              if (f.getId().equals(jFile.optString("id"))) {
                files.add(f);
              }
            }
          }
        }
        // The submitted list replaces the whole group, so an existing file not listed by id is not
        // kept.
        inst.setUploads(groupName, files);
      }
    }
    
    if (jInst.has("signature")) {
      // An absent "signature" key leaves the signature alone; only an explicit null removes it.
      if (jInst.isNull("signature")) {
        inst.markSignatureDelete();
      } else {
        inst.setNewSignature(toUploadFile(jInst.getJSONObject("signature")));
      }
    }
  }
  
  private static UploadFile toUploadFile(final JSONObject jFile) {
    // The basic Base64 decoder throws IllegalArgumentException on invalid input, and that
    // exception is not caught here.
    return new UploadFile(Base64.getDecoder().decode(jFile.getString("data")), jFile.getString("fileName"));
  }
  
  /**
   * The screen sets its location attributes on the global instance and expects a value for each,
   * so one that was not submitted keeps the session's value.
   */
  private void keepLocation(final Attribute attr) {
    InterviewEntityInstance global = userData.getGlobalInstance();
    if (attr != null && !global.hasAttributeValue(attr.getName())) {
      // The fallback value is read from the rule session's global instance.
      global.setAttribute(attr.getName(), attr.getValue(session.getRuleSession().getGlobalEntityInstance()));
    }
  }
  
  /**
   * Turns a submitted value into the attribute's value type. Text that does not convert is
   * passed on as it is, so the session reports it against the attribute as a value of the wrong
   * type. Empty text is unknown for every type but text.
   */
  private Object jsonToAttrVal(final Object json, final Attribute attr, final InterviewInstanceIdentifier inst) {
    if (JSONObject.NULL.equals(json)) {
      return null;
    }
    if (json instanceof JSONObject) {
      JSONObject jObj = (JSONObject) json;
      if (jObj.length() == 0) {
        // {} is uncertain. Any other object is temporal, with "value" as the starting value and
        // each other key a change date.
        return Uncertain.INSTANCE;
      }
      Object base = this.jsonToAttrVal(jObj.opt("value"), attr, inst);
      List<ChangePoint> changes = new ArrayList<ChangePoint>();
      for (String key : jObj.keySet()) {
        if (!"value".equals(key)) {
          // Change keys are read as dates outside the try block, so an exception from an
          // unreadable key is not turned into text.
          changes.add(new ChangePoint(YearMonthDay.fromString(key), this.jsonToAttrVal(jObj.get(key), attr, inst)));
        }
      }
      return TemporalValue.createAndMerge(base, changes);
    }
    
    byte type = attr.getValueType();
    // Non-text JSON, and any value of a text attribute, is passed on without parsing. For a text
    // attribute an empty string stays an empty string, not unknown.
    if (!(json instanceof String) || type == AttributeType.TEXT) {
      // Numbers are always doubles in the session.
      return (json instanceof Number && (type == AttributeType.NUMBER || type == AttributeType.CURRENCY)) ? ((Number) json).doubleValue() : json;
    }
    String text = (String) json;
    if (text.length() == 0) {
      return null;
    }
    try {
      switch (type) {
        case AttributeType.BOOLEAN:
          // Only the exact lowercase strings count; "yes" or "True" are passed on as text.
          return "true".equals(text) ? Boolean.TRUE : "false".equals(text) ? Boolean.FALSE : text;
        case AttributeType.NUMBER:
        case AttributeType.CURRENCY:
          // "12.5" becomes 12.5. "abc" throws NumberFormatException, which is an
          // IllegalArgumentException, so "abc" is returned as it stands.
          return Double.parseDouble(text);
        case AttributeType.DATE:
          return YearMonthDay.fromString(text);
        case AttributeType.DATETIME:
          // Without an offset the text is a local time of the rulebase time zone.
          return DateTimeFormatter.parseWithTimezone(this.tz, text);
        case AttributeType.TIME_OF_DAY:
          return TimeOfDay.parse(text);
        default:
          return text;
      }
    } catch (DateNotInTimeZoneException ex) {
      // A skipped local time is raised as an error naming the attribute and instance instead of
      // being passed on as text.
      throw new JSONDateTimeNotExistError(attr.getName(), inst, ex);
    } catch (IllegalArgumentException ex) {
      return text;
    }
  }
  
  /**
   * Writes an attribute value in the form described above; null is JSON null.
   */
  public static Object attrValToJSON(final Object value, final byte valueType, final TimeZone tz) {
    if (value == null) {
      return JSONObject.NULL;
    }
    if (value == Uncertain.INSTANCE) {
      return new JSONObject();
    }
    if (value instanceof TemporalValue) {
      TemporalValue tv = (TemporalValue) value;
      // Index 0 of the temporal value is the starting value, and the change points run from index
      // 1, each written under its date text.
      JSONObject json = new JSONObject().put("value", attrValToJSON(tv.getValue(0), valueType, tz));
      for (int i = 1; i < tv.size(); i++) {
        json.put(tv.getDate(i).toString(), attrValToJSON(tv.getValue(i), valueType, tz));
      }
      return json;
    }
    switch (valueType) {
      case AttributeType.DATE:
      case AttributeType.TIME_OF_DAY:
        return value.toString();
      case AttributeType.DATETIME:
        // The value must be a Date here; it is formatted in the given zone.
        return DateTimeFormatter.formatISO(tz, (Date) value);
      default:
        // Booleans, numbers and text are returned as they are.
        return value;
    }
  }
  
  /**
   * Writes an instance identifier as its entity and instance name, which is all that is needed to
   * read it back. An instance of an inferred entity also gives the value or target instance it is
   * identified by.
   */
  public static JSONObject toJSONInstanceId(final InterviewInstanceIdentifier ident, final Rulebase rulebase) {
    JSONObject json = new JSONObject().put("entityId", ident.getEntityId())
                                      .put("instanceId", ident.getInstanceName());
    if (ident.getType() == InstanceIdentifierType.IdentifyingAttribute) {
      Attribute idAttr = rulebase.getEntity(ident.getEntityId()).getIdentifyingAttribute();
      json.put("idAttributeValue", attrValToJSON(ident.getIdAttrVal(), idAttr.getValueType(), rulebase.getTimeZone()));
    } else if (ident.getType() == InstanceIdentifierType.IdentifyingRelationship) {
      // Recursive, so a chain of relationship-identified instances is written as nested
      // identifiers.
      json.put("idRelationshipTarget", toJSONInstanceId(ident.getIdRelTarget(), rulebase));
    }
    return json;
  }
  
  private static InterviewInstanceIdentifier fromJSONInstanceId(final JSONObject json) {
    // Only entityId and instanceId are read, so the extra identifying keys that toJSONInstanceId
    // writes are ignored when reading back.
    return new InterviewInstanceIdentifier(json.getString("entityId"), json.getString("instanceId"));
  }
}
