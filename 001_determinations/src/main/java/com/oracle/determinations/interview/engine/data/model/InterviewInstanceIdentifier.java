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

/*
 * Container for a program-internal entity instance id. This
 * is intended to encompass determinations-engine internal naming of
 * entity instances that is not necessarily outward facing. This
 * allows both the traditional instance naming update facilities (see
 * InterviewSessionDataStructureUpdater) to coexist with "id attr value" or
 * "id rel target" entity instance naming.
 * 
 * The instance identifier also identifiers the parent instance.
 * 
 * Special character encoding for entity instance names:
 * 
 * specialChars = {'@', '(', ')', '=', '/', '{', '}', '*'}
 * encodedCharMap = {"@":"064", "(":"040", ")":"041", "=":"061", "/":"047", "{":"123", "}":"125", "*":"042"}
 */
final public class InterviewInstanceIdentifier implements Serializable {
    
    /**
     * SpecialChars and EncodedChar are parallel arrays, so index i in one must match index i in
     * the other. Each code is the three-digit decimal character value, e.g. '@' is 64, giving
     * "064". '*' is the escape marker and must stay in the set so that a literal '*' survives a
     * round trip.
     */
    public static char[] SpecialChars = {'@', '(', ')', '=', '/', '{', '}', '*'};
    public static String[] EncodedChar = {"064", "040", "041", "061", "047", "123", "125", "042"};
    
    /**
     * readResolve maps deserialized copies back to this constant.
     */
    public static final InterviewInstanceIdentifier GLOBAL_IDENTIFIER = 
        new InterviewInstanceIdentifier("global", "global");

    private static final long serialVersionUID = -971647409379118701L;
    /**
     * The same fixed zone is used in makeInstName and when parsing, so identifying values convert
     * the same way in both directions whatever the default zone is.
     */
    private static final TimeZone tz = TimeZone.getTimeZone("GMT");
        
    // The entity identifier
    private final String id;
    
    // The instance name
    private final String name;    
    // The type of instance identifier
    private final InstanceIdentifierType type;
    // The parent, null if the id is for a scalar entity
    private final InterviewInstanceIdentifier parent;
    
    // id_attr and it's value JUST IN CASE OF IDENTIFY_ATTR
    private final Object idAttrVal;
    // id_rel_target JUST IN CASE OF ID_REL
    private final InterviewInstanceIdentifier idRelTarget;
    
    /**
     * For inferred entities this recurses up the parent chain, building identifiers for the parent
     * and the relationship target. The recursion ends at a non-inferred instance, which has no
     * parent.
     */
    public InterviewInstanceIdentifier(EntityInstance inst) {
        Entity ent = inst.getEntity();
        
        // Entity Id is same for all constructors
        id = ent.getName();
        // Inspect if parameter is inferred entity instance
        if (ent.isInferred()) {
            // Inferred entity
            if (ent.getIdentifyingRelationship() != null) {
                // Inferred entity identified by relationship
                parent = new InterviewInstanceIdentifier(inst.getParent());
                idAttrVal = null;
                // parent and idRelTarget must be assigned before makeInstName, because the name
                // embeds both.
                idRelTarget =
                    new InterviewInstanceIdentifier(ent.getIdentifyingRelationship().getTarget(inst));
                type = InstanceIdentifierType.IdentifyingRelationship;
                name = makeInstName(idRelTarget, parent);
            } else {
                parent = new InterviewInstanceIdentifier(inst.getParent());
                // Inferred entity identified by attribute
                idAttrVal = ent.getIdentifyingAttribute().getValue(inst);
                idRelTarget = null;
                type = InstanceIdentifierType.IdentifyingAttribute;
                name = makeInstName(ent, idAttrVal, parent);
            }
        } else {
            // Not inferred entity we will be presenting as scalar
            name = ent.isGlobal() ? "global" : inst.getName();
            idRelTarget = null;
            idAttrVal = null;
            parent = null;
            type = InstanceIdentifierType.InstanceName;
        }
    }
    
