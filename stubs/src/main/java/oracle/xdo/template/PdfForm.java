package oracle.xdo.template;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Part of the stand-in for the document renderer (not served; see the README): fills the form
 * fields of an uncompressed PDF and writes it again with a new cross-reference table.
 */
final class PdfForm {

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern FIELD_NAME = Pattern.compile("/T\\s*\\(((?:\\\\.|[^\\\\)])*)\\)", Pattern.DOTALL);
    private static final Pattern VALUE = Pattern.compile("/V\\s*\\((?:\\\\.|[^\\\\)])*\\)", Pattern.DOTALL);
    private static final Pattern TRAILER_REF = Pattern.compile("/(Root|Info)\\s+\\d+\\s+\\d+\\s+R");

    private PdfForm() {
    }

    /**
     * @return the filled PDF, or null when the template is not a PDF with a classic trailer and
     *         plain objects
     */
    static byte[] fill(byte[] template, Element data) {
        String pdf = new String(template, StandardCharsets.ISO_8859_1);
        int trailerAt = pdf.lastIndexOf("trailer");
        if (!pdf.startsWith("%PDF-") || pdf.contains("/ObjStm") || trailerAt < 0) {
            return null;
        }
        TreeMap<Integer, String> objects = new TreeMap<>();
        Matcher m = OBJECT.matcher(pdf);
        while (m.find()) {
            objects.put(Integer.valueOf(m.group(1)), m.group(3).trim());
        }
        for (Map.Entry<Integer, String> entry : objects.entrySet()) {
            String body = entry.getValue();
            Matcher name = FIELD_NAME.matcher(body);
            if (body.startsWith("<<") && name.find()) {
                Element e = RtfTemplate.findFirst(data, unescape(name.group(1)));
                if (e != null) {
                    body = VALUE.matcher(body).replaceAll("");
                    body = "<< /V (" + PdfDocument.escape(e.getTextContent().trim()) + ")" + body.substring(2);
                }
            } else if (body.contains("/Fields") && !body.contains("/NeedAppearances")) {
                // The interactive form dictionary, on its own or inside the catalog.
                body = body.replaceFirst("/Fields", "/NeedAppearances true /Fields");
            }
            entry.setValue(body);
        }
        StringBuilder trailer = new StringBuilder();
        Matcher ref = TRAILER_REF.matcher(pdf.substring(trailerAt));
        while (ref.find()) {
            trailer.append(ref.group()).append(' ');
        }
        // Object numbers are kept; a number not in use holds a null object.
        List<String> numbered = new ArrayList<>();
        for (int i = 1; i <= objects.lastKey(); i++) {
            numbered.add(objects.getOrDefault(i, "null"));
        }
        return PdfDocument.serialise(numbered, trailer.toString().trim());
    }

    static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                out.append(c);
                continue;
            }
            c = text.charAt(++i);
            if (c >= '0' && c <= '7') {
                int end = i + 1;
                while (end < text.length() && end < i + 3 && text.charAt(end) >= '0' && text.charAt(end) <= '7') {
                    end++;
                }
                out.append((char) (Integer.parseInt(text.substring(i, end), 8) & 0xFF));
                i = end - 1;
            } else if ("nrtbf".indexOf(c) >= 0) {
                out.append("\n\r\t\b\f".charAt("nrtbf".indexOf(c)));
            } else if (c == '\r' || c == '\n') {
                // A backslash at the end of a line continues the string on the next line.
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
