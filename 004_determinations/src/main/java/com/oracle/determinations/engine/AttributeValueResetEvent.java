package com.oracle.determinations.engine;

import java.util.EventObject;

/**
 * The event source is always the Session given to the constructor.
 */
public final class AttributeValueResetEvent extends EventObject {
	
	private static final long serialVersionUID = 8007302322773318740L;
	private final Attribute attribute, filterAttribute;
	private final EntityInstance inst, filterInst;
	private final Object val;
	
	/**
	 * Arguments are stored as given with no null checks, so any getter may return null.
	 */
	public AttributeValueResetEvent ( Session session, Attribute attribute, EntityInstance instance, 
			                      Object val, Attribute filterAttribute, EntityInstance filterInst) { 
		super(session);
		this.attribute = attribute;
		this.inst = instance;
		this.val = val;
		this.filterAttribute = filterAttribute;
		this.filterInst = filterInst;
	}
	
	/**
	 * @return The attribute which is triggering this reset event.
	 */
	public Attribute getAttribute() { 
		return attribute;
	}
	
	/**
	 * @return The entity instance of the attribute.
	 */
	public EntityInstance getInstance() { 
		return inst;
	}
	
	/**
	 * @return the attribute value
	 */
	public Object getValue() { 
		return val;
	}
	
	/**
	 * @return the filter attribute
	 */
	public Attribute getFilterAttribute() { 
		return filterAttribute;
	}
	
	/**
	 * @return the particular filter attribute instance
	 */
	public EntityInstance getFilterInstance() { 
		return filterInst;
	}

}
