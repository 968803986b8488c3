/*
 * Rhino version of the containment wrapper. Each method fetches the active session context and
 * checks read or write access on the relationship name first. get() returns wrappers for the
 * source's children of the target entity, and forEach() returns the results of calling a script
 * callback on each child. update() replaces the children wholesale. Rows are objects or bare
 * identifying values, each matched by the identifying attribute. Unmatched values create children,
 * and children named by no row are deleted. A null argument deletes every child instead.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class RuleScriptRhinoContainmentRelationshipObject {

	EntityInstance source;
	Relationship reln;
	
	RuleScriptRhinoContainmentRelationshipObject(EntityInstance source,Relationship reln) {
		this.source = source;
		this.reln = reln;
	}
	
	public Scriptable forEach(Scriptable callback) {
		RuleScriptRhinoSessionContext sessionContext = RuleScriptRhinoSessionContext.getActiveScriptContext();
		sessionContext.validateReadFromName(reln.getName());

		// Children come from the source's children of the target entity, not from the
		// relationship's targets; null gives a null result.
		List<EntityInstance> targets = source.getChildren(reln.getTargetEntity());
		if (targets == null)
			return null;
	
		Object[] objs = new Object[targets.size()];
		// A non-callable callback yields an array of nulls as long as the child list.
		if (callback instanceof Callable){
		    Callable call = (Callable)callback;
			for (int idx=0;idx<targets.size();idx++) {
				RuleScriptRhinoEntityInstanceObject ei = RuleScriptRhinoEntityInstanceObject.fromEntityInstance(sessionContext,targets.get(idx));
				// The callback runs with a null this and the child wrapper as its only argument.
				objs[idx] = call.call(sessionContext.getContext(), callback, null, new Object[] { ei });
			}
		}
		return sessionContext.getContext().newArray(sessionContext.getScope(),objs);
	}
	
	public Scriptable get() {
		RuleScriptRhinoSessionContext sessionContext = RuleScriptRhinoSessionContext.getActiveScriptContext();
		sessionContext.validateReadFromName(reln.getName());
		
		List<EntityInstance> targets = source.getChildren(reln.getTargetEntity());
		if (targets == null)
			return null;
		Object[] objs = new Object[targets.size()];
		for (int idx=0;idx<targets.size();idx++) {
			EntityInstance ei = targets.get(idx);
			objs[idx] = RuleScriptRhinoEntityInstanceObject.fromEntityInstance(sessionContext,ei);
		}
		return sessionContext.getContext().newArray(sessionContext.getScope(),objs);
	}
	
	
	
	private static void copyValues(RuleScriptRhinoSessionContext sessionContext,EntityInstance ei,Scriptable data)
	{
		Object[] ids = data.getIds();
		for (int idx=0;idx<ids.length;idx++){
			// Only string ids are copied, so indexed properties are skipped.
			if (ids[idx] instanceof String) {
				String key = (String)ids[idx];
				Object value = data.get(key,data);
				Attribute attr = ei.getEntity().getAttribute(key);
				if (attr!=null){
					sessionContext.validateWriteToName(attr.getName());
					RuleScriptRhinoEntityInstanceObject.setAttributeValue(ei,attr,value);
				} else {
					Relationship reln = ei.getEntity().getRelationship(key);
					if (reln != null){
						if (reln.isContainmentRelationship())
							throw new RuntimeException("Unable to set '"+key+"' as part of an update");
						else {
							sessionContext.validateWriteToName(reln.getName());
							Object[] items = RuleScriptRhinoEntityInstanceObject.getItemOrArray(value);
							// A null item list sets the relationship unknown, and items that
							// aren't instance wrappers are dropped.
							if (items == null)
								reln.setUnknown(ei);
							else {
								List<EntityInstance> targets = new ArrayList<EntityInstance>();
								for (Object v : items){
									if (v instanceof RuleScriptRhinoEntityInstanceObject)
										targets.add(((RuleScriptRhinoEntityInstanceObject)v).instance);
								}
								reln.setInstance(ei, targets);
							}
						}
					} else 
						throw new RuntimeException("'"+key+"' is not a attribute or relationship of "+ei.getEntity().getName());
				}
			} 
		}	
	}
	
	public Scriptable update(Object[] params) {
		Session session = source.getSession();
		RuleScriptRhinoSessionContext sessionContext = RuleScriptRhinoSessionContext.getActiveScriptContext();
		sessionContext.validateWriteToName(reln.getName());
			
		// The null path deletes all children and requests a re-think whenever the child list is
		// non-null. It marks containment as not complete, unlike the row path.
		if (params==null) {
			List<EntityInstance> victims = source.getChildren(reln.getTargetEntity());
			if (victims != null) {
				for (EntityInstance ei : victims){
					session.deleteEntityInstanceInternal(ei);
				}
				session.requireThink();
			}
			source.markContainmentCompleteInternal(false, reln.getTargetEntity());
			return null;
		} else {
			Entity target = reln.getTargetEntity();
			Attribute targetIdent = target.getIdentifyingAttribute();
			if (targetIdent==null)
				throw new RuntimeException("RuleScripts can only set containment relationships for entities with an identifying attribute.");
			// Here the identifying attribute's write check happens up front, before any row is
			// read.
			sessionContext.validateWriteToName(targetIdent.getName());

			Map<Object,EntityInstance> existingInstances = new HashMap<Object,EntityInstance>();
			for (EntityInstance ei: reln.getKnownTargets(source)){
				Object v = targetIdent.getValue(ei);
				if (v!=null)
					existingInstances.put(targetIdent.getValue(ei),ei);
			}
				
			//process the rows to add
			Object[] objs = new Object[params.length];
			for (int idx=0;idx<params.length;idx++){
				Object obj = params[idx];
				// Skipped entries leave a null at that index of the returned array.
				if (obj == null || obj == Undefined.instance || obj == Scriptable.NOT_FOUND)
					continue;
	
				Object v;
				// A row that isn't a Scriptable is taken as the identifying value itself, and no
				// other fields are copied for it.
				if (obj instanceof Scriptable) {
					Scriptable data = (Scriptable)obj;
					if (data.has(targetIdent.getName(),data))
						v = data.get(targetIdent.getName(),data);
					else 
						throw new RuntimeException("Identifying attribute for "+target.getText()+" must be included when updating containment relationship.");
				} else 	
					v = obj;
				// Converted to the attribute's Java form before the checks and the map lookup, so
				// it can equal stored values.
				v = RuleScriptRhinoEntityInstanceObject.fromJSValueForAttribute(v,targetIdent,source.getSession());
				if (v == null || v == Uncertain.INSTANCE)
					throw new RuntimeException("Identifying attribute cannot be null or undefined.");
				if (v instanceof TemporalValue)
					throw new RuntimeException("Identifying attribute cannot be a temporal value.");
				
				EntityInstance ei = existingInstances.get(v);
				if (ei == null) {
					ei = session.createEntityInstanceInternal(target,source);
					RuleScriptRhinoEntityInstanceObject.setAttributeValue(ei,targetIdent,v);
				} else 
					existingInstances.remove(v);
				if (obj instanceof Scriptable)
					copyValues(sessionContext,ei,(Scriptable)obj);	
				objs[idx] = RuleScriptRhinoEntityInstanceObject.fromEntityInstance(sessionContext,ei); 
			}
	
			//delete any remaining instances
			for (EntityInstance ei : existingInstances.values()){
				session.deleteEntityInstanceInternal(ei);
			}
			
			source.markContainmentCompleteInternal(true,reln.getTargetEntity());
			// A re-think is requested only when at least one child was deleted.
			if (existingInstances.size()>0)
				session.requireThink();
			
			return sessionContext.getContext().newArray(sessionContext.getScope(),objs);
		}
	}
}
