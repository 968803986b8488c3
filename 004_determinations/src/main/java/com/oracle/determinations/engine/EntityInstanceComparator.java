package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Function object compares two entity instances and determines their order.
 */
final class EntityInstanceComparator implements Comparator<EntityInstance>, Serializable {

	private static final long serialVersionUID = -3311880019583091497L;

	/**
	 * Identifier compared against when one of the instances is null.
	 */
	private final int m_Target;

	public EntityInstanceComparator(int identifier) {
		m_Target = identifier;
	}

    /**
     * @see java.util.Comparator#compare(Object, Object)
     */
    @Override
    public int compare(EntityInstance e1,EntityInstance e2) {
    	// A null side stands for an instance with identifier m_Target and is compared on
    	// identifier alone, ignoring the entity name.
    	if (e1 == null) return m_Target - e2.getIdentifier();
    	if (e2 == null) return e1.getIdentifier() - m_Target;

		if (e1 == e2) {
			return 0;
		}

		Entity n1 = e1.getEntity();
		Entity n2 = e2.getEntity();

		if (n1 != n2) {
			// Instances of different entities order by entity name first, then by identifier.
			return n1.getName().compareTo(n2.getName());
		}

		return e1.getIdentifier() - e2.getIdentifier();
    }
}
