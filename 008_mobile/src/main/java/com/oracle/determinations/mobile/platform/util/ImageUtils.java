/*
 * Asks the platform device manager for a picture, from the gallery in one method and from the
 * camera in the other. The two calls differ only in their third argument, and each returns the
 * string that getPicture gives back.
 */
package com.oracle.determinations.mobile.platform.util;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

public class ImageUtils {

  public static String getImageFromGallery() {
     DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
     String imageUri = deviceManager.getPicture(100, 1, 0, false, 0, 2000,2000);
    return imageUri;
  }


  public static String getImageFromCamera() {
    DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
    String imageUri = deviceManager.getPicture(100, 1, 1, false, 0, 2000,2000);
   return imageUri;
  }
}
