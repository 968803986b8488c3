/*
 * Names one entity instance in an interview by entity name plus instance name, and can find that
 * instance again in a rule session. Plain instances keep their own name. Instances of inferred
 * entities get a composite name that embeds either the identifying attribute value or the
 * identifying relationship target, followed by the parent's identifier, so these names nest
 * recursively. The private constructor parses composite names back into parent, target and value
 * fields, and encode and decode keep reserved characters out of embedded plain names. Equality and
 * hashing use only the entity id and the name.
 */
package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.TimeZone;

/**
 * Provides a unique identifier for an entity instance in an interview session.
 */
public final class InterviewInstanceIdentifier implements Serializable{
   private static final long serialVersionUID = -971647409379118701L;

   /**
    * Shared identifier for the global instance; readResolve maps deserialized copies back to this
    * one object.
    */
   public static final InterviewInstanceIdentifier GLOBAL_IDENTIFIER =
      new InterviewInstanceIdentifier("global", "global");

   /**
    * Fixed zone for converting identifying values to and from XML text, so a name built here
    * parses back to the same value whatever the default time zone is.
    */
   private static final TimeZone tz = TimeZone.getTimeZone("GMT");

   private final String id;
   private final String name;
   /**
    * Identifier of the containing instance; null for plain InstanceName identifiers.
    */
   private final InterviewInstanceIdentifier parent;
   /**
    * Identifying attribute value; set only for the IdentifyingAttribute type, null otherwise.
    */
   private final Object idAttrVal;
   /**
    * Identifier of the instance the identifying relationship points to; set only for the
    * IdentifyingRelationship type.
    */
   private final InterviewInstanceIdentifier idRelTarget;
   private final InstanceIdentifierType type;

   /**
    * Derives the identifier from a live instance. For inferred entities it recurses into the
    * parent and, for relationships, into the target, building those identifiers first because the
    * composite name embeds their names. A non-inferred instance ends the recursion.
    */
   public InterviewInstanceIdentifier(EntityInstance inst){
      final Entity ent = inst.getEntity();
      this.id = ent.getName();
      if(ent.isInferred()){
         if(ent.getIdentifyingRelationship() != null){
            this.parent = new InterviewInstanceIdentifier(inst.getParent());
            this.idAttrVal = null;
            this.idRelTarget = new InterviewInstanceIdentifier(ent.getIdentifyingRelationship().getTarget(inst));
            this.type = InstanceIdentifierType.IdentifyingRelationship;
            this.name = makeInstName(this.idRelTarget, this.parent);
         } else{
            this.parent = new InterviewInstanceIdentifier(inst.getParent());
            this.idAttrVal = ent.getIdentifyingAttribute().getValue(inst);
            this.idRelTarget = null;
            this.type = InstanceIdentifierType.IdentifyingAttribute;
            this.name = makeInstName(ent, this.idAttrVal, this.parent);
         }
      } else{
         // Every global-entity instance gets the name "global", so it compares equal to
         // GLOBAL_IDENTIFIER when the entity name also matches.
         this.name = ent.isGlobal() ? "global" : inst.getName();
         this.idRelTarget = null;
         this.idAttrVal = null;
         this.parent = null;
         this.type = InstanceIdentifierType.InstanceName;
      }
   }

   /**
    * Builds an attribute-identified identifier without a live instance. It rejects entities that
    * are not inferred, that lack an identifying attribute, or that are identified by a
    * relationship instead.
    */
   public InterviewInstanceIdentifier(final Entity ent, final Object definingAttrVal, final InterviewInstanceIdentifier parentId){
      if(!ent.isInferred() || ent.getIdentifyingAttribute() == null || (ent.isInferred() && ent.getIdentifyingRelationship() != null)){
         throw new IllegalArgumentException("The specified entity is not inferred and/or identified by defining attribute: " + ent.getName());
      }
      this.parent = parentId;
      this.id = ent.getName();
      this.idAttrVal = definingAttrVal;
      this.type = InstanceIdentifierType.IdentifyingAttribute;
      this.idRelTarget = null;
      this.name = makeInstName(ent, definingAttrVal, parentId);
   }

