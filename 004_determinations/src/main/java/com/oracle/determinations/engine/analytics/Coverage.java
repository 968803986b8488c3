package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.eval.ExpressionMarker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Represents the rule coverage for a list of goals.
 * </p>
 *
 */
public final class Coverage {

    /**
     * Goals, modules and the session count only grow; nothing here removes data.
     */
    private final Set<EntityAttributeName> m_GoalAttributes = new HashSet<EntityAttributeName>();
    private final Map<Object, ModuleCoverage> m_Modules = new HashMap<Object, ModuleCoverage>();
    private int m_SessionCount = 0;

    /**
     * <p>
     * Constructs a new instance of Coverage with no data.
     * </p>
     */
    public Coverage() {
    }

    /**
     * <p>
     * Adds coverage data from the specified SessionCoverage instance.
     * </p>
     *
     * @param coverage The coverage data from the session.
     */
    public void addSession(SessionCoverage coverage) {
        // Counted on every call, even when the session has no relevant expressions.
        ++m_SessionCount;

        m_GoalAttributes.addAll(coverage.getAttributes());

        for (ExpressionMarker marker : coverage.getCoverage().getRelevantExpressions()) {
            // Every marker is filed under the single module "rulebase", whatever marker it is.
            String moduleId = "rulebase";
            ModuleCoverage moduleCoverage = m_Modules.get(moduleId);
            if (moduleCoverage == null) {
                moduleCoverage = new ModuleCoverage(moduleId);
                m_Modules.put(moduleId, moduleCoverage);
            }
            Set<Object> valueSet = coverage.getCoverage().getRelevantValues(marker);

            // Values are passed per marker id. How repeated reports combine is up to
            // ModuleCoverage.
            moduleCoverage.reportCoverage(marker.getMarkerId(), valueSet);
        }
    }

    /**
     * <p>
     * Returns the coverage of the module with the specified unique name in this coverage set.
     * </p>
     *
     * @param moduleUniqueName The unique name of the module
     *
     * @return The module coverage data, or null if not present.
     */
    public ModuleCoverage getModuleCoverage(String moduleUniqueName) {
        ModuleCoverage moduleCoverage = m_Modules.get(moduleUniqueName);
        return moduleCoverage;
    }

    /**
     * <p>
     * Returns the coverage of the specified marker from the first module that covers it.
     * </p>
     *
     * @param marker id
     *
     * @return MarkerCoverage item covering the marker, or null if none
     */
    public MarkerCoverage getCoverage(String marker) {
        // Iteration follows HashMap order, so if several modules cover the same marker, which one
        // is returned is unspecified.
        for (ModuleCoverage module : m_Modules.values()) {
            MarkerCoverage exprCoverage = module.getCoverage(marker);
            if (exprCoverage != null) {
                return exprCoverage;
            }
        }
        return null;
    }

    /**
     * <p>
     * Returns a list of all modules included in this coverage report.
     * </p>
     *
     * @return The list of all modules included in this coverage report.
     */
    public ModuleCoverage[] getAllModules() {
        ModuleCoverage[] ret = new ModuleCoverage[m_Modules.values().size()];
        m_Modules.values().toArray(ret);
        return ret;
    }

    /**
     * <p>
     * Returns the set of goal attributes from all sessions in this coverage set.
     * </p>
     *
     * @return The set of goal attributes from all sessions in this coverage set.
     */
    public Set<EntityAttributeName> getGoals() {
        // This is a read-only view, not a copy, so goals added later show through it.
        return Collections.unmodifiableSet(m_GoalAttributes);
    }

    /**
     * <p>
     * Returns the total number of sessions reported in this coverage set.
     * </p>
     *
     * @return The total number of sessions reported in this coverage set.
     */
    public int getSessionCount() {
        return m_SessionCount;
    }

    /**
     * <p>
     * Merges the specified Coverage instances into one.
     * </p>
     *
     * @param coverage The coverage items to merge.
     *
     * @return The merged Coverage instance.
     */
    public static Coverage merge(Coverage[] coverage) {
        // An empty array yields an empty Coverage with a session count of 0.
        Coverage merged = new Coverage();

        Map<String, List<ModuleCoverage>> allModules = new HashMap<String, List<ModuleCoverage>>();

        for (int i = 0; i < coverage.length; ++i) {
            // Session counts add up and goals are unioned, e.g. inputs with 3 and 5 sessions give
            // 8.
            merged.m_SessionCount += coverage[i].m_SessionCount;
            merged.m_GoalAttributes.addAll(coverage[i].m_GoalAttributes);

            for (ModuleCoverage module : coverage[i].m_Modules.values()) {
                List<ModuleCoverage> moduleList = allModules.get(module.getModuleUniqueName());
                if (moduleList == null) {
                    moduleList = new ArrayList<ModuleCoverage>();
                    allModules.put(module.getModuleUniqueName(), moduleList);
                }
                moduleList.add(module);
            }
        }

        // Modules with the same unique name from different inputs are combined into one by
        // ModuleCoverage.merge.
        for (Map.Entry<String, List<ModuleCoverage>> entry : allModules.entrySet()) {
            String key = entry.getKey();
            List<ModuleCoverage> modulesList = entry.getValue();
            ModuleCoverage[] modules = new ModuleCoverage[modulesList.size()];
            modulesList.toArray(modules);
            merged.m_Modules.put(key, ModuleCoverage.merge(modules));
        }

        return merged;
    }

    /**
     * <p>
     * Writes the current Coverage data to the specified output stream.
     * </p>
     *
     * @param output The output stream to write the data on.
     *
     * @throws IOException
     */
    public void write(DataOutput output) throws IOException {
        // Layout is goal count, goals, module count, modules, session count. Read must consume the
        // fields in exactly this order.
        output.writeInt(m_GoalAttributes.size());
        for (EntityAttributeName goalAttrName : m_GoalAttributes) {
            goalAttrName.write(output);
        }

        output.writeInt(m_Modules.size());
        for (ModuleCoverage moduleObj : m_Modules.values()) {
            moduleObj.write(output);
        }

        output.writeInt(m_SessionCount);
    }

    /**
     * <p>
     * Reads a Coverage instance from the specified input stream and returns it.
     * </p>
     *
     * @param input The input stream to read the data from.
     *
     * @return The coverage instance.
     *
     * @throws IOException
     */
    public static Coverage read(DataInput input) throws IOException {
        Coverage coverage = new Coverage();

        int goalAttributesCount = input.readInt();
        for (int i = 0; i < goalAttributesCount; ++i) {
            coverage.m_GoalAttributes.add(EntityAttributeName.read(input));
        }

        int moduleCount = input.readInt();
        for (int i = 0; i < moduleCount; ++i) {
            ModuleCoverage module = ModuleCoverage.read(input);
            // Modules are re-keyed by unique name, so of two modules with the same name only the
            // last one read is kept.
            coverage.m_Modules.put(module.getModuleUniqueName(), module);
        }

        coverage.m_SessionCount = input.readInt();

        return coverage;
    }

}
