/*
 * Static entry point that builds encoders and manages the keys behind them. Password-based AES
 * encoders come either from a caller's passphrase and salt or from the application key that
 * KeyStoreSerializer reads, falling back to the built-in key. The application-wide encoder is
 * cached until shutdown. The same application key is hashed together with a fixed byte sequence to
 * form the PKCS12 key store passphrase, which is used both for stores built from PEM or exported
 * as Base64 and for stores reopened by Base64KeyStoreBuilder. A store can therefore only be
 * reopened while the same application key is present. The remaining helpers create application
 * salts, JWE keys and RSA key pairs.
 */
package com.oracle.determinations.hub.encoding;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class holds the factory methods for creating encoders, decoding encoders
 * and the keys they use.
 */
public final class EncoderFactory {
	/**
	 * Length in bytes of generated application salts. getDecodedApplicationSalt does not enforce
	 * it.
	 */
	private static final int APP_SALT_LENGTH = 125;
	/**
	 * Always hashed into the key store passphrase. When an application key exists, its encoded
	 * bytes are placed in front of these.
	 */
	private static final byte[] DEFAULT_KEYSTORE_PASSPHRASE = new byte[]{
		'k', 'e', 'y', 's', 't', 'o', 'r', 'e', '-',
		'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r'
	};	
	/**
	 * Lazily built by getDecodingEncoderPBE() and reset to null by shutdown.
	 */
	private static DecodingEncoder applicationPBE;
	
	public static final int KEY_PAIR_SIZE = 2048;
	public static final String KEY_PAIR_ALG = "RSA";
	
	
	/**
	 * The provider is held by KeyStoreSerializer. A cached application encoder built before this
	 * call is kept until shutdown clears it.
	 */
	public static void setApplicationKeyProvider(ApplicationKeyProvider provider) {
		KeyStoreSerializer.setApplicationKeyProvider(provider);
	}
	/*
	 * static methods only, so no instances
	 */
	private EncoderFactory(){
		//No instance
	}
	
	
	/**
	 * Method for creating the standard password {@link Encoder}.
	 * 
	 * @return {@link Encoder}
	 */
	public static Encoder getStandardEncoder() {
		return new PasswordEncoder();
	}
	
	
	/**
	 * This method creates a message digest based {@link Encoder} for the
	 * supplied algorithm.
	 * 
	 * @param alg the message digest algorithm
	 * @return {@link Encoder}
	 * @throws HubEncodingException
	 */
	public static Encoder getMDEncoder( String alg ) throws HubEncodingException {
		return new MessageDigestEncoder( alg );
	}
		
	/**
	 * This method returns the default client encoder
	 * @return {@link DecodingEncoder}
	 */
	public static DecodingEncoder getDefaultDecodingEncoder() {
		// Each call builds a new encoder on the built-in key, and any creation failure becomes an
		// unchecked exception without a cause.
		try {
			return new AESDecodingEncoder();
		} catch( HubEncodingException e ) {
			// We are reasonably certain this will not happen
			throw new RuntimeException( "Could not create encoder" );
		}
	}
	
	/**
	 * This method returns a {@link DecodingEncoder}
	 * that is password based and uses the specified passphrase and salt to
	 * derive the encryption key
	 * 
	 * @param passphrase the passphrase
	 * @param applicationSalt the application salt
	 * @return {@link DecodingEncoder}
	 * @throws HubEncodingException
	 */
	public static DecodingEncoder getDecodingEncoderPBE(final char [] passphrase,
	                                                    final byte [] applicationSalt)
	throws HubEncodingException {
		// Empty inputs are rejected here, while writeApplicationKey rejects only null ones.
		if(passphrase == null || passphrase.length < 1) {
			throw new IllegalArgumentException("passphrase cannot be null or empty");
		}
		if(applicationSalt == null || applicationSalt.length < 1) {
			throw new IllegalArgumentException("applicationSalt cannot be null or empty");
		}

		// Uses the 128-bit derivation, so the same passphrase and salt always give an encoder that
		// can decode each other's output.
		return new AESDecodingEncoder ( 
				AESDecodingEncoder.generateSecretKeyFromPassphraseAndSalt( passphrase, applicationSalt ) );
	}
	
