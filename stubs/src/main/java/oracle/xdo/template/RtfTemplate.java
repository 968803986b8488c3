package oracle.xdo.template;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import oracle.xdo.XDOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Part of the stand-in for the document renderer (not served; see the README): the RTF template
 * language of {@link RTFProcessor} and {@link FOProcessor}. A field {@code <?name?>} takes the text
 * of the first element called name at or below the current data element (or, failing that, below
 * its ancestors); {@code <?for-each:name?>...<?end for-each?>} repeats its body for each such
 * element, which becomes the current data element inside the body.
 */
final class RtfTemplate {

    private static final String END_FOR_EACH = "<?end for-each?>";
    private static final String[] SKIPPED_DESTINATIONS = { "fonttbl", "colortbl", "stylesheet", "info", "pict",
            "header", "footer", "generator" };

    private RtfTemplate() {
    }

    /**
     * Removes the RTF control words and groups a word processor puts inside fields and checks that
     * the for-each fields are balanced. Braces removed from inside a field are written straight
     * after it, so the RTF groups stay balanced.
     */
    static String compile(String rtf) throws XDOException {
        StringBuilder out = new StringBuilder(rtf.length());
        int depth = 0;
        int i = 0;
        int start;
        while ((start = rtf.indexOf("<?", i)) >= 0) {
            int end = rtf.indexOf("?>", start + 2);
            if (end < 0) {
                throw new XDOException("Field not closed at offset " + start);
            }
            out.append(rtf, i, start);
            StringBuilder braces = new StringBuilder();
            String field = stripControls(rtf.substring(start + 2, end), braces).trim();
            if (field.startsWith("for-each:")) {
                depth++;
                checkName(field.substring("for-each:".length()));
            } else if (field.equals("end for-each")) {
                if (--depth < 0) {
                    throw new XDOException("end for-each without for-each at offset " + start);
                }
            } else {
                checkName(field);
            }
            out.append("<?").append(field).append("?>").append(braces);
            i = end + 2;
        }
        if (depth != 0) {
            throw new XDOException(depth + " for-each field(s) not ended");
        }
        return out.append(rtf.substring(i)).toString();
    }

    private static void checkName(String name) throws XDOException {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_.-]*")) {
            throw new XDOException("Unsupported field: " + name);
        }
    }

    private static String stripControls(String text, StringBuilder braces) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{' || c == '}') {
                braces.append(c);
            } else if (c == '\\' && i + 1 < text.length() && Character.isLetter(text.charAt(i + 1))) {
                i++;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '-')) {
                    i++;
                }
                // The space ending a control word belongs to it; anything else is text again.
                if (i < text.length() && text.charAt(i) != ' ') {
                    i--;
                }
            } else if (c != '\r' && c != '\n') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Fills a compiled template from the data, giving RTF.
     */
    static String merge(String template, Element data) {
        StringBuilder out = new StringBuilder(template.length());
        expand(template, 0, template.length(), data, out);
        return out.toString();
    }

    private static void expand(String t, int from, int to, Element context, StringBuilder out) {
        int i = from;
        while (i < to) {
            int start = t.indexOf("<?", i);
            if (start < 0 || start >= to) {
                out.append(t, i, to);
                return;
            }
            out.append(t, i, start);
            int end = t.indexOf("?>", start);
            String field = t.substring(start + 2, end);
            if (field.startsWith("for-each:")) {
                int bodyEnd = findEndForEach(t, end + 2);
                for (Element e : findAll(context, field.substring("for-each:".length()))) {
                    expand(t, end + 2, bodyEnd, e, out);
                }
                i = bodyEnd + END_FOR_EACH.length();
            } else {
                Element e = null;
                for (Node n = context; e == null && n instanceof Element; n = n.getParentNode()) {
                    e = findFirst((Element) n, field);
                }
                out.append(escape(e != null ? e.getTextContent().trim() : ""));
                i = end + 2;
            }
        }
    }

    private static int findEndForEach(String t, int from) {
        int depth = 1;
        int i = from;
        while (true) {
            int start = t.indexOf("<?", i);
            int end = t.indexOf("?>", start);
            String field = t.substring(start + 2, end);
            if (field.startsWith("for-each:")) {
                depth++;
            } else if (field.equals("end for-each") && --depth == 0) {
                return start;
            }
            i = end + 2;
        }
    }

    static Element findFirst(Element e, String name) {
        if (e.getTagName().equals(name)) {
            return e;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element found = findFirst((Element) n, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<Element> findAll(Element context, String name) {
        List<Element> found = new ArrayList<>();
        for (Node n = context.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                if (((Element) n).getTagName().equals(name)) {
                    found.add((Element) n);
                } else {
                    found.addAll(findAll((Element) n, name));
                }
            }
        }
        return found;
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}') {
                out.append('\\').append(c);
            } else if (c == '\n') {
                out.append("\\line ");
            } else if (c > 127) {
                out.append("\\u").append((int) (short) c).append('?');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The text of an RTF document, one string per paragraph; tabs are kept as '\t'.
     */
    static List<String> toParagraphs(String rtf) {
        List<String> paragraphs = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        Deque<Boolean> groups = new ArrayDeque<>();
        boolean skipping = false;
        for (int i = 0; i < rtf.length(); i++) {
            char c = rtf.charAt(i);
            if (c == '{') {
                groups.push(skipping);
            } else if (c == '}') {
                skipping = groups.isEmpty() ? false : groups.pop();
            } else if (c == '\\' && i + 1 < rtf.length()) {
                char next = rtf.charAt(++i);
                if (next == '\\' || next == '{' || next == '}') {
                    append(current, next, skipping);
                } else if (next == '\'' && i + 2 < rtf.length()) {
                    append(current, (char) Integer.parseInt(rtf.substring(i + 1, i + 3), 16), skipping);
                    i += 2;
                } else if (next == '~') {
                    append(current, ' ', skipping);
                } else if (next == '*') {
                    skipping = true;
                } else if (Character.isLetter(next)) {
                    int wordStart = i;
                    while (i < rtf.length() && Character.isLetter(rtf.charAt(i))) {
                        i++;
                    }
                    String word = rtf.substring(wordStart, i);
                    int paramStart = i;
                    while (i < rtf.length() && (Character.isDigit(rtf.charAt(i)) || (i == paramStart && rtf.charAt(i) == '-'))) {
                        i++;
                    }
                    String param = rtf.substring(paramStart, i);
                    if (i >= rtf.length() || rtf.charAt(i) != ' ') {
                        i--;
                    }
                    if (word.equals("par") || word.equals("line")) {
                        if (!skipping) {
                            paragraphs.add(current.toString());
                            current.setLength(0);
                        }
                    } else if (word.equals("tab")) {
                        append(current, '\t', skipping);
                    } else if (word.equals("u") && !param.isEmpty()) {
                        append(current, (char) Integer.parseInt(param), skipping);
                        // The character after \\uN is the fallback for readers without Unicode.
                        i++;
                    } else if (java.util.Arrays.asList(SKIPPED_DESTINATIONS).contains(word)) {
                        skipping = true;
                    }
                }
            } else if (c != '\r' && c != '\n') {
                append(current, c, skipping);
            }
        }
        if (current.length() > 0) {
            paragraphs.add(current.toString());
        }
        return paragraphs;
    }

    private static void append(StringBuilder current, char c, boolean skipping) {
        if (!skipping) {
            current.append(c);
        }
    }
}
