/*
 * Visits a rule's expressions and registers the rule with every attribute and relationship they
 * reference, so those objects know which rules to dirty when they change. Outside any scope, each
 * registration carries the path of reversed relationships leading from the referenced object back
 * to the rule's own instance. Inside a scope, or for a rule on the global entity, the rule is
 * registered to be dirtied in all instances.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.ExpressionVisitor;

import java.util.ArrayList;
import java.util.List;

final class RuleDirtyTreeBuilder extends ExpressionVisitor
{
    private final AbstractRule m_Rule;
    private final List<Relationship> m_CurrentContext = new ArrayList<Relationship>();
    /**
     * Scope nesting depth; any value above zero selects the dirty-all registration. Rules on the
     * global entity start at 1, so they never use a path.
     */
    private int m_ScopeRefDepth = 0;

    public RuleDirtyTreeBuilder( AbstractRule rule ){
        m_Rule = rule;
        if( rule.getEntity().isGlobal() ){
            m_ScopeRefDepth++;
        }
    }

    @Override
    public void visitExpression( Expression expr, Object arg ){
        if( expr instanceof ExpressionAttributeRef ){
            Attribute attr = ((ExpressionAttributeRef)expr).getAttribute();
            if( m_ScopeRefDepth > 0 ){
                attr.addDirtyAllRule( m_Rule );
            }
            else {
                attr.addDirtyRule(m_Rule, m_CurrentContext);
            }
        }
        super.visitExpression(expr, arg);
    }

    @Override
    public void enterRelationship( Relationship relationship, boolean hypotheticalTargets, Object arg ){
        if( m_ScopeRefDepth > 0 ){
            relationship.addDirtyAllRule( m_Rule );
        }
        else {
            relationship.addDirtyRule(m_Rule, m_CurrentContext);
        }
        if( m_ScopeRefDepth == 0 ) {
            Relationship revRelationship = relationship.getSymmetricRelationship();
            // Prepends the reverse relationship. For a rule on A following A to B and then B to C,
            // an attribute of C is registered with the path C to B, then B to A, which leads back
            // to A.
            m_CurrentContext.add( 0, revRelationship );
        }
    }

    @Override
    public void leaveRelationship( Relationship relationship, Object arg ){
        // Pops the front entry pushed by the matching enterRelationship, restoring the path seen
        // by the enclosing expression.
        if( m_ScopeRefDepth == 0 ) {
            int idx = 0;
            m_CurrentContext.remove(idx);
        }
    }

    @Override
    public void enterScope( Object arg ){
        m_ScopeRefDepth++;
    }

    @Override
    public void leaveScope( Object arg ){
        m_ScopeRefDepth--;
    }
}
