package oracle.adfmf.feature;

/**
 * Stand-in for the mobile framework's feature life cycle listener, which the container calls when
 * a feature is activated and deactivated.
 */
public interface LifeCycleListener {
    void activate();

    void deactivate();
}
