/*
 * Builds fixed paths under the app's two platform directory roots and empties the temporary one.
 * The paths are computed once, when the class loads. Rulebase static resources sit under the app
 * root, while attachments and resources sit under the temp root. deleteTemporaryFiles removes
 * everything inside the temp root but keeps the root itself.
 */
package com.oracle.determinations.mobile.platform.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class FileResourceUtils {

  private static final String APP_PATH = AdfmfJavaUtilities.getDirectoryPathRoot(1);
  private static final String TEMP_PATH = AdfmfJavaUtilities.getDirectoryPathRoot(0);

  private static final String RULEBASE_RESOURCES_PATH = APP_PATH + File.separator + "rulebases";

  private static final String ATTACHMENTS_PATH = TEMP_PATH + File.separator + "attachments";
  private static final String RESOURCES_PATH = TEMP_PATH + File.separator + "resource";

  private FileResourceUtils() {}

  public static String getRulebaseStaticResourcesPath(String rulebaseId) {
    // For example, id "abc" gives <app root>/rulebases/abc/staticResources. The method does not
    // check that the path exists.
    return RULEBASE_RESOURCES_PATH + File.separator + rulebaseId + File.separator + "staticResources";
  }

  public static String getTempSessionAttachmentsPath() {
    return ATTACHMENTS_PATH;
  }
  
  public static String getResourcesPath() {
    return RESOURCES_PATH;
  }

  public static String getTempPath() {
    return TEMP_PATH;
  }
  
  /**
   * Deletes the temporary files in the temp directory
   * @throws IOException
   */
  public static void deleteTemporaryFiles() throws IOException { 
    File tempDir = new File(TEMP_PATH);

    File[] tempFiles = tempDir.listFiles();
    // listFiles returns null if the path is not a directory or cannot be read, and in that case
    // nothing is deleted.
    if (tempFiles == null) {
      return;
    }
    
    for (int i = 0; i < tempFiles.length; i++) {

      deleteDirectoryRecursion(tempFiles[i].toPath());
    }
  }

  private static void deleteDirectoryRecursion(Path path) throws IOException {
    // Directories reached through symbolic links are not followed; only the link is deleted.
    // Contents are removed first because Files.delete fails on a non-empty directory. The first
    // IOException stops the whole run.
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))      {
      try (DirectoryStream<Path> entries = Files.newDirectoryStream(path))      {
        for (Path entry : entries) {
          deleteDirectoryRecursion(entry);
        }
      }
    }
    Files.delete(path);
  }

}
