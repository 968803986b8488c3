/*
 * Checks URI parsing for two request shapes: web determinations paths with action, rulebase,
 * locale, extra segments and query, and determinations server paths with action, namespace, API
 * version and policy model. The output of getEncodedURIPath is fed back through
 * fromWebDeterminationsURL to show that encoding and parsing agree. The set given as the last
 * argument names the segments taken as a namespace.
 */
package com.oracle.determinations.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class URITest {

    @Test
    void encodedWebPathsParseBackToTheirPieces() {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("user", "Jürgen M");
        query.put("next", "a&b=c");
        // Each path piece is encoded on its own, so the slash inside the rulebase name does not
        // split it; spaces become + and the query keeps the LinkedHashMap's insertion order.
        String url = URI.getEncodedURIPath(query, "investigate", "Benefits/2024 (v2)", "en-US", "screen 1");
        // The full expected string pins every escape, including the one used for the slash in the
        // rulebase.
        assertEquals("/investigate/Benefits%C5%932024+%28v2%29/en-US/screen+1?user=J%C3%BCrgen+M&next=a%26b%3Dc", url);

        int q = url.indexOf('?');
        // Path and query are passed separately, with the ? removed.
        URI uri = URI.fromWebDeterminationsURL(url.substring(0, q), url.substring(q + 1), Collections.emptySet());
        assertEquals("investigate", uri.getAction());
        assertEquals("Benefits/2024 (v2)", uri.getRulebase());
        assertEquals("en-US", uri.getLocale());
        // Segments after the locale come back decoded as additional parameters.
        assertArrayEquals(new String[] { "screen 1" }, uri.getAdditionalParams());
        assertEquals("Jürgen M", uri.getQueryParam("user"));
        assertEquals("a&b=c", uri.getQueryParam("next"));
    }

    @Test
    void webFlowUrlsCarryNamespaceAndSessionContext() {
        // After flow, the segment found in the namespace set is the namespace and the next one the
        // session context id; action and rulebase follow.
        URI uri = URI.fromWebDeterminationsURL("/flow/ns/abc/investigate/rb/x", "flag", Set.of("ns"));
        assertTrue(uri.isWebFlowRequest());
        assertEquals("ns", uri.getNamespace());
        assertEquals("abc", uri.getSessionContextId());
        assertEquals("rb", uri.getRulebase());
        assertEquals("", uri.getLocale());
        // A query key with no = gives an empty string, not null.
        assertEquals("", uri.getQueryParam("flag"));
        assertArrayEquals(new String[] { "x" }, uri.getAdditionalParams());
    }

    @Test
    void serverUrlsNameVersionAndPolicyModel() {
        // ns is only taken as a namespace because it is in the set; %20 in the model name decodes
        // to a space.
        URI batch = URI.fromDeterminationsServerURL("/batch/ns/12.2.27/policy-models/My%20Model/cases", null, Set.of("ns"));
        assertEquals("batch", batch.getAction());
        assertEquals("ns", batch.getNamespace());
        assertEquals("12.2.27", batch.getApiVersion());
        assertEquals("My Model", batch.getRulebase());
        assertArrayEquals(new String[] { "cases" }, batch.getAdditionalParams());

        // With an empty set there is no namespace; 12.2 is the version and + decodes to a space.
        URI assess = URI.fromDeterminationsServerURL("/assess/soap/generic/12.2/Tax+Rules", "", Set.of());
        assertEquals("12.2", assess.getApiVersion());
        assertEquals("Tax Rules", assess.getRulebase());

        // A query pair with two = signs is rejected instead of split.
        assertThrows(IllegalArgumentException.class, () -> URI.fromDeterminationsServerURL("/server", "a=b=c", Set.of()));
        // A % escape followed by non-hex characters fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> URI.fromDeterminationsServerURL("/assess/a%zzb", null, Set.of()));
    }
}
