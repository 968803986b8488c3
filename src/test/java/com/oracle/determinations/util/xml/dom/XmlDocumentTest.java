/*
 * Loads, queries, edits and saves XmlDocument instances, then reloads the saved bytes to check
 * that the edits survive. The load and save helpers convert through UTF-8 bytes. Path queries
 * match plain element names even under a default namespace. selectElements returns an array, while
 * selectNodes returns a list that can also hold attribute nodes. Malformed XML on load is reported
 * as IllegalArgumentException.
 */
package com.oracle.determinations.util.xml.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class XmlDocumentTest {

    private static XmlDocument load(String xml) {
        XmlDocument doc = new XmlDocument();
        doc.load(xml.getBytes(StandardCharsets.UTF_8));
        return doc;
    }

    private static String save(XmlDocument doc) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        doc.save(bos);
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void selectsModifiesAndSavesRoundTrip() {
        XmlDocument doc = load("<interactive-components xmlns=\"urn:screens\"><screen-set>"
            + "<screen name=\"s1\"><control type=\"Image\"><internal-properties/></control>"
            + "<state-condition><hide-attr attr=\"a1\"/></state-condition></screen>"
            + "<screen name=\"s2\"><list><option value=\"uncertain\">?</option></list></screen>"
            + "</screen-set></interactive-components>");

        // a default namespace does not get in the way of plain names
        XmlElement[] screens = doc.selectElements("/interactive-components/screen-set/screen");
        assertEquals(2, screens.length);
        assertEquals("s2", screens[1].getAttribute("name"));
        // getAttribute returns an empty string for a missing attribute; getAttributeWithDefault
        // lets the caller choose the fallback.
        assertEquals("", screens[1].getAttribute("missing"));
        assertEquals("no", screens[1].getAttributeWithDefault("missing", "no"));
        // selectSingleElement returns null when nothing matches.
        assertNull(doc.selectSingleElement("//screen[@name=\"s3\"]"));

        List<XmlNode> options = doc.selectNodes("//list/option[@value=\"uncertain\"]");
        ((XmlElement) options.get(0)).setAttribute("value", "###uncertain###");
        // Changing an attribute leaves the element's text untouched.
        assertEquals("?", options.get(0).getInnerText());
        // An attribute path yields attribute nodes whose inner text is the attribute value; index
        // 1 is the second screen's name.
        assertEquals("s2", doc.selectNodes("//screen/@name").get(1).getInnerText());

        // replace a child while iterating the children
        XmlElement cond = screens[0].selectSingleElement("state-condition");
        for (XmlElement child : cond.getChildElements()) {
            // The replacement is created from the child's own document so that it can be placed
            // into the same tree.
            XmlElement expr = child.getOwnerDocument().createElement("hide-expr");
            expr.setAttribute("attr", child.getAttribute("attr"));
            // replaceChild takes the new node first and the old node second, following the DOM
            // argument order.
            cond.replaceChild(expr, child);
        }
        XmlElement props = doc.selectSingleElement("//control[@type=\"Image\"]/internal-properties");
        XmlElement prop = props.createChildElement("property");
        prop.setAttribute("name", "link-new-window");
        // Markup characters in the text are escaped on save and come back unchanged after
        // reloading.
        prop.setInnerText("false & <true>");
        // insertBefore returns the inserted element, which now comes ahead of the control as the
        // screen's first child element.
        XmlElement first = screens[0].insertBefore(doc.createElement("show-screen"), screens[0].getFirstChildElement());
        assertEquals("screen", first.getParentElement().getLocalName());

        XmlDocument reloaded = load(save(doc));
        assertEquals("###uncertain###", reloaded.selectSingleElement("//option").getAttribute("value"));
        assertEquals("a1", reloaded.selectSingleElement("//state-condition/hide-expr").getAttribute("attr"));
        assertEquals("false & <true>", reloaded.selectSingleElement("//property[@name=\"link-new-window\"]").getInnerText());
        assertEquals("show-screen", reloaded.selectElements("//screen")[0].getFirstChildElement().getName());
        // The default namespace declaration survives the round trip as an attribute on the root.
        assertTrue(reloaded.getDocumentElement().hasAttribute("xmlns"));
    }

    @Test
    void buildsNewDocumentAndRejectsBadXml() {
        XmlDocument doc = new XmlDocument();
        // appendChild returns the appended element, which becomes the document element of the
        // empty document.
        XmlElement root = doc.appendChild(doc.createElement("rulebase-version"));
        root.setAttribute("product-version", "12.2.2");
        String xml = save(doc);
        // save writes an XML declaration naming UTF-8 before the content.
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"), xml);
        assertEquals("12.2.2", load(xml).getDocumentElement().getAttribute("product-version"));

        // The unclosed b tag makes load throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> load("<a><b></a>"));
    }
}