    // Instance name Id Attr constructor 
    public InterviewInstanceIdentifier(Entity ent, Object definingAttrVal, 
                                       InterviewInstanceIdentifier parentId) {
        // Check if entity is valid identifiable by id_attr
        if (!ent.isInferred() || ent.getIdentifyingAttribute() == null || (ent.isInferred() && ent.getIdentifyingRelationship() != null)) 
            throw new IllegalArgumentException("The specified entity is not inferred and/or identified by defining attribute: "+ent.getName());
        
        // Entity id
        this.parent = parentId;
        id = ent.getName();
        idAttrVal = definingAttrVal;
        type = InstanceIdentifierType.IdentifyingAttribute;
        idRelTarget = null;
        // parentId must not be null, because makeInstName reads its type, id and name.
        name = makeInstName(ent, definingAttrVal, parentId);
    }
    // Instance name Id Rel Target constructor
    public InterviewInstanceIdentifier(Entity ent, InterviewInstanceIdentifier assocInstId, 
                                       InterviewInstanceIdentifier parentId) {
        // Check if entity is valid identifiable by id_rel
        if (!ent.isInferred() || ent.getIdentifyingRelationship() == null) 
            throw new IllegalArgumentException("The specified entity is not inferred and/or identified by defining relationship: "+ent.getName());
        
        // Entity id
        this.parent = parentId;
        id = ent.getName();
        idRelTarget = assocInstId;
        type = InstanceIdentifierType.IdentifyingRelationship;
        idAttrVal = null;
        // assocInstId and parentId must not be null, because makeInstName reads their fields.
        name = makeInstName(assocInstId, parentId);
    }
    
    /**
     * Names starting with one of the structured prefixes are parsed back into attribute or
     * relationship identifiers. Any other name is kept verbatim.
     */
    public InterviewInstanceIdentifier(String id, String name) {
        this(id, name, false);
    }
    
    private InterviewInstanceIdentifier(String id, String name, boolean isEncoded) {
        if (id == null || name == null)
            throw new NullPointerException();
        
        this.id = id;   
        // Format "@_@opa-id-attr(T)=V/P[I]". T is parsed as a byte, so a non-numeric T throws
        // NumberFormatException. V is encoded and so holds no '/', which means the first '/' after
        // '=' ends it. "P[I]" becomes the parent.
        if (name.startsWith("@_@opa-id-attr(")) {
            this.name = name;
            type = InstanceIdentifierType.IdentifyingAttribute;
            idRelTarget = null;
            int idx = name.indexOf("(")+1;
            String strType = name.substring(idx, name.indexOf(')',idx));
            byte type = Byte.valueOf(strType);
            idx = name.indexOf('=', idx) + 1;
            String strVal = decode(name.substring(idx, name.indexOf('/', idx))); 
            idAttrVal = AttributeValueXmlUtils.fromXmlString(type, strVal, tz);
            parent = fromString(name.substring(name.indexOf('/', idx) + 1));
        } else if (name.startsWith("@_@opa-rel-target={")) {
            this.name = name;
            type = InstanceIdentifierType.IdentifyingRelationship;
            idAttrVal = null;
            int start = "@_@opa-rel-target={".length();
            // The target may itself be a relationship name with nested braces, so braces are
            // counted. Literal braces inside instance names are escaped by encode and cannot
            // disturb the count. With no matching brace, end stays at the name length.
            int brace = 1;
            int end = name.length();
            for (int i = start; i < name.length(); i++) {
                char c = name.charAt(i);
                if (c == '{') brace++;
                else if (c == '}') {
                    if (--brace == 0) {
                        end = i;
                        break;
                    }
                }
            }
            String targetIdStr = name.substring(start, end);
            idRelTarget = fromString(targetIdStr);
            // The parent follows the first '/' after the closing brace of the target.
            start = name.indexOf('/', end)+1;
            parent = fromString(name.substring(start));
        } else {
            // Only fromString passes isEncoded as true. Plain names embedded in structured names
            // arrive escaped and are decoded here.
            this.name = (isEncoded) ? decode(name) : name;
            type = InstanceIdentifierType.InstanceName;
            idAttrVal = null;
            parent = null;
            idRelTarget = null;
        }
    }
    
