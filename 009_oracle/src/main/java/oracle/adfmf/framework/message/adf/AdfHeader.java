/*
 * Defines a fixed-width text header of seven six-character fields (tag, feature index, type,
 * reference id, correlation id, transaction id, body size), 42 characters in all. parse reads
 * these fields from the start of a string and toString writes them back out, with the tag padded
 * on the right and numbers padded on the left. A header written by toString and read by parse
 * yields the same values when each one fits in six characters. A correlation id of zero marks a
 * request and any other value marks a response.
 */
package oracle.adfmf.framework.message.adf;

import oracle.adfmf.util.Utility;

public class AdfHeader
{
    // ADF Message Header Layout
    private static int ADF_HEADER_FIELD_SIZE             = 6; // Each field is exactly 6 characters

    /**
     * Each field starts six characters after the one before it: tag at 0, feature index at 6, type
     * at 12, reference at 18, correlation id at 24, transaction id at 30 and body size at 36.
     */
    private static int ADF_HEADER_TAG_START              = 0;
    private static int ADF_HEADER_FEATUREINDEX_START     = ADF_HEADER_TAG_START            + ADF_HEADER_FIELD_SIZE;
    private static int ADF_HEADER_TYPE_START             = ADF_HEADER_FEATUREINDEX_START   + ADF_HEADER_FIELD_SIZE;
    private static int ADF_HEADER_REFERENCE_START        = ADF_HEADER_TYPE_START           + ADF_HEADER_FIELD_SIZE;
    private static int ADF_HEADER_CORRELATION_ID_START   = ADF_HEADER_REFERENCE_START      + ADF_HEADER_FIELD_SIZE;
    private static int ADF_HEADER_TRANSACTION_ID_START   = ADF_HEADER_CORRELATION_ID_START + ADF_HEADER_FIELD_SIZE;
    private static int ADF_HEADER_BODY_SIZE_START        = ADF_HEADER_TRANSACTION_ID_START + ADF_HEADER_FIELD_SIZE;

    // Overall Message Header (exactly 42 characters)
    public static int ADF_HEADER_SIZE = ADF_HEADER_BODY_SIZE_START + ADF_HEADER_FIELD_SIZE;

    // Message headers are unpacked (parsed) into the following fields :
    protected String          headerTag             = null;
    /**
     * Numeric fields start at -1. The field constructors never assign bodySize, so a header built
     * by them keeps -1 there until setBodySize is called.
     */
    protected int             featureIndex          = -1;
    protected int             type                  = -1;
    protected int             referenceId           = -1;
    protected int             correlationId         = -1;
    protected int             transactionId         = -1;
    protected int             bodySize              = -1;

    /**
     * Standard constructor
     *
     * @param headerTag
     * @param featureIndex
     * @param type
     * @param referenceId
     * @param correlationId
     * @param transactionId
     */
    private AdfHeader(String headerTag, 
                      int    featureIndex, 
                      int    type, 
                      int    referenceId, 
                      int    correlationId,
                      int    transactionId)
    {
        this.headerTag         = headerTag;
        this.featureIndex      = featureIndex;
        this.type              = type;
        this.referenceId       = referenceId;
        this.correlationId     = correlationId;
        this.transactionId     = transactionId;
    }

    /**
     * Secondary constructor, uses the default "ADFMSG" header tag.
     * @param featureIndex
     * @param type
     * @param referenceId
     * @param correlationId
     * @param transactionId
     */
    public AdfHeader(int featureIndex, int type, int referenceId, int correlationId, int transactionId)
    {
        this("ADFMSG",
             featureIndex,
             type,
             referenceId,
             correlationId,
             transactionId);
    }

