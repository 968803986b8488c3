package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.util.StaticExecutor;

import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Queues up CheckpointOperations and performs them asynchronously on the
 * job executor, one at a time.  Only a single operation waits in the queue:
 * queueing a new operation supersedes any operation that has not yet started.
 */
public final class AsynchronousCheckpointService
{
    private static final Logger logger = LogManager.getLogger(AsynchronousCheckpointService.class);

    private Future<?> current;
    private CheckpointOperation nextOperation;

    public synchronized boolean hasQueuedOperations()
    {
        return (current != null) || (nextOperation != null);
    }

    /*
     * Queues a checkpoint operation to run after the current task (if any),
     * otherwise starts a new task for it.  If another operation was
     * previously queued and has not yet run, it is discarded as only a
     * single operation is needed to update the checkpoint.
     */
    public synchronized void queueOperation(CheckpointOperation operation)
    {
        if ( nextOperation != null )
        {
            logger.debug("[CHECKPOINT OPERATION SUPERSEDED] - an existing " +
                         "operation to " + nextOperation.operationDescription() +
                         " was skipped because another request has been " +
                         "queued, it was for " +
                         nextOperation.context.getContextSummary());
        }

        logger.debug("[CHECKPOINT OPERATION QUEUED] to " + operation.operationDescription() +
                     " for " + operation.context.getContextSummary());

        nextOperation = operation;
        doNext();
    }

    /**
     * Synchronized so that clearing current and starting the queued operation happen as one step
     * against queueOperation. It is called from the worker's finally block, so it runs even when
     * execute throws.
     */
    private synchronized void completeAndDoNext()
    {
        // Cleared first so that doNext sees no running task and submits the waiting operation
        // instead of returning.
        current = null;
        doNext();
    }

    /**
     * Callers must hold the lock; both callers are synchronized. A cancelled future counts as
     * idle, so a new task is submitted in its place.
     */
    private void doNext()
    {
        if ((current != null) && !current.isCancelled())
        {
            // current operation will do next operation
            return;
        }

        if (nextOperation == null)
        {
            current = null;
            // no more operations to do
            return;
        }

        final CheckpointOperation operation = nextOperation;
        nextOperation = null;

        // Submitted while the lock is held, so the task's completeAndDoNext cannot clear current
        // before this assignment finishes, even if the task ends at once.
        current = StaticExecutor.getJobExecutor().submit( new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    operation.execute();
                }
                finally
                {
                    logger.debug("[CHECKPOINT OPERATION COMPLETE] - task to " +
                                 "asynchronously " + operation.operationDescription() + " " +
                                 (operation.result.isSuccess() ? "succeeded" : "failed") +
                                 " for " + operation.context.getContextSummary());

                    // when an operation is complete we just process any
                    // queued operation
                    completeAndDoNext();
                }
            }
        });
    }
}
