package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * Restricts a user-set enumerated attribute to the values reachable, in the enumeration hierarchy,
 * from the value of its source attribute. doFilter resets any value outside that set.
 */
final class EnumFilter
{
  private final Attribute srcAttr;
  private final Attribute filteredAttr;
  private final List<Entity> entityChain; // The chain of entity types to relate the source attribute to the filtered attribute.
                              // May be null if the same entity.
  private final List<EnumFilter> childFilters = new ArrayList<EnumFilter>();
  /**
   * Keyed by the raw source value. Each entry holds the raw target values allowed under it.
   */
  private final HashMap<Object, HashSet<Object> > allowableValues;

  EnumFilter(Attribute filteredAttr) {
    // Set up the various info we need to check the different objects
    this.filteredAttr = filteredAttr;
    srcAttr = filteredAttr.getEnumFilterAttribute();

    // Note the source attr might be further up the tree, if so, create an inverse chain.
    if (srcAttr.getEntity() != this.filteredAttr.getEntity()) {
      Stack<Entity> ancestryStack = new Stack<Entity>();
      Entity ent = this.filteredAttr.getEntity();
      // Climb from the filtered entity, pushing each entity below the source entity. The walk
      // stops at the global entity if the source entity is never met.
      while (!ent.isGlobal()) {
        if (ent == srcAttr.getEntity())
          break;
        ancestryStack.push(ent);
        ent = ent.getParentEntity();
      }

      // The loop can also end at the global entity. That still passes when the source attribute
      // lives on the global entity itself.
      if (ent == srcAttr.getEntity()) {
        entityChain = new ArrayList<Entity>(ancestryStack.size());
        while (!ancestryStack.empty()) { // Turn the stack into a list of entities
          // Popping reverses the order, so the chain runs from just below the source entity down
          // to the filtered entity. doFilter descends in that same order.
          entityChain.add(ancestryStack.pop());
        }
      } else { // The source entity is not an ancestor of the filtered source entity.
        throw new IllegalArgumentException("Invalid filter for attribute '"
                        + filteredAttr.getName()
                        + "'. The source attribute is not in a parent entity");
      }
    } else {
      entityChain = null;
    }

    // Create a combined enum of possible values
    AttributeEnumeration srcEnum = filteredAttr.getEnumFilterAttribute().getEnumeration();
    AttributeEnumeration targetEnum = filteredAttr.getEnumeration();

    // For each source enum value, we need to expand it out to build up a list of target values
    allowableValues = new HashMap<Object, HashSet<Object> >(srcEnum.getValues().size());
    for (EnumValue srcEv : srcEnum.getValues()) {

      HashSet<EnumValue> parentVals = new HashSet<EnumValue>();
      parentVals.add(srcEv);
      // Now go down the chain of nodes until we reach the target node type
      AttributeEnumeration e = srcEnum;
      HashSet<EnumValue> childVals = null;
      // At least one level is always descended, so the target enumeration must be a descendant of
      // the source enumeration.
      do {
        e = e.getChildEnumeration();

        childVals = new HashSet<EnumValue>();
        // Each level replaces the set with the union of all children, and duplicates collapse. For
        // example, A with children A1 {x,y} and A2 {y,z} gives {x,y,z}.
        for (EnumValue pv : parentVals) {
            childVals.addAll(pv.getChildValues());
        }

        parentVals = childVals;
      } while (e != targetEnum);

      HashSet<Object> vals = new HashSet<Object>(childVals.size());
          for (EnumValue childVal : childVals) {
             vals.add(childVal.getValue());
          }
          allowableValues.put(srcEv.getValue(), vals);
    }
  }

  public List<EnumFilter> getChildFilters() {
      return childFilters;
  }

  void addChildFilter(EnumFilter filter) {
      childFilters.add(filter);
  }

  public Attribute getSourceAttribute() { return srcAttr; }

  public Attribute getFilteredAttribute() { return filteredAttr; }

  /**
   * Returns true if any target value was reset.
   */
  boolean doFilter(Session session) {
    boolean changed = false;

      // We need to iterate over each instance of the source attribute and see that
      // any relevant filtered attributes are from a valid value.

      List<EntityInstance> entityInstances = session.getEntityInstances(srcAttr.getEntity());
      for (EntityInstance inst : entityInstances) {

        // Work out the target instances for the filtered attribute
        List<EntityInstance> targetInsts = new ArrayList<EntityInstance>();
        targetInsts.add(inst);
        // Expand from the source instance down the chain, one entity level at a time. With no
        // chain, the only target is the source instance itself.
        if (entityChain != null) {
          for (Entity ent : entityChain) {
              List<EntityInstance> childInsts = new ArrayList<EntityInstance>();
              for (EntityInstance parentInst : targetInsts) {
                  childInsts.addAll(parentInst.getChildren(ent));
              }
              targetInsts = childInsts;
          }
        }

        Object srcVal = srcAttr.getValue(inst);

        if (srcVal instanceof TemporalValue)
          throw new IllegalArgumentException("Temporal values can not be used to filter " +
            "attribute enumerations");

        // An unknown or unmapped source value leaves allowableVals null. In that case every known,
        // user-set target value below it is reset.
        HashSet<Object> allowableVals = srcVal != null ? allowableValues.get(srcVal) : null;

        for (EntityInstance targetInst : targetInsts) {
            // Values not set by the user are never reset here.
            if (!filteredAttr.isUserSet(targetInst))
                continue;
            Object targetVal = filteredAttr.getValue(targetInst);
            if (targetVal == null || targetVal == Uncertain.INSTANCE)
                continue;

          // Valid if the target value is in the allowableVals list
          boolean valid = allowableVals != null;
          if (valid) {
              if (targetVal instanceof TemporalValue) {
                  TemporalValue tv = (TemporalValue) targetVal;
                        // Need all values for this attribute
              for (int i=0; i< tv.size(); ++i) {
                  Object v = tv.getValue(i);
                  // Unknown and uncertain periods are skipped. A single disallowed period
                  // invalidates the whole temporal value.
                  if (v != null && v != Uncertain.INSTANCE) {
                      if (!allowableVals.contains(v)) {
                          valid = false;
                          break;
                      }
                  }
              }
              } else {
                  valid = allowableVals.contains(targetVal);
              }
          }

          // Need to reset the value
          if (!valid) {
            // The value is cleared before the event fires. The event carries the previous value
            // (targetVal) and the source instance that caused the reset.
            targetInst.setNonBooleanValue(filteredAttr, null, true);
            changed = true;
            session.fireAttributeValueResetEvent(targetInst, filteredAttr, targetVal,
                                srcAttr, inst);
          }
        }

      }

    return changed;
  }
}
