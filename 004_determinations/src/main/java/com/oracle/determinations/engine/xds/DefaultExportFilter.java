package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

/**
 *
 *
 * Default filter implementation that exports all user-set attributes and relationships, identifying relationships and
 * attributes (if inferred entities) and all entity instances.
 */
public final class DefaultExportFilter implements SessionExportFilter
{
    // =========================================================================
    //
    // Public Static Fields
    //
    // =========================================================================
    /**
     * Instance of this filter.
     */
    public static final SessionExportFilter INSTANCE = new DefaultExportFilter();

    // =========================================================================
    //
    // Private Constructors
    //
    // =========================================================================

    /**
     * Creates a new export filter.
     *
     */
    private DefaultExportFilter ()
    {
    }

    // =========================================================================
    //
    // Instance Methods
    //
    // =========================================================================

    /** {@inheritDoc} */
    @Override
    public boolean accept ( final EntityInstance instance, final Attribute attr )
    {
        // Accept any user set attributes, but also if an inferred entity's identifying attribute.
        if ( attr.isUserSet( instance ) )
            return true;

        // Accept the identifying attribute of an inferred entity that has no identifying relationship.
        final Entity entity = attr.getEntity();
        // The identifying attribute is exported only for an inferred entity with no identifying
        // relationship. Otherwise only the user-set rule above applies.
        if ( entity.isInferred() && entity.getIdentifyingRelationship() == null && entity.getIdentifyingAttribute() ==
                                                                                  attr )
            return true;

        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean accept ( final EntityInstance instance, final Relationship rel )
    {
        // Export the variable if it is user-set, or is it is an inferred entity's identifying variable.
        if ( rel.isUserSet( instance ) )
            return true;

        // The entity is taken from the instance here, whereas the attribute overload uses the
        // attribute's own entity.
        final Entity entity = instance.getEntity();
        // The identifying relationship is exported even when no user set it, but only for inferred
        // entities.
        if ( entity.isInferred() && entity.getIdentifyingRelationship() == rel )
            return true;

        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean accept ( final EntityInstance instance, final Entity entity )
    {
        // Include all child entity definitions.
        return true;
    }
}
