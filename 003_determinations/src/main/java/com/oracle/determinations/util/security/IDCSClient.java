/*
 * Fetches an OAuth2 access token from an identity service using the client-credentials grant.
 * getAccessToken posts the configured scope to the service's token endpoint and authenticates with
 * HTTP Basic, whose value getBasicAuth builds on each call from the client ID and a secret decoded
 * through the supplied DecodingEncoder. A 200 response body is parsed as JSON and returned; other
 * status codes, I/O errors and secret-decoding failures all reach the caller as IDCSException.
 */
package com.oracle.determinations.util.security;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;

public class IDCSClient {
	
	private static final String TOKEN_URI = "/oauth2/v1/token";

	private final String url;
	private final String scope;
	private final String clientId;
	private final String encryptedSecret;
	private final DecodingEncoder decodingEncoder;
	
	public IDCSClient(String url, String scope, String clientId, String encryptedSecret, DecodingEncoder decodingEncoder) {
		this.url = url;
		this.scope = scope;
		this.clientId = clientId;
		this.encryptedSecret = encryptedSecret;
		this.decodingEncoder = decodingEncoder;
	}
	
	public JSONObject getAccessToken() throws IDCSException {
		
		try {
			// Only a 2000 ms connect timeout is set; the scope is appended to the form body
			// exactly as given, without URL encoding.
			HttpResponse response = 
					new HttpClientRequestBuilder()
						.withLocation(url + TOKEN_URI)
						.withMethod(HttpMethod.POST)
						.withConnectTimeout(2000)
						.withContentType(HttpContentType.POST)
						.withInputString("grant_type=client_credentials&scope=" + scope)
						.withHeader("Authorization", "Basic " + getBasicAuth())
						.build();	
			
			int responseCode = response.getResponseCode(); 
			if (responseCode != 200) {
				throw new IDCSException("Error getting access token, IDCS response: " + responseCode + ", " + response.getResponseMessage());
			}
			// The body is read as UTF-8 and must be a JSON object, typically holding the token
			// fields.
			return new JSONObject(StreamUtils.toUTF8String(response.getInputStream()));
		} catch (IOException e) {
			throw new IDCSException("Error getting access token", e);
		}
	}

	/**
	 * Example: client ID "app" and decoded secret "pw" give the Base64 of "app:pw"; getBytes uses
	 * the platform default charset.
	 */
	private String getBasicAuth() throws IOException {
		try {
			return Base64.encodeToString(ByteBuffer.wrap((clientId + ":" + decodingEncoder.decode(encryptedSecret)).getBytes()));
		} catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
			// The decoding exception is not attached as a cause; getAccessToken then wraps this
			// IOException into IDCSException.
			throw new IOException("Error decoding client secret");
		}
	}
}
