package oracle.adfmf.application;

/**
 * Stand-in for the mobile framework's application life cycle listener, which the container calls
 * when the application starts, stops, is activated and is deactivated.
 */
public interface LifeCycleListener {
    void start();

    void stop();

    void activate();

    void deactivate();
}