	/**
	 * This method returns the application-wide {@link DecodingEncoder}
	 * that is password based.
	 * @return {@link DecodingEncoder}
	 * @throws HubEncodingException
	 */
	public static synchronized DecodingEncoder getDecodingEncoderPBE()
	throws HubEncodingException {
		// Read once under the class lock. If no application key is found, the built-in key is
		// used, and that choice stays fixed until shutdown.
		if( applicationPBE == null ) {
			SecretKey key = KeyStoreSerializer.readApplicationKey();
			if( key != null ) {
				applicationPBE = new AESDecodingEncoder(key);
			} else {
				applicationPBE = new AESDecodingEncoder();
			}
		}
		return applicationPBE;
	}

	private static char[] getKeyStorePassphrase() throws HubEncodingException {
		SecretKey key = KeyStoreSerializer.readApplicationKey();
		ByteBuffer material;
		// With an application key present, the digest input is the key bytes followed by the fixed
		// bytes, and the buffer is sized to hold both exactly.
		if( key != null ) {
			byte []enc = key.getEncoded();
			material = ByteBuffer.allocate(enc.length + DEFAULT_KEYSTORE_PASSPHRASE.length);
			material.put(enc);
		} else {
			material = ByteBuffer.allocate(DEFAULT_KEYSTORE_PASSPHRASE.length);
		}
		material.put(DEFAULT_KEYSTORE_PASSPHRASE);
		// The flip sets the limit to what was written and the position back to zero, so the digest
		// covers all the material. Without it, the digest would read nothing.
		material.flip();
		try {
		   MessageDigest md = MessageDigest.getInstance("SHA-256");
		   md.update(material);
	       byte [] digested = md.digest();
	       // The Base64 text of the 32-byte SHA-256 digest becomes the passphrase, so it is
	       // deterministic for a given application key.
	       char [] result = Base64.encode(digested);
	       Arrays.fill(digested,(byte)0);
	       
	       return result;
		} catch( NoSuchAlgorithmException e ) {
			throw new HubEncodingException("Cannot read password");
		}
	}
    static byte [] getKeyStorePassphraseEnc() throws HubEncodingException {
    	char [] phrase = getKeyStorePassphrase();
    	// Holds the passphrase encrypted under the built-in key. The random salt makes each result
    	// different, but all of them decrypt to the same chars.
    	byte[] result = getDefaultDecodingEncoder().encodeCharsToBytes(phrase);
    	Arrays.fill(phrase,'\0');
		return result;
    }
	/**
	 * This method reads the supplied PEM data and creates a key store holding the
	 * private key chain under the specified alias.
	 * @param buffer
	 * @param alias
	 * @return
	 * @throws HubEncodingException
	 */
	public static KeyStore loadPrivateKeyChainFromPEM( final ByteBuffer buffer, final String alias ) 
					throws HubEncodingException {
		// Reads the PEM data from the buffer's current position through a stream view.
		return loadPrivateKeyChainFromPEM( new ByteBufferInputStream(buffer), alias);
	}
	
	/**
	 * This method creates a Base64 encoded private key
	 * @param privateKey keyStore
	 * @return privateKeyBase64
	 * @throws HubEncodingException 
	 */
	public static String createBase64EncodedPrivateKey(KeyStore privateKey)
			throws HubEncodingException {
		try {
			// Only PKCS12 stores are exported, the type that Base64KeyStoreBuilder reloads.
			if(!"PKCS12".equals(privateKey.getType())) {
				throw new HubEncodingException("Incorrect key store type");
			}
			ByteBufferOutputStream baos = new ByteBufferOutputStream();
			char []passphrase = getKeyStorePassphrase();
			// Written under the derived passphrase. Base64KeyStoreBuilder derives the same
			// passphrase again to open the store.
			privateKey.store(baos, passphrase);
			Arrays.fill(passphrase,'\0');
			String privateKeyBase64 = Base64.encodeToString(baos
					.toByteArray());
			return privateKeyBase64;
		} catch (KeyStoreException | IOException | NoSuchAlgorithmException
				| CertificateException e) {
			throw new HubEncodingException("Cannot base-64 encode key");
		}
	}
	
