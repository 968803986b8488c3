/*
 * Looks up interview images through a ResourceManager and returns either their bytes as Base64
 * text or their MIME type. Both methods resolve the name under "images/", so "logo.png" is fetched
 * as "images/logo.png". Each method does its own lookup.
 */
package com.oracle.determinations.mobile.platform.util;

import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class ImageControlFormatter {

  private ResourceManager resourceManager;

  public ImageControlFormatter(ResourceManager resourceManager) {
    this.resourceManager = resourceManager;
  }

  public String formatImageControlAsBase64(String imageFileName) throws IOException {
    BufferedResource bufferedResource = resourceManager.getResource(null, "images/" + imageFileName);    
    InputStream inStr = bufferedResource.getContent();
    // Reads the whole image into memory before encoding it.
    byte[] imageBytes = StreamUtils.readAll(inStr);
    String base64Image = Base64.encodeToString(imageBytes);
    return base64Image;
  }  
  
  public String getImageMimeType(String imageFileName) {
    BufferedResource bufferedResource = resourceManager.getResource(null, "images/" + imageFileName);    
    return bufferedResource.getMimeType();
  }
}
