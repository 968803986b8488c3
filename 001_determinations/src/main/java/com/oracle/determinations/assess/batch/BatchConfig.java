package com.oracle.determinations.assess.batch;

import com.oracle.determinations.assess.AssessConfig;
import com.oracle.determinations.assess.data.AssessOutcome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Batch configuration values that are applicable to all cases being processed.
 */
public class BatchConfig {
    /**
     * Keyed by entity id. Each list keeps outcomes in insertion order, duplicates included.
     */
    private final HashMap<String, ArrayList<AssessOutcome>> outcomesByEntity = new HashMap<>();
    private int decisionReportNodeLimit;
    
    /**
     * Creates an empty batch configuration.
     */
    public BatchConfig() {
    }
    
    /**
     * Adds an outcome to the list used by the specified entity.
     *
     * @param entityId entity with which the outcome is associated.
     * @param outcome outcome associated to the entity.
     */
    public void addOutcomeForEntity(String entityId, AssessOutcome outcome) {
        ArrayList<AssessOutcome> outcomeList = outcomesByEntity.get(entityId);
        // The first outcome for an entity creates its list; later ones append to it.
        if (outcomeList == null) {
            outcomeList = new ArrayList<>();
            outcomesByEntity.put(entityId, outcomeList);
        }
        outcomeList.add(outcome);
    }
    
    /**
     * Gets the outcome with a matching identifier.
     *
     * @param id identifier for the outcome.
     * @return the {@code AssessOutcome} with id matching the id specified or 
     * {@code null} if no outcome could be located with the id specified.
     */
    public AssessOutcome getOutcomeById(String id) {
        // Searches every entity. HashMap iteration order is unspecified, so if two entities hold
        // the same outcome id, either may be returned.
        for (ArrayList<AssessOutcome> outcomeList : outcomesByEntity.values()) {
            for (AssessOutcome assessOutcome : outcomeList) {
                if (assessOutcome.getId().equals(id)) {
                    return assessOutcome;
                }
            }
        }
        return null;
    }
    
    /**
     * Sets the limit on the number of nodes that will be allowed in a decision
     * report when decision reporting is enabled.
     *
     * @param decisionReportNodeLimit limit on the number of nodes that will
     * be allowed in a decision report.
     */
    public void setDecisionReportNodeLimit(int decisionReportNodeLimit) {
        this.decisionReportNodeLimit = decisionReportNodeLimit;
    }
    
    /**
     * Builds an assessment configuration object that can be used in
     * assessment processing.
     */
    public AssessConfig buildAssessConfig() {
        AssessConfig assessConfig = new AssessConfig();
        // Zero unless setDecisionReportNodeLimit was called.
        assessConfig.setDecisionReportNodeLimit(decisionReportNodeLimit);
        
        Set<String> okeys = outcomesByEntity.keySet();
        for (String eKey : okeys) {
            // Passes the stored lists themselves, one call per entity.
            assessConfig.addAssessOutcomesForEntity(eKey, outcomesByEntity.get(eKey));
        }
        
        return assessConfig;
    }
}
