/*
 * Sends one SOAP request by HTTP POST. The config supplies a new request builder and the target
 * URL, and the builder gets the same timeout for connecting and reading, an XML UTF-8 content
 * type, the SOAP action and the request body before build() returns the response. A malformed URL
 * becomes a connector error with code OPA-RN-110; any other IOException is passed to the caller.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;

import java.io.IOException;
import java.net.MalformedURLException;

public class ConnectionUtils 
{
	/**
	 * Default timeout in milliseconds for connections to Oracle Service Cloud
	 */
	private final static int timeout = 300000;

	public static HttpResponse executeRequest(SoapWriterConfig soapConfig, String soapMethod, String soapRequest) throws IOException
	{
		try {
			HttpClientRequestBuilder builder = soapConfig.getHttpRequestBuilder();
			String userAgent = "WSC-Core/12.2.27.347";
		
			builder.withLocation(soapConfig.getUrl())
			      .withMethod(HttpMethod.POST)
			      .withConnectTimeout(timeout)
			      .withReadTimeout(timeout)
			      .withUserAgent(userAgent)
			      .withContentType(HttpContentType.XML_UTF8)
			      .withSOAPAction(soapMethod)
			      .withInputString(soapRequest);

			return builder.build();
		} catch (MalformedURLException e) {
			throw new ServiceCloudConnectorError("OPA-RN-110", e.getMessage(), e);
		}
	}

}
