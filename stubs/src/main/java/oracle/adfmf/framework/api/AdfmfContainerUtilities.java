package oracle.adfmf.framework.api;

import oracle.adfmf.stub.Container;

/**
 * Stand-in for the mobile framework's calls from Java into the container: JavaScript functions of
 * the pages and feature switching. The container stand-in records each call and does the part a
 * host without pages can do (see oracle.adfmf.stub.Container#invokeJavaScript).
 */
public class AdfmfContainerUtilities {
    public static Object invokeContainerJavaScriptFunction(String featureId, String methodName, Object[] args) {
        return Container.get().invokeJavaScript(featureId, methodName, args);
    }

    public static void gotoFeature(String featureId) {
        Container.get().gotoFeature(featureId);
    }
}
