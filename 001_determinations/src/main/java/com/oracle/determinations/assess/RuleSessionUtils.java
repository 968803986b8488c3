package com.oracle.determinations.assess;

import com.oracle.determinations.assess.data.AssessData;
import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.assess.data.AssessEntityInstanceIdentifier;
import com.oracle.determinations.assess.data.AssessValueError;
import com.oracle.determinations.assess.exception.EntityInstanceCreationException;
import com.oracle.determinations.assess.exception.RelationshipSetException;
import com.oracle.determinations.assess.exception.UnknownAttributeException;
import com.oracle.determinations.assess.exception.UnknownEntityException;
import com.oracle.determinations.assess.exception.UnknownRelationshipException;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Support methods for transfer of data between AssessData objects and the
 * inference session.
 */
public final class RuleSessionUtils {

	/**
	 * Package-private: only static methods are used and there is nothing to instantiate.
	 */
	RuleSessionUtils() {
	}

	/**
	 * Maps data into session instances. Attribute values and relations are set.
	 * Containment entities marked complete.
	 * 
	 * @param session
	 *            the session with relevant rulebase assigned
	 * @param data
	 *            the data to map
	 * @return a list of value errors (which will be empty if no value errors
	 *         were encountered)
	 */
	public static List<AssessValueError> mapData(Session session,
			AssessData data) {
		List<AssessValueError> valueErrors = new ArrayList<AssessValueError>();
		// Mapping starts at the global instance, which has no parent. Relationships are set only
		// after every instance exists, because their targets are looked up in the session by
		// identifier.
		populateEntityInstances(session, null, data.getGlobalEntityInstance(),
				valueErrors);
		populateRelationships(session, data);
		return valueErrors;
	}

	/**
	 * Recursively populate an entity instance and any children that it may
	 * have.
	 * 
	 * @param session
	 *            the session to use
	 * @param parent
	 *            the parent, if any (corresponding session instance)
	 * @param assessInst
	 *            the current data entity
	 * @param valueErrors
	 *            list of errors while setting values.
	 */
	private static void populateEntityInstances(Session session,
			EntityInstance parent, AssessEntityInstance assessInst,
			List<AssessValueError> valueErrors) {
		// The instance is created before its children because each child needs it as its parent.
		EntityInstance inst = createEntityInstance(session, parent, assessInst);
		setAttributeValues(inst, assessInst, valueErrors);
		Map<String, List<AssessEntityInstance>> children = assessInst
				.getChildren();

		for (String key : children.keySet()) {
			List<AssessEntityInstance> childInsts = children.get(key);
			// A null list skips the entity entirely and leaves containment open. An empty list
			// still marks containment complete, meaning there are no instances.
			if (childInsts != null) {
				for (AssessEntityInstance nextInst : childInsts) {
					populateEntityInstances(session, inst, nextInst,
							valueErrors);
				}
				Entity childEnt = session.getRulebase().getEntity(key);
				// Throws for an unknown child entity name even when its list is empty.
				if (childEnt == null) {
					throw new UnknownEntityException(key);
				}
				// if the contained entity is not inferred then set its
				// containment collection as complete
				if (!childEnt.isInferred()) {
					// Inferred entities stay open so that rules may still create their instances.
					inst.markContainmentComplete(true, childEnt);
				}
			}
		}
	}

