/*
 * Lets Graal-hosted rule scripts read and replace the children that a source entity instance holds
 * through one containment relationship. get() returns script proxies for the current targets,
 * wrapped through the runtime's array constructor. When the relationship is unknown, it returns
 * the runtime's undefined sentinel instead. update() takes rows of key/value pairs and matches
 * each row to an existing child by its identifying attribute value. It creates a child for each
 * unmatched value, copies the row's fields onto the child and deletes every matchable child that
 * no row named. Both methods catch exceptions and return a script error object built from the
 * message.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.HostAccess;

public class RuleScriptGraalContainmentRelationshipObject {

	/**
	 * Shared by get, update and copyValues for write checks, value setting and building
	 * script-side objects.
	 */
	RuleScriptGraalSessionContext context;
	EntityInstance source;
	Relationship reln;
	
	RuleScriptGraalContainmentRelationshipObject(RuleScriptGraalSessionContext sessionContext, EntityInstance source,Relationship reln) {
		this.context = sessionContext;
		this.source = source;
		this.reln = reln;
	}
	
	/**
	 * Attribute names are tried before relationship names; both pass a write check first. A
	 * containment key or an unknown key throws, and update turns that into an error result. The
	 * identifying attribute is in every row, so it is written again here, and its write check
	 * happens only here.
	 */
	private void copyValues(EntityInstance ei,HashMap<String,Object> data)
	{
		for ( Map.Entry<String,Object> item : data.entrySet() ){
			String key = item.getKey();
			Object value = item.getValue();
			Attribute attr = ei.getEntity().getAttribute(key);
			if (attr!=null){
				context.validateWriteToName(attr.getName());
				context.setAttributeValue(ei,attr,value);
			} else {
				Relationship reln = ei.getEntity().getRelationship(key);
				if (reln != null){
					if (reln.isContainmentRelationship())
						throw new RuntimeException("Unable to set '"+key+"' as part of an update");
					else {
						context.validateWriteToName(reln.getName());
						context.setRelationshipTargets(ei, reln, value);
					}
				} else 
					throw new RuntimeException("'"+key+"' is not a attribute or relationship of "+ei.getEntity().getName());
			}
		}
	}
	
	@HostAccess.Export
	public Object get() {
		try {
			// A relationship that isn't known and a null target list both give undefined rather
			// than an empty array.
			if (!reln.isKnown(source))
				return context.runtime.undefinedSentinel();
			List<EntityInstance> instances = reln.getAllTargets(source);
			if (instances == null)
				return context.runtime.undefinedSentinel();
			
			ArrayList<Object> result= new ArrayList<Object>();
			for (int idx=0;idx<instances.size();idx++)
				result.add(context.fromEntityInstance((instances.get(idx))).proxy);
			return context.runtime.arrayConstructor(new WrappedList(result));
		} catch (Exception ex){
			return context.runtime.errorConstructor(ex.getMessage());
		}
	}

	/**
	 * Read-only view passed to the runtime's array constructor: scripts reach only length() and
	 * get(idx), and get follows List rules for an out-of-range index.
	 */
	static public class WrappedList
	{
		List list;
		WrappedList(List list) {
			this.list = list; 
		}
		
		@HostAccess.Export
		public int length() {
			return list.size();
		}
		
		@HostAccess.Export
		public Object get(int idx){
			return list.get(idx);
		}
	}
	
	/**
	 * Implementable lets script objects be passed where this interface is expected, so each
	 * key/value pair in an update row arrives as one of these.
	 */
	@HostAccess.Implementable
	private static interface ContainerKeyValueInterface
	{
		public String key();
		public Object value();
	}
	
	@HostAccess.Export
	public Object update(List<List<ContainerKeyValueInterface>> param) {
		try {
			Session session = source.getSession();
			Entity target = reln.getTargetEntity();
			Attribute targetIdent = target.getIdentifyingAttribute();
			// Rows are matched to children only by this attribute, so entities without one can't
			// be updated.
			if (targetIdent==null)
				throw new RuntimeException("RuleScripts can only set containment relationships for entities with an identifying attribute.");
			
			//gather up the existing containment relationships
			Map<Object,EntityInstance> existingInstances = new HashMap<Object,EntityInstance>();
			// Children whose identifying value is null never enter the map, so no row matches them
			// and the delete loop leaves them alone.
			for (EntityInstance ei: reln.getKnownTargets(source)){
				Object v = targetIdent.getValue(ei);
				if (v!=null)
					existingInstances.put(targetIdent.getValue(ei),ei);
			}
			
			List<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
			for (int idx=0;idx<param.size();idx++) {
			
				List<ContainerKeyValueInterface> fields = param.get(idx);
				// If a row repeats a key, the later pair wins because put replaces the earlier
				// value.
				HashMap<String,Object> mappedItem = new HashMap<String,Object>(); 
				for (int fidx=0;fidx<fields.size();fidx++){
					ContainerKeyValueInterface kvitem = fields.get(fidx);
					mappedItem.put(kvitem.key(),kvitem.value());
				}
				data.add(mappedItem);
			}
			
			//process the rows to add
			ArrayList<Object> objs = new ArrayList<Object>();
			for (int idx=0;idx<data.size();idx++){
				HashMap<String,Object> obj = data.get(idx);
				
				//get the identifying value
				Object v = null;
				// The first row without a usable identifying value ends the update with an error;
				// rows before it have already been applied.
				if (obj.containsKey(targetIdent.getName())){
					v = obj.get(targetIdent.getName());
					if (v == null || v == Uncertain.INSTANCE)
						throw new RuntimeException("Identifying attribute cannot be null or undefined.");
					if (v instanceof TemporalValue)
						throw new RuntimeException("Identifying attribute cannot be a temporal value.");
				} else 
					throw new RuntimeException("Identifying attribute for "+target.getText()+" must be included when updating containment relationship.");
				
				//find the entity instance in the list
				EntityInstance ei = existingInstances.get(v);
				if (ei == null) {
					ei = session.createEntityInstanceInternal(target,source);
					context.setAttributeValue(ei,targetIdent,v);
				} else 
					existingInstances.remove(v);
			
				copyValues(ei,obj);
				objs.add(context.fromEntityInstance(ei).proxy);
			}
			
			//delete any remaining instances
			for (EntityInstance ei : existingInstances.values()){
				session.deleteEntityInstanceInternal(ei);
			}
			
			// A re-think is requested only when at least one child was deleted.
			source.markContainmentCompleteInternal(true,target);
			if (existingInstances.size()>0)
				session.requireThink();
			
			return context.runtime.arrayConstructor(new WrappedList(objs));
		} catch (Exception ex){
			return context.runtime.errorConstructor(ex.getMessage());
		}
	}
}
