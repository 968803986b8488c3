package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.ScreenException;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;

public final class RuleSessionUtils
{
    private RuleSessionUtils()
    {
        // Nothing, utility class
    }
    
    /**
     * Resolve the entity instance that will be used to evaluate the 
     * attribute.
     * 
     * @param baseContext The base entity instance   
     * @param attr The attribute whose evaluation context is to be resolved.
     * @return The instance of attr's containing entity ascendent from
     *         baseContext.  If baseContext is not a descendent context
     *         of attr's containing entity it returns null.
     */
    public static EntityInstance getEvaluationContext(EntityInstance baseContext,
                                                      Attribute      attr)
    {
        return getEvaluationContext(baseContext, attr.getEntity());
    }

    /**
     * Resolve the entity instance of the target entity that will be used
     * for evaluation.
     * 
     * @param baseContext The base entity instance   
     * @param target The entity whose evaluation context is to be resolved.
     * @return The instance of the target entity ascendent from
     *         baseContext.  If baseContext is not a descendent context
     *         of the target entity it returns null.
     */
    public static EntityInstance getEvaluationContext(EntityInstance baseContext,
                                                      Entity         target)
    {
        // baseContext must not be null. Entities are matched by name, so two Entity objects with
        // the same name count as the same entity.
        Entity         ent         = baseContext.getEntity();
        EntityInstance evalContext = baseContext;

        // While we haven't reached the global entity, and the entity in
        // the base context is not the entity containing the target
        // attribute, keep going up the hierarchy:
        while(!ent.isGlobal() && !ent.getName().equals(target.getName()))
        {
            // Relies on every non-global instance having a containing instance to climb to.
            evalContext = evalContext.getContainingEntityInstance();
            ent = evalContext.getEntity();
        }

        // If the base context is a child of the attribute's entity, 
        // return the attribute's entity (the base context in this case). 
        // Otherwise return null:
        return ent.getName().equals(target.getName()) ? evalContext : null;
    }

	/**
	 * Returns null both for an unknown value and when context is not a descendant of the
	 * attribute's entity, so callers cannot tell these apart.
	 */
	public static Object evaluateAttribute(EntityInstance context, Attribute attr)
	{
		EntityInstance evalContext = getEvaluationContext(context, attr);
		if(evalContext != null)
			return attr.getValue(evalContext);
		return null;
	}
	
    public static InterviewInstanceIdentifier getEvaluationContextIdentifier(InterviewControl ctrl, Object attrOrRel)
    {
        // Anything that is not an Attribute is cast to Relationship, so other types throw
        // ClassCastException. A relationship is resolved from its source entity.
        Entity targetEnt = attrOrRel instanceof Attribute ? 
                        ((Attribute)attrOrRel).getEntity() : 
                        ((Relationship)attrOrRel).getSourceEntity();
        
        return getEvaluationContextIdentifier(ctrl, targetEnt);
    }

    /**
     * Resolution order: the global entity, then the control's own context, then a walk up from the
     * control's instance, then the nearest EntityCollectInterviewControl ancestor, then any
     * ancestor whose context names the entity. Throws ScreenException if none match.
     */
    public static InterviewInstanceIdentifier getEvaluationContextIdentifier(InterviewControl ctrl, Entity targetEnt)
    {
        if(targetEnt.isGlobal())
            return InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
        
        // Matched by entity id alone, without looking up the instance in the session.
        if(ctrl.getContext().getEntityId().equals(targetEnt.getName()))
            return ctrl.getContext();
        
        // May be null. In that case resolution falls through to the ancestor containers.
        EntityInstance baseContext = ctrl.getContext().findEntityInstance(ctrl.getInterviewSession());
        if(baseContext != null)
        {
            EntityInstance inst = getEvaluationContext(baseContext, targetEnt);
            if(inst != null)
                return new InterviewInstanceIdentifier(inst);
        }
        
        // Check for the context in the parent
        InterviewControlContainer container = ctrl.getParent();
        
        // The first EntityCollectInterviewControl could be some distance above us, we are lucky enough,
        // however, that the code for evaluating the context should be the same at each level
        while((container != null) && !(container instanceof EntityCollectInterviewControl))
            container = container instanceof InterviewControl ? ((InterviewControl)container).getParent() : null;
            
        // The recursive call either returns or throws. The multi-instance search below therefore
        // runs only when there is no EntityCollectInterviewControl ancestor at all.
        if(container != null)
            return getEvaluationContextIdentifier((EntityCollectInterviewControl) container, targetEnt);
        
        // We couldn't resolve it in any old EntityCollectInterviewControl containers directly, However we could have
        // a multi instance container as a container which has the context for us, so try those
        container = ctrl.getParent();
        while(container != null)
        {
            if(container.getContext().getEntityId().equals(targetEnt.getName()))
                return container.getContext();

            container = container instanceof InterviewControl ? ((InterviewControl)container).getParent() : null;
        } 
        
        throw new ScreenException("Can not determine entity instance for expression");
    }

    /**
     * Returns the instance of the first ancestor whose context resolves in the session. The
     * control's own context is never checked. Throws ScreenException if no ancestor resolves.
     */
    public static EntityInstance getSubstitutionContext(InterviewControl ctrl)
    {
        InterviewSession session = ctrl.getInterviewSession();
        
        InterviewControlContainer container = ctrl.getParent();
        
        // Check for the context in the parent
        while(container != null)
        {
            // Can resolve to either multi instance container or entity container..
            EntityInstance inst = container.getContext().findEntityInstance(session);
            if(inst != null)
                return inst;
            
            container = container instanceof InterviewControl ? ((InterviewControl)container).getParent() : null;
        } 
        
        throw new ScreenException("Can not not determine substitution context for control: " + ctrl.getId());
    }
}