   /**
    * Relationship counterpart of the previous constructor; assocInstId is the identifier of the
    * target instance.
    */
   public InterviewInstanceIdentifier(final Entity ent, final InterviewInstanceIdentifier assocInstId, final InterviewInstanceIdentifier parentId){
      if(!ent.isInferred() || ent.getIdentifyingRelationship() == null){
         throw new IllegalArgumentException("The specified entity is not inferred and/or identified by defining relationship: " + ent.getName());
      }
      this.parent = parentId;
      this.id = ent.getName();
      this.idRelTarget = assocInstId;
      this.type = InstanceIdentifierType.IdentifyingRelationship;
      this.idAttrVal = null;
      this.name = makeInstName(assocInstId, parentId);
   }

   /**
    * The public form treats a plain name as already decoded, but it still recognises composite
    * names by their prefix and parses them.
    */
   public InterviewInstanceIdentifier(final String id, final String name){
      this(id, name, false);
   }

   /**
    * isEncoded tells whether a plain name came out of a composite name, where its reserved
    * characters were escaped and must be decoded. Composite names are stored unchanged.
    */
   private InterviewInstanceIdentifier(final String id, final String name, boolean isEncoded){
      if(id == null || name == null){
         throw new NullPointerException();
      }
      this.id = id;

      // Format: prefix, value type in parentheses, '=', encoded value, '/', then the parent as
      // entity[name]. The encoded value cannot contain '/', so the first '/' after '=' ends it.
      if(name.startsWith("@_@opa-id-attr(")){
         // is an inferred entity identified by defining attribute
         this.name = name;
         this.type = InstanceIdentifierType.IdentifyingAttribute;
         this.idRelTarget = null;
         int idx = name.indexOf("(") + 1;
         String strType = name.substring(idx, name.indexOf(')', idx));
         // The value type is parsed as a byte and passed with the decoded text to fromXmlString,
         // which rebuilds the value object.
         byte type = Byte.valueOf(strType);
         idx = name.indexOf('=', idx) + 1;
         String strVal = decode(name.substring(idx, name.indexOf('/', idx)));
         this.idAttrVal = AttributeValueXmlUtils.fromXmlString(type, strVal, tz);
         // Everything after that '/' is the parent, parsed recursively, so an inferred parent is
         // handled the same way.
         this.parent = fromString(name.substring(name.indexOf('/', idx) + 1));
      } else
      if(name.startsWith("@_@opa-rel-target={")){
         // is an inferred entity identified by defining relationship
         this.name = name;
         // Format: prefix ending in '{', target as entity[name], '}', '/', then the parent as
         // entity[name].
         this.type = InstanceIdentifierType.IdentifyingRelationship;
         this.idAttrVal = null;
         // identify the open brace that wraps the target id
         int start = "@_@opa-rel-target={".length(), brace = 1, end;
         // find the wrapping brace
         for(end = start; end < name.length(); end++){
            // Counting braces skips past the inner braces of a target that is itself
            // relationship-identified. Plain names add no braces because encode escapes them.
            char c = name.charAt(end);
            if(c == '{'){
               brace++;
            } else if(c == '}'){
               if(--brace == 0){
                  // this is the brace we are looking for
                  break;
               }
            }
         }
         // parse the target id
         String targetIdStr = name.substring(start, end);
         // For the name "@_@opa-rel-target={a[x]}/p[y]", the target string is "a[x]" and the
         // parent string is "p[y]".
         this.idRelTarget = fromString(targetIdStr);
         // parse the parent id
         start = name.indexOf('/', end) + 1;
         this.parent = fromString(name.substring(start));
      } else{
         // makeInstName escaped plain names embedded in composite names, so those are decoded
         // here; fromString passes isEncoded as true.
         this.name = isEncoded ? decode(name) : name;
         this.type = InstanceIdentifierType.InstanceName;
         this.idAttrVal = null;
         this.parent = null;
         this.idRelTarget = null;
      }
   }

