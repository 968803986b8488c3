/*
 * Collects the method, URL, TLS material, proxy, body, headers, query parameters and timeouts for
 * one HTTP request, then build hands the whole builder to a BuildStrategy that sends it. The
 * DEFAULT strategy uses the java.net client unless a trust store or key store was set, in which
 * case it uses the Apache client. Fields are package-visible so the client builders and
 * FakeRequest.Builder can read them directly.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.collections.ArrayMap;
import com.oracle.determinations.util.io.CharSequenceInputStream;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builder with a fluent API for setting up an HTTP request and executing it.
 */
public class HttpClientRequestBuilder {

  public static final String SOAP_ACTION = "SOAPAction";

  protected HttpMethod method = HttpMethod.GET;
  URL location;
  KeyStore trustStore;
  KeyStore.Builder keyStoreBuilder;
  String proxyUrl;
  protected byte[] payload;
  String requestContentType;
  String userAgent;
  /**
   * Headers in the order they were added; duplicate names are allowed and every entry is kept.
   */
  protected List<HttpHeader> requestParams = new ArrayList<>();
  /**
   * Starts as the shared immutable empty map and is replaced by a mutable ArrayMap on the first
   * withQueryParameter call.
   */
  Map<String,String> queryParams = Collections.emptyMap();
  /**
   * Both timeouts stay at -1 until a with...Timeout call sets a value in milliseconds.
   */
  int readTimeout = -1;
  int connectTimeout = -1;
  BuildStrategy builder = BuildStrategy.DEFAULT;

  /**
   * Factory that returns a new, unconfigured builder on every call.
   */
  public static final HttpClientRequestBuilderFactory FACTORY = new HttpClientRequestBuilderFactory() {
    @Override
    public HttpClientRequestBuilder getBuilder() {
      return new HttpClientRequestBuilder();
    }
  };

  public HttpClientRequestBuilder withMethod( HttpMethod method ) {
    this.method = Objects.requireNonNull(method);
    return this;
  }

  public HttpClientRequestBuilder withTrustStore( KeyStore trustStore ) {
    this.trustStore = trustStore;
    return this;
  }

  public HttpClientRequestBuilder withKeyStore( KeyStore.Builder keyStoreBuilder ) {
    this.keyStoreBuilder = keyStoreBuilder;
    return this;
  }

  public HttpClientRequestBuilder withProxy( String proxyUrl ) {
    this.proxyUrl = proxyUrl;
    return this;
  }

  public HttpClientRequestBuilder withLocation( String location ) throws MalformedURLException {
    this.location = new URL(Objects.requireNonNull(location));
    return this;
  }

  public HttpClientRequestBuilder withLocation( URL location ) {
    this.location = Objects.requireNonNull(location);
    return this;
  }

  public URL getLocation() {
    return location;
  }

  public HttpClientRequestBuilder withQueryParameter( String name, String value ) {
    Map<String,String> params = queryParams;
    // An empty map here is either the immutable initial one or an ArrayMap never filled; either
    // way it is swapped for a new ArrayMap before put, since putting into the immutable map would
    // fail.
    if( params.isEmpty() ) {
      params = new ArrayMap<>();
      queryParams = params;
    }
    params.put(name, value);
    return this;
  }

  public HttpClientRequestBuilder withReadTimeout( int readTimeoutMillis ) {
    readTimeout = readTimeoutMillis;
    return this;
  }

  public HttpClientRequestBuilder withConnectTimeout( int connectTimeoutMillis ) {
    connectTimeout = connectTimeoutMillis;
    return this;
  }

  /**
   * The stream is read to the end at once and kept as bytes; passing a null stream clears any
   * earlier payload.
   */
  public HttpClientRequestBuilder withInput( InputStream is ) {
    payload = is == null ? null : StreamUtils.readAll(is);
    return this;
  }

  public HttpClientRequestBuilder withInputString( CharSequence str ) {
    return withInput(str == null ? null : new CharSequenceInputStream(str));
  }

  /**
   * Adds a Content-Type header, and an Accept header only when the content type defines one; each
   * call appends new headers rather than replacing earlier ones.
   */
  public HttpClientRequestBuilder withContentType( HttpContentType contentType ) {

    String requestType = contentType.getRequestType();
    String acceptType = contentType.getAcceptType();

    withHeader("Content-Type", requestType);

    if( acceptType != null ) {
      withHeader("Accept", acceptType);
    }

    this.requestContentType = requestType;
    return this;
  }

  public HttpClientRequestBuilder withUserAgent( String userAgent ) {
    this.userAgent = userAgent;
    return this;
  }

  /**
   * Sets the SOAPAction property to specified string
   *
   * @param soapAction
   * @return builder instance
   */
  public HttpClientRequestBuilder withSOAPAction( String soapAction ) {
    // A leading double quote means the value is treated as already quoted; otherwise it is
    // wrapped, so urn:Go becomes "urn:Go". A null action adds no header.
    String value;
    if( soapAction == null ) {
      return this;
    } else if( soapAction.length() > 0 && soapAction.charAt(0) == '"' ) {
      value = soapAction;
    } else {
      value = '"' + soapAction + '"';
    }
    return withHeader(SOAP_ACTION, value);
  }

  /**
   * Content-Type is matched ignoring case so requestContentType follows the last such header; the
   * header is always appended, so setting it twice sends two headers.
   */
  public HttpClientRequestBuilder withHeader( String name, String value ) {

    if( name.equalsIgnoreCase("content-type") ) {
      this.requestContentType = value;
    }

    requestParams.add(new HttpHeader(name, value));
    return this;
  }

  public HttpClientRequestBuilder withBuildStrategy( BuildStrategy strategy ) {
    this.builder = Objects.requireNonNull(strategy);
    return this;
  }

  /**
   * Delegates to the chosen strategy, which is DEFAULT unless withBuildStrategy changed it.
   */
  public HttpResponse build() throws IOException {
    return builder.build(this);
  }

  @Override
  public String toString() {
    return method == null ? "null" : method.toString() + ' ' + location;
  }

  /**
   * Both name and value are required to be non-null at construction.
   */
  public static final class HttpHeader {
    public final String name;
    public final String value;

    public HttpHeader( String name, String value ) {
      this.name = Objects.requireNonNull(name);
      this.value = Objects.requireNonNull(value);
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("HttpHeader { ");
      sb.append(name).append(": ").append(value).append(" }");
      return sb.toString();
    }
  }

  public enum BuildStrategy {
    DEFAULT, APACHE, JAVA_NET;

    /**
     * JAVA_NET always uses JavaNetClientBuilder and APACHE always uses ApacheClientBuilder, while
     * DEFAULT picks between them by whether any trust or key material was given.
     */
    HttpResponse build( HttpClientRequestBuilder b ) throws IOException {
      switch( this ) {
        case DEFAULT:
          if( b.trustStore == null && b.keyStoreBuilder == null ) {
            return JavaNetClientBuilder.buildResponse(b);
          }

          // We have a trust store or key store, Java.net.URL has no option to set those.
          // We have to fallback on Apache
          // no break
        case APACHE:
          return ApacheClientBuilder.buildResponse(b);

        case JAVA_NET:
          return JavaNetClientBuilder.buildResponse(b);

        default:
          throw new IllegalStateException("Unexpected strategy " + this);
      }
    }
  }
}
