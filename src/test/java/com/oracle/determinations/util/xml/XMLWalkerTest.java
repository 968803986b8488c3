/*
 * Walks nested XML with XMLWalker by local element name, ignoring namespace prefixes, comments and
 * whitespace between elements. The walker tracks a current element: enter methods step into the
 * next child, and leave methods step out past whatever of that element is still unread, so enters
 * and leaves must pair up. Optional enters return false or null and leave the position unchanged,
 * while required enters throw XMLWalkerException. Malformed input also surfaces as that unchecked
 * exception.
 */
package com.oracle.determinations.util.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XMLWalkerTest {

    private static XMLWalker walker(String xml) {
        return new XMLWalker(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void walksNestedElementsByLocalName() {
        String xml = "<?xml version=\"1.0\"?>\n"
            + "<soap:Envelope xmlns:soap=\"urn:s\" xmlns:n=\"urn:n\">\n"
            + "  <soap:Header><n:Session><n:Id>7</n:Id></n:Session></soap:Header>\n"
            + "  <soap:Body>\n"
            + "    <n:Table n:name=\"Contact\" rows=\"2\"><!-- note -->\n"
            + "      <n:Columns>ID,Name</n:Columns>\n"
            + "      <n:Row>1,Ann &amp; Bob</n:Row>\n"
            + "      <n:Row><![CDATA[2,<Cy>]]></n:Row>\n"
            + "      <n:Footer><n:Total>2</n:Total></n:Footer>\n"
            + "    </n:Table>\n"
            + "    <n:Sep> </n:Sep><n:Empty/>\n"
            + "  </soap:Body>\n"
            + "</soap:Envelope>";
        try (XMLWalker w = walker(xml)) {
            w.enterRequiredElement("Envelope");
            w.enterRequiredElement("Header");
            // skip passes over the rest of Header's content, the Session subtree, and leaveElement
            // then steps back out to Envelope.
            w.skip();
            w.leaveElement();
            w.enterRequiredElement("Body");
            // a name that does not match reads nothing
            assertFalse(w.enterElement("Row"));
            assertTrue(w.hasElement());
            // With no name given, enterElement enters whichever element comes next and returns its
            // local name.
            assertEquals("Table", w.enterElement());
            // The prefixed n:name attribute is found by its local name alone.
            assertEquals("Contact", w.getAttribute("name"));
            assertEquals("2", w.getAttribute("rows", null));
            assertEquals("none", w.getAttribute("missing", "none"));
            // Attribute names come back as local names, in the order they are written.
            assertArrayEquals(new String[] { "name", "rows" }, w.getAttributeNames());
            // The one-argument getAttribute requires the attribute and throws when it is missing;
            // the two-argument form returns the fallback instead.
            assertThrows(XMLWalkerException.class, () -> w.getAttribute("missing"));

            w.enterRequiredElement("Columns");
            assertEquals("ID,Name", w.getString());
            w.leaveElement();
            StringBuilder rows = new StringBuilder();
            // The loop ends at Footer, whose name does not match, without entering it.
            while (w.enterElement("Row")) {
                rows.append(w.getString()).append('|');
                w.leaveElement();
            }
            // The entity is decoded and the CDATA section comes back verbatim, so both rows read
            // as plain text.
            assertEquals("1,Ann & Bob|2,<Cy>|", rows.toString());
            // kindlyLeaveElement returns false and stays inside Table while an unread child,
            // Footer, remains.
            assertFalse(w.kindlyLeaveElement());
            // leaving skips the unread Footer and its children
            w.leaveElement();
            assertEquals("Body", w.getCurrentElementName());

            assertEquals("Sep", w.enterRequiredElement());
            // Whitespace inside an element is its content and is kept, unlike the whitespace
            // between elements.
            assertEquals(" ", w.getString());
            w.leaveElement();
            assertEquals("Empty", w.enterElement());
            assertEquals("", w.getString());
            // Empty has no unread content left, so kindlyLeaveElement succeeds and returns to
            // Body.
            assertTrue(w.kindlyLeaveElement());
            // Body has no more children, so enterElement returns null; the next kindlyLeaveElement
            // then leaves Body.
            assertNull(w.enterElement());
            assertTrue(w.kindlyLeaveElement());
            w.leaveElement();
            // After leaving Envelope the walker is outside the root, so there is no current
            // element and nothing left to enter.
            assertNull(w.getCurrentElementName());
            assertNull(w.enterElement());
        }
    }

    @Test
    void missingRequiredElementsAndBadXmlThrowUnchecked() {
        XMLWalker w = walker("<rulebase><entity name=\"global\"/></rulebase>");
        w.enterRequiredElement("rulebase");
        XMLWalkerException ex = assertThrows(XMLWalkerException.class, () -> w.enterRequiredElement("rules"));
        // The message names both the expected element and the one actually found.
        assertEquals("Expected element 'rules' but found element 'entity'", ex.getMessage());
        // the failed attempt read nothing
        assertEquals("entity", w.enterRequiredElement());
        w.leaveElement();
        // entity has no children, so a required enter inside it fails.
        assertThrows(XMLWalkerException.class, w::enterRequiredElement);
        w.leaveElement();
        // After leaving rulebase the walker is at document level and has nothing more to leave.
        assertThrows(XMLWalkerException.class, w::leaveElement);
        w.close();

        XMLWalker bad = walker("<a><b></a>");
        bad.enterRequiredElement("a");
        // The mismatched nesting around b surfaces as XMLWalkerException once the walker reads
        // into it.
        assertThrows(XMLWalkerException.class, bad::enterElement);
    }
}
