package com.oracle.determinations.util.io;

import java.util.HashMap;

/**
 * Utility class that provides functionality for mapping file extensions to their associated
 * MIME types.
 */
public final class MimeTypeMapper {

    /**
     * Filled once in the static initializer and only read afterwards. All keys are lowercase,
     * matching the lowercasing done on lookup.
     */
    private static final HashMap<String, String> extToMimeType = new HashMap<>();

    static {
        extToMimeType.put("css", "text/css");
        extToMimeType.put("csv", "text/csv");
        extToMimeType.put("htm", "text/html");
        extToMimeType.put("html", "text/html");
        extToMimeType.put("js", "text/javascript");
        extToMimeType.put("json", "application/json");
        extToMimeType.put("properties", "text/plain");
        extToMimeType.put("txt", "text/plain");
        extToMimeType.put("xml", "text/xml");
        //Microsoft Typescript (unofficial)
        extToMimeType.put("ts", "application/typescript");

        //Images
        extToMimeType.put("bmp", "image/bmp");
        extToMimeType.put("dwg", "image/vnd.dwg");
        extToMimeType.put("dxf", "image/vnd.dwg");
        extToMimeType.put("gif", "image/gif");
        extToMimeType.put("ico", "image/vnd.microsoft.icon");
        extToMimeType.put("jpeg", "image/jpeg");
        extToMimeType.put("jpg", "image/jpeg");
        extToMimeType.put("pgm", "image/x-portable-graymap");
        extToMimeType.put("png", "image/png");
        extToMimeType.put("psd", "image/x-photoshop");
        extToMimeType.put("svg", "image/svg+xml");
        extToMimeType.put("svf", "image/vnd.dwg");
        extToMimeType.put("tif", "image/tiff");
        extToMimeType.put("tiff", "image/tiff");

        //Audio
        extToMimeType.put("aac", "audio/aac");
        extToMimeType.put("flac", "audio/flac");
        extToMimeType.put("oga", "audio/ogg");
        extToMimeType.put("ogg", "audio/ogg");
        extToMimeType.put("mid", "audio/midi");
        extToMimeType.put("midi", "audio/midi");
        extToMimeType.put("mp3", "audio/mpeg");
        extToMimeType.put("wav", "audio/wav");
        extToMimeType.put("wma", "audio/x-ms-wma");

        //Video
        extToMimeType.put("asf", "video/x-ms-asf");
        extToMimeType.put("avi", "video/x-msvideo");
        extToMimeType.put("m4a", "video/mp4");
        extToMimeType.put("m4v", "video/mp4");
        extToMimeType.put("mkv", "video/x-matroska");
        extToMimeType.put("mov", "video/quicktime");
        extToMimeType.put("mp4", "video/mp4");
        extToMimeType.put("mpeg", "video/mpeg");
        extToMimeType.put("mpg", "video/mpeg");
        extToMimeType.put("ogv", "video/ogg");
        extToMimeType.put("qt", "video/quicktime");
        extToMimeType.put("webm", "video/webm");
        extToMimeType.put("wmv", "video/x-ms-wmv");

        extToMimeType.put("7z", "application/x-7z-compressed");
        extToMimeType.put("doc", "application/msword");
        extToMimeType.put("docx", "application/msword");
        extToMimeType.put("pdf", "application/pdf");
        extToMimeType.put("pps", "application/vnd.ms-powerpoint");
        extToMimeType.put("ppt", "application/vnd.ms-powerpoint");
        extToMimeType.put("rar", "application/rar");
        extToMimeType.put("rtf", "application/rtf");
        extToMimeType.put("xls", "application/vnd.ms-excel");
        extToMimeType.put("xlsx", "application/vnd.ms-excel");
        extToMimeType.put("zip", "application/zip");

    }

    private MimeTypeMapper() {}

    /**
     * Retrieves the MIME type for a given file extension by looking up the mapping within an
     * internal map.
     *
     * @param extension Extension to translate.
     * @return MIME type for the file type. If no type can be found,
     * "application/octet-stream" will be returned.
     * @throws IllegalArgumentException If extension is null or an empty String.
     */
    public static String getMIMEFromExt(String extension) {

        // A leading dot is not stripped, so ".png" maps to "application/octet-stream" rather than
        // "image/png".
        if (extension == null || extension.equals("")) {
            throw new IllegalArgumentException("Expected valid file extension.");
        }

        // Lookup ignores case: "PNG" gives "image/png".
        String mimeType = extToMimeType.get(extension.toLowerCase());
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * Retrieves the MIME type by examining the extension for a given file.
     *
     * @param file File whose type MIME character string should be returned.
     * @return MIME type for the file type. If no type can be found,
     * "application/octet-stream" will be returned.
     */
    public static String getMIMETypeFromFile(String file) {

        // The last dot decides the extension. "a.tar.gz" gives "gz", which is unmapped and so
        // yields "application/octet-stream".
        int idx = file.lastIndexOf('.');

        // A name with no dot ("README") or ending in a dot ("file.") has no extension. This check
        // also keeps getMIMEFromExt from throwing on an empty extension.
        if (idx == -1 || idx == file.length() - 1) {
            return "application/octet-stream";
        }

        String ext = file.substring(idx + 1).toLowerCase();
        // A slash after the last dot means the dot belongs to a directory name, as in
        // "dir.v2/readme", so the file is treated as having no extension.
        if (ext.indexOf('/') > -1) {
            return "application/octet-stream";
        }
        return getMIMEFromExt(ext);
    }
}
