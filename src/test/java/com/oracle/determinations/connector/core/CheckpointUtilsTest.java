/*
 * Checks that CheckpointUtils rewrites application data saved by an older product version into the
 * current layout and leaves current data as it is. The old layout holds Java-serialised objects as
 * Base64 strings, and serialise() produces them the same way. The upgrade turns the snapshot set
 * into the visited-screens array, splits the captcha list, and rewrites the adaptor context under
 * prefixed keys. writeCoreAppData writes the same current fields from scratch.
 */
package com.oracle.determinations.connector.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.collections.StringMap;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class CheckpointUtilsTest {

    @Test
    void upgradesDataSavedBefore1229() throws IOException {
        // Only the child keys survive the upgrade; the user entry is left out, which is why the
        // state ends with two entries.
        StringMap rnData = new StringMap();
        rnData.put("child#child5", "5");
        rnData.put("child@child5", "global#global");
        rnData.put("user", "dropped");
        JSONObject old = new JSONObject();
        old.put("product-version", "12.2.8");
        // The saved set of visited screens becomes a JSON array.
        old.put("VisitedScreenSnapshot", serialise(new HashSet<>(List.of("s1"))));
        old.put("DataAdapterContext", serialise(rnData));
        // The semicolon-separated list becomes an array of two entries.
        old.put("answered-captchas", "c1;c2");
        old.put("InterviewFence", "screen3");

        JSONObject upgraded = CheckpointUtils.upgradeApplicationData(old);

        // The upgraded data is stamped with the current product version, not the one it was saved
        // with.
        assertEquals("12.2.27.347", upgraded.getString("product-version"));
        assertEquals("s1", upgraded.getJSONArray("visited-screens").getString(0));
        assertEquals(2, upgraded.getJSONArray("answered-captchas").length());
        assertEquals("screen3", upgraded.getString("InterviewFence"));
        JSONObject state = upgraded.getJSONObject("data-adaptor-state");
        assertEquals(2, state.length());
        // Every kept key gains the __#RNINST#__ prefix; of the values, only the one that refers to
        // an instance (the @ entry) gains it too.
        assertEquals("5", state.getString("__#RNINST#__child#child5"));
        assertEquals("__#RNINST#__global#global", state.getString("__#RNINST#__child@child5"));

        // current data is kept as it is; saved classes outside the allowed packages are refused
        JSONObject current = new JSONObject();
        current.put("product-version", "12.2.26");
        // Data that needs no upgrade comes back as the very same object, not as a copy.
        assertSame(current, CheckpointUtils.upgradeApplicationData(current));
        JSONObject foreign = new JSONObject();
        foreign.put("DataAdapterContext", serialise(new File("x")));
        assertThrows(RuntimeException.class, () -> CheckpointUtils.upgradeApplicationData(foreign));
    }

    @Test
    void writesTheCoreData() {
        JSONObject appData = new JSONObject();
        // A null fence is written as JSONObject.NULL, so the key is present rather than left out.
        CheckpointUtils.writeCoreAppData(appData, Arrays.asList("s1", "s2"), null);
        assertEquals("12.2.27.347", appData.getString("product-version"));
        assertSame(JSONObject.NULL, appData.get("InterviewFence"));
        assertEquals("s2", appData.getJSONArray("visited-screens").getString(1));
    }

    /**
     * Java serialisation followed by Base64, the form in which the old data stores these objects.
     */
    private static String serialise(Serializable obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        return Base64.encodeToString(ByteBuffer.wrap(bytes.toByteArray()));
    }
}
