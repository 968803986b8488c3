/*
 * Reads a sentence-text XML document into a SentenceText tied to a given Rulebase. The File and
 * InputStream entry points wrap their source in a buffered XMLWalker and pass it to the private
 * walker-based loader. That loader enters the root "sentence-text" element, reads its "lang"
 * attribute and dispatches each child element: attribute and relationship elements go to dedicated
 * phrase parsers, while event-text and string elements are stored by key. Every parser uses the
 * same enter/read/leave sequence on the one shared walker, so each branch must leave exactly the
 * element it entered. Walker exceptions become IOException at the entry points.
 * getSentenceTextLocale reads only the root language and builds nothing.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.collections.ArrayMap;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper for loading the sentence text of a rulebase from its XML form.
 */
final class SentenceTextLoader
{
    // utility class
    private SentenceTextLoader()
    {
    }

    /**
     * Opens the file, delegates to the stream overload, and closes the file stream in finally
     * whether parsing returned or threw. A failure while closing is swallowed so it cannot replace
     * the parsed result or the exception already in flight.
     */
    static SentenceText loadSentenceText(File statementTextFile,
                                         Rulebase      rulebase)
        throws IOException
    {
        // Declared outside the try so the finally block can reach it; it is still null there only
        // when the FileInputStream constructor itself threw, in which case there is nothing to
        // close.
        FileInputStream fileIn = null;
        try
        {
            // A missing or unreadable file throws FileNotFoundException here, which is an
            // IOException and so fits the declared throws clause unchanged.
            fileIn = new FileInputStream(statementTextFile);
            return loadSentenceText(fileIn, rulebase);
        }
        finally
        {
            // close the underlying stream
            if ( fileIn != null )
            {
                try
                {
                    fileIn.close();
                }
                catch ( IOException ioe )
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Buffers the caller's stream in BUFFER_SIZE chunks, parses it, and closes the buffer in
     * finally. Closing a BufferedInputStream also closes the stream it wraps, so the caller's
     * stream is closed after this returns and cannot be reused.
     */
    static SentenceText loadSentenceText(InputStream in,
                                         Rulebase    rulebase)
        throws IOException
    {
        BufferedInputStream bis = new BufferedInputStream(in, BUFFER_SIZE);
        
        try
        {
            // The walker reads from the buffer, not the raw stream, so the many small reads made
            // while walking elements are served from memory.
            XMLWalker parser = new XMLWalker(bis);
            return loadSentenceText(parser, rulebase);
        }
        catch ( XMLWalkerException xwe )
        {
            // Only the exception's class and message are carried into the IOException text; the
            // exception itself is not attached as a cause.
            throw new IOException("Caught " + xwe.getClass() + ": " + xwe.getMessage());
        }
        finally
        {
            try
            {
                bis.close();
            }
            catch ( IOException ioe )
            {
                // ignore
            }
        }
    }

    /**
     * Returns the lang attribute of the root sentence-text element, or the empty string when it is
     * absent, without reading any child element. try-with-resources closes the walker and then the
     * buffer, so the caller's stream is also closed on return.
     */
    static String getSentenceTextLocale(InputStream in)
        throws IOException
    {
        try
        {
            try ( BufferedInputStream bis = new BufferedInputStream(in, BUFFER_SIZE);
                  XMLWalker parser = new XMLWalker(bis) )
            {
                // Parsing stops at the root; none of its children are entered, so this costs far
                // less than a full load when only the language is needed.
                parser.enterRequiredElement("sentence-text");

                return parser.getAttribute("lang", "");
            }
        }
        catch ( XMLWalkerException xwe )
        {
            throw new IOException("Caught " + xwe.getClass() + ": " + xwe.getMessage());
        }
    }

    /**
     * Core loop: enterElement returns the next child's name, or null once the current element has
     * no more children. Every branch must leave that child before the next enterElement call. The
     * attribute and relationship parsers leave their own element, while event-text and string are
     * left here. An unrecognised child name aborts the whole load, and the walker is closed in
     * finally on both success and failure.
     */
    private static SentenceText loadSentenceText(XMLWalker parser,
                                                 Rulebase rulebase)
        throws IOException
    {
        try
        {
            parser.enterRequiredElement("sentence-text");
            // A missing lang attribute gives the empty string, and that is what the new
            // SentenceText receives as its language.
            String lang = parser.getAttribute("lang", "");
            SentenceText stxt = new SentenceText(rulebase, lang);

            String elementName = parser.enterElement();
            while ( elementName != null )
            {
                if ( "attribute".equals(elementName) )
                {
                    // parseAttributeText reads and leaves the entire attribute element itself,
                    // which is why this branch has no leaveElement call of its own.
                    parseAttributeText(parser, rulebase, stxt);
                }
                else if ( "relationship".equals(elementName) )
                {
                    parseRelationshipText(parser, rulebase, stxt);
                }
                else if ( "event-text".equals(elementName) )
                {
                    String key = parser.getAttribute("key");
                    String value = parser.getString();

                    // Event text is stored directly under its key; see processEventText.
                    processEventText(key, value, stxt);
                    parser.leaveElement();
                }
                else if ( "string".equals(elementName) )
                {
                    String key = parser.getAttribute("key");
                    String value = parser.getString();

                    // processString maps the key to a fixed setter and silently ignores keys it
                    // does not recognise.
                    processString(key, value, stxt);
                    parser.leaveElement();
                }
                else
                {
                    // XMLWalkerException is thrown from code that declares no checked exceptions,
                    // so it is unchecked; it is caught below and rethrown as IOException.
                    throw new XMLWalkerException("Unexpected element encountered when parsing STXT " + elementName);
                }

                elementName = parser.enterElement();
            }

            // Leaves the root sentence-text element once enterElement reports no further children.
            parser.leaveElement();
            
            return stxt;
        }
        catch ( XMLWalkerException xwe )
        {
            throw new IOException("Caught exception " + xwe.getClass() + ": " + xwe.getMessage());
        }
        finally
        {
            try
            {
                // Close failures are ignored so that the caller sees either the loaded
                // SentenceText or the IOException raised above.
                parser.close();
            }
            catch ( XMLWalkerException xwe )
            {
                // ignore
            }
        }
    }

    /**
     * Resolves the element's entity and attr-id against the rulebase. An attribute the entity does
     * not know is skipped rather than failing the load. Boolean attributes get positive/negative
     * phrasing; every other value type goes to the value parser. Both paths leave the attribute
     * element before returning.
     */
    private static void parseAttributeText(XMLWalker        parser,
                                           Rulebase         rulebase,
                                           SentenceText     stxt)
    {
        String attrName = parser.getAttribute("attr-id");
        String entityName = parser.getAttribute("entity");

        Entity entity = rulebase.getEntity(entityName);

        Attribute parsedAttr = entity.getAttribute(attrName);

        // skip discards the unknown attribute's content and leaveElement then exits it, so the
        // walker ends up in the same position the phrase parsers would leave it in.
        if ( parsedAttr == null )
        {
            // ignore
            parser.skip();
            parser.leaveElement();
        }
        else
        {
            // value type 1 is boolean
            if ( parsedAttr.getValueType() == AttributeType.BOOLEAN )
            {
                parseBooleanAttribute(parser, parsedAttr, stxt);
            }
            else
            {
                parseValueAttribute(parser, parsedAttr, stxt);
            }
        }
    }

    /**
     * Reads basic text and an optional third-person text into SentenceRelationshipPhrases. The
     * rulebase looks the relationship up by relationship-id and entity.
     */
    private static void parseRelationshipText(XMLWalker        parser,
                                              Rulebase         rulebase,
                                              SentenceText     stxt)
    {
        String relnName   = parser.getAttribute("relationship-id");
        String entityName = parser.getAttribute("entity");

        Relationship relationship = rulebase.getRelationship(relnName, entityName);

        // Phrases are parsed even when the relationship is unknown, because the walker must still
        // be moved past the element's children.
        SentenceRelationshipPhrases phrases = new SentenceRelationshipPhrases();

        String elementName = parser.enterElement();
        while ( elementName != null )
        {
            if ( "basic".equals(elementName) )
            {
                String basicText = parser.getString();
                phrases.setBasic(basicText);

                parser.leaveElement();
            }
            else if ( "third-person".equals(elementName) )
            {
                // Inside third-person only an optional "text" child is read; the inner
                // leaveElement exits that child and the outer one exits third-person, whether or
                // not a text child was present.
                if ( parser.enterElement("text") )
                {
                    String value = parser.getString();
                    phrases.setText(value);

                    parser.leaveElement();
                }
                parser.leaveElement();
            }
            else
            {
                throw new XMLWalkerException("Unexpected element inside boolean STXT attribute: " + elementName);
            }

            elementName = parser.enterElement();
        }

        parser.leaveElement();

        // An unknown relationship has its content read and then dropped, so it does not abort the
        // load.
        if ( relationship != null )
            stxt.addPhrases(relationship, phrases);
    }

    /**
     * Builds boolean phrasing from a basic element, one or more third-person ("tp") blocks and any
     * number of second-person ("sp") blocks. Third-person children set positive, negative,
     * question and uncertain text on the main phrases. Each second-person block becomes its own
     * SentenceBooleanPhrases and is collected into a map keyed by that block's id.
     */
    private static void parseBooleanAttribute(XMLWalker        parser,
                                              Attribute        attr,
                                              SentenceText     stxt)
    {
        SentenceBooleanPhrases phrases = new SentenceBooleanPhrases();
        // Created lazily so attributes with no second-person blocks allocate no map.
        ArrayMap<String, SentenceBooleanPhrases> secondPersonPhrases = null;
        SentenceBooleanPhrases spPhrases;

        String elementName = parser.enterElement();
        while ( elementName != null )
        {
            if ( "basic".equals(elementName) )
            {
                String basicText = parser.getString();
                phrases.setBasic(basicText);

                parser.leaveElement();
            }
            else if ( "third-person".equals(elementName) ||
                 "tp".equals(elementName) )
            {
                // elementName is reused for the inner loop and is null when that loop ends; the
                // outer loop reassigns it with enterElement after this branch, so iteration of the
                // parent element continues correctly.
                elementName = parser.enterElement();
                while ( elementName != null )
                {
                    if ( "positive".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            phrases.setPositive(text);

                        parser.leaveElement();
                    }
                    else if ( "negative".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            phrases.setNegative(text);

                        parser.leaveElement();
                    }
                    else if ( "question".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            phrases.setQuestion(text);

                        parser.leaveElement();
                    }
                    else if ( "uncertain".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            phrases.setUncertain(text);

                        parser.leaveElement();
                    }
                    else
                    {
                        throw new XMLWalkerException("Unexpected element inside boolean STXT attribute: " + elementName);
                    }

                    elementName = parser.enterElement();
                }

                // Leaves the third-person block; the enclosing attribute element is left only
                // after the outer loop ends.
                parser.leaveElement();
            }
            else if ( "second-person".equals(elementName) ||
                      "sp".equals(elementName) )
            {
                // The id names the attribute that this block of second-person text is for.
                String attrId = parser.getAttribute("id");
                spPhrases = new SentenceBooleanPhrases();

                // try to lookup the attribute, and if found set supports second person = true
                Attribute secondPersonAttr = (attr == null) ?
                        null : attr.getEntity().getAttribute(attrId);
                // The lookup tries the attribute's own entity first, then the rulebase's global
                // entity. When the id is found in neither, the phrases are still stored under it;
                // only the supports-second-person flag is left unset.
                if ( secondPersonAttr == null )
                    secondPersonAttr = (attr == null) ?
                            null : attr.getEntity().getRulebase().getGlobalEntity().getAttribute(attrId);
                if ( secondPersonAttr != null )
                    secondPersonAttr.setSupportsSecondPerson(true);

                elementName = parser.enterElement();
                while ( elementName != null )
                {
                    if ( "positive".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            spPhrases.setPositive(text);

                        parser.leaveElement();
                    }
                    else if ( "negative".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            spPhrases.setNegative(text);

                        parser.leaveElement();
                    }
                    else if ( "question".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            spPhrases.setQuestion(text);

                        parser.leaveElement();
                    }
                    else if ( "uncertain".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            spPhrases.setUncertain(text);

                        parser.leaveElement();
                    }
                    else
                    {
                        throw new XMLWalkerException("Unexpected element inside boolean STXT attribute: " + elementName);
                    }

                    elementName = parser.enterElement();
                }

                parser.leaveElement();
                if ( secondPersonPhrases == null )
                    secondPersonPhrases = new ArrayMap<String, SentenceBooleanPhrases>();
                // Entries are keyed by the raw id string as read, whether or not an attribute was
                // found for it.
                secondPersonPhrases.put(attrId, spPhrases);
            }
            else
            {
                throw new XMLWalkerException("Unexpected element inside boolean STXT attribute: " + elementName);
            }

            elementName = parser.enterElement();
        }

        // Leaves the attribute element itself, matching the element entered in parseAttributeText.
        parser.leaveElement();

        if ( secondPersonPhrases != null && !secondPersonPhrases.isEmpty() )
        {
            // Spare capacity is trimmed before the map is handed to the phrases, and only a
            // non-empty map is attached.
            secondPersonPhrases.trimToSize();
            phrases.setSecondPersonText(secondPersonPhrases);
        }

        stxt.addPhrases(attr, phrases);
    }

    /**
     * Same structure as the boolean parser, but the third-person and second-person children are
     * positive, question, uncertain, unknown and text; a negative child is rejected here. It also
     * accepts a validation-message element, which is stored on the SentenceText rather than on the
     * phrases.
     */
    private static void parseValueAttribute(XMLWalker    parser,
                                            Attribute    attr,
                                            SentenceText stxt)
    {
        SentenceValuePhrases phrases = new SentenceValuePhrases();
        ArrayMap<String, SentenceValuePhrases> secondPersonPhrases = null;

        SentenceValuePhrases spPhrases;

        // Each branch below leaves the child it entered before the next enterElement call, so an
        // added branch must do the same.
        String elementName = parser.enterElement();
        while ( elementName != null )
        {
            if ( "basic".equals(elementName) )
            {
                String basicText = parser.getString();
                phrases.setBasic(basicText);

                parser.leaveElement();
            }
            else if ( "third-person".equals(elementName) ||
                 "tp".equals(elementName) )
            {
                elementName = parser.enterElement();
                while ( elementName != null )
                {
                    if ( "positive".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            phrases.setPositive(text);

                        parser.leaveElement();
                    }
                    else if ( "question".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            phrases.setQuestion(text);

                        parser.leaveElement();
                    }
                    else if ( "uncertain".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            phrases.setUncertain(text);

                        parser.leaveElement();
                    }
                    else if ( "unknown".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            phrases.setUnknown(text);

                        parser.leaveElement();
                    }
                    else if ( "text".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            phrases.setText(text);

                        parser.leaveElement();
                    }
                    else
                    {
                        throw new XMLWalkerException("Unexpected element inside value STXT attribute: " + elementName);
                    }

                    elementName = parser.enterElement();
                }

                parser.leaveElement();
            }
            else if ( "second-person".equals(elementName) ||
                      "sp".equals(elementName) )
            {
                String attrId = parser.getAttribute("id");
                spPhrases = new SentenceValuePhrases();

                // try to lookup the attribute, and if found set supports second person = true
                Attribute secondPersonAttr = (attr == null) ?
                        null : attr.getEntity().getAttribute(attrId);
                if ( secondPersonAttr == null )
                    secondPersonAttr = (attr == null) ?
                            null : attr.getEntity().getRulebase().getGlobalEntity().getAttribute(attrId);
                if ( secondPersonAttr != null )
                    secondPersonAttr.setSupportsSecondPerson(true);

                elementName = parser.enterElement();
                while ( elementName != null )
                {
                    if ( "positive".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            spPhrases.setPositive(text);

                        parser.leaveElement();
                    }
                    else if ( "question".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            spPhrases.setQuestion(text);

                        parser.leaveElement();
                    }
                    else if ( "uncertain".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            spPhrases.setUncertain(text);

                        parser.leaveElement();
                    }
                    else if ( "unknown".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            spPhrases.setUnknown(text);

                        parser.leaveElement();
                    }
                    else if ( "text".equals(elementName) )
                    {
                        String text = parser.getString();
                        if ( attr != null )
                            spPhrases.setText(text);

                        parser.leaveElement();
                    }
                    else
                    {
                        throw new XMLWalkerException("Unexpected element inside value STXT attribute: " + elementName);
                    }

                    elementName = parser.enterElement();
                }

                parser.leaveElement();
                if ( secondPersonPhrases == null )
                    secondPersonPhrases = new ArrayMap<String, SentenceValuePhrases>();
                secondPersonPhrases.put(attrId, spPhrases);
            }
            else if ( "validation-message".equals(elementName) )
            {
                // The message goes into SentenceText keyed by the attribute's name, not the
                // attribute object, so it can be looked up by name alone.
                String validationText = parser.getString();

                if ( attr != null )
                {
                    // stored by attribute name
                    stxt.setUserValidationMessage(attr.getName(), validationText);
                }

                parser.leaveElement();
            }
            else
            {
                throw new XMLWalkerException("Unexpected element inside value STXT attribute: " + elementName);
            }

            elementName = parser.enterElement();
        }

        parser.leaveElement();

        if ( secondPersonPhrases != null && !secondPersonPhrases.isEmpty() )
        {
            secondPersonPhrases.trimToSize();
            phrases.setSecondPersonText(secondPersonPhrases);
        }

        stxt.addPhrases(attr, phrases);
    }

    /**
     * Thin pass-through that keeps event-text handling alongside processString.
     */
    private static void processEventText(String key,
                                         String value,
                                         SentenceText stxt)
    {
        stxt.setEventText(key, value);
    }

    // the byte arguments are value type codes: 1 boolean, 2 text, 4 number,
    // 8 currency, 16 date, 64 datetime, -128 time of day
    private static void processString(String key,
                                      String value,
                                      SentenceText stxt)
    {
        // key.equals is called on the key, so the key must be non-null. Each recognised key maps
        // to exactly one setter, and the per-type keys pair an unknown or uncertain text with a
        // single type code. For example, "unknown-date" stores its value for code 16 through
        // setUnknownForType.
        if ( key.equals("true") )
        {
            stxt.setTrue(value);
        }
        else if ( key.equals("false") )
        {
            stxt.setFalse(value);
        }
        else if ( key.equals("uncertain") )
        {
            stxt.setDefaultUncertain(value);
        }
        else if ( key.equals("unknown") )
        {
            stxt.setDefaultUnknown(value);
        }
        else if ( key.equals("unknown-boolean") )
        {
            stxt.setUnknownForType((byte) 1, value);
        }
        else if ( key.equals("unknown-text") )
        {
            stxt.setUnknownForType((byte) 2, value);
        }
        else if ( key.equals("unknown-number") )
        {
            stxt.setUnknownForType((byte) 4, value);
        }
        else if ( key.equals("unknown-currency") )
        {
            stxt.setUnknownForType((byte) 8, value);
        }
        else if ( key.equals("unknown-date") )
        {
            stxt.setUnknownForType((byte) 16, value);
        }
        else if ( key.equals("unknown-datetime") )
        {
            stxt.setUnknownForType((byte) 64, value);
        }
        else if ( key.equals("unknown-timeofday") )
        {
            stxt.setUnknownForType((byte) -128, value);
        }
        else if ( key.equals("uncertain-boolean") )
        {
            stxt.setUncertainForType((byte) 1, value);
        }
        else if ( key.equals("uncertain-text") )
        {
            stxt.setUncertainForType((byte) 2, value);
        }
        else if ( key.equals("uncertain-number") )
        {
            stxt.setUncertainForType((byte) 4, value);
        }
        else if ( key.equals("uncertain-currency") )
        {
            stxt.setUncertainForType((byte) 8, value);
        }
        else if ( key.equals("uncertain-date") )
        {
            stxt.setUncertainForType((byte) 16, value);
        }
        else if ( key.equals("uncertain-datetime") )
        {
            stxt.setUncertainForType((byte) 64, value);
        }
        else if ( key.equals("uncertain-timeofday") )
        {
            stxt.setUncertainForType((byte) -128, value);
        }
        else if ( key.equals("male") )
        {
            stxt.setMale(value);
        }
        else if ( key.equals("female") )
        {
            stxt.setFemale(value);
        }
    }

    /**
     * Buffer size in bytes, shared by both stream-reading entry points.
     */
    private static final int BUFFER_SIZE = 8192;

}
