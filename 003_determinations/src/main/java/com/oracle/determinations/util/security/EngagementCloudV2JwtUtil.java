/*
 * Builds short-lived RS256-signed JWTs whose "context" claim marks the caller as admin, user,
 * anonymous or PUDS, and decrypts RSA-OAEP values. Each public create method either takes a ready
 * SecurityKeyContainer or parses a JWK JSON string into one, then passes its claim constant and
 * the key to createJwt, which builds the claims, signs and serializes the token. Checked library
 * exceptions from parsing, signing and decryption are rethrown wrapped in
 * EngagementCloudV2JwtException.
 */
package com.oracle.determinations.util.security;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EngagementCloudV2JwtUtil {
	
	public static final String CLAIM_ADMIN = "fa-admin";
	
	public static final String CLAIM_USER = "fa-user";
	
	public static final String CLAIM_ANONYMOUS = "anonymous-user";

	public static final String CLAIM_PUDS = "puds-user";
	
	/**
	 * Token lifetime in seconds; createJwt multiplies it by 1000 to get milliseconds, so each
	 * token expires five minutes after it is issued.
	 */
	public static final int TOKEN_EXPIRY_SEC = 300;

	public static String createAdminJwt(SecurityKeyContainer key) throws EngagementCloudV2JwtException {
		return createJwt(CLAIM_ADMIN, key);
	}

	public static String createUserJwt(SecurityKeyContainer key) throws EngagementCloudV2JwtException {
		return createJwt(CLAIM_USER, key);
	}

	public static String createUserJwt(String jwkJson) throws EngagementCloudV2JwtException {
		// The JWK is parsed before createJwt runs, so a malformed key string fails with "Error
		// parsing key" before any signing is attempted.
		return createJwt(CLAIM_USER, parseKeyString(jwkJson));
	}

	public static String createAnonymousJwt(SecurityKeyContainer key) throws EngagementCloudV2JwtException {
		return createJwt(CLAIM_ANONYMOUS, key);
	}

	public static String createAnonymousJwt(String jwkJson) throws EngagementCloudV2JwtException {
		return createJwt(CLAIM_ANONYMOUS, parseKeyString(jwkJson));
	}

	public static String createPudsJwt(SecurityKeyContainer key) throws EngagementCloudV2JwtException {
		return createJwt(CLAIM_PUDS, key);
	}
	
	public static String createPudsJwt(String jwksJson) throws EngagementCloudV2JwtException {
		return createJwt(CLAIM_PUDS, parseKeyString(jwksJson));
	}
	
	/**
	 * Expects the Base64 text of RSA ciphertext made with OAEP SHA-256 padding, and decrypts it
	 * with the matching private key.
	 */
	public static String decrypt(RSAPrivateKey signedRequestPrivateKey, String encryptedValue) throws EngagementCloudV2JwtException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
			cipher.init(Cipher.DECRYPT_MODE, signedRequestPrivateKey);
			byte [] decryptedBytes = cipher.doFinal(Base64.decode(encryptedValue));
			// The decrypted bytes become a String using the platform default charset.
			return new String(decryptedBytes);
		} catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException
				| IllegalBlockSizeException | InvalidBase64DataException ex) {
			// A wrong key or altered ciphertext usually surfaces as BadPaddingException and is
			// wrapped here, together with Base64 and setup failures.
			throw new EngagementCloudV2JwtException("Error decrypting", ex);
		}
	}

	private static SecurityKeyContainer parseKeyString(String jwkJson) throws EngagementCloudV2JwtException {
		try {
			RSAKey jwk = RSAKey.parse(jwkJson);
			// The JWK's key ID becomes the container id, which createJwt later writes into the JWS
			// header as the key ID.
			return new SecurityKeyContainer(jwk.getKeyID(), jwk.toPrivateKey());
		} catch (ParseException | JOSEException ex) {
			throw new EngagementCloudV2JwtException("Error parsing key", ex);
		}
	}
	

	/*
	 * Creates a JWT with the given context claim, signed with RS256 using the container's private key
	 */
	private static String createJwt(String claim, SecurityKeyContainer key) throws EngagementCloudV2JwtException {
		
		// asRSAPrivateKey only casts, so a container holding another key type throws
		// ClassCastException here, before the try block and not wrapped.
		JWSSigner signer = new RSASSASigner(key.asRSAPrivateKey());
		
		// Issue time and expiry each call new Date() separately; example: issued at T ms, the
		// expiry is about T + 300000 ms.
		JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
				.subject("OPAUser")
				.issuer("opa")
				.audience("opa-ec")
				.issueTime(new Date())
				.claim("context", claim)
				.expirationTime(new Date(new Date().getTime() + (TOKEN_EXPIRY_SEC * 1000))) 
				.build();
		

		try {
	        // The header names the container id as the key ID, so the token identifies which key
	        // signed it.
	        SignedJWT signedJWT = new SignedJWT(
	        		new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.id).build(), 
	        		claimsSet);
			signedJWT.sign(signer);
	        
	        // Produces the compact form: header, claims and signature as Base64URL parts joined by
	        // dots.
	        return signedJWT.serialize();
	    } catch (JOSEException e) {
			throw new EngagementCloudV2JwtException("Error creating JWT", e);
		}
	}
}
