package oracle.xdo.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import oracle.xdo.XDOException;

/**
 * Stand-in for the document renderer's RTF template compiler (the renderer is not served; see the
 * README). It "compiles" an RTF template for {@link FOProcessor}: the placeholder fields
 * ({@code <?name?>}, {@code <?for-each:name?>}, {@code <?end for-each?>}) are freed of the RTF
 * formatting that word processors put inside them and checked for balance; the rest of the RTF is
 * kept as it is.
 */
public class RTFProcessor {

    private final String rtf;
    private OutputStream output;

    public RTFProcessor(InputStream template) throws XDOException {
        try {
            this.rtf = new String(template.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException ex) {
            throw new XDOException("Can not read the RTF template: " + ex.getMessage(), ex);
        }
        if (!this.rtf.startsWith("{\\rtf")) {
            throw new XDOException("The template is not an RTF document.");
        }
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    /**
     * This stub writes RTF again with only the fields cleaned, whereas the library's RTFProcessor
     * turns the template into an XSL-FO stylesheet.
     */
    public void process() throws XDOException {
        String compiled = RtfTemplate.compile(this.rtf);
        try {
            this.output.write(compiled.getBytes(StandardCharsets.ISO_8859_1));
            this.output.flush();
        } catch (IOException ex) {
            throw new XDOException("Can not write the compiled template: " + ex.getMessage(), ex);
        }
    }
}
