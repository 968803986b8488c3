/*
 * Tracks which interview entity instances a data mapping knows about, and a two-way alias between
 * each instance identifier and an external row id. createFrom rebuilds this state from the XML
 * that serialise writes. syncInstances refreshes it from a Session and optional row lists, and
 * cleanInvalidData prunes instances whose entity is gone, along with their descendants. addAlias
 * keeps the aliases and instancesByAlias maps paired by dropping any old reverse entry before
 * storing a new one. getAllKnownInstances hands out the live set, so callers see and affect the
 * same state.
 */
package com.oracle.determinations.connector.core.webservice.mapping;

import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EntityInstanceMapping implements Serializable
{
  private static final long serialVersionUID = -5567087654384553789L;
  
	private final HashMap<InterviewInstanceIdentifier, String> aliases = new HashMap<>();
	/**
	 * Reverse lookup keyed by makeAliasKey, so one alias used under two entities maps to two
	 * separate entries.
	 */
	private final HashMap<String, InterviewInstanceIdentifier> instancesByAlias = new HashMap<>();
	private final HashSet<InterviewInstanceIdentifier> allKnownInstances = new HashSet<>();
	
	public static EntityInstanceMapping createFrom(String str)
	{
		EntityInstanceMapping instMappings = new EntityInstanceMapping();
		XMLWalker xr = null;
		try
		{
			try(ByteArrayInputStream bis = StreamUtils.fromUTF8String(str))
			{
				xr = new XMLWalker(bis);
				xr.enterElement("entity-instance-mappings");
				while(xr.enterElement("inst"))
				{
					// ent-id and inst-name are read as required attributes, while aliases defaults
					// to null when absent.
					InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(xr.getAttribute("ent-id"), xr.getAttribute("inst-name"));
					instMappings.allKnownInstances.add(ident);
								
					String alias = xr.getAttribute("aliases", null);
					if(alias != null)
					{
						instMappings.addAlias(ident, alias);
					}
								
					xr.leaveElement();
				}
				xr.leaveElement();
			}
		}
		catch(Exception e)
		{
		  Logger logger = LogManager.getLogger(EntityInstanceMapping.class);
			logger.error("Can't load mapping", e);
			throw new MappingException("Error reading entity instance mappings", e);
		}
		finally
		{
			if(xr != null)
				xr.close();
		}		
		
		return instMappings;
	}
	
	public void syncInstances(Session session)
	{
		syncInstances(session, true, null);
	}
	
	/**
	 * With rowsAliases null the known set is rebuilt purely from the session's instances.
	 * Otherwise known instances of inferred entities are kept, instances of non-inferred entities
	 * are re-read from the session, and for inferred entities with rows, each row's original id is
	 * resolved through existing aliases and kept only if the session holds that instance. Aliases
	 * of instances no longer known are then dropped, and new aliases are taken from the rows.
	 */
	public void syncInstances(Session session, boolean updateGlobal, Map<Entity, List<Row>> rowsAliases)
	{
		// Computed before the set is rebuilt: when updateGlobal is false and the global instance
		// was not known beforehand, it is removed again afterwards even if the session has it.
		boolean removeGlobal = !updateGlobal && !allKnownInstances.contains(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
		
		if(rowsAliases == null)
		{
			allKnownInstances.clear();
			
			//rebuild the known instances from the session
			for(Entity ent : session.getRulebase().getEntities())
			{
				for(EntityInstance inst : ent.getEntityInstances(session))
				{
					allKnownInstances.add(new InterviewInstanceIdentifier(inst));
				}
			}
		}
		else
		{
			HashSet<InterviewInstanceIdentifier> knownInferred = new HashSet<>();  
			
			for(InterviewInstanceIdentifier prevInst : allKnownInstances)
			{
				Entity ent = session.getRulebase().getEntity(prevInst.getEntityId());
				if(ent.isInferred())
				{
					knownInferred.add(prevInst);
				}
			}
			// Only inferred instances survive here; the loop below re-adds non-inferred ones from
			// the session.
			allKnownInstances.retainAll(knownInferred);
			
			for(Entity ent : session.getRulebase().getEntities())
			{
				if(!ent.isInferred())
				{
					for(EntityInstance inst : ent.getEntityInstances(session))
					{
						allKnownInstances.add(new InterviewInstanceIdentifier(inst));
					}
				}
				else
				{
					if(rowsAliases.containsKey(ent))
					{
						HashSet<InterviewInstanceIdentifier> sessionInstances = new HashSet<>();
						for(EntityInstance inst : ent.getEntityInstances(session))
						{
							sessionInstances.add(new InterviewInstanceIdentifier(inst));
						}
						
						for(Row r : rowsAliases.get(ent))
						{
							// Resolving through the alias map lets a row carrying an earlier alias
							// find its session instance.
							InterviewInstanceIdentifier rowId = getSessionIdentFromAlias(ent.getName(), r.getOriginalId());
							if(sessionInstances.contains(rowId))
							{
								allKnownInstances.add(rowId);
							}
						}
					}
				}
			}
		}
		
		if(removeGlobal)
		{
			markGlobalAsUnknown();
		}
		
		// Iterates over a copy because entries are removed from aliases inside the loop.
		HashSet<InterviewInstanceIdentifier> aliasKeys = new HashSet<>(aliases.keySet());
		for(InterviewInstanceIdentifier key : aliasKeys)
		{
			if(!allKnownInstances.contains(key))
			{
				instancesByAlias.remove(makeAliasKey(key.getEntityId(), aliases.get(key)));
				aliases.remove(key);
			}
		}
		
		if(rowsAliases != null)
		{
			for(Map.Entry<Entity, List<Row>> entry : rowsAliases.entrySet())
			{
				Entity ent = entry.getKey();
				
				for(Row r : entry.getValue())
				{
					// Every row of the global entity aliases the single global identifier, so with
					// several rows the last one wins. Other rows get an alias only when their id
					// differs from their original id.
					if(ent.isGlobal())
					{
						addAlias(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, r.getId());
					}
					else if(!r.getId().equals(r.getOriginalId()))
					{
						InterviewInstanceIdentifier ident = getSessionIdentFromAlias(ent.getName(), r.getOriginalId());
						addAlias(ident, r.getId());
					}
				}
			}
		}
	}
	
	public void markGlobalAsUnknown()
	{
		allKnownInstances.remove(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
	}
	
	private String makeAliasKey(String entId, String instanceAlias)
	{
		// For example, entity "person" and alias "p1" give the key "person%p1".
		return entId + '%' + instanceAlias;
	}
	
	public HashSet<InterviewInstanceIdentifier> getAllKnownInstances()
	{
		return allKnownInstances;
	}
	
	public boolean isKnownInstance(EntityInstance inst)
	{
		return isKnownInstance(new InterviewInstanceIdentifier(inst));
	}
	
	public boolean isKnownInstance(InterviewInstanceIdentifier ident)
	{
		return allKnownInstances.contains(ident);
	}
	
	public InterviewInstanceIdentifier getSessionIdentFromAlias(String entId, String instanceAlias)
	{
		InterviewInstanceIdentifier ident = instancesByAlias.get(makeAliasKey(entId, instanceAlias));
		// With no stored alias, the alias is treated as the instance name itself, e.g. ("person",
		// "p1") yields the identifier person/p1.
		return (ident!=null)?ident: new InterviewInstanceIdentifier(entId, instanceAlias);
	}
	
	public String getMappingInstanceName(EntityInstance inst)
	{
		InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
		return getMappingInstanceName(ident);
	}
	
	public String getMappingInstanceName(InterviewInstanceIdentifier ident)
	{
		String alias = aliases.get(ident);
		// Instances without an alias are named by their own instance name.
		return (alias!=null)?alias:ident.getInstanceName();
	}
	
	public void markInstanceKnown(InterviewInstanceIdentifier ident, String alias)
	{
		allKnownInstances.add(ident);
		if(alias != null)
		{
			addAlias(ident, alias);
		}
	}
	
	public void removeInstance(InterviewInstanceIdentifier ident)
	{
		allKnownInstances.remove(ident);		
		instancesByAlias.remove(makeAliasKey(ident.getEntityId(), aliases.get(ident)));
	}
	
	public void addAlias(InterviewInstanceIdentifier ident, String alias)
	{
		// An identifier holds one alias at a time, so the old reverse entry is cleared before the
		// new one is stored.
		if(aliases.containsKey(ident))
		{
			String currentAlias = aliases.get(ident);
			aliases.remove(ident);
			instancesByAlias.remove(makeAliasKey(ident.getEntityId(), currentAlias));
		}
		
		aliases.put(ident, alias);
		instancesByAlias.put(makeAliasKey(ident.getEntityId(), alias), ident);
	}
	
	/**
	 * Only known instances are written; an alias whose instance is not in allKnownInstances is not
	 * saved. Element order follows HashSet iteration order.
	 */
	public String serialise()
	{
		StringBuffer buff = new StringBuffer();
		XMLStringBufferWriter xw = new XMLStringBufferWriter(buff, false);		
		xw.openElement("entity-instance-mappings");
		
		for(InterviewInstanceIdentifier ident : allKnownInstances)
		{
			String alias = aliases.get(ident);
			if(alias != null)
			{
				xw.writeElement("inst", new String[]{"ent-id", "inst-name", "aliases"}, new String[]{ident.getEntityId(), ident.getInstanceName(), alias}, null);
			}
			else
			{
				xw.writeElement("inst", new String[]{"ent-id", "inst-name"}, new String[]{ident.getEntityId(), ident.getInstanceName()}, null);
			}
		}
		
		xw.closeElement("entity-instance-mappings");
		
		return buff.toString();
	}
	
	public void cleanInvalidData(InterviewRulebase rulebase, Set<Entity> lostDataEntities)
	{
		Rulebase rb = rulebase.getRulebase();
		
		List<InterviewInstanceIdentifier> lostInstances = new ArrayList<>();
		for(InterviewInstanceIdentifier inst : allKnownInstances)
		{
			Entity ent = rb.getEntity(inst.getEntityId());
			// An instance is lost when its entity no longer exists in the rulebase, or when that
			// entity is listed in lostDataEntities, which may be null.
			if(ent == null || (lostDataEntities != null && lostDataEntities.contains(ent)))
			{
				lostInstances.add(inst);
			}
		}
			
		//remove lost instances, then their children, until nothing more is affected
		while(lostInstances.size() > 0)
		{			
			allKnownInstances.removeAll(lostInstances);
			aliases.keySet().removeAll(lostInstances);
			// Removing through the values view deletes every reverse entry that points at a lost
			// instance.
			instancesByAlias.values().removeAll(lostInstances);
			
			List<InterviewInstanceIdentifier> affectedChildren = new ArrayList<>();
			
			for(InterviewInstanceIdentifier lostInst : lostInstances)
			{
				for(InterviewInstanceIdentifier inst : allKnownInstances)
				{
					if(lostInst.equals(inst.getParent()))
					{
						affectedChildren.add(inst);
					}
				}
			}
			
			lostInstances = affectedChildren;
		}
	}
}
