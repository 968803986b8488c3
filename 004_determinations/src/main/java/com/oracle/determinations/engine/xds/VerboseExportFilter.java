package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

/**
 * Implements an export filter which allows all attributes the be exported.
 * 
 * <p>
 * It always accepts the export of the attribute.
 * </p>
 */
public final class VerboseExportFilter implements SessionExportFilter {
  /**
   * Shareable singleton instance.
   */
  public static final SessionExportFilter INSTANCE = new VerboseExportFilter();

  /**
   * Only INSTANCE exists; the filter holds no state, so one shared instance serves every exporter.
   */
  private VerboseExportFilter() {
    // Singleton
  }

  /**
   * Always accepts all attributes.
   * 
   * @param   ei     the entity instance owning the value being exported
   * @param   attr   the attribute being exported
   */
  @Override
  public boolean accept(final EntityInstance ei, final Attribute attr) {
    // Accepting everything still exports no containment relationships, because the exporter skips
    // those regardless of the filter.
    return true;
  }

  /**
   * Always accepts all relationships.
   * 
   * @param   sourceEI     the entity instance owning the relationship
   * @param   rel          the relationship being exported
   */
  @Override
  public boolean accept(final EntityInstance sourceEI, final Relationship rel) {
    return true;
  }

  /**
   * Always accepts all entities.
   * 
   * @param   parentEI  the parent entity instance of the child
   * @param   childEnt  the child entity
   */
  @Override
  public boolean accept(final EntityInstance parentEI, final Entity childEnt) {
    return true;
  }
}
