/*
 * Checks JSONWalker, a pull reader that moves through JSON text one structure at a time with enter
 * and leave calls that must pair up. Each call must match what is at the current position, and the
 * skip calls pass over content that is not wanted so the matching leave can follow. The tests
 * trace whole documents, then a required structure of the wrong kind and malformed text.
 */
package com.oracle.determinations.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class JSONWalkerTest {

    @Test
    void walksNestedObjectsAndArraysSkippingWhatIsNotWanted() {
        JSONWalker walker = new JSONWalker(new StringReader("{\"outcomes\":[\"a\",{\"id\":\"b\",\"showSilent\":true}],"
            + "\"cases\":[{\"@id\":1,\"skip\":[1,[2],{\"q\":{}}],\"x\":{\"value\":5},\"rel\":null,\"rest\":[3]},"
            + "{\"name\":\"no id\",\"deep\":{\"a\":[{}]}}]}"));
        // enterRequiredObject throws unless an object is here; enterObject instead returns whether
        // one was entered.
        walker.enterRequiredObject();
        assertEquals("outcomes", walker.enterProperty());
        walker.enterRequiredArray();
        // In an array, getStringValue reads and moves past the item, so the next check sees the
        // following object.
        assertEquals("a", walker.getStringValue());
        assertTrue(walker.hasObject());
        walker.enterObject();
        assertEquals("id", walker.enterProperty());
        assertEquals("b", walker.getStringValue());
        walker.leaveProperty();
        assertEquals("showSilent", walker.enterProperty());
        assertTrue(walker.getBooleanValue());
        walker.leaveProperty();
        // enterProperty gives null once the object has no more properties.
        assertNull(walker.enterProperty());
        walker.leaveObject();
        // At the end of the array nothing is left, so all three checks are false.
        assertFalse(walker.hasValue() || walker.hasObject() || walker.hasArray());
        walker.leaveArray();
        walker.leaveProperty();

        assertEquals("cases", walker.enterProperty());
        walker.enterRequiredArray();
        assertTrue(walker.enterObject());
        // enterProperty with a name enters only if the next property has that name; @id does.
        assertTrue(walker.enterProperty("@id"));
        assertEquals(1, walker.getValue());
        walker.leaveProperty();
        // The next property is skip, not x, so nothing is entered and skip stays next.
        assertFalse(walker.enterProperty("x"));
        assertEquals("skip", walker.enterProperty());
        assertTrue(walker.hasArray());
        // skipPropertyContent passes over the array and everything nested in it, so leaveProperty
        // can follow.
        walker.skipPropertyContent();
        walker.leaveProperty();
        assertEquals("x", walker.enterProperty());
        // getValue throws when the property holds an object, which is then still there to enter.
        JSONWalkerException notAValue = assertThrows(JSONWalkerException.class, walker::getValue);
        assertEquals("Expected a value but found object", notAValue.getMessage());
        walker.enterObject();
        assertEquals("value", walker.enterProperty());
        assertEquals(5, walker.getValue());
        walker.leaveProperty();
        walker.leaveObject();
        walker.leaveProperty();
        assertEquals("rel", walker.enterProperty());
        assertTrue(walker.hasValue());
        // A JSON null counts as a value and reads as null.
        assertNull(walker.getValue());
        walker.leaveProperty();
        // skipObjectContent passes over rest, the last property, so leaveObject can close the
        // first case.
        walker.skipObjectContent();
        walker.leaveObject();

        assertTrue(walker.enterObject());
        // The second case does not start with @id, so this is false and its content is skipped
        // whole.
        assertFalse(walker.enterProperty("@id"));
        walker.skipObjectContent();
        walker.leaveObject();
        // There is no third object, so enterObject gives false and the array can be left.
        assertFalse(walker.enterObject());
        walker.leaveArray();
        walker.leaveProperty();
        walker.leaveObject();
    }

    @Test
    void requiredStructureThatIsMissingIsReportedAndCanBeSkipped() {
        JSONWalker walker = new JSONWalker(new StringReader("{\"cases\":{\"a\":1},\"outcomes\":[\"x\", 2]}"));
        walker.enterRequiredObject();
        walker.enterProperty();
        // cases holds an object; after the failed enter the walker still sits on it, so
        // leaveProperty also fails until the content is skipped.
        JSONWalkerException noArray = assertThrows(JSONWalkerException.class, walker::enterRequiredArray);
        assertEquals("Expected an array but found object", noArray.getMessage());
        assertThrows(JSONWalkerException.class, walker::leaveProperty);
        walker.skipPropertyContent();
        walker.leaveProperty();

        walker.enterProperty();
        // outcomes holds an array, so asking for an object fails but the array can still be
        // entered.
        assertThrows(JSONWalkerException.class, walker::enterRequiredObject);
        walker.enterRequiredArray();
        walker.getStringValue();
        // The second item is a number, so getStringValue fails, and leaveArray fails while that
        // item is unread.
        assertThrows(JSONWalkerException.class, walker::getStringValue);
        assertThrows(JSONWalkerException.class, walker::leaveArray);

        JSONWalker broken = new JSONWalker(new StringReader("{\"cases\" [] }"));
        broken.enterRequiredObject();
        // The missing colon is only found when the property is read, and is reported as a
        // JSONParseException.
        assertThrows(JSONParseException.class, broken::enterProperty);
    }
}
