package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

/**
 *
 *
 * Filter to determine which rulebase elements are exported to XDS.
 */
public interface SessionExportFilter
{
    // =========================================================================
    //
    // Public Instance Methods
    //
    // =========================================================================

    /**
     * Return true if a given entity instance's attribute values should be exported. Note that a return value of false
     * does not mean that the attribute is not included in the XDS, since any attribute's value could be calculated as
     * an indirect result of other variables also being outputted. This method must be pure, i.e. must return the same
     * result every time it is invoked with the same arguments.
     *
     * @param instance the entity instance that the value belongs to
     * @param attr the attribute
     * @return true if this variable should be included
     */
    boolean accept ( EntityInstance instance, Attribute attr );

    /**
     * Return true if a given entity instance's relationship instances should be exported. Note that a return value of
     * false does not mean that the relationship is not included in the XDS, since any relationship could be calculated
     * as an indirect result of other variables also being outputted. This method must be pure, i.e. must return the
     * same result every time it is invoked with the same arguments.
     *
     * @param instance the entity instance that the relationship instances are linked from
     * @param rel the relationship
     * @return true if this relationship's instances should be included
     */
    boolean accept ( EntityInstance instance, Relationship rel );


    /**
     * Return true if child entity instances related via relationship defined on the given parent entity instance should be exported. Note that a return
     * value of false does not mean that the child entity instances will not be included in the XDS, since the child
     * entities could indirectly have some of their variable's values outputted. This method must be pure, i.e. must
     * return the same result every time it is invoked with the same arguments.
     *
     * @param parentEI parent entity instance
     * @param childEnt entity that must be linked directly from the parent to be accepted
     * @return true, if entity instances linked directly from the instance should be included
     */
    boolean accept ( EntityInstance parentEI, Entity childEnt );
}
