/*
 * Turns PEM text into a key store entry: readBlocks scans one stream for BEGIN/END blocks, decodes
 * each body from Base64, and sorts it into either a map of private-key bodies keyed by block type
 * or a list of parsed certificates. loadPrivateKeyChainFromPEM runs readBlocks over the main
 * stream and then over the optional chain stream, passing the same map and list, so certificates
 * from the chain stream follow any found in the main one. A PKCS#1 body is wrapped as PKCS#8
 * through rsaToPKCS8 and writeDER before the key is built. The first certificate both picks the
 * key algorithm and is checked against the key.
 */
package com.oracle.determinations.hub.encoding;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a private key and its certificate chain from PEM text. The key may be PKCS#8
 * ("PRIVATE KEY") or PKCS#1 RSA ("RSA PRIVATE KEY"); the certificates ("CERTIFICATE") are taken in
 * the order read, the key's own certificate first.
 */
final class PEMReader {
	/**
	 * Both markers end in a space, so the block type starts right after them: "-----BEGIN
	 * CERTIFICATE-----" gives the type "CERTIFICATE".
	 */
	private static final String BEGIN = "-----BEGIN ";
	private static final String END = "-----END ";
	/** DER prefix of the PKCS#8 algorithm identifier for rsaEncryption */
	private static final byte[] RSA_ALGORITHM_ID = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48,
			(byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };

	private PEMReader() {
		// static methods only
	}

	/**
	 * Reads the PEM streams and stores the private key with its chain under the alias.
	 *
	 * @param keyStore the loaded key store to add the entry to
	 * @param alias the entry alias
	 * @param is the PEM text holding the key, and the certificates too unless chainStream is given
	 * @param passphrase protects the entry in the key store
	 * @param chainStream PEM text holding the certificates, read after is; may be null
	 * @throws IllegalArgumentException if the text holds no private key or no certificate
	 * @throws InvalidKeyException if the first certificate does not belong to the private key
	 */
	static void loadPrivateKeyChainFromPEM(final KeyStore keyStore, final String alias, final InputStream is,
			final char[] passphrase, final InputStream chainStream)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
			InvalidBase64DataException, InvalidKeyException, InvalidKeySpecException {
		// Both readBlocks calls share this map and list: a second block of the same key type
		// replaces the first, while certificates accumulate in reading order.
		Map<String, byte[]> keys = new HashMap<>();
		List<Certificate> chain = new ArrayList<>();
		readBlocks(is, keys, chain);
		if (chainStream != null) {
			readBlocks(chainStream, keys, chain);
		}

		PKCS8EncodedKeySpec keySpec;
		// When both forms are present, the PKCS#8 body is used and the RSA one is ignored.
		if (keys.containsKey("PRIVATE KEY")) {
			keySpec = new PKCS8EncodedKeySpec(keys.get("PRIVATE KEY"));
		} else if (keys.containsKey("RSA PRIVATE KEY")) {
			keySpec = new PKCS8EncodedKeySpec(rsaToPKCS8(keys.get("RSA PRIVATE KEY")));
		} else {
			throw new IllegalArgumentException("No private key found in PEM data");
		}
		if (chain.isEmpty()) {
			throw new IllegalArgumentException("No certificate found in PEM data");
		}

		// The key algorithm comes from the first certificate, so the key body is parsed as that
		// algorithm; a body that does not parse throws InvalidKeySpecException.
		PublicKey publicKey = chain.get(0).getPublicKey();
		PrivateKey key = KeyFactory.getInstance(publicKey.getAlgorithm()).generatePrivate(keySpec);
		// Key and certificate are compared by modulus only when both are RSA keys.
		if (key instanceof RSAKey && publicKey instanceof RSAKey
				&& !((RSAKey) key).getModulus().equals(((RSAKey) publicKey).getModulus())) {
			throw new InvalidKeyException("Private key does not match the certificate");
		}
		// KeyStore.setKeyEntry overwrites an existing entry under the same alias.
		keyStore.setKeyEntry(alias, key, passphrase, chain.toArray(new Certificate[chain.size()]));
	}

	private static void readBlocks(final InputStream is, final Map<String, byte[]> keys, final List<Certificate> chain)
			throws IOException, CertificateException, InvalidBase64DataException {
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.US_ASCII));
		String line;
		while ((line = reader.readLine()) != null) {
			// Lines are trimmed so that indented markers are still found; anything outside a
			// block, such as explanatory text, is skipped.
			line = line.trim();
			if (!line.startsWith(BEGIN)) {
				continue;
			}
			// The type is the text between the begin marker and the last run of five dashes, so
			// the begin line has to end with its dashes.
			String type = line.substring(BEGIN.length(), line.lastIndexOf("-----"));
			StringBuilder body = new StringBuilder();
			// Header lines such as "Proc-Type: ..." carry a colon and are not part of the data.
			while ((line = reader.readLine()) != null && !line.trim().startsWith(END)) {
				// ':' is outside the Base64 alphabet, so dropping lines that contain it removes
				// only headers, never data.
				if (line.indexOf(':') < 0) {
					body.append(line.trim());
				}
			}
			// A null line means the stream ended before this block's end marker.
			if (line == null) {
				throw new IllegalArgumentException("PEM block " + type + " has no end line");
			}
			// Base64.decode also drops any white space left inside lines, and throws
			// InvalidBase64DataException for characters outside the alphabet.
			byte[] data = Base64.decode(body.toString());
			// Other block types, such as a public key, are decoded and then dropped; every type
			// ending in PRIVATE KEY is kept in the map, though only two types are looked up
			// afterwards.
			if ("CERTIFICATE".equals(type)) {
				chain.add(certFactory.generateCertificate(new ByteArrayInputStream(data)));
			} else if (type.endsWith("PRIVATE KEY")) {
				keys.put(type, data);
			}
		}
	}

	/**
	 * Wraps a PKCS#1 RSA key as PrivateKeyInfo ::= SEQUENCE { version 0, rsaEncryption, OCTET STRING key }.
	 */
	private static byte[] rsaToPKCS8(final byte[] pkcs1) {
		// Builds the SEQUENCE contents in order: INTEGER 0 as tag 0x02, length 1, value 0; then
		// the algorithm identifier; then the PKCS#1 bytes as an OCTET STRING.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		content.write(0x02);
		content.write(0x01);
		content.write(0x00);
		content.write(RSA_ALGORITHM_ID, 0, RSA_ALGORITHM_ID.length);
		writeDER(content, 0x04, pkcs1);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// The outer SEQUENCE is written last because its length is only known once the contents
		// are complete.
		writeDER(result, 0x30, content.toByteArray());
		return result.toByteArray();
	}

	private static void writeDER(final ByteArrayOutputStream out, final int tag, final byte[] value) {
		out.write(tag);
		int length = value.length;
		// Lengths under 128 take one byte; longer ones take 0x80 plus the count of length bytes,
		// then the length big-endian: 1190 (0x04a6) gives 0x82, 0x04, 0xa6.
		if (length < 0x80) {
			out.write(length);
		} else {
			int bytes = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				// ByteArrayOutputStream.write keeps only the low eight bits of the int, so each
				// shift emits one length byte.
				out.write(length >>> (8 * i));
			}
		}
		out.write(value, 0, value.length);
	}
}
