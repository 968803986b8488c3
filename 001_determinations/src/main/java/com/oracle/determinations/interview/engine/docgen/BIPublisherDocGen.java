package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.BIPublisherTemplateException;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.XDOException;
import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.FormProcessor;
import oracle.xdo.template.RTFProcessor;

/**
 * Report generator using Oracle Analytics Publisher.
 *
 */
public final class BIPublisherDocGen {
    
    /**
     * A method that does nothing. Its only purpose is to
     * throw an exception if Oracle Analytics Publisher libraries are not in the class path.
     */
    public static void noop() {
    }
    
    /**
     * Generate a PDF document from a PDF template.
     *
     * @param session InterviewSession
     * @param data The XML data used to merge with the template.
     * @param template PDF template definition.
     * @param documentType Output document format.
     * @return The generated document.
     */
    public static BufferedResource generateDocumentFromPDFTemplate(
        InterviewSession session,
        ByteBuffer data,
        DocumentTemplate template,
        String documentType) {
        return generateDocumentFromPDFTemplate(session, data, template, documentType, new FormProcessor());
    }
    
    /**
     * Generate a PDF document from a PDF template.
     *
     * @param session InterviewSession
     * @param data The XML data used to merge with the template.
     * @param template PDF template definition.
     * @param documentType Output document format.
     * @param formProcessor FormProcessor to perform the placement of values into PDF template
     * @return The generated document.
     */
    public static BufferedResource generateDocumentFromPDFTemplate(
        InterviewSession session,
        ByteBuffer data,
        DocumentTemplate template,
        String documentType,
        FormProcessor formProcessor)
    {
        // Collects the temp font files made by getFontsConfig. The finally block deletes them
        // whether generation succeeds or throws, including files made before a later failure.
        List<File> tempFiles = new ArrayList<File>();

        try {
            byte[] templateData = template.getUncompressedTemplate();
            formProcessor.setData(new ByteBufferInputStream(data));
            formProcessor.setTemplate(new ByteArrayInputStream(templateData));

            // The template locale is applied only when the rulebase asks for it. Otherwise no
            // locale is set here.
            if( session.getRulebase().formToPDFUseTemplateLocale() ) {
                formProcessor.setLocale( template.getLocale() );
            }

            // PDF templates always get this output format. documentType only affects the file
            // name.
            formProcessor.setOutputFormat((byte) 1);
            
            HashMap<String, FormField> fieldByName = getFormFields(formProcessor);

            // false selects font-substitute entries keyed by the field font name, not family,
            // style and weight entries.
            byte[] config = getFontsConfig(session, template, tempFiles, false);
            formProcessor.setConfig(new ByteArrayInputStream(config));
            ByteBufferOutputStream outStream = new ByteBufferOutputStream();
            formProcessor.setOutput(outStream);
            
            // Markers are checked before process(), so a bad template fails before any output is
            // written.
            validateFormFields(fieldByName);

            if (!formProcessor.process()) {
                throw new Exception("An unexpected error has occurred while generating the PDF document.");
            }

            return new BufferedResource(outStream.toByteBuffer(), DocGenUtils.getOutputFileName(template, documentType));
            
        } catch( Exception ex ) {
            // Every failure here leaves as a DocumentGenerationException with the template id and
            // the cause's message. This includes marker validation and a false result from
            // process().
            throw new DocumentGenerationException( template.getId(), ex.getMessage(), ex );        
        } finally {
            for( File f : tempFiles ) {
                StreamUtils.deleteFile(f);
            }
        }
    }
    
    /**
     * Check the rep_field markers in the tool tips of the form fields.
     *
     * @param fieldByName Form fields by name.
     * @throws Exception If a marker is repeated on a page or a rep_field value is invalid.
     */
    private static void validateFormFields(HashMap<String, FormField> fieldByName) throws Exception {
        
        // Page keys already seen with a start or an end marker. Each page may hold at most one of
        // each.
        ArrayList<String> startPages = new ArrayList<String>();
        ArrayList<String> endPages = new ArrayList<String>();
        String prefixField = "<?rep_field=\"";
        String prefixValue = "T1_G";

        for( String fieldName : fieldByName.keySet() ) {
            FormField field = fieldByName.get(fieldName);
            String toolTip = field.getToolTip();
            String pageKey = "" + field.getPageKey();
            
            // Fields with no tooltip, or with a tooltip that matches none of the forms below, are
            // not checked.
            if( toolTip != null && toolTip.length() > 0 ) {
                // Spaces are removed before matching, so <?rep_field = "BODY_START" ?> still
                // counts as a start marker.
                toolTip = toolTip.replace(" ", "");
                if( "<?rep_field=\"BODY_START\"?>".equals(toolTip) ) {
                    if( startPages.contains(pageKey) ) {
                        throw new Exception("Multiple start mark for repeating fields in a page is not allowed.");
                    }
                    startPages.add(pageKey);
                }
                else if( "<?rep_field=\"BODY_END\"?>".equals(toolTip) ) {
                    if( endPages.contains(pageKey) ) {
                        throw new Exception("Multiple end mark for repeating fields in a page is not allowed.");
                    }
                    endPages.add(pageKey);
                }
                else if( toolTip.startsWith(prefixField) && toolTip.endsWith("\"?>") ) {
                    String value = toolTip.substring(prefixField.length());
                    int index = value.indexOf('"');
                    // A quote right after the prefix means an empty name, which becomes "" and
                    // fails the check below.
                    if( index > 0 ) {
                        value = value.substring(0, index);
                    }
                    else {
                        value = "";
                    }
                    boolean valid = false;
                    // T1_G alone has length 4 and is rejected, so at least one character must
                    // follow the prefix and every one of them must be a digit. T1_G1a fails.
                    if( value.length() > 4 && value.startsWith(prefixValue) && value.length() > prefixValue.length() ) {
                        String group = value.substring(prefixValue.length());
                        valid = true;
                        for( char c : group.toCharArray() ) {
                            if( ! Character.isDigit(c) ) {
                                valid = false;
                                break;
                            }
                        }
                    }
                    if( ! valid ) {
                        throw new Exception("Invalid value for rep_field in field '" + field.getName() + "'.");
                    }
                }
            }
        }
    }
    
