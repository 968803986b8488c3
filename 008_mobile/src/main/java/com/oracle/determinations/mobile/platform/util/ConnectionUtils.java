/*
 * Reads HTTP response bodies into byte arrays and builds or parses request and header text.
 * getResponseBytes takes the body stream, or the error stream when the request failed, wraps it
 * for gzip or deflate according to the Content-Encoding header, and copies all of it into memory.
 * buildPostQueryString form-encodes a parameter map, and getHeaderValues splits a named header
 * into key/value pairs.
 */
package com.oracle.determinations.mobile.platform.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Utility methods for HTTP connections
 *
 */
public class ConnectionUtils {
  
  public static byte[] getResponseBytes(HttpURLConnection conn) throws IOException {
    byte[] result = null;
    // Both streams are closed even if reading fails.
    try(InputStream stream = getDecompressedInputStream(conn) ) {
      try (ByteArrayOutputStream oStream = new ByteArrayOutputStream()) {
        result = readOutputStream(stream, oStream);
      }
    }
    return result;
  }
  
  private static InputStream getDecompressedInputStream(HttpURLConnection conn) throws IOException {
    String enc = conn.getContentEncoding();
    InputStream stream = null;
    try {
      // getInputStream throws for error status codes. Falling back to the error stream lets
      // callers read an error body, and the original exception is rethrown only when there is no
      // error stream.
      stream = conn.getInputStream();
    }
    catch (IOException e) {
      stream = conn.getErrorStream();
      if (stream == null) throw e;
    }

    stream = getInputStream(stream, enc);

    return stream;
  }
  
  /**
   * "deflate" is read as deflate data wrapped in a zlib header. Any other encoding, or none, passes
   * through unchanged.
   */
  private static InputStream getInputStream(InputStream stream, String enc) throws IOException {
    if ("gzip".equalsIgnoreCase(enc))
      stream = new GZIPInputStream(stream);
    else if ("deflate".equalsIgnoreCase(enc))
      stream = new InflaterInputStream(stream, new Inflater());
    return stream;
  }

  /**
   * Retrieve a chunk of bytes from input stream
   */
  private static byte[] readOutputStream(InputStream input, ByteArrayOutputStream output) throws IOException {
    // Copies in 1024-byte chunks until read returns -1, so the whole body is held in memory.
    byte[] buf = new byte[1024];
    int read = 0;
    while ((read = input.read(buf)) != -1) {
      output.write(buf, 0, read);
    }
    output.flush();

    return output.toByteArray();
  }

  /**
   * Build Query String using character encoding for outgoing data
   */
  public static String buildPostQueryString(Map<String, String> params) throws UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    if (params == null || params.size() == 0) {
      return "";
    }
    for (Map.Entry<String, String> entry : params.entrySet()) {
      sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name()));
      sb.append('=');
      // A null value produces "key=" with nothing after it.
      if (entry.getValue() != null) {
        sb.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name()));
      }
      sb.append('&');
    }
    // Drops the trailing '&'. For example, {a=1, b="x y"} gives "a=1&b=x+y", with the order taken
    // from map iteration.
    return sb.substring(0, sb.length() - 1);
  }
  
  public static Map<String,String> getHeaderValues(URLConnection conn, String header) {
    Map<String,List<String>> headers = conn.getHeaderFields();
    List<String> delimitedVals = headers.get(header);
    // Tries an exact match first, then the first key that matches ignoring case. If neither
    // matches, the method returns null.
    if (delimitedVals == null) { // try a case insensitive search
      for (Map.Entry<String,List<String>> entry : headers.entrySet()) {
        if (header.equalsIgnoreCase(entry.getKey())) {
          delimitedVals = entry.getValue();
          break;
        }
      }
    }
    if (delimitedVals == null) return null;
    Map<String,String> values = new HashMap<String,String>();
    for (String delVal : delimitedVals) {
      // Each header value is split on ';' and each part on '='. For example, "text/html;
      // charset=UTF-8" gives {"text/html"=null, "charset"="UTF-8"}. Text after a second '=' is
      // dropped, and for a repeated key the later value wins.
      for (String entry : delVal.split(";")) {
        String[] keyVal = entry.split("=");
        values.put(keyVal[0].trim(), keyVal.length > 1 ? keyVal[1].trim() : null);
      }
    }
    return values;
  }

 
}
