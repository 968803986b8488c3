/*
 * Encrypts and decrypts strings, byte arrays and char arrays with AES under one fixed key, putting
 * 36 fresh random salt bytes in front of each plaintext so that equal inputs give different
 * ciphertexts. Each encode path builds a salted buffer, passes it through the shared encrypting
 * cipher and zeroes the temporary copies. Each decode path runs the shared decrypting cipher and
 * drops the first 36 bytes. Both Cipher instances are created once in the constructor and reused
 * by every call, and each is guarded by its own lock. The static PBKDF2 helpers turn a passphrase
 * and a salt into an AES key that can be passed to the constructor.
 */
package com.oracle.determinations.hub.encoding;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class AESDecodingEncoder implements DecodingEncoder {
	/**
	 * Number of random bytes placed before every plaintext. Decoding always strips exactly this
	 * many leading bytes, so changing the value makes existing ciphertexts decode into shifted,
	 * wrong output.
	 */
	private static final int SALT_LENGTH = 36;
	/**
	 * Serves both as the Cipher transformation, which leaves mode and padding to the provider
	 * default, and as the algorithm name put on derived keys so that Cipher.init accepts them.
	 */
	private static final String ALGORITHM = "AES";
	/** Built-in 128 bit key used when no application key is available */
	static final byte[] LEGACY_KEY = { 0, 1, 2, 3, 4, 5, 6, 7,
	                                   8, 9, 10, 11, 12, 13, 14, 15 };
	
	/**
	 * Each cipher is initialised once and reused for every call. doFinal returns a cipher to its
	 * initialised state, so concurrent calls must go through the synchronized blocks in encrypt
	 * and decrypt.
	 */
	private final Cipher encCipher;
	private final Cipher decCipher;
    
	/**
	 * Uses the built-in LEGACY_KEY. Every instance built this way can decode what any other such
	 * instance encoded.
	 */
	AESDecodingEncoder() throws HubEncodingException {
		this(new SecretKeySpec(LEGACY_KEY, ALGORITHM));
	}
      
	AESDecodingEncoder(final SecretKey key) throws HubEncodingException {
		// A null key is rejected before any Cipher is created, so a constructed instance always
		// has both ciphers ready.
		if (key == null) {
			throw new HubEncodingException("Cannot initialize based on a null key");
		}

		try {
			encCipher = Cipher.getInstance(ALGORITHM);
			encCipher.init(Cipher.ENCRYPT_MODE, key);
			decCipher = Cipher.getInstance(ALGORITHM);
			decCipher.init(Cipher.DECRYPT_MODE, key);
		} catch (NoSuchAlgorithmException e) {
			// Provider failures become HubEncodingException with a fixed message. The original
			// exception is not kept as the cause.
			throw new HubEncodingException("Error setting Algorithm, NoSuchAlgorithmException");
		} catch (InvalidKeyException e) {
			throw new HubEncodingException("Error initialising encoder with key, InvalidKeyException");
		} catch (NoSuchPaddingException e) {
			throw new HubEncodingException("Error initialising encoder with key, NoSuchPaddingException");
		}
	}
	
    /**
     * Derives 128 bits with PBKDF2 (HMAC-SHA1, 1024 iterations) and rewraps the encoded bytes as
     * an AES key, because the factory's own key carries the PBKDF2 algorithm name. The same
     * passphrase and salt always give the same 16-byte key.
     */
    static SecretKey generateSecretKeyFromPassphraseAndSalt(final char[] pp, final byte[] pbeSalt)
                        throws HubEncodingException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec(pp, pbeSalt, 1024, 128);
            SecretKey tmp = factory.generateSecret(spec);
            
            return new SecretKeySpec(tmp.getEncoded(), ALGORITHM);
        }  catch (NoSuchAlgorithmException e) {
           throw new HubEncodingException("Error setting Algorithm, NoSuchAlgorithmException");
        } catch (InvalidKeySpecException e) {
           throw new HubEncodingException("Error initialising encoder with key, InvalidKeyException");
        }
    }

    /**
     * Same derivation with a caller-chosen length in bits, so 256 gives a 32-byte key. PBEKeySpec
     * rejects an empty salt or a non-positive length with IllegalArgumentException, which is not
     * caught here.
     */
    static SecretKey generateSecretKeyFromPassphraseAndSalt(final char[] pp, final byte[] pbeSalt, final int keyLength)
    throws HubEncodingException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec(pp, pbeSalt, 1024, keyLength);
            SecretKey tmp = factory.generateSecret(spec);
            
            return new SecretKeySpec(tmp.getEncoded(), ALGORITHM);
        }  catch (NoSuchAlgorithmException e) {
           throw new HubEncodingException("Error setting Algorithm, NoSuchAlgorithmException");
        } catch (InvalidKeySpecException e) {
           throw new HubEncodingException("Error initialising encoder with key, InvalidKeyException");
        }
    }
    
    private static byte[] generateRandomSalt() {
		// A new SecureRandom on every call. Each encoding gets its own 36-byte salt.
		Random r = new SecureRandom();
	    byte[] salt = new byte[SALT_LENGTH];
	    r.nextBytes(salt);
	    return salt;
    }
    
	/**
	 * Decrypts the given bytes with this encoder's key
	 * 
	 * @param toDecrypt
	 *            the bytes to decrypt
	 * @return the decrypted bytes
	 * @throws HubEncodingException if there was a problem decrypting the bytes
	 * @throws HubIncorrectKeyEncodingException if the key does not match the data
	 */
	private byte[] decrypt(final byte[] toDecrypt) throws HubEncodingException,
	                                                HubIncorrectKeyEncodingException {		
		// Locks the cipher itself, so decrypts are serialised but can run alongside encrypts,
		// which use the other cipher.
		synchronized (decCipher) {
			try {
				return decCipher.doFinal(toDecrypt);
			} catch (IllegalBlockSizeException e) {
				throw new HubEncodingException("Could not convert decrypted string.");
			} catch (BadPaddingException e) {
				// Decrypting with a different key usually produces invalid padding, so a padding
				// failure is reported as a wrong key rather than as corrupt data.
				throw new HubIncorrectKeyEncodingException("Incorrect key for string to be decrypted");
			}
		}
	}

	/**
	 * Encrypts the given bytes with this encoder's key
	 * 
	 * @param salted
	 *            the salted bytes to encrypt
	 * @return the encrypted bytes
	 * @throws HubEncodingException
	 *             if there was a problem encrypting the bytes
	 */
	private byte[] encrypt(final byte[] salted ) throws HubEncodingException {
		// Serialises use of the shared encrypting cipher in the same way decrypt does.
		synchronized (encCipher) {
			try {
				return encCipher.doFinal(salted);
			} catch (BadPaddingException e) {
				throw new HubEncodingException("Could not initialise cipher to encrypt string.");
			} catch (IllegalBlockSizeException e) {
				throw new HubEncodingException("Could not encrypt String.");
			}
		}
	}
	
	
    /**
     * Layout: salt first, then plaintext. For example, 5 input bytes become a 41-byte buffer of 36
     * salt bytes plus the 5 bytes, and that buffer is encrypted.
     */
    private byte[] encode( final byte[] toEncryptBytes, final byte[] salt ) throws HubEncodingException {
        if (salt.length != SALT_LENGTH) {
            throw new IllegalArgumentException("Salt was not length " + SALT_LENGTH);
        }

		byte[] salted = new byte[toEncryptBytes.length + SALT_LENGTH];
        System.arraycopy(salt, 0, salted, 0, SALT_LENGTH);
        System.arraycopy(toEncryptBytes, 0, salted, SALT_LENGTH,
                toEncryptBytes.length );
        // Overwrites the caller's array, so after encodeBytes returns, the array that was passed
        // in holds only zeros.
        Arrays.fill(toEncryptBytes,(byte)0);
        byte []encrypted = encrypt(salted);
        // The salted plaintext copy is wiped as soon as the ciphertext exists.
        Arrays.fill(salted,(byte)0);
        return encrypted;
	}

	/**
	 * Encodes the given bytes with a random salt
	 * 
	 * @param toEncrypt
	 *            the bytes to be encrypted
	 * @return the encoded bytes
	 */
    @Override
	public byte[] encodeBytes(final byte[] toEncrypt) throws HubEncodingException {
		    // A fresh salt per call makes repeated encodings of the same bytes differ.
		    byte[] salt = generateRandomSalt();
			return encode(toEncrypt, salt);
	}

	/**
	 * Decodes the given bytes and strips the salt
	 * 
	 * @param toDecrypt
	 *            the bytes to be decrypted
	 * @throws HubIncorrectKeyEncodingException 
	 *             if the key does not match the data
	 * @throws HubEncodingException
	 *             if the bytes could not be decrypted
	 */
    @Override
	public byte[] decodeBytes(final byte[] toDecrypt) throws HubEncodingException,
	                                                  HubIncorrectKeyEncodingException {
		byte[] decrypted = decrypt(toDecrypt);
        // Strips the 36 salt bytes: a 41-byte decryption yields the original 5 bytes.
        byte[] unsalted = new byte[decrypted.length - SALT_LENGTH];
        System.arraycopy(decrypted, SALT_LENGTH, unsalted, 0, decrypted.length - SALT_LENGTH);

        return unsalted;
	}

	/**
	 * Encodes the given string with a given salt
	 * 
	 * @param toEncrypt
	 *            the string to be encrypted
	 * @param salt
	 *            the salt to pad the string with
	 * @return the encoded string
	 */
	private byte[] encode( final String toEncrypt, final byte [] salt ) throws HubEncodingException {
		if( salt.length != SALT_LENGTH ) {
			throw new IllegalArgumentException( "Salt was not length "+SALT_LENGTH );
		}

		// Unlike the byte[] overload, the UTF-8 array is a private copy made here, so the caller's
		// String is not affected by the zeroing below.
		byte[] toEncryptBytes = toEncrypt.getBytes(StandardCharsets.UTF_8);
		byte[] salted = new byte[toEncryptBytes.length + SALT_LENGTH];
        System.arraycopy(salt, 0, salted, 0, SALT_LENGTH);
        System.arraycopy(toEncryptBytes, 0, salted, SALT_LENGTH,
        		toEncryptBytes.length );
        Arrays.fill(toEncryptBytes,(byte)0);

        byte []encrypted = encrypt(salted);
        Arrays.fill(salted,(byte)0);
        
        return encrypted;
	}
	
	
	private byte [] encodeCharsToBytes(final char[] toEncrypt, final byte [] salt)
	throws HubEncodingException {
		if( salt.length != SALT_LENGTH ) {
			throw new IllegalArgumentException( "Salt was not length "+SALT_LENGTH );
		}
		
		// Encodes the chars straight to UTF-8 without ever building a String. The returned buffer
		// starts at position 0, so its limit equals the encoded length.
		ByteBuffer toEncryptBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(toEncrypt));
		byte[] salted = new byte[toEncryptBuffer.limit() + SALT_LENGTH];
        System.arraycopy(salt, 0, salted, 0, SALT_LENGTH);
        // This bulk get advances the buffer's position but leaves its backing array holding the
        // plaintext bytes.
        toEncryptBuffer.get(salted,SALT_LENGTH,toEncryptBuffer.limit());
        // Wipes the whole backing array, which can be longer than limit, so no encoded plaintext
        // bytes are left in it.
        Arrays.fill(toEncryptBuffer.array(),(byte) 0);

        byte []encrypted = encrypt(salted);
        Arrays.fill(salted,(byte)0);
        
		return encrypted;
	}
	
	
    @Override
	public byte [] encodeCharsToBytes(final char [] toEncrypt) throws HubEncodingException {
		byte [] salt = generateRandomSalt();
		return encodeCharsToBytes(toEncrypt, salt);
	}
	/**
	 * Deeply internal usage only
	 * 
	 * @param encrypted
	 * @return
	 * @throws HubEncodingException
	 * @throws HubIncorrectKeyEncodingException 
	 */
    @Override
	public char [] decodeCharsFromBytes(final byte [] encrypted) throws HubEncodingException, HubIncorrectKeyEncodingException {
		if( encrypted == null ) {
			throw new HubEncodingException("String to be decoded is not an encrypted string." );
		}
		
		byte []decrypted = decrypt(encrypted);
        // A view that starts after the salt, so only plaintext bytes reach the decoder.
        ByteBuffer decryptedBuff = ByteBuffer.wrap(decrypted, SALT_LENGTH, decrypted.length - SALT_LENGTH);
        // Charset.decode replaces malformed input instead of throwing, so a wrong-key result that
        // survives padding still returns chars here, whereas decode(String) uses a strict decoder.
        CharBuffer cb = StandardCharsets.UTF_8.decode(decryptedBuff);
        // Wipes the decrypted bytes, salt included, once the chars have been produced.
        Arrays.fill(decrypted,(byte)0);
        char [] result = new char[cb.limit()];
        cb.get(result);
        // Zeroes the decoder's buffer so only the returned copy still holds the plaintext chars.
        Arrays.fill(cb.array(), (char) 0);

        return result;
	}

	/**
	 * Decrypts a string encrypted using the {@link #encodeToString(String)} method
	 * 
	 * @param encryptedString
	 *            the string to decrypt
	 * @return the unencrypted <code>String</code>
	 * @throws HubEncodingException
	 *             if the string could not be decrypted as it was not encrypted or
	 *             there was an error performing the decryption
	 * @throws HubIncorrectKeyEncodingException 
	 */
    @Override
	public String decode(final String encryptedString) throws HubEncodingException,
	                                             HubIncorrectKeyEncodingException {
		
		try {
			// base64 decode
			byte [] encrypted = Base64.decode(encryptedString);
			byte []decrypted = decrypt(encrypted);
			// Guards the salt removal below: output shorter than the salt cannot have come from
			// encodeToString.
			if (decrypted.length < SALT_LENGTH) {
				throw new HubEncodingException("String to be decoded is not an encrypted string." );
			}
	        byte[] unsalted = new byte[decrypted.length - SALT_LENGTH];
	        System.arraycopy(decrypted, SALT_LENGTH, unsalted, 0, decrypted.length - SALT_LENGTH);

	        // The strict decoder throws on malformed UTF-8, which is reported as a wrong key,
	        // because it means the decrypted bytes are not text that this class encoded.
	        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(unsalted)).toString();
			
		} catch (InvalidBase64DataException e) {
			throw new HubEncodingException("String to be decrypted has not been Base64 encoded");
		} catch (CharacterCodingException e) {
			throw new HubIncorrectKeyEncodingException("Decryption String is not valid UTF-8");
		}
	}

	/**
	 * Compares the encrypted string with a plain text string
	 * 
	 * @param encoded the encrypted String
	 * @param plaintext the plain text to compare with
	 * @return true if the encrypted and plain text strings are equal
	 * @throws HubEncodingException
	 *             if there was an error comparing the strings such as the
	 *             first argument not being encrypted
	 * @throws HubIncorrectKeyEncodingException 
	 */
    @Override
	public boolean compare(final String encoded, final String plaintext)
	throws HubEncodingException, HubIncorrectKeyEncodingException {
		// Compares by decoding rather than by re-encoding the plaintext, since the random salt
		// makes two encodings of the same text differ. The plaintext must not be null.
		return plaintext.equals( decode( encoded ) );
	}

    @Override
    public String encodeToString(final String plaintext) throws HubEncodingException {
    	// Base64 text of the salted ciphertext, the form that decode and compare accept.
    	return Base64.encodeToString( encode( plaintext, generateRandomSalt()));
    }
 
    @Override
    public byte[] encodeToBytes(final String plaintext) throws HubEncodingException {
    	// Raw ciphertext with no Base64. decodeBytes returns its UTF-8 bytes, and
    	// decodeCharsFromBytes returns its chars.
    	return encode(plaintext, generateRandomSalt());
    }
}