    /**
     * Extract the form fields of the template.
     *
     * @param formProcessor FormProcessor holding the PDF template.
     * @return Form fields by name.
     * @throws Exception If the fields cannot be extracted.
     */
    private static HashMap<String, FormField> getFormFields( FormProcessor formProcessor ) throws Exception {
        // try-with-resources closes the extractor even when extract() throws.
        try ( FormFieldExtractor extractor = new FormFieldExtractor( formProcessor, null ) ) {
            return extractor.extract();
        }
    }

    /**
     * Generate a RTF document from a RTF template.
     *
     * @param session InterviewSession
     * @param data The XML data used to merge with the template.
     * @param compiledTemplate The compiled template.
     * @param template RTF template definition.
     * @param documentType Output document format.
     * @return The generated document.
     */
    public static BufferedResource generateDocumentFromRTFTemplate(
            InterviewSession session,
            ByteBuffer data,
            byte[] compiledTemplate, DocumentTemplate template, String documentType) {
        return generateDocumentFromRTFTemplate(session, data, compiledTemplate, template, documentType, new FOProcessor());
    }

    /**
     * Generate a RTF document from a RTF template.
     *
     * @param session InterviewSession
     * @param data The XML data used to merge with the template.
     * @param compiledTemplate The compiled template.
     * @param template RTF template definition.
     * @param documentType Output document format.
     * @param foProcessor FOProcessor to perform the placement of values into RTF template
     * @return The generated document.
     */
    public static BufferedResource generateDocumentFromRTFTemplate(
            InterviewSession session,
            ByteBuffer data,
            byte[] compiledTemplate, DocumentTemplate template, String documentType,
            FOProcessor foProcessor) {
        
        List<File> tempFiles = new ArrayList<File>();
        try {
            
            foProcessor.setData( new ByteBufferInputStream( data ) );
            foProcessor.setTemplate(new ByteArrayInputStream( compiledTemplate ) );

            // Document types match case-insensitively. EXCEL uses the Excel locale flag, the three
            // PDF variants use the PDF flag and RTF uses the RTF flag. HTML never sets a locale.
            if( documentType.equalsIgnoreCase("EXCEL") ) {
                if( session.getRulebase().formToExcelUseTemplateLocale() ) {
                    foProcessor.setLocale( template.getLocale() );
                }
                foProcessor.setOutputFormat( (byte) 4 );
            } else if( documentType.equalsIgnoreCase( "HTML" ) ) {
                foProcessor.setOutputFormat( (byte) 3 );
            } else if( documentType.equalsIgnoreCase( "PDF" ) ) {
                if( session.getRulebase().formToPDFUseTemplateLocale() ) {
                    foProcessor.setLocale( template.getLocale() );
                }                
                foProcessor.setOutputFormat( (byte) 1 );

                // A font configuration is written only for PDF and PDFUA. true selects family,
                // style and weight entries.
                byte[] config = getFontsConfig(session, template, tempFiles, true);
                foProcessor.setConfig(new ByteArrayInputStream(config));
            } else if( documentType.equalsIgnoreCase( "PDFA" ) ) {
                if( session.getRulebase().formToPDFUseTemplateLocale() ) {
                    foProcessor.setLocale( template.getLocale() );
                }
                foProcessor.setOutputFormat( (byte) 11 );
                
            } else if( documentType.equalsIgnoreCase( "PDFUA" ) ) {
                if( session.getRulebase().formToPDFUseTemplateLocale() ) {
                    foProcessor.setLocale( template.getLocale() );
                }                
                foProcessor.setOutputFormat( (byte) 13 );

                byte[] config = getFontsConfig(session, template, tempFiles, true);
                foProcessor.setConfig(new ByteArrayInputStream(config));
                                
            } else if( documentType.equalsIgnoreCase( "RTF" ) ) {
                if( session.getRulebase().formToRTFUseTemplateLocale() ) {
                    foProcessor.setLocale( template.getLocale() );
                }                
                foProcessor.setOutputFormat( (byte) 2 );
            }

            // The name is worked out before generate(), so an unknown template type fails before
            // any output is produced.
            String outputFilename =
                    DocGenUtils.getOutputFileName( template, documentType );

            ByteBufferOutputStream outStream = new ByteBufferOutputStream();
            foProcessor.setOutput( outStream );
            foProcessor.generate();

            return new BufferedResource( outStream.toByteBuffer(), outputFilename );
        } catch (XDOException ex) {
            throw new DocumentGenerationException( template.getId(), ex );
        } finally {
            for( File f : tempFiles ) {
                StreamUtils.deleteFile(f);
            }
        }
    }

