package oracle.adfmf.framework;

import oracle.adfmf.stub.Container;

/**
 * Stand-in for the mobile framework's feature context: the feature that has the focus in the
 * container stand-in.
 */
public class FeatureContext {
    public static String getCurrentFeatureId() {
        return Container.get().getCurrentFeatureId();
    }
}
