/*
 * Wraps one entity instance for Graal rule scripts. Reads and writes resolve a name first as an
 * attribute, then as a relationship. A containment relationship is read as a wrapped containment
 * object, and any other relationship as an array of target proxies. Writes refuse containment
 * relationships, which change only through that object's update(). Failures come back as script
 * error objects rather than exceptions.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RuleScriptException;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.polyglot.HostAccess;

public class RuleScriptGraalEntityInstanceObject implements RuleScriptEntityInstanceObject {

	RuleScriptGraalSessionContext context;
	EntityInstance instance;
	/**
	 * Script-side object for this instance, set by the runtime through setProxy. Relationship
	 * reads hand this back, and it stays null until setProxy runs.
	 */
	Object proxy;
	
	RuleScriptGraalEntityInstanceObject(RuleScriptGraalSessionContext context,EntityInstance instance){
		this.context = context;
		this.instance = instance;
	}

	@HostAccess.Export
	public void setProxy(Object proxy) {
		this.proxy = proxy;
	}
	
	@Override
	public String toString() {
		Entity ent = instance.getEntity();
		// Gives "[Name value]" when there is an identifying attribute, otherwise "[Name]". An
		// entity without a public name shows as "EntityInstance".
		String name = ent.hasPublicName() ? ent.getName() : "EntityInstance";  
		Attribute identAttr = instance.getEntity().getIdentifyingAttribute();
		if (identAttr != null)
			return "["+name+" "+identAttr.getFormattedValue(instance)+"]";
		else
			return "["+name+"]";
	}
	    
	@HostAccess.Export
	public Object readAttribute(String name) {
		try {
			// A pending think step runs before the read, so the value reflects changes that
			// requested one, such as deletions made by update().
			if (instance.getSession().isThinkRequired())
				instance.getSession().thinkStep();
			Attribute attr = instance.getEntity().getAttribute(name); 
			if (attr != null){
				context.validateReadFromName(name);
				Object v = attr.getValue(instance);
				return context.wrapTruffleValue(v);
			} else {
				Relationship reln = instance.getEntity().getRelationship(name);
				if (reln != null) {
					// No read check is made on a containment name at this point.
					if (reln.isContainmentRelationship()){
						return context.runtime.wrapContainment(new RuleScriptGraalContainmentRelationshipObject(context,instance,reln));
					} else {
						context.validateReadFromName(name);
						// A relationship that isn't known, or a null target list, gives the
						// context's undefined value.
						if (!reln.isKnown(instance))
							return context.undefinedValue;
						List<EntityInstance> instances = reln.getAllTargets(instance);
						if (instances == null)
							return context.undefinedValue;
						ArrayList<Object> result = new ArrayList<Object>();
						for (int idx=0;idx<instances.size();idx++)
							result.add(context.fromEntityInstance((instances.get(idx))).proxy);
						return context.runtime.arrayConstructor(new RuleScriptGraalContainmentRelationshipObject.WrappedList(result));
					}
				}
				else 
					return context.runtime.errorConstructor("'"+name+"' is not an attribute or relationship of "+instance.getEntity().getName());
			}	
		} catch (Exception ex){
			return context.runtime.errorConstructor(ex.getMessage());
		}
	}

	@HostAccess.Export
	public Object writeAttribute(String name,Object value) {
		try {
			// A null instance makes the write a no-op returning null.
			if (instance == null)
				return null;

			Attribute attr = instance.getEntity().getAttribute(name); 
			if (attr != null){
				context.validateWriteToName(name);
				context.setAttributeValue(instance, attr, value);
			} else {
				Relationship reln = instance.getEntity().getRelationship(name);
				if (reln != null) {
					if (reln.isContainmentRelationship())
						throw new RuntimeException("Containment relationships can only be updated through the update() method.");
					else {
						context.validateWriteToName(name);
						context.setRelationshipTargets(instance, reln, value);
					}
				}
				else 
					throw new RuleScriptException("'"+name+"' is not a attribute or relationship of "+instance.getEntity().getName());
			}	
		} catch (Exception ex){
			return context.runtime.errorConstructor(ex.getMessage());
		}
		// Success returns null; failures return an error object from the catch.
		return null;
	}	
}
