/*
 * Pairs a key ID with a key, rejecting null for either at construction with NullPointerException.
 */
package com.oracle.determinations.util.security;

import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Objects;

public class SecurityKeyContainer {

	public final String id;
	public final Key key;
	
	public SecurityKeyContainer(String id, Key key) {
		this.id = Objects.requireNonNull(id);
		this.key = Objects.requireNonNull(key);
	}
	
	/**
	 * Both accessors just cast, so calling the one that does not match the stored key throws
	 * ClassCastException.
	 */
	public RSAPublicKey asRSAPublicKey() {
		return (RSAPublicKey) key;
	}
	
	public RSAPrivateKey asRSAPrivateKey() {
		return (RSAPrivateKey) key;
	}
}
