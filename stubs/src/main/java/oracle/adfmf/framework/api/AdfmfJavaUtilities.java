package oracle.adfmf.framework.api;

import java.sql.Connection;

import javax.el.ELContext;
import javax.el.ValueExpression;

import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.stub.Container;

/**
 * Stand-in for the mobile framework's Java utilities: expression language access to the
 * container's scopes and beans, the feature context and the application's directories, all served
 * by the container stand-in (oracle.adfmf.stub.Container).
 */
public class AdfmfJavaUtilities {
    public static Object getELValue(String expression) {
        ELContext context = getELContext();
        return Container.get().getExpressionFactory().createValueExpression(context, expression, Object.class)
            .getValue(context);
    }

    public static void setELValue(String expression, Object value) {
        ELContext context = getELContext();
        Container.get().getExpressionFactory().createValueExpression(context, expression, Object.class)
            .setValue(context, value);
    }

    public static ValueExpression getValueExpression(String expression, Class<?> expectedType) {
        return Container.get().getExpressionFactory().createValueExpression(getELContext(), expression, expectedType);
    }

    public static ELContext getELContext() {
        return Container.get().createELContext();
    }

    /**
     * Pushes pending property changes to the pages. The stand-in shows no pages, so there is
     * nothing to push.
     */
    public static void flushDataChangeEvent() {
    }

    /**
     * Root 0 is the application's temporary directory, 1 the application's own data directory;
     * both are private to the container stand-in's data folder.
     */
    public static String getDirectoryPathRoot(int root) {
        return Container.get().getDirectoryPathRoot(root).getPath();
    }

    public static FeatureContext getFeatureContext() {
        return new FeatureContext();
    }

    public static String getFeatureId() {
        return Container.get().getCurrentFeatureId();
    }

    /**
     * Encrypts the database with the password. The sqlite-jdbc driver behind the SQLite stand-in
     * cannot encrypt, so the database stays plain.
     */
    public static void encryptDatabase(Connection connection, String password) {
    }
}