	/**
	 * Set up relationships
	 * @param session
	 * 			  The session with relevant rulebase assigned
	 * @param data
	 * 			  The data to map
	 */
	private static void populateRelationships(Session session, AssessData data) {
		Map<AssessEntityInstanceIdentifier, AssessEntityInstance> instances = data
				.getAllInstances();
		for (AssessEntityInstanceIdentifier ident : instances.keySet()) {
			EntityInstance inst = ident.getEntityInstance(session);
			Map<String, List<String>> rels = instances.get(ident)
					.getRelationships();
			for (String relId : rels.keySet()) {
				Relationship rel = getRelationship(session, ident
						.getEntityId(), relId);
				Entity targetEnt = rel.getTargetEntity();
				List<EntityInstance> targets = new ArrayList<EntityInstance>();
				List<String> targetNames = rels.get(relId);
				// A null target list leaves the relationship unset. An empty list sets it with no
				// targets.
				if (targetNames != null) {
					for (String targetId : targetNames) {
						AssessEntityInstanceIdentifier targetIdent = new AssessEntityInstanceIdentifier(
								targetEnt.getName(), targetId);
						EntityInstance targetInst = targetIdent
								.getEntityInstance(session);
						targets.add(targetInst);
					}
					try {
						rel.setInstance(inst, targets);
					} catch (Exception ex) {
						// Only the message of the failure is kept, and the cause is not attached.
						throw new RelationshipSetException(rel.getName(), inst
								.getEntity().getName(), ex.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Set attributes in session entity instance.
	 * @param ruleInst
	 *            the entity instance
	 * @param assessInst
	 *            the assess entity instance
	 * @param valueErrors
	 *            list of errors related to value errors.
	 */
	private static void setAttributeValues(EntityInstance ruleInst,
			AssessEntityInstance assessInst, List<AssessValueError> valueErrors) {
		Map<String, Object> attrVals = assessInst.getAttributes();
		for (String attrId : attrVals.keySet()) {
			// An unknown attribute throws and stops the mapping. An invalid value is only
			// recorded, and mapping continues with the next attribute.
			Attribute attr = getAttribute(ruleInst, attrId);
			Object value = attrVals.get(attrId);
			try {
				attr.setValue(ruleInst, value);
			} catch (Exception ex) {
				// log a value error while continuing to process
				String reason = null;
				// Validation failures use the attribute's own message and type mismatches name the
				// expected value element. Anything else, or a null message, falls back to the
				// exception's message.
				if (ex instanceof ValidationException) {
					reason = attr.getUserValidationMessage(ruleInst);
				} else if (ex instanceof ClassCastException) {
					reason = "the value is of the wrong type. The value element type for this attribute must be unknown-val, uncertain-val or "
							+ AttributeValueXmlUtils.getTypeXmlElement(attr
									.getValueType());
				}
				if (reason == null) {
					reason = ex.getMessage();
				}
				// The rejected value is recorded exactly as it was supplied.
				valueErrors.add(new AssessValueError(assessInst.getIdentifier()
						.getEntityId(), assessInst.getIdentifier()
						.getInstanceId(), attrId, value, reason));
			}
		}
	}

	/**
	 * Get the session relationship for the given parameters.
	 * 
	 * @param session
	 *            the session to use
	 * @param entityId
	 *            the entity Id
	 * @param relationshipId
	 *            the relationship Id
	 * @return the relationship
	 */
	public static Relationship getRelationship(Session session,
			String entityId, String relationshipId) {
		Relationship rel = session.getRulebase().getRelationship(
				relationshipId, entityId);

		if (rel == null) {
			throw new UnknownRelationshipException(entityId, relationshipId);
		}
		return rel;
	}

	/**
	 * Get the session attribute for the given parameters.
	 * 
	 * @param attributeId
	 *            the attribute Id
	 * @param assessInst
	 *            the entity instance
	 * @param session
	 *            the session to use
	 * @return the attribute
	 */
	public static Attribute getAttribute(String attributeId,
			AssessEntityInstance assessInst, Session session) {
		// Throws UnknownEntityException or UnknownAttributeException rather than returning null.
		Entity ent = getEntity(session, assessInst.getIdentifier()
				.getEntityId());
		Attribute attr = ent.getAttribute(attributeId);
		if (attr == null) {
			throw new UnknownAttributeException(ent.getName(), attributeId);
		}
		return attr;
	}

	/**
	 * Get the session attribute for the given parameters.
	 * 
	 * @param inst
	 *            the entity instance
	 * @param attributeId
	 *            the attribute Id
	 * @return the attribute
	 */
	public static Attribute getAttribute(EntityInstance inst,
			String attributeId) {
		Attribute attr = inst.getEntity().getAttribute(attributeId);
		if (attr == null) {
			throw new UnknownAttributeException(inst.getEntity().getName(),
					attributeId);
		}
		return attr;
	}

	/**
	 * Get the rulebase entity for the given parameters.
	 * 
	 * @param session
	 *            the session to use
	 * @param entityId
	 *            the entity Id
	 * @return the rulebase entity
	 */
	public static Entity getEntity(Session session, String entityId) {
		Entity ent = session.getRulebase().getEntity(entityId);
		if (ent == null) {
			throw new UnknownEntityException(entityId);
		}
		return ent;
	}

	/**
	 * Create an entity instance for the given parameters.
	 * 
	 * @param session
	 *            the session to use
	 * @param parent
	 *            the parent, if any (an entity instance from the session)
	 * @param assessInst
	 *            the data, describing entity instance to be created
	 * @return the entity instance object
	 */
	public static EntityInstance createEntityInstance(Session session,
			EntityInstance parent, AssessEntityInstance assessInst) {
		EntityInstance inst;
		// The "global" entity id reuses the session's global instance, which is only renamed. The
		// parent argument is ignored in this case.
		if (assessInst.getIdentifier().getEntityId().equals("global")) {
			inst = session.getGlobalEntityInstance();
			inst.setName(assessInst.getIdentifier().getInstanceName());
		} else {
			// Every non-global instance must be created under a session parent.
			if (parent == null) {
				throw new IllegalArgumentException(
						"no parent entity instance specified");
			}
			Entity ent = getEntity(session, assessInst.getIdentifier()
					.getEntityId());
			try {
				inst = session.createEntityInstance(ent, parent);
				inst.setName(assessInst.getIdentifier().getInstanceName());
			} catch (Exception ex) {
				// Any creation or naming failure is rethrown with the entity id, instance name and
				// original cause.
				throw new EntityInstanceCreationException(assessInst
						.getIdentifier().getEntityId(), assessInst
						.getIdentifier().getInstanceName(), ex.getMessage(), ex);
			}
		}
		return inst;
	}
}
