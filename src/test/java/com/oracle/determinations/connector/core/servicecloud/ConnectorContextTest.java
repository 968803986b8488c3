/*
 * Checks how ConnectorContext authenticates a portal contact from a signed token and what it
 * offers an agent. The token() helper signs a contact id and timestamp with a shared secret.
 * context() builds a data service holding that secret in PBE-encoded form, which the context must
 * recover to check the hash. Each case gets a fresh context, because a context that failed
 * authentication keeps that state.
 */
package com.oracle.determinations.connector.core.servicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.connector.core.ConnectorTestModel;
import com.oracle.determinations.connector.core.servicecloud.exception.RNAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class ConnectorContextTest {

    private static final InterviewRulebase RB = ConnectorTestModel.load();
    /**
     * The same secret configures the data service and signs the tokens, so only tokens made with
     * it verify.
     */
    private static final String SECRET = "portal-secret";

    @Test
    void authenticatesAContactWithAFreshSignedToken() throws Exception {
        ConnectorContext ctx = context();
        // A token one minute old is accepted, while one five minutes old is refused below, so the
        // allowed age lies between those two.
        ctx.authenticateContact(token("42", System.currentTimeMillis() - 60_000, SECRET));

        assertTrue(ctx.isContactConnection());
        assertEquals(42L, ctx.getIdentityDatabaseId());
        // the identity is never kept in a checkpoint
        assertFalse(ctx.getPersistedState(PersistenceContext.Checkpoint).containsKey("contact_id"));
    }

    @Test
    void refusesStaleAndForgedTokens() throws Exception {
        RNAuthenticationError stale = assertThrows(RNAuthenticationError.class,
                () -> context().authenticateContact(token("42", System.currentTimeMillis() - 5 * 60_000, SECRET)));
        // Each failure has its own code: 202 for a stale token, 204 for a wrong hash, and 201 for
        // a token without its three parts.
        assertEquals("OPA-RN-202", stale.getErrorCode());

        ConnectorContext forged = context();
        RNAuthenticationError wrongHash = assertThrows(RNAuthenticationError.class,
                () -> forged.authenticateContact(token("42", System.currentTimeMillis(), "guessed-secret")));
        assertEquals("OPA-RN-204", wrongHash.getErrorCode());
        // After a failed authentication no contact id is available, and asking for it throws.
        assertThrows(RuntimeException.class, forged::getContactIdAsLong);

        // Only two semicolon-separated parts are given, so the token is refused before any hash is
        // checked.
        assertEquals("OPA-RN-201", assertThrows(RNAuthenticationError.class, () -> context().authenticateContact("42;123")).getErrorCode());
    }

    @Test
    void anAgentWithoutAPreseedIdIsOfferedNoCheckpoints() {
        ConnectorMapping mapping = ConnectorTestModel.mapping(RB);
        // Checkpoints are switched on for agents, yet the adaptor still offers none, because this
        // agent has no preseed id.
        mapping.setSupportsAgentCheckpoints(true);
        ConnectorContext agent = new ConnectorContext(mapping, RB, null, false, false, null, null);
        agent.setAgentLogin("agent1");

        assertFalse(new ServiceCloudDataAdaptor(agent, null).hasCheckpoints());
    }

    private static ConnectorContext context() throws Exception {
        RuntimeDataService dataService = RuntimeDataService.builder().setType("ServiceCloud")
                .setRNSharedSecret(EncoderFactory.getDecodingEncoderPBE().encodeToString(SECRET)).build();
        return ConnectorTestModel.context(RB, dataService);
    }

    /** A token as the portal signs it: "id;ts;sha256hex(id;ts;secret)". */
    private static String token(String contactId, long ts, String secret) throws Exception {
        String plain = contactId + ";" + ts + ";" + secret;
        // The secret is part of the hashed text but not of the token itself, so a reader can only
        // verify the hash if it knows the secret.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
        return contactId + ";" + ts + ";" + HexFormat.of().formatHex(hash);
    }
}
