package com.oracle.determinations.engine;

import java.util.Arrays;
import java.util.List;

/** Internal. Base class for all attribute rules.
 *
 */

abstract class AbstractAttributeRule extends AbstractRule {

    /**
     * Internal. The attribute concluded by the rule.
     */
    protected Attribute m_Attribute;

    /**
     * Internal. Whether this rule came from a heuristic.
     */
    protected boolean m_Heuristic;

    /**
     * Internal. Creates a new attribute rule based on the specified attribute object. To be called by subclasses.
     *
     * @param attr the concluded attribute
     */
    protected AbstractAttributeRule(Attribute attr) {
        // The rule is placed in the entity that owns the concluded attribute.
        super(attr.getEntity());
        m_Attribute = attr;
    }

    /**
     * Internal. Returns the attribute object associated with this rule.
     *
     * @return The attribute object.
     */
    protected Attribute getConcludingAttribute() {
        return m_Attribute;
    }

    /**
     * Internal.
     */
    @Override
    public List<Object> getProvedObjects() {
        // The concluded attribute is the only proved object. Arrays.asList gives a fixed-size
        // list, so callers cannot add to it.
        return Arrays.<Object>asList(m_Attribute);
    }

    /**
     * Internal
     */
    protected void setHeuristicRule(boolean heuristic) {
        m_Heuristic = heuristic;
    }

    /**
     * Internal
     */
    @Override
    public boolean isHeuristicRule() {
        // This is false unless setHeuristicRule(true) has been called.
        return m_Heuristic;
    }

}
