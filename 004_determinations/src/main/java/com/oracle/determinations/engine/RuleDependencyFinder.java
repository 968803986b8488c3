/*
 * Walks a rule's expression tree and collects, in first-seen order, every attribute referenced and
 * every relationship followed. When a relationship is followed with hypothetical targets and is
 * not itself a containment relationship, the chain of containing relationships above its target
 * entity is collected as well. Results are read back as an unmodifiable view.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.ExpressionVisitor;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Utility class that finds objects used in an expression and stores them in a set.
 */
final class RuleDependencyFinder extends ExpressionVisitor
{
    /**
     * Insertion-ordered set: each object appears once, in the order first met.
     */
    private final Set<Object> usedObjects = new LinkedHashSet<Object>();

    public Set<Object> getUsedObjects()
    {
        return Collections.unmodifiableSet( usedObjects );
    }

    @Override
    public void visitExpression( Expression expr, Object arg )
    {
        if( expr instanceof ExpressionAttributeRef )
            addAttribute(((ExpressionAttributeRef)expr).getAttribute() );

        // Recurses into sub-expressions so that references at every depth are collected.
        expr.acceptChildren(this, arg);
    }

    private void addAttribute(Attribute attr){
        usedObjects.add(attr);
    }

    @Override
    public void enterRelationship( Relationship relationship, boolean hypotheticalTargets, Object arg ){
        // add returns false for a relationship already seen, so its containment chain is walked at
        // most once.
        if( usedObjects.add(relationship) ){
            if( hypotheticalTargets && !relationship.isContainmentRelationship() ){
                Relationship containmentRel = relationship.getTargetEntity().getContainingRelationship();
                // Climbs from the target entity's containing relationship to that relationship's
                // source entity's container, and so on, until an entity with no container is
                // reached.
                while( containmentRel != null ){
                    usedObjects.add(containmentRel);
                    containmentRel = containmentRel.getSourceEntity().getContainingRelationship();
                }
            }
        }
    }
}
