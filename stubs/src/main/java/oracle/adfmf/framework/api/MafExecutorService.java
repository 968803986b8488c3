package oracle.adfmf.framework.api;

import oracle.adfmf.stub.Container;

/**
 * Stand-in for the mobile framework's executor: the runnable runs on the container stand-in's
 * background thread, in order of submission.
 */
public class MafExecutorService {
    public static void execute(Runnable runnable) {
        Container.get().execute(runnable);
    }
}
