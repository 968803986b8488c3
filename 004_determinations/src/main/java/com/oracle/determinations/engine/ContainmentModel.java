package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Models the containment relationships between the entities, and provides methods for analyzing instance requirements in the context
 * of the containment relationships.
 */
final class ContainmentModel {

	/**
	 * Each target entity has at most one containing relationship, which setContained enforces.
	 */
	private final Hashtable<Entity,Relationship> containmentByTargetEntity = new Hashtable<Entity,Relationship>();
	/**
	 * Source entity mapped to its outgoing containment relationships, in rulebase order.
	 */
	private final Hashtable<Entity,List<Relationship>> containmentBySourceEntity = new Hashtable<Entity,List<Relationship>>();
	/**
	 * Primary-direction relationships that are not containment relationships.
	 */
	private final Set<Relationship> collectedRelationships = new HashSet<Relationship>();
	
	/**
	 * Throws IllegalArgumentException if two different containment relationships contain the same
	 * entity.
	 */
	public ContainmentModel(Rulebase rulebase) {
		build(rulebase);
	}
	
	/**
	 * Iterates over all the entities of the rulebase and their primary-direction relationships, building the maps
	 * @param rb the rulebase of interest
	 */
	private void build(Rulebase rb) {
		List<Entity> entities = rb.getEntities();
		for (int i=0, entitiesSize=entities.size(); i<entitiesSize; i++) {
			Entity entity = entities.get(i);
			List<Relationship> relationships = entity.getRelationships();
			for (int j=0, relationshipsSize=relationships.size(); j<relationshipsSize; j++) {
				Relationship rel = relationships.get(j);
				// Only primary directions are classified; reverse directions are reached later
				// through getSymmetricRelationship.
				if (rel.isPrimaryDirection()) {
					if (rel.isContainmentRelationship())
						setContained(rel);
					else
						setCollected(rel);
				}
			}
		}	
	}
	
	/**
	 * Declares the specific relationship as a containing relationship in the source to target direction
	 * 
	 * @param rel relationship between two entities
	 * @throws IllegalArgumentException if another containment relationship already contains the target entity
	 */
	private void setContained(Relationship rel) {
		// setup Map of resided by
		Relationship targetContainment = containmentByTargetEntity.get(rel.getTargetEntity());
		if (null == targetContainment) {
			containmentByTargetEntity.put(rel.getTargetEntity(), rel);
		} else if (targetContainment != rel){
			throw new IllegalArgumentException("Conflicting containment relationships, both '"
					+ rel.getName() + "' and '" 
					+ targetContainment.getName() + "'"
					+ " are used to collect entity '"+rel.getTargetEntity().getName()+"'");
		}
		
		// setup Map of containing
		List<Relationship> children = containmentBySourceEntity.get(rel.getSourceEntity());
		if (children == null) {
			children = new ArrayList<Relationship>();
			containmentBySourceEntity.put(rel.getSourceEntity(), children);
		}
		children.add(rel);
	}
	
	/**
	 * Declares the specific relationship as a collecting (non-containment) relationship in the source to target direction
	 * 
	 * @param rel relationship between two entities
	 */
	private void setCollected(Relationship rel) {
		collectedRelationships.add(rel);
	}
	
	/**
	 * All relationships that contain the given entity
	 * @param parentEntity one of the entities defined in the rulebase
	 * @return if it has any, the attached relationships. Immutable.
	 */
	public List<Relationship> getContainmentRelationships(Entity parentEntity) {
		// An entity with no contained children gets an empty list, never null.
		List<Relationship> containment = containmentBySourceEntity.get(parentEntity);
		if (containment==null)
			return Collections.emptyList();
		return Collections.unmodifiableList(containment);
	}
	
