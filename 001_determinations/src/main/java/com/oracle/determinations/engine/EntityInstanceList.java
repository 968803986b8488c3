/*
 * Holds an ordered array of true targets with a completeness marker and a closed flag, and answers
 * membership three-valued. The with methods never change the receiver: they return it when nothing
 * would change, else a new list carrying the same completeness and closedness. Callers can then
 * use identity or isEquivalent to skip redundant updates. Instances are compared by identity in
 * lookups.
 */
package com.oracle.determinations.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of entity instances, the value kept for containment relationships and for
 * relationships concluded by instance rules.
 *
 * <p>
 * Every listed instance is a true target. The completeness says whether the list holds all of
 * them: {@link Boolean#TRUE}, null (unknown) or {@link Uncertain#INSTANCE}. A list is also
 * <em>closed</em> unless it was built with {@link #OTHER_TARGETS_POSSIBLE}: instances of the
 * target entity that exist and are not listed are then known not to be targets (the children of
 * another parent, say), while an open list leaves them possible.
 */
public class EntityInstanceList implements EntityInstanceCollection {

    /**
     * Completeness for a list whose unknown conditions may still make other existing instances
     * targets. The list reads as incomplete (null) and is not closed.
     */
    public static final Object OTHER_TARGETS_POSSIBLE = new Object();

    /**
     * The value of an expression that cannot pick its targets: no targets, uncertain completeness.
     */
    public static final EntityInstanceList UNCERTAIN_VALUE = new EntityInstanceList(new EntityInstance[0], Uncertain.INSTANCE);

    /**
     * The array constructor keeps the caller's array as it is; the with methods always build new
     * arrays.
     */
    private final EntityInstance[] m_Targets;

    /**
     * Only TRUE, null or Uncertain.INSTANCE; OTHER_TARGETS_POSSIBLE is stored as null with
     * m_Closed false.
     */
    private final Object m_Completeness;

    private final boolean m_Closed;

    /**
     * Creates a complete list with a single target.
     * @param target the only target
     */
    public EntityInstanceList(EntityInstance target) {
        this(new EntityInstance[] {target}, Boolean.TRUE);
    }

    /**
     * @param targets the targets in order, kept as given
     * @param completeness {@link Boolean#TRUE}, null, {@link Uncertain#INSTANCE} or
     *            {@link #OTHER_TARGETS_POSSIBLE}
     */
    public EntityInstanceList(EntityInstance[] targets, Object completeness) {
        // Checked by identity, so Boolean.FALSE or any other Boolean object is refused.
        if (completeness != Boolean.TRUE && completeness != null && completeness != Uncertain.INSTANCE
                && completeness != OTHER_TARGETS_POSSIBLE) {
            throw new IllegalArgumentException("completeness can only be true, unknown, uncertain or other targets possible");
        }
        this.m_Targets = targets;
        this.m_Closed = completeness != OTHER_TARGETS_POSSIBLE;
        // E.g. OTHER_TARGETS_POSSIBLE gives null and not closed, while Uncertain gives Uncertain
        // and closed.
        this.m_Completeness = this.m_Closed ? completeness : null;
    }

    /**
     * @param targets the targets in order
     * @param completeness as for {@link #EntityInstanceList(EntityInstance[], Object)}
     */
    public EntityInstanceList(List<EntityInstance> targets, Object completeness) {
        // toArray builds a new array, so later changes to the list do not reach this value.
        this(targets.toArray(new EntityInstance[targets.size()]), completeness);
    }

    /**
     * Skips the check and the OTHER_TARGETS_POSSIBLE mapping, as its arguments come from an
     * existing list.
     */
    private EntityInstanceList(EntityInstance[] targets, Object completeness, boolean closed) {
        this.m_Targets = targets;
        this.m_Completeness = completeness;
        this.m_Closed = closed;
    }

    @Override
    public Iterable<EntityInstance> trueTargets() {
        // A read-only view over the array.
        return Collections.unmodifiableList(Arrays.asList(this.m_Targets));
    }

    @Override
    public Object isComplete() {
        return this.m_Completeness;
    }

    /**
     * @return true unless instances outside the list may still be targets
     */
    public boolean isClosed() {
        return this.m_Closed;
    }

    @Override
    public Object isTarget(EntityInstance target) {
        // A listed instance is a target whatever the completeness.
        if (indexOf(target) >= 0) {
            return Boolean.TRUE;
        }
        // Checked before closedness, so a closed uncertain list answers Uncertain for unlisted
        // instances. A closed list of unknown completeness answers FALSE, and an open one null.
        if (this.m_Completeness == Uncertain.INSTANCE) {
            return Uncertain.INSTANCE;
        }
        // A listed target is the only kind a closed or complete list has; an open one cannot say.
        return (this.m_Closed || this.m_Completeness == Boolean.TRUE) ? Boolean.FALSE : null;
    }

    /**
     * Returns this list when the target is already listed; otherwise a copy with the target
     * appended.
     */
    public EntityInstanceList withTarget(EntityInstance target) {
        if (indexOf(target) >= 0) {
            return this;
        }
        // Adding a target keeps the completeness, so an unknown list does not become complete.
        EntityInstance[] targets = Arrays.copyOf(this.m_Targets, this.m_Targets.length + 1);
        targets[this.m_Targets.length] = target;
        return new EntityInstanceList(targets, this.m_Completeness, this.m_Closed);
    }

    /**
     * Returns this list when the target is not listed; otherwise a copy without it.
     */
    @Override
    public EntityInstanceList withoutTarget(EntityInstance target) {
        int idx = indexOf(target);
        if (idx < 0) {
            return this;
        }
        EntityInstance[] targets = new EntityInstance[this.m_Targets.length - 1];
        System.arraycopy(this.m_Targets, 0, targets, 0, idx);
        // E.g. removing index 1 of [a, b, c] copies [a] and then [c].
        System.arraycopy(this.m_Targets, idx + 1, targets, idx, targets.length - idx);
        return new EntityInstanceList(targets, this.m_Completeness, this.m_Closed);
    }

    /**
     * Returns this list when its completeness already matches; otherwise a copy that is complete
     * (TRUE) or of unknown completeness.
     */
    public EntityInstanceList withContainmentComplete(boolean complete) {
        // An Uncertain list never matches TRUE or null, so it always gets a copy; closedness is
        // kept.
        Object completeness = complete ? Boolean.TRUE : null;
        if (completeness == this.m_Completeness) {
            return this;
        }
        return new EntityInstanceList(this.m_Targets, completeness, this.m_Closed);
    }

    /**
     * Lists are equivalent when completeness and closedness are the same and they hold the same
     * instances in the same order. Collections of other types never match.
     */
    @Override
    public boolean isEquivalent(EntityInstanceCollection other) {
        if (!(other instanceof EntityInstanceList)) {
            return false;
        }
        EntityInstanceList otherList = (EntityInstanceList) other;
        // Completeness is compared by identity, which holds because only the three markers are
        // stored; Arrays.equals compares instances with equals.
        return this.m_Completeness == otherList.m_Completeness && this.m_Closed == otherList.m_Closed
                && Arrays.equals(this.m_Targets, otherList.m_Targets);
    }

    private int indexOf(EntityInstance target) {
        for (int idx = 0; idx < this.m_Targets.length; idx++) {
            // Linear scan by identity.
            if (this.m_Targets[idx] == target) {
                return idx;
            }
        }
        return -1;
    }
}
