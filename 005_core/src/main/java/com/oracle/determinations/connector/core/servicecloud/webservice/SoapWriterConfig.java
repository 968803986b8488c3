/*
 * Holds the settings used to build and send SOAP messages: the API version, data constraints and a
 * runtime data service. The four namespace URNs are computed once in the constructor from the API
 * version's connect version, while the URL, service user and password are read through the data
 * service on every call instead of being copied. SoapUtilities uses the namespaces and credentials
 * while writing envelopes, and ConnectionUtils uses the URL and request builder to send them.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice;

import com.oracle.determinations.connector.core.servicecloud.APIVersion;
import com.oracle.determinations.connector.core.servicecloud.DataConstraints;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.hub.encoding.EncoderHelper;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;

public class SoapWriterConfig {
	
	private final APIVersion apiVersion;
	private final String xmlNsMessages, xmlNsGeneric, xmlNsBase, xmlNsObjects;
	private final DataConstraints dataConstraints;
	private final RuntimeDataService dataService;
	
	/**
	 * One-shot constructor
	 * @param apiVersion
	 * @param dataConstraints
	 * @param dataService
	 */
	public SoapWriterConfig(APIVersion apiVersion, DataConstraints dataConstraints, RuntimeDataService dataService)
	{
		this.apiVersion = apiVersion;
		this.dataConstraints = dataConstraints;
		this.dataService = dataService;
		
		// Each namespace is a fixed URN prefix followed by the same connect version, so all four
		// change together when the API version changes.
		xmlNsMessages = "urn:messages.ws.rightnow.com/" + apiVersion.getConnectVersion();
		xmlNsGeneric = "urn:generic.ws.rightnow.com/" + apiVersion.getConnectVersion();
		xmlNsBase = "urn:base.ws.rightnow.com/" + apiVersion.getConnectVersion();
		xmlNsObjects = "urn:objects.ws.rightnow.com/" + apiVersion.getConnectVersion();
	}

	
	public APIVersion getApiVersion() {
		return apiVersion;
	}

	
	public String xmlNsMessages() {
		return xmlNsMessages;
	}


	
	public String xmlNsGeneric() {
		return xmlNsGeneric;
	}


	
	public String xmlNsBase() {
		return xmlNsBase;
	}


	
	public String xmlNsObjects() {
		return xmlNsObjects;
	}

	
	public DataConstraints getDataConstraints() {
		return dataConstraints;
	}

	public String getUrl() {
		return dataService.getUrl();
	}

	public String getServiceUser() {
		return dataService.getServiceUser();
	}

	public String getDecodedServicePassword( ) {
		try {
			// The stored password is decoded on each call; either encoding exception becomes
			// OPA-RN-101 without its cause attached.
			return EncoderHelper.getDecoded(dataService.getServicePassword());
		} catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
			throw new ServiceCloudConnectorError("OPA-RN-101", "Could not decode service password");
		}
	}
	
	public HttpClientRequestBuilder getHttpRequestBuilder() {
		// A new builder is returned each call so that requests share no builder state;
		// ConnectionUtils sets every option it needs on it.
		return new HttpClientRequestBuilder();
	}

}
