/*
 * Single-method factory from which callers obtain a HttpClientRequestBuilder.
 */
package com.oracle.determinations.util.http;

/**
 * Creates request builders, so code that sends requests can be given another kind of builder.
 */
public interface HttpClientRequestBuilderFactory {

    HttpClientRequestBuilder getBuilder();
}