	/**
	 * This method reads the supplied PEM stream and creates a key store holding the
	 * private key chain under the specified alias.
	 * @param is
	 * @param alias
	 * @return
	 * @throws HubEncodingException
	 */
	public static KeyStore loadPrivateKeyChainFromPEM( final InputStream is, final String alias) throws HubEncodingException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// Loading with null creates an empty store. KeyStore methods throw KeyStoreException
			// on a store that was never loaded.
			keyStore.load(null, null);
			char []passphrase = getKeyStorePassphrase();
			PEMReader.loadPrivateKeyChainFromPEM(keyStore, alias, is, passphrase, null);
			Arrays.fill(passphrase,'\0');
			return keyStore;
		} catch( KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException| InvalidBase64DataException | InvalidKeyException | InvalidKeySpecException | IllegalArgumentException e ) {
			// The original message is appended, so PEM parse errors surface to callers.
			throw new HubEncodingException("Cannot load key chain: "+e.getMessage());
		}
	}

	/**
	 * This method derives the application keys from the passphrase and salt and
	 * writes them to the supplied stream.
	 * @param out
	 * @param passphrase
	 * @param applicationSalt
	 * @throws HubEncodingException
	 */
	public static void writeApplicationKey( final ZipOutputStream out, final char [] passphrase, final byte [] applicationSalt ) throws HubEncodingException {
		// Only null is checked here. An empty salt is rejected by PBEKeySpec with an uncaught
		// IllegalArgumentException.
		if( passphrase == null ) {
			throw new IllegalArgumentException( "passphrase cannot be null" );
		}
		if( applicationSalt == null ) {
			throw new IllegalArgumentException( "applicationSalt cannot be null" );
		}

		// Both keys come from the same passphrase and salt: a 128-bit AES key for encoders and a
		// 256-bit JWE key.
		final SecretKey secretKey = AESDecodingEncoder.generateSecretKeyFromPassphraseAndSalt( passphrase, applicationSalt);
		SecretKey jweSecretKey = AESDecodingEncoder.generateSecretKeyFromPassphraseAndSalt( passphrase, applicationSalt, 256);

		KeyStoreSerializer.writeApplicationKeyZip(out, secretKey, jweSecretKey);

	}

	/**
	 * Same derivation as the other overload, with the webapp name passed through to the
	 * serializer.
	 */
	public static void writeApplicationKey( final String webappName, final ZipOutputStream out, final char [] passphrase, final byte [] applicationSalt ) throws HubEncodingException {
		if( passphrase == null ) {
			throw new IllegalArgumentException( "passphrase cannot be null" );
		}
		if( applicationSalt == null ) {
			throw new IllegalArgumentException( "applicationSalt cannot be null" );
		}

		final SecretKey secretKey = AESDecodingEncoder.generateSecretKeyFromPassphraseAndSalt( passphrase, applicationSalt);
		SecretKey jweSecretKey = AESDecodingEncoder.generateSecretKeyFromPassphraseAndSalt( passphrase, applicationSalt, 256);

		KeyStoreSerializer.writeApplicationKeyZip(webappName, out, secretKey, jweSecretKey);
	}


	/**
	 * This method generates a random application salt
	 * 
	 * @return byte[] salt
	 */
	public static byte[] getRawApplicationSalt(){
		SecureRandom r = new SecureRandom();
		// Always 125 fresh random bytes.
		byte[] salt = new byte[APP_SALT_LENGTH];
		r.nextBytes(salt);
		return salt;
	}

	/**
	 * This method returns a random application salt, encoded using
	 * Base64 encoding
	 * 
	 * @return String
	 */
	public static String getEncodedApplicationSalt(){
		return Base64.encodeToString(getRawApplicationSalt());
	}

	/**
	 * This method decodes an encoded application salt
	 * 
	 * @param saltString
	 * @return byte[] 
	 * @throws HubEncodingException if salt could not be decoded
	 * 
	 */
	public static byte[] getDecodedApplicationSalt(String saltString) throws HubEncodingException{
		byte[] salt;
		try {
			// Any valid Base64 is accepted with no length check, so a salt of any size can come
			// back.
			salt = Base64.decode(saltString);
		} catch (InvalidBase64DataException e) {
			throw new HubEncodingException("Could not decode saltString to byte array");
		}
		return salt;
	}

	/**
	 * This class holds the data for the {@link KeyStore} but does not expose it,
	 * so that it's more complicated for an attacker to get it.
	 * Key stores are loaded from read-only views of the held {@link ByteBuffer}.
	 */
	private final static class Base64KeyStoreBuilder extends KeyStore.Builder {
		/**
		 * Never handed out. Each load reads a read-only view, so this buffer's position never
		 * moves and getKeyStore can be called repeatedly.
		 */
		private final ByteBuffer keyStoreBuffer;
		/**
		 * The encrypted passphrase, filled in by the first getKeyStore call. It is volatile so
		 * other threads see it. Two racing threads may each store a different encryption, but both
		 * decrypt to the same passphrase.
		 */
		private volatile byte [] protection;
		
		public Base64KeyStoreBuilder(final CharSequence keyStoreBase64) throws HubEncodingException {
			try {
				ByteBuffer buff = Base64.decodeToBuffer(keyStoreBase64);
				this.keyStoreBuffer = Objects.requireNonNull(buff);
			} catch (InvalidBase64DataException e) {
				throw new HubEncodingException("Cannot decode base64 data");
			}
			protection = null;
		}

		@Override
		public KeyStore getKeyStore() throws KeyStoreException {
			try {
				byte []phraseEnc = protection;
				if (phraseEnc == null) {
					phraseEnc = getKeyStorePassphraseEnc();
					protection = phraseEnc;
				}
				// The passphrase is decrypted to plain chars only for the load and zeroed right
				// after.
				char []phraseChars = EncoderFactory.getDefaultDecodingEncoder().decodeCharsFromBytes(phraseEnc);
				KeyStore keyStore = createPrivateKeyStoreFromBuffer(keyStoreBuffer.asReadOnlyBuffer(), phraseChars);
				Arrays.fill(phraseChars, '\0');
				return keyStore;
			} catch( HubEncodingException | HubIncorrectKeyEncodingException e ) {
				// Checked encoding failures are rethrown as KeyStoreException to match the Builder
				// contract.
				throw new KeyStoreException( e.getMessage() );
			}
		}
	
		@Override
		public KeyStore.ProtectionParameter getProtectionParameter(String alias) throws KeyStoreException {
			Objects.requireNonNull(alias);
			
			byte [] phraseEnc = protection;
			// getKeyStore must have run at least once, because this method never derives the
			// passphrase itself.
			if( phraseEnc == null ) {
				throw new KeyStoreException( "KeyStore not initialized" );
			}
			try {
				char []phraseChars = EncoderFactory.getDefaultDecodingEncoder().decodeCharsFromBytes(phraseEnc);
				// PasswordProtection clones the array, so zeroing phraseChars afterwards leaves
				// the returned parameter usable.
				KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(phraseChars);
				Arrays.fill(phraseChars, '\0');
				return pp;
			} catch( HubEncodingException | HubIncorrectKeyEncodingException e ) {
				throw new KeyStoreException("Cannot get protection");
			}
		}
		
		private final static KeyStore createPrivateKeyStoreFromBuffer(ByteBuffer buff, char []passphrase) throws KeyStoreException {
			try {
				buff = Objects.requireNonNull(buff);
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (ByteBufferInputStream bis = new ByteBufferInputStream(buff)) {
					// A wrong passphrase or corrupt data surfaces from load as IOException and
					// becomes KeyStoreException.
					keyStore.load(bis, passphrase);
				}
		
				return keyStore;
			} catch (NoSuchAlgorithmException | CertificateException | IOException e) {
				throw new KeyStoreException("Cannot create key store");
			}
		}
	}
	
	/**
	 * Creates a {@link KeyStore.Builder} for a base-64 encoded private key store
	 * @param keyStoreB64 - must not be null
	 * @return KeyStore.Builder - the key store builder
	 * @throws HubEncodingException if the data is not valid base-64
	 */
	public static KeyStore.Builder builderFromPrivateKeyStore(final CharSequence keyStoreB64) throws HubEncodingException {
		// Invalid Base64 fails here. Deriving the passphrase and loading the store wait until
		// getKeyStore.
		return new Base64KeyStoreBuilder(Objects.requireNonNull(keyStoreB64));
	}


	/**
	 * This method creates a SecretKey from the "enc" and "alg" values of the JSONObject.
	 * @param keyJson the key as JSON
	 * @return SecretKey
	 */
	public static SecretKey secretKeyFromJson(JSONObject keyJson) {
		try {
			// Expects Base64 key bytes under "enc" and the algorithm name under "alg". Bad Base64
			// becomes an unchecked exception that keeps the cause.
			byte[] enc = Base64.decode(keyJson.getString("enc"));
			return new SecretKeySpec(enc, keyJson.getString("alg"));
		} catch (InvalidBase64DataException e) {
			throw new RuntimeException("Error retrieving keys", e);
		}
    }

	/**
	 * This method returns the JWE Secret key.
	 * @return SecretKey
	 * @throws HubEncodingException
	 */
	public static SecretKey getJWESecretKey() throws HubEncodingException {
		SecretKey key = KeyStoreSerializer.readApplicationJWEKey();
		if (key == null) {
			// With no application JWE key, a 256-bit key is derived from fixed strings, so every
			// call without an application key returns an equal key.
			key = AESDecodingEncoder.generateSecretKeyFromPassphraseAndSalt(
					"JWE_PASSPHRASE_PLACEHOLDER".toCharArray(),
					"JWE_SALT_PLACEHOLDER"
							.getBytes(StandardCharsets.UTF_8), 256);
		}
		return key;
	}

    public static SecretKey generateSecretKeyFromPassphraseAndSalt(final char[] pp, final byte[] pbeSalt)
       	                throws HubEncodingException {

    	// Fixes the length at 128 bits, matching the key that getDecodingEncoderPBE(char[],
    	// byte[]) uses.
    	return generateSecretKeyFromPassphraseAndSalt(pp, pbeSalt, 128);
	}

    public static SecretKey generateSecretKeyFromPassphraseAndSalt(final char[] pp, final byte[] pbeSalt, final int keyLength)
            throws HubEncodingException {
		return AESDecodingEncoder.generateSecretKeyFromPassphraseAndSalt(pp, pbeSalt, keyLength);
	}

	/**
	 * This method generates a new key-pair for asymmetric encryption.
	 * 
	 * @return KeyPair
	 */
	public static KeyPair generateKeyPair() {
		try {
		
			KeyPairGenerator gen = KeyPairGenerator.getInstance(KEY_PAIR_ALG);
			// 2048-bit RSA keys from the default provider.
			gen.initialize(KEY_PAIR_SIZE);
			KeyPair keyPair = gen.generateKeyPair();
			return keyPair;
		} catch (NoSuchAlgorithmException e) {
			// Should never occur
			throw new RuntimeException( "Unexpected exception while generating KeyPair", e);
		}
	}

	/**
	 * This method clears the cached application-wide encoder.
	 */
	public static void shutdown() {
		// The next getDecodingEncoderPBE() call reads the application key again and builds a new
		// encoder.
		applicationPBE = null;
	}
}