    /**
     * Constructor for translating a string into an AdfHeader
     * @param str
     */
    private AdfHeader(String str)
    {
        // Only the leading 42 characters are read, so a longer string holding header plus body is
        // accepted. A shorter one is rejected with a localized message that reports both lengths.
        if (str.length() < ADF_HEADER_SIZE) 
        {
            throw new IllegalArgumentException(Utility.getResourceString("oracle.adfmf.resource.SharedErrorBundle", "ADF-MF-10011",
                                                                         new Integer(str.length()), new Integer(ADF_HEADER_SIZE)));
        }

        this.headerTag         = getFieldAt(str, ADF_HEADER_TAG_START);
        // Each field is trimmed and then parsed as a decimal int, so "    42" gives 42, while a
        // blank or non-numeric field makes Integer.parseInt throw NumberFormatException.
        this.featureIndex      = Integer.parseInt(getFieldAt(str, ADF_HEADER_FEATUREINDEX_START)  );
        this.type              = Integer.parseInt(getFieldAt(str, ADF_HEADER_TYPE_START)          );
        this.referenceId       = Integer.parseInt(getFieldAt(str, ADF_HEADER_REFERENCE_START)     );
        this.correlationId     = Integer.parseInt(getFieldAt(str, ADF_HEADER_CORRELATION_ID_START));
        this.transactionId     = Integer.parseInt(getFieldAt(str, ADF_HEADER_TRANSACTION_ID_START));
        this.bodySize          = Integer.parseInt(getFieldAt(str, ADF_HEADER_BODY_SIZE_START)     );
    }

    /**
     * Method for parsing an ADF header from a string.
     * @param str
     * @return
     */
    public static AdfHeader parse(String str)
    {
        return new AdfHeader(str);
    }

    /**
     * Returns a copy of this header without the body size.
     * @return the copied header
     */
    AdfHeader copy()
    {
        // The copy carries -1 as its body size until a new size is set.
        return new AdfHeader(this.headerTag,
                             this.featureIndex,
                             this.type,
                             this.referenceId,
                             this.correlationId,
                             this.transactionId);
    }


    /**
     * Returns true if this header is a REQUEST or UPSTREAM message
     * @return
     */
    public boolean isAdfRequestMessage() {
        // Only the correlation id decides the direction: zero means request, and every other
        // value, including the default -1, means response.
        return correlationId == 0;
    }


    /**
     * Returns true if this header is a RESPONSE or DOWNSTREAM message
     * @return
     */
    public boolean isAdfResponseMessage() {
        return correlationId != 0;
    }


    public String toString()
    {
        // For example, a body size of 120 is written as "   120".
        return format6l(headerTag)             +
               format6r(featureIndex)          +
               format6r(type)                  +
               format6r(referenceId)           +
               format6r(correlationId)         +
               format6r(transactionId)         +
               format6r(bodySize);
    }

    String format6l(String value)
    {
        // Appends six spaces and keeps the first six characters, so "ERR" becomes "ERR   " and a
        // longer tag is cut to its first six.
        return (value+"      ").substring(0, 6);
    }

    String format6r(int value)
    {
        String paddedValue = "      " + Integer.toString(value);
        // Keeps the rightmost six characters of the space-padded number: 42 gives "    42", -1
        // gives "    -1", and a value wider than six characters keeps only its last six.
        return paddedValue.substring(paddedValue.length() - 6);
    }

    protected String getFieldAt(String str, int offset)
    {
        return str.substring(offset, offset + ADF_HEADER_FIELD_SIZE).trim();
    }

    public int getCorrelationId()
    {
        return correlationId;
    }
    public void setCorrelationId(int correlationId)
    {
        this.correlationId = correlationId;
    }
    public int getFeatureIndex()
    {
        return featureIndex;
    }
    public void setFeatureIndex(int featureIndex)
    {
        this.featureIndex = featureIndex;
    }
    public int getType()
    {
        return type;
    }
    public void setReferenceId(int referenceId)
    {
        this.referenceId = referenceId;
    }
    public int getReferenceId()
    {
        return referenceId;
    }

    public int getTransactionId()
    {
        return transactionId;
    }

    public int getBodySize()
    {
        return bodySize;
    }

    /**
     * Package-private, so only code in this package, such as the message wrapper, can set the body
     * size.
     */
    void setBodySize(int bodySize)
    {
        this.bodySize = bodySize;
    }
}
