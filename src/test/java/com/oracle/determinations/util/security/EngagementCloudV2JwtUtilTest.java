/*
 * Checks that the JWT utility signs admin, PUDS and anonymous tokens with an RSA private key,
 * given either as a key-id container or as a JWK JSON string. It also checks that the utility
 * decrypts RSA-OAEP ciphertext. One key pair is generated for the class. verified parses a token,
 * checks its signature with the public half, then checks the key id, the context claim and the
 * lifetime, and returns the parsed token for further checks.
 */
package com.oracle.determinations.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.SignedJWT;
import com.oracle.determinations.hub.encoding.EncoderFactory;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class EngagementCloudV2JwtUtilTest {
    /**
     * Shared by all tests so the key pair is generated only once; the failing decrypt case makes
     * its own second pair.
     */
    private static final KeyPair KEYS = EncoderFactory.generateKeyPair();

    private static SignedJWT verified(String jwt, String context) throws Exception {
        SignedJWT signed = SignedJWT.parse(jwt);
        assertTrue(signed.verify(new RSASSAVerifier((RSAPublicKey) KEYS.getPublic())));
        assertEquals("k1", signed.getHeader().getKeyID());
        assertEquals(context, signed.getJWTClaimsSet().getStringClaim("context"));
        long lifetime = signed.getJWTClaimsSet().getExpirationTime().getTime() - signed.getJWTClaimsSet().getIssueTime().getTime();
        // Issue and expiry times are read in milliseconds. The lifetime must be within one second
        // of the configured seconds times 1000, which allows for rounding; for example, a
        // 300-second setting accepts anything from 299001 to 300999 ms.
        assertTrue(Math.abs(lifetime - EngagementCloudV2JwtUtil.TOKEN_EXPIRY_SEC * 1000L) < 1000, "lifetime " + lifetime);
        return signed;
    }

    @Test
    void signsTokensWithAKeyContainerOrAJwk() throws Exception {
        SecurityKeyContainer container = new SecurityKeyContainer("k1", KEYS.getPrivate());
        SignedJWT admin = verified(EngagementCloudV2JwtUtil.createAdminJwt(container), EngagementCloudV2JwtUtil.CLAIM_ADMIN);
        assertEquals("OPAUser", admin.getJWTClaimsSet().getSubject());
        verified(EngagementCloudV2JwtUtil.createPudsJwt(container), EngagementCloudV2JwtUtil.CLAIM_PUDS);

        // The JWK carries both halves of the key and the same key id k1, so verified checks it the
        // same way as the container path.
        String jwk = new RSAKey.Builder((RSAPublicKey) KEYS.getPublic()).privateKey(KEYS.getPrivate()).keyID("k1").build().toJSONString();
        verified(EngagementCloudV2JwtUtil.createAnonymousJwt(jwk), EngagementCloudV2JwtUtil.CLAIM_ANONYMOUS);
        // A JWK holding only the key type has no key material, and the utility reports this as
        // EngagementCloudV2JwtException.
        assertThrows(EngagementCloudV2JwtException.class, () -> EngagementCloudV2JwtUtil.createUserJwt("{\"kty\":\"RSA\"}"));
    }

    @Test
    void decryptsAValueEncryptedForThePublicKey() throws Exception {
        // Encrypts with RSA-OAEP using SHA-256 and MGF1 and Base64-encodes the result, which is
        // the form decrypt takes.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("contact-42".getBytes(StandardCharsets.UTF_8)));

        assertEquals("contact-42", EngagementCloudV2JwtUtil.decrypt((RSAPrivateKey) KEYS.getPrivate(), encrypted));
        // A private key from another pair cannot unpad the ciphertext, and that failure surfaces
        // as EngagementCloudV2JwtException.
        assertThrows(EngagementCloudV2JwtException.class,
            () -> EngagementCloudV2JwtUtil.decrypt((RSAPrivateKey) EncoderFactory.generateKeyPair().getPrivate(), encrypted));
    }
}
