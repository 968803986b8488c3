package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * An enumeration of values which can be associated with attributes, optionally linked to a child enumeration.
 */
public final class AttributeEnumeration {
	
	private final String id; 				// The reference ID of the enumeration
	private final String name;
	private final String locale;
	private final String childEnumId; // the reference ID of the child enum (before mapping). Set to null if there is no child relationship.
	/**
	 * Stays null until mapChildEnums resolves childEnumId, and stays null when there is no child
	 * id.
	 */
	private AttributeEnumeration childEnum=null; // the child enumeration, populates after the mapChildEnums method is called
	private final List<EnumValue> enumVals = new ArrayList<EnumValue>(); 		// preserves the order in which values were added
	/**
	 * Holds one entry per element of enumVals, because addEnumVal rejects duplicate values.
	 */
	private final HashMap<Object,EnumValue> valsHash = new HashMap<Object,EnumValue>(); 		// lookup of enum values by value
	
	private final byte type; 				
	private final boolean isPre122;
	
	/**
	 * Constructs a fully functional instance
	 * @param id the ID of the enumeration
	 * @param childEnumId The ID of the linked child enumeration
	 * @param name the name of this enumeration for display purposes
	 * @param locale The locale of this enumeration
	 * @param type the attribute type. Expects an AttributeType constant
	 * @param isPre122 whether this is a pre-12.2 enumeration
	 * @throws IllegalArgumentException if type is not a valid AttributeType constant
	 * @throws NullPointerException if id or name is null
	 */
	AttributeEnumeration(String id, String childEnumId, String name, String locale, byte type, boolean isPre122) {
		// id and name are mandatory; childEnumId and locale may be null.
		this.id = Objects.requireNonNull(id,"id must be supplied");
		this.name = Objects.requireNonNull(name,"name must be supplied");
		this.childEnumId = childEnumId;
		this.locale = locale;
		// isValidType accepts NUMBER_OR_CURRENCY but rejects DATE_OR_DATETIME, RELATIONSHIP and
		// UNCERTAIN.
		if (!AttributeType.isValidType(type))
			throw new IllegalArgumentException("type of attribute not recognised");
		this.type = type;
		this.isPre122 = isPre122;
	}
	
	/**
	 * @return the ID of the enumeration
	 */
	public String getId() { 
		return id;
	}
	
	/**
	 * A descriptive label for this enumeration.
	 * @return the name of the enumeration for display purposes 
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * The type of this enumeration.
	 * @return the type of this enumeration, an AttributeType constant
	 */
	public byte getValueType() {
		return type;
	}
	
	/**
	 * Locale of the enumeration
	 * @return the locale
	 */
	public String getLocale() {
		return locale;
	}
	
	/**
	 * Whether this enumeration is a pre-12.2 enumeration.
	 * @return the pre-12.2 flag supplied on construction
	 */
	public boolean isPre122() {
		return isPre122;
	}
	
	/**
	 * Get the list of Enum values in order. ImmutableList.
	 * @return the list of enumeration values
	 */
	public List<EnumValue> getValues() {
		// Returns a read-only view, so it reflects values added later.
		return Collections.unmodifiableList(enumVals);
	}
	
	/**
	 * Gets the enum value of a particular enum instance
	 * @param val The value of the enum instance to obtain
	 * @return the enum instance, or null if not found, or val is null
	 */
	public EnumValue getValue(Object val) {
		// A null val matches only if null was itself added through addEnumVal.
		return valsHash.get(val);
	}
	
	/**
	 * Whether this enumeration contains a specific value
	 * @param val the value of a particular enum instance
	 * @return true if it contains that value. False if not, or val is null.
	 */
	public boolean containsValue(Object val) {
		return valsHash.containsKey(val);
	}
	
	public AttributeEnumeration getChildEnumeration() { 
		return childEnum;
	}
	
	/**
	 * Maps child enumerations and links the values to their children.
	 * @param enums a helper hashmap that can be used to quickly access the child enum AttributeEnumeration
	 * @param tz The default time zone to use for predefined dates and datetimes
	 * @throws RulebaseLoadException When the child enumeration cannot be located
	 */
	void mapChildEnums(HashMap<String,AttributeEnumeration> enums, TimeZone tz) throws RulebaseLoadException { 
		// An unknown child id throws RulebaseLoadException. Every enumeration in the map must be
		// loaded before this is called.
		if (childEnumId!=null) { 
			AttributeEnumeration childById = enums.get(childEnumId);
			if (childById==null)
				throw new RulebaseLoadException("Child enumeration does not exist: "+childEnumId);
			this.childEnum = childById;
		}
	  // Values are mapped even with no child enumeration, in which case each one receives null.
	  AttributeEnumeration localChildEnum = childEnum;
		for (EnumValue enumVal: enumVals)
			enumVal.mapChildren(localChildEnum, tz);
	}
	
	/**
	 * Adds an enum value to the set
	 * @param val the enum value to be added. It must not already exist in this enumeration, or an exception is thrown.
	 * @param description additional metadata describing the enum instance. Can be null.
	 * @param childValRefs reference ID's of the child values which should be linked to this one. Can be null.
	 * @param nodeDepth the depth in the enum hierarchy of this node
	 * @return the mapped enum value
	 */
	EnumValue addEnumVal(Object val, String description, List<String> childValRefs, int nodeDepth) { 
		// A duplicate value is rejected before anything is stored, so the list and the map stay in
		// step. getValues order follows call order.
		if (valsHash.containsKey(val))
			throw new IllegalStateException("val is already mapped to an enumerated value - "+val);
		EnumValue ev = new EnumValue(this, val, description, childValRefs, nodeDepth);
		enumVals.add(ev);
		valsHash.put(val, ev);
		return ev;
		
	}
	
	
}
