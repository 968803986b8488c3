package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.ExpressionVisitor;
import com.oracle.determinations.engine.eval.RelationshipTarget;
import com.oracle.determinations.engine.eval.Relevance;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Internal rule is used to handle reverse relationship inference */
public class RelationshipReverseRule extends AbstractRule {

	/** Returns TRUE if RelationshipReverseRule would be appropriate for this relationship */
	static boolean shouldInferReverseRelationship(Relationship rel)
	{
		// i.e. when setting relationship from Boy to GrandParent we don't need to infer (because it can only ever be false)
		if (!rel.isPrimaryDirection())
			return false;
		// Containment relationships are rejected before the associative check, so they never get a
		// reverse rule, whatever proves them.
		if (rel.isContainmentRelationship())
			return false;
		// Because of the 'from' association is a single-source relationship we know immediately that only the selected
		// instance is associated with the 'to' association
		if (rel.getProvingRule() instanceof AssociativeEntityInstanceRule)
			return true;
		// Inferred relationships get no reverse rule unless an AssociativeEntityInstanceRule
		// proves them, which the check above has already handled.
		if (rel.isInferred())
			return false;
		return true;
	}

	private Relationship m_ReverseRelationship;

	
	/**
	 * The rule belongs to the rulebase's global entity rather than to either end; think() walks
	 * every instance of both ends itself.
	 */
	public RelationshipReverseRule(Relationship revRel)
	{
		super(revRel.getSourceEntity().getRulebase().getGlobalEntity());
		m_ReverseRelationship = revRel;
	}

	public Relationship getConcludingRelationship() { return m_ReverseRelationship; }

	public List<Object> getProvedObjects() {
		return Arrays.asList((Object)m_ReverseRelationship);
	}

	@Override
	protected void think(EntityInstance instance)
	{
		Session session = instance.getSession();
		Relationship fwdRel = m_ReverseRelationship.getSymmetricRelationship();
		// Precompute (using forward relationship)
		//   - the list of instances that set this relationship
		boolean sourceAllKnown = session.isEntityCollected(fwdRel.getSourceEntity());
		
		// We need one byte[] array for each possible target (or Java null if no known targets)
		byte[][] sourcesForTarget = new byte[session.getMaximumEntityInstanceId(fwdRel.getTargetEntity()) + 1][];
		// Need to keep a flag for whether each target instance is known to be singly-targeted
		boolean[] hasSource = new boolean[session.getMaximumEntityInstanceId(fwdRel.getTargetEntity()) + 1];
		for (EntityInstance sourceInst : session.getEntityInstances(fwdRel.getSourceEntity()))
		{
			EntityInstanceCollection relInst = sourceInst.getRelationshipValue(fwdRel);
			// Anything other than Boolean.TRUE, including a null value, means this source may
			// still gain targets, so the reverse sets cannot be complete.
			if (relInst == null || relInst.isComplete() != Boolean.TRUE)
				sourceAllKnown = false;
			if (relInst == null)
				continue;

			for (EntityInstance targetInst : relInst.trueTargets())
			{
				byte[] sources = sourcesForTarget[targetInst.getIdentifier()];
				if (sources == null)
				{
					// A source array is allocated only for targets that at least one source
					// actually reaches.
					sources = new byte[session.getMaximumEntityInstanceId(fwdRel.getSourceEntity()) + 1];
					sourcesForTarget[targetInst.getIdentifier()] = sources;
				}
				sources[sourceInst.getIdentifier()] = EntityInstanceSet.isTargetToEnum(Boolean.TRUE);
				// The flag is tested before it is set, so the first source for a target passes and
				// the second one throws.
				if (fwdRel.isSingleSource() && hasSource[targetInst.getIdentifier()])
				{
					throw new IllegalArgumentException(MessageFormat.format("Multiple entity instances are targetting entity instance ''{1}'' via the single-source relationship ''{0}''", fwdRel.getText(), targetInst.getDescription()));
				}
				hasSource[targetInst.getIdentifier()] = true;
			}
		}
		for (EntityInstance targetInst : session.getEntityInstances(fwdRel.getTargetEntity()))
		{
			byte[] sources = sourcesForTarget[targetInst.getIdentifier()];
			// Completeness is TRUE only if the source entity is collected and every source's value
			// is definitely complete; otherwise it is null.
			Object isComplete = sourceAllKnown ? Boolean.TRUE : null;
			// Also reach a complete conclusion if this is a single-source relationship and we've been given
			//  a known value
			if (fwdRel.isSingleSource() && hasSource[targetInst.getIdentifier()])
				isComplete = Boolean.TRUE;
			EntityInstanceSet relInstSet = new EntityInstanceSet(session, fwdRel.getSourceEntity(), sources, isComplete);
			// The value is written only when it differs from the current one.
			if (!relInstSet.isEquivalent(targetInst.getRelationshipValue(m_ReverseRelationship)))
				targetInst.setRelationship(m_ReverseRelationship, relInstSet);
		}
		// This runs once, after every target instance has been updated.
		session.processDirtyRelationship(m_ReverseRelationship);
	}