   private static String makeInstName(final Entity ent, final Object definingAttrVal, final InterviewInstanceIdentifier parentId){
      final StringBuilder sb = new StringBuilder();
      // convert the identifying value to its XML string form
      final String strVal = AttributeValueXmlUtils.toXmlString(definingAttrVal, ent.getIdentifyingAttribute().getValueType(), tz);
      final String parentName = parentId.type == InstanceIdentifierType.InstanceName ? encode(parentId.name) : parentId.name;

      sb.append("@_@opa-id-attr(").
         append(ent.getIdentifyingAttribute().getValueType()).
         append(")=").
         append(encode(strVal)).
         append('/').append(parentId.id).
         append('[').append(parentName).append(']');

      return sb.toString();
   }

   /**
    * Relationship form: the target goes inside braces and the parent follows '/', each as
    * entity[name], with plain names escaped as in the attribute form.
    */
   private static String makeInstName(final InterviewInstanceIdentifier assocInstId, final InterviewInstanceIdentifier parentId){
      final String assocName = assocInstId.type == InstanceIdentifierType.InstanceName ? encode(assocInstId.name) : assocInstId.name;
      final String parentName = parentId.type == InstanceIdentifierType.InstanceName ? encode(parentId.name) : parentId.name;

      return new StringBuilder().
            append("@_@opa-rel-target=").
            append('{').append(assocInstId.id).append('[').append(assocName).append(']').append('}').append('/').
            append(parentId.id).append('[').append(parentName).append(']').toString();
   }

   /**
    * Characters that have meaning in composite names, plus '*' because it starts an escape. Each
    * one maps to the code at the same index in EncodedChar.
    */
   public static char[] SpecialChars = {'@', '(', ')', '=', '/', '{', '}', '*'};
   public static String[] EncodedChar = {"064", "040", "041", "061", "047", "123", "125", "042"};