    /**
     * Compile the RTF template.
     *
     * @param name Template name.
     * @param templateStream The RTF template.
     * @return The compiled template.
     */
    public static byte[] compileRTFTemplate( String name, InputStream templateStream ) {
        RTFProcessor rtfProcessor;
        ByteBufferOutputStream myOutput;
        try {
            // Parse and compile errors come out as BIPublisherTemplateException carrying the
            // template name.
            rtfProcessor = new RTFProcessor( templateStream );
            myOutput = new ByteBufferOutputStream();
            rtfProcessor.setOutput( myOutput );
            rtfProcessor.process();
        } catch( XDOException ex ) {
            throw new BIPublisherTemplateException( name, ex );
        }
        
        // Read only after process() returns, since the stream is filled during processing.
        return myOutput.toByteArray();
    }

    /**
     * Get the fonts configuration.
     * 
     * @param session InterviewSession
     * @param template Document template definition.
     * @param outTempFiles Temp files is a output parameter. The files should be deleted when they are
     *                finished used.
     * @param isRTF TRUE if this is for RTF template.
     * @return The configuration as a byte array.
     */
    private static byte[] getFontsConfig( 
            InterviewSession session,
            DocumentTemplate template, 
            List<File> outTempFiles, 
            boolean isRTF ) {
        String templateName = template.getTemplateName();
        // Maps a font file name to its temp copy, so a file used by several entries in this call
        // is written to disk only once.
        HashMap<String, File> tempFontFileByFilename = new HashMap<String, File>();
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        
        InterviewRulebase rb = session.getRulebase();

        try {
            XMLStreamWriter xw = XMLOutputFactory.newFactory().createXMLStreamWriter( dataStream );
            xw.writeStartElement("config");
            xw.writeDefaultNamespace("http://xmlns.oracle.com/oxp/config/");
            xw.writeStartElement("fonts");

            for (FontInfo fontInfo: rb.getFontsForTemplate(templateName, template.getLocale()) ) {
                String key = fontInfo.getFileName();
                
                File tempFontFile;
                if( tempFontFileByFilename.containsKey(key) ) {
                    tempFontFile = tempFontFileByFilename.get(key);
                } else {
                    byte[] fontData = rb.getFontData(key);
                    // Each new temp file goes into outTempFiles at once, so the caller can still
                    // delete it if a later font fails.
                    tempFontFile = StreamUtils.createTempFile( fontData , "font" , ".ttf");
                    outTempFiles.add(tempFontFile);
                    tempFontFileByFilename.put(key, tempFontFile);
                }
                String fontPath = tempFontFile.getAbsolutePath();
                
                if( isRTF ) {
                    // Bold-italic sets both values: style italic and weight bold.
                    String style = fontInfo.isItalic() || fontInfo.isBoldItalic() ? "italic" : "normal";
                    String weight = fontInfo.isBold() || fontInfo.isBoldItalic() ? "bold" : "normal";

                    // Example entry: <font family="Body" style="italic" weight="bold"><truetype
                    // path="(temp file path)"/></font>.
                    xw.writeStartElement("font");
                    xw.writeAttribute( "family", fontInfo.getFamily() );
                    xw.writeAttribute( "style", style );
                    xw.writeAttribute( "weight", weight );

                    xw.writeStartElement("truetype");
                    xw.writeAttribute( "path", fontPath );
                    xw.writeEndElement();

                    xw.writeEndElement();
                }
                else {
                    // PDF forms map a field font name to a TrueType file instead of describing
                    // family and style.
                    xw.writeStartElement("font-substitute");
                    xw.writeAttribute( "name", fontInfo.getFieldFont() );

                    xw.writeStartElement("truetype");
                    xw.writeAttribute( "path", fontPath );
                    xw.writeEndElement();

                    xw.writeEndElement();
                }

            }

            // Closes fonts and then config. The flush pushes the buffered XML into dataStream
            // before it is read.
            xw.writeEndElement();
            xw.writeEndElement();
            xw.flush();
            
        } catch(XMLStreamException | IOException ex) {
            // Wrapped with the template name as the identifier, not the template id.
            throw new DocumentGenerationException(templateName, ex);
        }

        return dataStream.toByteArray();
    }
}