	public void backwardChain(EntityInstance instance, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		throw new IllegalStateException("This rule does not prove any attribute");		
	}

	@Override
	public void backwardChainRelationship(EntityInstance instance, Relationship relationship, BackwardChainReporter reporter, Relevance ruleRelevance)
	{
		if (relationship != m_ReverseRelationship)
			throw new IllegalArgumentException("This relationship is not proved via this rule");
		List<EntityInstance> sources;
		// With a single-target relationship already known to have exactly one target, only that
		// source is chained; otherwise every possible target is.
		if (m_ReverseRelationship.isSingleTarget() && m_ReverseRelationship.isKnown(instance) && m_ReverseRelationship.getAllTargets(instance).size() == 1)
			sources = m_ReverseRelationship.getKnownTargets(instance);
		else
		{
			sources = new ArrayList<EntityInstance>();
			List<RelationshipTarget> possibleTargets = m_ReverseRelationship.getPossibleTargets(instance, false);
			for (int i = 0, possibleTargetsSize = possibleTargets.size(); i < possibleTargetsSize; i++)
    {
	    RelationshipTarget oRelTarget = possibleTargets.get(i);
	    sources.add(oRelTarget.instance);
    }
		}
		// The target entity's containment is chained before the forward relationship of each
		// source.
		m_ReverseRelationship.getTargetEntity().backwardChainContainment(instance.getSession(), reporter, ruleRelevance);
		Relationship forwardRel = m_ReverseRelationship.getSymmetricRelationship();
		for (EntityInstance source : sources)
		{
			boolean isSilent = forwardRel.isSilentByDefault(source);
			boolean isInvisible = forwardRel.isInvisibleByDefault(source);
			forwardRel.backwardChainInternal(source, reporter, isSilent, isInvisible, ruleRelevance, null);
		}
	}

	@Override
	public void visitExpressions(ExpressionVisitor visitor, Object arg)
	{
		ArrayList<Relationship> poRelationships = new ArrayList<Relationship>();
		poRelationships.add(m_ReverseRelationship.getSymmetricRelationship());
		Entity poEntity = m_ReverseRelationship.getTargetEntity();
		// The forward relationship comes first, then each containing relationship up to the global
		// entity. Leaving runs in reverse, so the calls nest: entering fwd, c1, c2 is matched by
		// leaving c2, c1, fwd.
		while (!poEntity.isGlobal())
		{
			poRelationships.add(poEntity.getContainingRelationship());
			poEntity = poEntity.getParentEntity();
		}
		for (int i = 0; i < poRelationships.size(); i++)
			visitor.enterRelationship(poRelationships.get(i), true, arg);
		for (int i = poRelationships.size() - 1; i >= 0; i--)
			visitor.leaveRelationship(poRelationships.get(i), arg);
	}
}
