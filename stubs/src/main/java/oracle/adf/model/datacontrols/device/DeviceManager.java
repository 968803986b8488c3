package oracle.adf.model.datacontrols.device;

import java.io.File;

/**
 * Stand-in for the mobile framework's device manager. There is no device: the operating system is
 * the JVM's, and the container stand-in (oracle.adfmf.stub.Container) sets whether the device is
 * online, the screen width and the picture the next camera or gallery request returns.
 */
public class DeviceManager {
    private volatile boolean online = true;
    private volatile String os = System.getProperty("os.name");
    private volatile int screenWidth = 1024;
    private volatile String picture;

    public String getOs() {
        return this.os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public boolean isDeviceOnline() {
        return this.online;
    }

    public void setDeviceOnline(boolean online) {
        this.online = online;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * Returns the file URI of the picture set with setPicture, once, as if the person had taken or
     * picked it; null when none is set (the person cancelled). Quality, size and source are not
     * applied: the file is handed over as it is.
     */
    public synchronized String getPicture(int quality, int destinationType, int sourceType, boolean allowEdit,
                                          int encodingType, int targetWidth, int targetHeight) {
        String path = this.picture;
        this.picture = null;
        // destinationType is ignored as well: a file URI comes back even for the framework's
        // DATA_URL type, which returns the picture as base64 text.
        return path == null ? null : new File(path).toURI().toString();
    }

    public synchronized void setPicture(String path) {
        this.picture = path;
    }
}