   /**
    * Replaces each special character with '*' and its three-character code; all other characters
    * pass through. Because '*' is escaped too, every '*' in the output starts a code.
    */
   public static String encode(final String val){
      final StringBuilder sb = new StringBuilder();
      for(char c : val.toCharArray()){
         int idx = -1;
         for(int i = 0; i < SpecialChars.length; i++){
            if(SpecialChars[i] == c){
               idx = i;
               break;
            }
         }
         if(idx > -1){
            sb.append('*').append(EncodedChar[idx]);
         } else{
            sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Reverses encode. A '*' followed by at least three characters consumes them: a known code
    * becomes its character, and an unknown one is copied back unchanged. A '*' with fewer than
    * three characters after it is kept as it is.
    */
   private static String decode(final String val){
      final StringBuilder sb = new StringBuilder();
      char[] chars = val.toCharArray();
      int i = 0;
      while(i < chars.length){
         char c = chars[i++];
         if(c == '*' && i + 2 < chars.length){
            String code = val.substring(i, i + 3);
            int idx = -1;
            for(int j = 0; j < EncodedChar.length; j++){
               if(EncodedChar[j].equals(code)){
                  idx = j;
                  break;
               }
            }
            if(idx > -1){
               sb.append(SpecialChars[idx]);
            } else{
               sb.append('*').append(code);
            }
            i = i + 3;
         } else{
            sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Splits "entity[name]" at the first '[' and drops the final character, taken to be ']'. The
    * name keeps any inner brackets, and plain names are decoded through isEncoded.
    */
   private static InterviewInstanceIdentifier fromString(String str){
      String parentEnt = str.substring(0, str.indexOf('['));
      String parentInst = str.substring(parentEnt.length() + 1, str.length() - 1);
      return new InterviewInstanceIdentifier(parentEnt, parentInst, true);
   }

   public String getEntityId(){
      return id;
   }

   public String getInstanceName(){
      return name;
   }

   public Object getIdAttrVal(){
      return idAttrVal;
   }

   public InterviewInstanceIdentifier getIdRelTarget(){
      return idRelTarget;
   }

   public InterviewInstanceIdentifier getParent(){
      return parent;
   }

   public InstanceIdentifierType getType(){
      return type;
   }

   /**
    * Resolves through the interview's rule session and that session's rulebase.
    */
   public EntityInstance findEntityInstance(InterviewSession iSession){
      return findEntityInstance(iSession.getRuleSession(), iSession.getRuleSession().getRulebase());
   }

   /**
    * Looks the entity up by id and then acts on the type. A plain name is looked up directly. A
    * composite identifier first resolves its parent (and its target) recursively, then scans the
    * parent's children of this entity. Attribute values are compared with equals and targets by
    * reference, so the target must resolve to the very same instance object. Returns null if the
    * entity is unknown, an ancestor or target is missing, or no child matches.
    */
   public EntityInstance findEntityInstance(final Session session, Rulebase rulebase){
      Entity ent = rulebase.getEntity(this.id);
      if(ent != null){
         switch(this.type){
            case InstanceName:
               return ent.getEntityInstance(session, this.name);
            case IdentifyingAttribute:{
               // get parent instance
               EntityInstance parentInst = this.parent.findEntityInstance(session, rulebase);
               if(parentInst != null){
                  // scan child instances for matching id attribute value
                  for(EntityInstance child : parentInst.getChildren(ent)){
                     Object otherIdVal = ent.getIdentifyingAttribute().getValue(child);
                     if(this.idAttrVal.equals(otherIdVal)){
                        return child;
                     }
                  }
               }
               break;
            }
            case IdentifyingRelationship:{
               // get parent instance
               EntityInstance parentInst = this.parent.findEntityInstance(session, rulebase);
               // get id target instance
               EntityInstance idTargetInst = this.idRelTarget.findEntityInstance(session, rulebase);
               if(parentInst != null && idTargetInst != null){
                  // scan child instances for matching id target instance value
                  for(EntityInstance child : parentInst.getChildren(ent)){
                     EntityInstance otherIdTargetInst = ent.getIdentifyingRelationship().getTarget(child);
                     if(idTargetInst == otherIdTargetInst){
                        return child;
                     }
                  }
               }
               break;
            }
            default:
               break;
         }
      }
      return null;
   }

   /**
    * Same lookup, but a missing instance raises an exception that shows the identifier in
    * toString's entity[name] form.
    */
   public EntityInstance getEntityInstance(final InterviewSession iSession){
      EntityInstance inst = findEntityInstance(iSession);
      if(inst == null){
         throw new InterviewEngineException("Entity instance does not exist: " + this.toString());
      }
      return inst;
   }

   /**
    * Only id and name are compared. For composite identifiers the name already holds the value,
    * target and parent as text, so equal names mean those parts match too.
    */
   @Override
   public boolean equals(Object o){
      if(this == o) return true;
      if(o == null || getClass() != o.getClass()) return false;

      InterviewInstanceIdentifier that = (InterviewInstanceIdentifier) o;

      if(!id.equals(that.id)) return false;
      if(!name.equals(that.name)) return false;

      return true;
   }

   @Override
   public int hashCode(){
      int result = id.hashCode();
      result = 31 * result + name.hashCode();
      return result;
   }

   public boolean isGlobal(){
      return this.equals(GLOBAL_IDENTIFIER);
   }

   @Override
   public String toString(){
      final StringBuilder sb = new StringBuilder();
      sb.append(id)
         .append('[').append(name).append(']');
      return sb.toString();
   }

   /**
    * Keeps GLOBAL_IDENTIFIER a single object after deserialization by replacing any equal copy
    * with the constant.
    */
   private Object readResolve() throws ObjectStreamException{
      if(GLOBAL_IDENTIFIER.equals(this)){
         return GLOBAL_IDENTIFIER;
      }
      return this;
   }
}
