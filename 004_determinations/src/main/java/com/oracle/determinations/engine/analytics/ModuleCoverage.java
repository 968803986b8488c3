/*
 * Groups MarkerCoverage tallies by marker id for a single module, which is named by its unique
 * name. reportCoverage adds each value in a set to the tally for that marker and creates the tally
 * on first use. merge combines several modules marker by marker through MarkerCoverage.merge.
 * write and read serialize the name, then a marker count, then each marker.
 */
package com.oracle.determinations.engine.analytics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ModuleCoverage {

  private final Map<String, MarkerCoverage> m_Expressions = new HashMap<String, MarkerCoverage>();
  private final String m_ModuleUniqueName;

  public ModuleCoverage(String moduleUniqueName) {
		m_ModuleUniqueName = moduleUniqueName;
	}

  public String getModuleUniqueName() {
		return m_ModuleUniqueName;
	}

	/**
	 * Returns null when nothing has been reported for the marker.
	 */
	public MarkerCoverage getCoverage(String marker) {
    return m_Expressions.get(marker);
  }

  /**
   * Snapshot array in HashMap iteration order, not report order.
   */
  public MarkerCoverage[] getAllMarkers() {
		MarkerCoverage[] markers = new MarkerCoverage[m_Expressions.size()];
		m_Expressions.values().toArray(markers);
		return markers;
	}

	/**
	 * Each value in the set adds one to its own count. Because a set holds no duplicates, one call
	 * adds at most one per distinct value, and an empty set still creates an empty tally for the
	 * marker.
	 */
	void reportCoverage(String markerId, Set<Object> valueSet) {
    MarkerCoverage exprCoverage = m_Expressions.get(markerId);
    if (exprCoverage == null) {
      exprCoverage = new MarkerCoverage(markerId);
      m_Expressions.put(markerId, exprCoverage);
    }

    for (Object val : valueSet)
      exprCoverage.addRelevantValue(val);
  }

  /**
   * A one-element array returns that module itself, not a copy, and an empty array fails at
   * modules[0]. The name comes from the first module. A marker seen in only one module keeps that
   * MarkerCoverage object; a marker seen in several is rebuilt by MarkerCoverage.merge, so value
   * counts 1 and 4 become 5.
   */
  public static ModuleCoverage merge(ModuleCoverage[] modules) {
    if (modules.length == 1)
      return modules[0];

    ModuleCoverage merged = new ModuleCoverage(modules[0].m_ModuleUniqueName);
    for (int moduleIdx = 0; moduleIdx < modules.length; moduleIdx++) {
      ModuleCoverage module = modules[moduleIdx];
      for (MarkerCoverage newExprCoverage : module.m_Expressions.values()) {
        MarkerCoverage existingExprCoverage = merged.m_Expressions.get(newExprCoverage.getMarkerId());
        if (existingExprCoverage == null) {
          merged.m_Expressions.put(newExprCoverage.getMarkerId(), newExprCoverage);
        } else {
          MarkerCoverage mergedExpr = MarkerCoverage.merge(new MarkerCoverage[] {
            newExprCoverage, existingExprCoverage
          });
          merged.m_Expressions.put(newExprCoverage.getMarkerId(), mergedExpr);
        }
      }
    }

    return merged;
  }

  public void write(DataOutput output) throws IOException {
		output.writeUTF(m_ModuleUniqueName);
    // The marker count comes before the records so read knows how many MarkerCoverage entries
    // follow.
    output.writeInt(m_Expressions.size());
    for (MarkerCoverage markerCoverage : m_Expressions.values())
      markerCoverage.write(output);
  }

  public static ModuleCoverage read(DataInput input) throws IOException {
		String moduleUniqueName = input.readUTF();
    ModuleCoverage moduleCoverage = new ModuleCoverage(moduleUniqueName);

    int expressionCount = input.readInt();
    for (int i = 0; i < expressionCount; i++) {
      MarkerCoverage exprCoverage = MarkerCoverage.read(input);
      // A later marker with the same id replaces the earlier one.
      moduleCoverage.m_Expressions.put(exprCoverage.getMarkerId(), exprCoverage);
    }

    return moduleCoverage;
  }
}
