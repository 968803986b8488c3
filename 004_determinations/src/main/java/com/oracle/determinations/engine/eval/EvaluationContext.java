/*
 * Holds a chain of scope bindings in which each link maps one scope id to one instance and points
 * to its parent. Lookups walk from the newest link outwards.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.EntityInstance;

/**
 * An evaluation context keeps track of which entity instances are mapped to various scope identifiers.
 * The class is immutable; each context links to its parent context.
 */
public final class EvaluationContext {

    public static final String GLOBAL_ENTITY_SCOPE_ID = "global0";

    public static boolean isGlobalScopeId(String scopeId) {
        return GLOBAL_ENTITY_SCOPE_ID.equals(scopeId);
    }

    private final EntityInstance m_ScopedInstance;
    private final EvaluationContext m_Parent;
    private final String m_ScopeId;

    public EvaluationContext(EvaluationContext parent, String scopeId, EntityInstance scopedInstance) {
        m_Parent = parent;
        m_ScopeId = scopeId;
        m_ScopedInstance = scopedInstance;
    }

    public EntityInstance getScopeInstance(String scopeId) {
        if (isGlobalScopeId(scopeId)) {
            // The global id is never searched for in the chain. It resolves through the session of
            // this link's own instance, so that instance must not be null here.
            return m_ScopedInstance.getSession().getGlobalEntityInstance();
        }
        EvaluationContext ctx = this;
        do {
            // The innermost matching link wins, so a child that binds the same id shadows its
            // parent's binding.
            if (scopeId.equals(ctx.m_ScopeId)) {
                return ctx.m_ScopedInstance;
            }
            ctx = ctx.m_Parent;
        } while (ctx != null);
        throw new IllegalStateException("Scope id " + scopeId + " does not exist in declared scope");
    }

    @Override
    public String toString() {
        return "[Context " + m_ScopeId + ' ' + m_Parent + ']';
    }

}
