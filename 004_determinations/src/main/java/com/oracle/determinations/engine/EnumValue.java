package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Enumerated value in the rulebase.
 */
public final class EnumValue implements Serializable {
    private static final long serialVersionUID = 7734427478154652348L;

    private final AttributeEnumeration owner;

    private final Object val;

    private final String description;

    /**
     * Filled only by mapChildren. It stays empty for values without child references.
     */
    private final ArrayList<EnumValue> childEnumVals = new ArrayList<EnumValue>();

    // Used only during rulebase loading
    private final transient ArrayList<String> childValRefs;

    /**
     * Not final, because it is linked after construction through setDisplayParent.
     */
    private EnumValue displayParent = null;

    private final int nodeDepth;

    // Links for checked value
    private String checkedFile;
    private String checkedUrl;

    // Links for unchecked value
    private String uncheckedFile;
    private String uncheckedUrl;

    /**
     * Constructs the enumeration value.
     *
     * @param owner The owning enumeration.
     * @param val The value of the enumeration value (null not allowed).
     * @param description The description of the enumeration value which is used for display and logging purposes (null not allowed).
     * @param childValRefs Optional list of child value references.
     * @param nodeDepth Depth of node in hierarchy, must be 0 or greater.
     */
    EnumValue(AttributeEnumeration owner, Object val, String description, List<String> childValRefs, int nodeDepth) {
        this.description = Objects.requireNonNull(description, "description must be specified");
        this.val = Objects.requireNonNull(val, "val must be specified");
        this.owner = Objects.requireNonNull(owner, "owner must be specified");

        // Null and empty lists are both stored as null, so the null check in mapChildren covers
        // both. A non-empty list is copied into a new ArrayList.
        this.childValRefs = childValRefs != null && !childValRefs.isEmpty() ? new ArrayList<String>(childValRefs) : null;

        if (nodeDepth < 0)
            throw new IllegalArgumentException("node depth must be 0 or greater");

        this.nodeDepth = nodeDepth;
    }

    /**
     * @return The owning enumeration.
     */
    public AttributeEnumeration getOwner() {
        return owner;
    }

    /**
     * @return The value of the enumeration value.
     */
    public Object getValue() {
        return val;
    }

    /**
     * @return The display name of the enumeration value.
     */
    public String getDisplayName() {
        return description;
    }

    /**
     * @return Unmodifiable list of child values.  May be empty.
     */
    public List<EnumValue> getChildValues() {
        return Collections.unmodifiableList(childEnumVals);
    }

    /**
     * @return The display parent node.
     */
    public EnumValue getDisplayParent() {
        return displayParent;
    }

    /**
     * Sets the display parent enum value.
     *
     * @param displayParent The display parent enum value which may be {@code null}.
     */
    void setDisplayParent(EnumValue displayParent) {
        this.displayParent = displayParent;
    }

    /**
     * @return The depth of the node in the hierarchy.  Top-level values have depth equal to 0.
     */
    public int getNodeDepth() {
        return nodeDepth;
    }

    /**
     *  Get the file for a checked value.
     */
    public String getCheckedFile() {
        return checkedFile;
    }

    void setCheckedFile(String checkedFile) {
        this.checkedFile = checkedFile;
    }

    /**
     *  Get the URL for a checked value.
     */
    public String getCheckedUrl() {
        return checkedUrl;
    }

    void setCheckedUrl(String checkedUrl) {
        this.checkedUrl = checkedUrl;
    }

    /**
     *  Get the file for an unchecked value.
     */
    public String getUncheckedFile() {
        return uncheckedFile;
    }

    void setUncheckedFile(String uncheckedFile) {
        this.uncheckedFile = uncheckedFile;
    }

    /**
     *  Get the URL for an unchecked value.
     */
    public String getUncheckedUrl() {
        return uncheckedUrl;
    }

    void setUncheckedUrl(String uncheckedUrl) {
        this.uncheckedUrl = uncheckedUrl;
    }

    /**
     * Populates and maps {@code childValRefs} to child values in {@code childEnum}.
     *
     * @param childEnum The child enumeration.
     *
     * @param tz TimeZone to use for date/time value.
     *
     * @throws RulebaseLoadException if an error occurs performing the mapping, typically if {@code childEnum} does not
     * support the child value.
     */
    void mapChildren(AttributeEnumeration childEnum, TimeZone tz) throws RulebaseLoadException {
        // Also reached after deserialization, or after an earlier call has cleared the references.
        if (childValRefs == null || childValRefs.isEmpty())
            return;

        // Child references without a child enumeration to resolve them are a load error.
        if (childEnum == null)
            throw new RulebaseLoadException("Found enumeration value with child elements but no child " +
                                            "enumeration specified.");

        byte childType = childEnum.getValueType();

        childEnumVals.ensureCapacity(childValRefs.size());

        for (String refVal : childValRefs) {
            // Each reference string is parsed into the child enumeration's value type before
            // lookup. tz applies to date and time values.
            Object val = RulebaseLoader.getEnumerationValue(refVal, childType, tz);
            EnumValue ev = childEnum.getValue(val);

            if (ev == null)
                throw new RulebaseLoadException("Child enumeration doesn't contain value: " + refVal);

            childEnumVals.add(ev);
        }

        // Clearing the references makes a repeated call return early instead of adding every child
        // a second time.
        childValRefs.clear();
        childValRefs.trimToSize();
        childEnumVals.trimToSize();
    }


    /**
     * Equality uses value, description and depth only. Owner, children, display parent and links
     * are ignored, so matching values from different enumerations are equal. hashCode uses the
     * same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnumValue enumValue = (EnumValue)o;

        if (nodeDepth != enumValue.nodeDepth) return false;
        // val and description are never null here, because both the constructor and readObject
        // reject null.
        if (val == null ? enumValue.val != null : !val.equals(enumValue.val)) return false;
        return description == null ? enumValue.description == null : description.equals(enumValue.description);

    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(val);

        result = 31 * result + Objects.hashCode(description);
        result = 31 * result + nodeDepth;

        return result;
    }

    /**
     * Deserialization bypasses the constructor, so its invariants are checked again here.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();

        if (owner == null)
            throw new InvalidObjectException("owner cannot be null");

        if (description == null)
            throw new InvalidObjectException("description cannot be null");

        if (val == null)
            throw new InvalidObjectException("val cannot be null");

        if (nodeDepth < 0)
            throw new InvalidObjectException("node depth must be 0 or greater");
    }
}
