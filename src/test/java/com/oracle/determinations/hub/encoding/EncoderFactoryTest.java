package com.oracle.determinations.hub.encoding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;

class EncoderFactoryTest {

    @Test
    void passphraseEncoderDecodesOnlyWithTheSameKey() throws Exception {
        byte[] salt = EncoderFactory.getDecodedApplicationSalt(EncoderFactory.getEncodedApplicationSalt());
        DecodingEncoder encoder = EncoderFactory.getDecodingEncoderPBE("app passphrase".toCharArray(), salt);

        String encoded = encoder.encodeToString("site-key \u00e9");
        assertNotEquals(encoded, encoder.encodeToString("site-key \u00e9"));
        DecodingEncoder sameKey = EncoderFactory.getDecodingEncoderPBE("app passphrase".toCharArray(), salt);
        assertEquals("site-key \u00e9", sameKey.decode(encoded));
        assertTrue(sameKey.compare(encoded, "site-key \u00e9"));
        assertEquals("secret", new String(encoder.decodeCharsFromBytes(encoder.encodeCharsToBytes("secret".toCharArray()))));

        DecodingEncoder otherKey = EncoderFactory.getDecodingEncoderPBE("other passphrase".toCharArray(), salt);
        assertThrows(HubIncorrectKeyEncodingException.class, () -> otherKey.decode(encoded));
        assertThrows(HubEncodingException.class, () -> encoder.decode("not base64 !"));
    }

    @Test
    void privateKeyChainFromPemRoundTripsThroughTheStoredForm() throws Exception {
        KeyStore pem;
        try (InputStream in = getClass().getResourceAsStream("/encoding/client-ec.pem")) {
            pem = EncoderFactory.loadPrivateKeyChainFromPEM(in, "client");
        }
        KeyStore.Builder builder = EncoderFactory.builderFromPrivateKeyStore(EncoderFactory.createBase64EncodedPrivateKey(pem));
        KeyStore stored = builder.getKeyStore();
        char[] password = ((KeyStore.PasswordProtection) builder.getProtectionParameter("")).getPassword();

        Key key = stored.getKey("client", password);
        assertEquals("EC", key.getAlgorithm());
        assertEquals(pem.getKey("client", password), key);
        assertEquals(pem.getCertificate("client"), stored.getCertificate("client"));

        String keyOnly = "-----BEGIN PRIVATE KEY-----\nMIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg\n-----END PRIVATE KEY-----\n";
        assertThrows(HubEncodingException.class, () -> EncoderFactory.loadPrivateKeyChainFromPEM(
            new ByteArrayInputStream(keyOnly.getBytes(StandardCharsets.US_ASCII)), "client"));
    }
}