    /**
     * Make Instance Name When Id Attr 
     * @param ent
     * @param definingAttrVal
     * @param parentId
     * @return String
     */
    private static String makeInstName(Entity ent, Object definingAttrVal, 
                                       InterviewInstanceIdentifier parentId) {
        String strVal = 
            AttributeValueXmlUtils.toXmlString(definingAttrVal, ent.getIdentifyingAttribute().getValueType(), tz);
        // Only plain instance names are encoded. Structured names stay raw so their prefix is
        // still recognised when parsed, because the parser checks the prefix before decoding.
        String parentName = parentId.type == InstanceIdentifierType.InstanceName ? encode(parentId.name) : parentId.name;
        return "@_@opa-id-attr("+ent.getIdentifyingAttribute().getValueType()+")="+encode(strVal)+"/"+parentId.id+'['+parentName+']';
    }
    
    /**
     * Make Instance Name When Id Rel Target 
     * @param assocInstId
     * @param parentId
     * @return String
     */
    private static String makeInstName(InterviewInstanceIdentifier assocInstId, 
                                       InterviewInstanceIdentifier parentId) {
        String assocName = assocInstId.type == InstanceIdentifierType.InstanceName ? encode(assocInstId.name) : assocInstId.name;
        String parentName = parentId.type == InstanceIdentifierType.InstanceName ? encode(parentId.name) : parentId.name;
        // For example, target person[a/b] with parent global[global] gives
        // "@_@opa-rel-target={person[a*047b]}/global[global]".
        return "@_@opa-rel-target={"+assocInstId.id+'['+assocName+']'+"}/"+parentId.id+'['+parentName+']';
    }

    
    /**
     * Escapes each special character as '*' plus its code, e.g. "a(b" becomes "a*040b". Because
     * '*' is escaped too, decode never misreads a literal '*'.
     */
    public static String encode(String val) {
        StringBuilder sb = new StringBuilder();
        for (char c : val.toCharArray()) {
            int idx = -1;
            for (int i = 0; i < SpecialChars.length; i++) {
                if (SpecialChars[i] == c) {
                    idx = i;
                    break;
                }
            }
            if (idx > -1) {
                sb.append('*').append(EncodedChar[idx]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private static String decode(String val) {
        StringBuilder sb = new StringBuilder();
        char[] chars = val.toCharArray();
        for (int i = 0; i < chars.length; ) {
            char c = chars[i++];
            // A code needs three characters after '*'. A trailing '*' with fewer is copied
            // literally. An unknown three-character code is copied back unchanged, still prefixed
            // by '*'.
            if (c == '*' && i+2 < chars.length) {
                String code = val.substring(i, i+3);
                int idx = -1;
                for (int j = 0; j < EncodedChar.length; j++) {
                    if (EncodedChar[j].equals(code)) {
                        idx = j;
                        break;
                    }
                }
                if (idx > -1) {
                    sb.append(SpecialChars[idx]);
                } else {
                    sb.append('*').append(code);
                }
                i += 3;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private static InterviewInstanceIdentifier fromString(String str) {
        // The entity id runs up to the first '[', so it must not contain '['. The name runs to the
        // second-last character, which is assumed to be ']'. Nested brackets inside the name are
        // kept whole.
        String parentEnt = str.substring(0, str.indexOf('['));
        return new InterviewInstanceIdentifier(parentEnt,
                                               str.substring(parentEnt.length()+1, str.length() - 1),
                                               true);
    }
            
    /**
     * Returns the identifier for the entity 
     * @return The entity identifier
     */
    public String getEntityId() {
        return id;
    }
    /**
     * Returns the entity instance name component of the instance identifier.  This will vary depending on whether the entity is scaler or identified.  For
     * identified entities the name will be of the form:
     * <ul>
     *   <li>@_@opa-id-attr(TYPE)=VALUE/PARENT_ID[PARENT_INST]</li>
     *   <li>@_@opa-rel-target={TARGET_ID[TARGET_INST]}/PARENT_ID[PARENT_INST]</li>
     * </ul>
     * For names scalar (and global) entities the name will always the actual instance name.
     * 
     * @return A string which acts as the name component for the instance.
     */
    public String getInstanceName() {
        return name;
    }
    /**
     * If the instance is identified by an identifying attribute value, returns the value
     * @return If the instance is identified by an id attribute value, then it returns the value; otherwise returns null
     */
    public Object getIdAttrVal() {
        return idAttrVal;
    }
    /**
     * If the instance is identified by an identifying relationship (target), returns the instance id
     * @return If the instance is identified by an identifying relationship target, then the target instance identifier; otherwise null
     */
    public InterviewInstanceIdentifier getIdRelTarget() {
        return idRelTarget;
    }
    /**
     * The containing parent of the instance
     * @return The containing parent of the instance or null if one does not exist (i.e. it's not a child)
     */
    public InterviewInstanceIdentifier getParent() {
        return parent;
    }
    /**
     * Returns the type for this instance identifier.
     * @return The InstanceIdentifierType type.
     */
    public InstanceIdentifierType getType() {
        return type;
    }
    /**
     * Attempts to find the entity instance for this identifier per the 
     * current state of session and rulebase
     * 
     * @param iSession interview session
     * @return The found entity instance or null if not found
     */
    public EntityInstance findEntityInstance(InterviewSession iSession) {
        return findEntityInstance(iSession.getRuleSession(), iSession.getRuleSession().getRulebase());
    }

    /**
     * Returns null when the entity is no longer in the rulebase. Structured identifiers first
     * resolve their parent, and for relationships their target, recursively against the current
     * session.
     */
    public EntityInstance findEntityInstance(Session session, Rulebase rulebase) {
        Entity ent = rulebase.getEntity(id);
        if (ent == null) return null;
        
        switch (type) {
        case InstanceName:
            return ent.getEntityInstance(session, name);
        case IdentifyingAttribute: {
            EntityInstance parentInst = parent.findEntityInstance(session, rulebase);
            if (parentInst != null) {
                for (EntityInstance child : parentInst.getChildren(ent)) {
                    // Returns the first child of the parent whose identifying attribute value
                    // equals the stored value.
                    if (idAttrVal.equals(ent.getIdentifyingAttribute().getValue(child))) {
                        return child;
                    }
                }
            }
            return null;
        }
        case IdentifyingRelationship: {
            EntityInstance parentInst = parent.findEntityInstance(session, rulebase);
            EntityInstance idTargetInst = idRelTarget.findEntityInstance(session, rulebase);
            if (parentInst != null && idTargetInst != null) {
                for (EntityInstance child : parentInst.getChildren(ent)) {
                    // The target is matched by reference, so it must be the very instance the
                    // session returns.
                    if (idTargetInst ==  ent.getIdentifyingRelationship().getTarget(child)) {
                        return child;
                    }
                }
            }
            return null;
        }
        }
        return null;
    }
    
    /**
     * Attempts to get the entity instance given the current state of the session. Can be used when a non-null entity instance
     * is expected and that the inst id is still valid
     * @param iSession intretview session instance
     * @return NonNull The instance associated with the instabce identifier in the session
     * @throws InterviewEngineException if the instance identifier is no longer valid
     */
    public EntityInstance getEntityInstance(InterviewSession iSession) {
        EntityInstance inst = findEntityInstance(iSession);
        if (inst == null) {
            throw new InterviewEngineException("Entity instance does not exist: "+toString());
        }
        return inst;
    }
    
    /**
     * Only id and name are compared. For structured types the name already embeds the identifying
     * value or target and the parent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InterviewInstanceIdentifier that = (InterviewInstanceIdentifier)o;

        if (!id.equals(that.id))
            return false;
        return name.equals(that.name);

    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31*result+name.hashCode();
        return result;
    }

    /**
     * Uses equality rather than reference, so any identifier with id and name "global" counts as
     * global.
     */
    public boolean isGlobal() {
        return this.equals(GLOBAL_IDENTIFIER);
    }

    @Override
    public String toString() {
        return id + '[' + name + ']';
    }
    
    /**
     * Deserialized global identifiers are replaced by the shared constant.
     */
    private Object readResolve() throws ObjectStreamException {
        if (GLOBAL_IDENTIFIER.equals(this)) return GLOBAL_IDENTIFIER;
        return this;
    }

}