	/**
	 * Given the model's definition of containment and the current theory, builds up the relevance report.
	 * @param sess the current session with theory and loaded data
	 * @param relevance the actual relevance report to use to report instance relevance
	 */
	public void markRequiredData(Session sess, RelevanceReport relevance) {
				
		// iterate over all entities and their relationships, and watch for relevant relationships that need data
		Set<Entity> entitiesToCollect = new HashSet<Entity>(); 
		for (Entity ent: sess.getRulebase().getEntities()) {
			List<EntityInstance> instances = ent.getEntityInstances(sess);
			for (Relationship rel:ent.getRelationships()) {
				// Skips collected relationships and the relationship that contains its own target,
				// so only relationships outside both maps reach the relevance check.
				if (collectedRelationships.contains(rel))
					continue;
				
				if (containmentByTargetEntity.get(rel.getTargetEntity())==rel)
					continue;
				
				for (EntityInstance entInst: instances) {
					if (!relevance.isRelationshipRelevant(entInst, rel))
						continue;
				
					// Only has an effect when the reverse direction is a collected relationship.
					markRequiredRelationship(entInst, rel, relevance, entitiesToCollect);
				}
			}
		}
		
		// mark entities to be collected for containment, up the containment hierarchy
		Set<Entity> entitiesMarkedForCollection = new HashSet<Entity>();
		for (Entity ent: entitiesToCollect) {
			markEntityCollectionRequired(sess, ent, relevance, entitiesMarkedForCollection);
		}
	}
	
	/**
	 * Updates the relevance report with a specific relationship for the current instance, and determines any additional collection requirements for entire entities
	 * @param entInst the current entity instance being inspected
	 * @param rel the relationship of interest that needs to be marked as required
	 * @param relevance the global relevance report to update with required relationships
	 * @param entitiesToCollect entities to collect
	 */
	private void markRequiredRelationship(EntityInstance entInst, Relationship rel, RelevanceReport relevance, Set<Entity> entitiesToCollect) {
		Relationship reverseRel = rel.getSymmetricRelationship();
		// If the reverse direction is not a collected relationship, nothing is marked.
		if (collectedRelationships.contains(reverseRel)) {
			// the reverse direction is a collected relationship: mark it relevant on every source instance
			List<EntityInstance> sourceInstances=reverseRel.getSourceEntity().getEntityInstances(entInst.getSession());
			for (EntityInstance sourceInst: sourceInstances)
				relevance.getOrCreateEntity(sourceInst.getEntity()).getOrCreateInstance(sourceInst).setRelationshipRelevant(reverseRel);
			// The source entity is queued for containment marking only when the reverse
			// relationship type is not single-source.
			if(!reverseRel.getRelationshipType().isSingleSource() ) {
				entitiesToCollect.add(reverseRel.getSourceEntity());
			}
		}
	}
	
	/**
	 * Recursively traverses the containment relationships up to the top of the containment hierarchy, and marks the containing relationships of all instances on the way as relevant
	 * @param sess session with fresh theory
	 * @param ent the entity whose containing entity instances should be marked
	 * @param relevance the relevance report to update
	 * @param alreadyMarked entities that were already marked with containment relationships, so we don't do them twice
	 */
	private void markEntityCollectionRequired(Session sess, Entity ent, RelevanceReport relevance, Set<Entity> alreadyMarked) {
		// This check also ends the recursion if the containment chain loops back on itself.
		if (alreadyMarked.contains(ent)) {
			return;
		}
		alreadyMarked.add(ent);
		
		Relationship collectRelationship = containmentByTargetEntity.get(ent);
		// An entity with no containing relationship is the top of the hierarchy.
		if (collectRelationship==null) // top of the food chain
			return;
		
		Entity sourceEnt = collectRelationship.getSourceEntity();
		List<EntityInstance> sourceInstances=sourceEnt.getEntityInstances(sess);
		for (EntityInstance sourceEntInst: sourceInstances)
			relevance.getOrCreateEntity(sourceEnt).getOrCreateInstance(sourceEntInst).setRelationshipRelevant(collectRelationship);
		
		// Walks up the chain. For C contained by B, and B contained by A: B->C is marked on every
		// B instance, then A->B on every A instance.
		markEntityCollectionRequired(sess, sourceEnt, relevance, alreadyMarked);	
	}
}
