package com.oracle.determinations.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XMLStringBufferWriterTest {

    @Test
    void writesEscapedPrefixedXmlThatReadsBack() {
        String text = "a < b & \"c\" > d\n\tend\u0001";
        String attr = "x=\"1\" & <y>\nz";
        StringBuffer sb = new StringBuffer();
        XMLStringBufferWriter xw = new XMLStringBufferWriter(sb, false);
        xw.setCurrentPrefix("s");
        xw.openElement("Envelope", new String[] { "xmlns:s" }, new String[] { "urn:s" });
        XMLAttributes attrs = new XMLAttributes(2);
        attrs.add("v", attr);
        attrs.add("flag", true);
        xw.openElement("Body", attrs);
        xw.setCurrentPrefix(null);
        xw.writeElement("Text", text);
        xw.writeElement("Unknown", (String) null);
        xw.openElement("Query");
        xw.writeString("SELECT 1 WHERE a<b;");
        xw.closeElement("Query");
        xw.setCurrentPrefix("s");
        xw.closeElement("Body");
        xw.closeElement("Envelope");

        assertEquals("<s:Envelope xmlns:s=\"urn:s\"><s:Body v=\"x=&quot;1&quot; &amp; &lt;y&gt;&#10;z\" flag=\"true\">"
            + "<Text>a &lt; b &amp; \"c\" &gt; d\n\tend</Text><Unknown/><Query>SELECT 1 WHERE a&lt;b;</Query>"
            + "</s:Body></s:Envelope>", xw.getContents());

        try (XMLWalker w = new XMLWalker(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)))) {
            w.enterRequiredElement("Envelope");
            w.enterRequiredElement("Body");
            assertEquals(attr, w.getAttribute("v"));
            w.enterRequiredElement("Text");
            assertEquals("a < b & \"c\" > d\n\tend", w.getString());
        }
    }

    @Test
    void indentsNestedElementsButNotText() {
        XMLStringBufferWriter xw = new XMLStringBufferWriter();
        xw.openElement("user-data");
        xw.openElement("attr", new String[] { "id" }, new String[] { "name" });
        xw.writeElement("text-val", " Ann ");
        xw.closeElement("attr");
        xw.writeElement("ref-rels");
        xw.closeElement("user-data");
        assertEquals("<user-data>\n  <attr id=\"name\">\n    <text-val> Ann </text-val>\n  </attr>\n  <ref-rels/>\n</user-data>",
            xw.getContents());
    }
}
