/*
 * Checks that OPAExtendedProperties reads properties text with comments, list values, escapes and
 * continued lines, and that saving then loading gives back the same values. A repeated key adds to
 * a list instead of replacing it, while combine lets a second set override a key. Each test builds
 * its own properties, so no state is shared.
 */
package com.oracle.determinations.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class OPAExtendedPropertiesTest {

    /**
     * The text is encoded as UTF-8 bytes, so the accented value on boolean-true only comes back
     * whole if loadFrom decodes UTF-8.
     */
    private static OPAExtendedProperties load(String text) {
        return OPAExtendedProperties.loadFrom(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsListsEscapesAndContinuedLines() {
        OPAExtendedProperties props = load("# regional settings\n"
            + "input-date-formats = dd/MM/yyyy, yyyy-MM-dd\n"
            + "grouping-separators: \\,\n"
            + "boolean-true = Sí\n"
            + "title = Caf\\u00e9 \\\n"
            + "    menu\n"
            + "input-date-formats = d MMM yyyy\n"
            + "allow-random-access = yes\n");
        // The key appears twice: the comma-split values of the first line come first, then the
        // later line's value is appended, giving three items.
        assertArrayEquals(new String[] { "dd/MM/yyyy", "yyyy-MM-dd", "d MMM yyyy" }, props.getStringArray("input-date-formats"));
        // getString gives the first item of a list value.
        assertEquals("dd/MM/yyyy", props.getString("input-date-formats"));
        // An escaped comma is kept as text, not taken as a separator, so the list has one item.
        assertArrayEquals(new String[] { "," }, props.getStringArray("grouping-separators"));
        assertEquals("Sí", props.getString("boolean-true"));
        // The unicode escape becomes é, and the trailing backslash joins the next line with its
        // leading spaces dropped.
        assertEquals("Café menu", props.getString("title"));
        // yes reads as true; the default false is unused because the key exists.
        assertTrue(props.getBoolean("allow-random-access", false));
        assertEquals("none", props.getString("missing", "none"));
        assertEquals(0, props.getStringArray("missing").length);
        // Without a default, a missing key throws NoSuchElementException instead of giving false.
        assertThrows(NoSuchElementException.class, () -> props.getBoolean("missing"));
    }

    @Test
    void savedPropertiesLoadBackAndCombineReplaces() {
        OPAExtendedProperties props = new OPAExtendedProperties();
        // The value holds a comma and a newline; saveTo must escape both for the load to give the
        // same single string.
        props.put("message", "Sorry, try again\nlater");
        // The escaped comma is read back as a plain comma inside one value.
        props.addProperty("rulebase", "a\\,b");
        props.addProperty("files", Arrays.asList("x.css"));
        props.setProperty("flag", "true");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        props.saveTo(out);

        OPAExtendedProperties loaded = OPAExtendedProperties.loadFrom(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Sorry, try again\nlater", loaded.getString("message"));
        assertEquals("a,b", loaded.getString("rulebase"));
        assertArrayEquals(new String[] { "x.css" }, loaded.getStringArray("files"));

        OPAExtendedProperties overrides = new OPAExtendedProperties();
        // combine replaces the loaded string value with this Boolean, so the old true is not kept.
        overrides.put("flag", false);
        loaded.combine(overrides);
        assertFalse(loaded.getBoolean("flag"));
    }
}
