/*
 * Holds a chain of entity scopes. start seeds it with the global entity under "global0" and a
 * first scope. add returns a new context whose scope points back to the old chain. selectScope
 * searches from the newest scope outward and switches the current entity while keeping the full
 * chain.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;

final class EntityContext implements Serializable {

  private static final long serialVersionUID = -8984113293130113439L;
  private Entity current;
  private Scope top;
  
  private static class Scope implements Serializable {
    
    private final Entity entity;
    private final String scopeId;
    private final Scope parent;
    
    public Scope(Entity entity, String scopeId, Scope parent) {
      this.entity = entity;
      this.scopeId = scopeId;
      this.parent = parent;
    }
    
  }
  
  private EntityContext(Entity entity, Scope top) {
    this.current = entity;
    this.top = top;
  }
  
  static EntityContext start(Entity globalEntity, Entity entity, String scopeId) {
    Scope globalScope = new Scope(globalEntity, "global0", null);
    Scope retScope = new Scope(entity, scopeId, globalScope);
    return new EntityContext(entity, retScope);
  }
  
  EntityContext add(Entity entity, String scopeId) {
    Scope newScope = new Scope(entity, scopeId, top);
    return new EntityContext(entity, newScope);
  }
  
  EntityContext selectScope(String scopeId) {
    // The first match from the top wins, so an inner scope shadows an outer one with the same id.
    // Null means no scope matched.
    for (Scope scope = top; scope != null; scope = scope.parent) {
      if (scope.scopeId != null && scope.scopeId.equals(scopeId)) {
        return new EntityContext(scope.entity, top);
      }
    }
    return null;
  }
  
  Entity currentEntity() {
    return current;
  }

}
