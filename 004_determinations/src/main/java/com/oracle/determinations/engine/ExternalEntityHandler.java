package com.oracle.determinations.engine;

import java.util.List;

/**
 * The interface entity external handlers must implement.
 */
public interface ExternalEntityHandler {

    /**
     * The bulk retrieval mechanism to retrieve external entities.
     *
     * @param entityId     Entity to retrieve.
     * @param objectsToPopulate List of populated entity instances to use when building key.
     * @param key          List of keys to populate.
     *
     * @return a list of ExternalEntitySets.
     */
    List<ExternalEntitySet> getExternalInstances(String entityId, List<EntityInstance> objectsToPopulate, List<Object[]> key);

    /**
     * Populates the given external entity instances.
     *
     * @param instances   the session entity instances.
     */
    void populateExternalInstances(EntityInstance[] instances);

}
