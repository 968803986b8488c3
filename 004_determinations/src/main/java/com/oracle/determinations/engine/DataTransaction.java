package com.oracle.determinations.engine;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * A set of data changes associated with a common transaction
 */
final class DataTransaction {

    /**
     * Keys ("entity/instance id") of instances added in this transaction; operations on them are not recorded.
     */
    private HashSet<String> newInstances = new HashSet<>();

    /**
     * Ordered list containing operations which need to be reverted upon transaction rollback
     */
    LinkedList<Operation> operations = new LinkedList<>();

    /**
     * Record new operation in the {@link #operations} ordered list
     *
     * @param operation operation details
     */
    void recordOperation(Operation operation) {
        // The new instance is registered before the filter check below, so later operations on
        // that instance are not recorded.
        if (operation instanceof AddEntityInstanceOperation) {
            AddEntityInstanceOperation addInstOp = (AddEntityInstanceOperation) operation;
            String instString = addInstOp.getNewEntityName() + "/" + addInstOp.getNewInstanceId();
            newInstances.add(instString);
        }
        // The key is "entityName/id", e.g. "person/3".
        String instString = operation.getSourceEntityName() + "/" + operation.getSourceEntityInstanceId();
        if (!newInstances.contains(instString)) {
            // push adds at the head, so the pop in rollback returns the newest operation first.
            operations.push(operation);
        }
    }

    /**
     * @return count of the {@link #operations}
     */
    int getOperationCount() {
        // Operations filtered out as belonging to new instances are not counted.
        return operations.size();
    }

    /**
     * Roll back the set of operations over the session
     *
     * @param session session to operate over
     */
    void rollback(Session session) {
        //roll back operations, by popping them from the list in the last to first applied sequence
        while (!operations.isEmpty()) {
            // Undoes the newest operation first. If one throws, the rest stay on the list and
            // think is not run.
            Operation operation = operations.pop();
            operation.rollback(session);
        }
        // Runs once after all operations are undone, even when there were none.
        session.think();
    }

}
