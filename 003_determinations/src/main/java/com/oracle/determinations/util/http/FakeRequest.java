/*
 * Immutable in-memory HTTP request made up of method, path, body stream, headers, parameters,
 * credentials, host, query string and file context path, assembled through the nested Builder. The
 * Builder can copy fields from an HttpClientRequestBuilder through fromHttpClientRequestBuilder.
 * buildRequest then freezes headers and parameters into flat arrays of alternating names and
 * values. Getters return copies of those arrays, or a shared empty array when none were set.
 */
package com.oracle.determinations.util.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Simulates an HTTP request
 */
public final class FakeRequest {

  /**
   * Shared zero-length array: it is returned when there are no headers or parameters, and it
   * serves as the typed template for List.toArray.
   */
  private final static String[] EMPTY_PARAMS = new String[0];

  private final String method;
  private final String path;
  private final String contentType;
  private final InputStream inputStream;
  /**
   * Flat name/value pairs, with names at even indexes and values at odd ones; null when none were
   * added.
   */
  private final String[] headers;
  private final String[] parameters;
  private final String username;
  private final String password;
  private final String hostname;
  private final String queryParams;
  private final String fileContextPath;

  /**
   * Private, so instances come only from Builder.buildRequest; method and path must be non-null,
   * while every other field may be null.
   */
  private FakeRequest( String method, String path, String contentType, InputStream inputStream,
                       String[] headers, String[] parameters, String username, String password,
                       String hostname, String queryParams, String fileContextPath) {
    this.method = Objects.requireNonNull(method);
    this.path = Objects.requireNonNull(path);
    this.contentType = contentType;
    this.inputStream = inputStream;
    this.headers = headers;
    this.parameters = parameters;
    this.username = username;
    this.password = password;
    this.hostname = hostname;
    this.queryParams = queryParams;
    this.fileContextPath = fileContextPath;
  }

  public String getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }

  public String getHostname() {
    return hostname;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getContentType() {
    return contentType;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  /**
   * Returns a copy, so callers cannot change the request's array, and it never returns null.
   */
  public String[] getHeaders() {
    return headers == null ? EMPTY_PARAMS : headers.clone();
  }

  public String[] getParameters() {
    return parameters == null ? EMPTY_PARAMS : parameters.clone();
  }

  public String getQueryParameters() {
    return queryParams;
  }

  public String getFileContextPath() {
    return fileContextPath;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private String method;
    private String path;
    private String contentType;
    private InputStream inputStream;
    private List<String> headers;
    private List<String> parameters;
    private String username;
    private String password;
    /**
     * Default host, kept unless withHostname replaces it, and that call may set it to null.
     */
    private String hostname = "http://localhost:8080";
    private String queryString;
    private String fileContextPath;

    public Builder() {
      method = "GET";
    }

    /**
     * Copies the method, path, payload, content type, user agent, headers and query parameters;
     * credentials, hostname, query string and file context path keep their current values. Headers
     * and parameters are added after any already present, and the payload array is wrapped in a
     * new stream.
     */
    public Builder fromHttpClientRequestBuilder( HttpClientRequestBuilder b ) {
      method = String.valueOf(b.method);
      path = b.location.getPath();
      inputStream = b.payload != null ? new ByteArrayInputStream(b.payload) : null;
      contentType = b.requestContentType;
      if( b.userAgent != null ) {
        // The user agent is stored as an ordinary header under the name UserAgent.
        withHeaders("UserAgent", b.userAgent);
      }

      for( HttpClientRequestBuilder.HttpHeader h : b.requestParams ) {
        withHeaders(h.name, h.value);
      }

      // Query parameters go into the parameter pairs, not into the query string.
      for( Map.Entry<String,String> entry : b.queryParams.entrySet() ) {
        withParameters(entry.getKey(), entry.getValue());
      }

      return this;
    }

    public Builder withMethod(String method) {
      this.method = Objects.requireNonNull(method);
      return this;
    }

    public Builder withPath(String path) {
      this.path = Objects.requireNonNull(path);
      return this;
    }

    public Builder withQueryString(String queryString) {
      this.queryString = queryString;
      return this;
    }

    public Builder withHostname(String hostname) {
      this.hostname = hostname;
      return this;
    }

    public Builder withContentType(String contentType) {
      this.contentType = Objects.requireNonNull(contentType);
      return this;
    }

    public Builder withInputStream(InputStream stream) {
      inputStream = stream;
      return this;
    }

    public Builder withFileContextPath(String contextPath) {
      fileContextPath = contextPath;
      return this;
    }

    /**
     * Takes alternating names and values, e.g. ("Accept", "text/xml", "X-Id", "7") adds two
     * headers; an odd count throws before anything is added, and repeated names are kept as
     * separate entries.
     */
    public final Builder withHeaders(String... headers) {
      if( headers.length % 2 != 0 ) {
        throw new IllegalArgumentException("Headers array must be a pair of keys and values");
      }
      if( headers.length == 0 ) return this; // nothing to add

      // The list is copied into an ArrayList because Arrays.asList is fixed-size and backed by the
      // caller's array, which would make the later addAll fail.
      if( this.headers == null || this.headers.isEmpty() ) {
        this.headers = new ArrayList<>(Arrays.asList(headers));
      } else {
        this.headers.addAll(Arrays.asList(headers));
      }
      return this;
    }

    public final Builder withParameters(String... parameters) {
      if( parameters.length % 2 != 0 ) {
        throw new IllegalArgumentException("Parameters array must be a pair of keys and values");
      }
      if( parameters.length == 0 ) return this; // nothing to add

      if( this.parameters == null || this.parameters.isEmpty() ) {
        this.parameters = new ArrayList<>(Arrays.asList(parameters));
      } else {
        this.parameters.addAll(Arrays.asList(parameters));
      }
      return this;
    }

    public Builder withUsername(String username) {
      this.username = username;
      return this;
    }

    public Builder withPassword(String password) {
      this.password = password;
      return this;
    }

    /**
     * The lists are turned into arrays here, so builder calls made after this do not affect a
     * request that has already been built.
     */
    public FakeRequest buildRequest() {

      if( method == null ) {
        throw new IllegalStateException("Request method is required");
      }

      if( path == null ) {
        throw new IllegalStateException("Request path is required");
      }

      return new FakeRequest(
          method,
          path,
          contentType,
          inputStream,
          headers == null ? null : headers.toArray(EMPTY_PARAMS),
          parameters == null ? null : parameters.toArray(EMPTY_PARAMS),
          username,
          password,
          hostname,
          queryString,
          fileContextPath);
    }
  }
}
