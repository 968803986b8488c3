package oracle.xdo.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.XDOException;

import org.w3c.dom.Element;

/**
 * Stand-in for the document renderer's template processor (the renderer is not served; see the
 * README). It merges the XML data into a template compiled by {@link RTFProcessor} and writes the
 * result as RTF (format 2), HTML (3), an HTML table Excel opens (4) or a plain text PDF (1, 11 and
 * 13). Fonts and locale are taken as given but not used: the PDF is set in Helvetica and values are
 * written as the data holds them.
 */
public class FOProcessor {

    private InputStream data;
    private InputStream template;
    private InputStream config;
    private String locale;
    private byte outputFormat = 1;
    private OutputStream output;

    public FOProcessor() {
    }

    public void setData(InputStream data) {
        this.data = data;
    }

    public void setTemplate(InputStream template) {
        this.template = template;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setOutputFormat(byte outputFormat) {
        this.outputFormat = outputFormat;
    }

    /**
     * This stub stores the configuration stream, but generate never reads it; in the renderer
     * library the configuration supplies fonts and other rendering properties.
     */
    public void setConfig(InputStream config) {
        this.config = config;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    public void generate() throws XDOException {
        if (this.data == null || this.template == null || this.output == null) {
            throw new XDOException("Data, template and output must all be set before generating.");
        }
        try {
            Element root = readData(this.data);
            String merged = RtfTemplate.merge(new String(this.template.readAllBytes(), StandardCharsets.ISO_8859_1), root);
            switch (this.outputFormat) {
            case 2:
                this.output.write(merged.getBytes(StandardCharsets.ISO_8859_1));
                break;
            case 3:
                this.output.write(toHtml(RtfTemplate.toParagraphs(merged), false).getBytes(StandardCharsets.UTF_8));
                break;
            case 4:
                this.output.write(toHtml(RtfTemplate.toParagraphs(merged), true).getBytes(StandardCharsets.UTF_8));
                break;
            case 1:
            case 11:
            case 13:
                this.output.write(PdfDocument.write(RtfTemplate.toParagraphs(merged)));
                break;
            default:
                throw new XDOException("Unsupported output format: " + this.outputFormat);
            }
            this.output.flush();
        } catch (IOException ex) {
            throw new XDOException("Can not generate the document (locale " + this.locale + "): " + ex.getMessage(), ex);
        }
    }

    static Element readData(InputStream data) throws XDOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(data).getDocumentElement();
        } catch (Exception ex) {
            throw new XDOException("Can not read the XML data: " + ex.getMessage(), ex);
        }
    }

    private static String toHtml(List<String> paragraphs, boolean table) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>");
        html.append(table ? "<table>" : "");
        for (String p : paragraphs) {
            if (table) {
                html.append("<tr>");
                for (String cell : p.split("\t", -1)) {
                    html.append("<td>").append(escapeHtml(cell)).append("</td>");
                }
                html.append("</tr>");
            } else {
                html.append("<p>").append(escapeHtml(p)).append("</p>");
            }
        }
        return html.append(table ? "</table>" : "").append("</body></html>").toString();
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
