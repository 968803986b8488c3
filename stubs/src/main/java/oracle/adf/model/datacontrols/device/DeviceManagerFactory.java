package oracle.adf.model.datacontrols.device;

/**
 * Stand-in for the mobile framework's device manager factory: one device manager for the process.
 */
public class DeviceManagerFactory {
    private static final DeviceManager DEVICE_MANAGER = new DeviceManager();

    public static DeviceManager getDeviceManager() {
        return DEVICE_MANAGER;
    }
}
