package oracle.xdo.template;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.xdo.XDOException;

/**
 * Stand-in for the document renderer's PDF form filler (the renderer is not served; see the
 * README). It sets the value of each form field of an uncompressed PDF template (PDF 1.4 style,
 * without object streams) to the text of the first data element named like the field, and asks
 * viewers to draw the field appearances. Fonts, locale and output format are taken as given but
 * not used: the output is always the filled PDF.
 */
public class FormProcessor {

    private InputStream data;
    private byte[] template;
    private InputStream config;
    private String locale;
    private byte outputFormat = 1;
    private OutputStream output;

    public FormProcessor() {
    }

    public void setData(InputStream data) {
        this.data = data;
    }

    public void setTemplate(InputStream template) throws IOException {
        this.template = template.readAllBytes();
    }

    /**
     * The template given to {@link #setTemplate}, read again from the start, or null. The form
     * field reader of the interview engine reads the fields through it.
     */
    public InputStream getTemplate() {
        return this.template != null ? new ByteArrayInputStream(this.template) : null;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setOutputFormat(byte outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setConfig(InputStream config) {
        this.config = config;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    /**
     * @return false when data, template or output is missing or the template is not a PDF form this
     *         stand-in can read
     */
    public boolean process() throws XDOException {
        if (this.data == null || this.template == null || this.output == null) {
            return false;
        }
        byte[] filled = PdfForm.fill(this.template, FOProcessor.readData(this.data));
        if (filled == null) {
            return false;
        }
        try {
            this.output.write(filled);
            this.output.flush();
        } catch (IOException ex) {
            throw new XDOException("Can not write the document: " + ex.getMessage(), ex);
        }
        return true;
    }
}
