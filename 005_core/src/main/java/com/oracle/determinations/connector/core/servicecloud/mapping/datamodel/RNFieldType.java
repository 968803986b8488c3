/*
 * Wraps a FieldType parsed from a Service Cloud type name and gives the SOAP value element name
 * for scalar types. HubField builds one from its type string, so parsing errors surface as
 * IllegalArgumentException when that field's type is set.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

public final class RNFieldType
{
    /**
     * Never null once constructed, since the constructor either assigns it or throws.
     */
    private FieldType value;

    /**
     * Matching is exact and case-sensitive, so "String" is rejected; a null argument fails every
     * equals check and is reported as "null is not an accepted Service Cloud type" rather than
     * causing a NullPointerException.
     */
    public RNFieldType(String val)
    {
        if ("string".equals(val))
        {
            this.value = FieldType.STRING;
        }
        else if ("datetime".equals(val))
        {
            this.value = FieldType.DATETIME;
        }
        else if ("integer".equals(val))
        {
            this.value = FieldType.INTEGER;
        }
        else if ("boolean".equals(val))
        {
            this.value = FieldType.BOOLEAN;
        }
        else if ("date".equals(val))
        {
            this.value = FieldType.DATE;
        }
        else if ("decimal".equals(val))
        {
            this.value = FieldType.DECIMAL;
        }
        else if ("fixedpoint_decimal".equals(val))
        {
            this.value = FieldType.FIXEDPOINT_DECIMAL;
        }
        else if ("long".equals(val))
        {
            this.value = FieldType.LONG;
        }
        else if ("object_list".equals(val))
        {
            this.value = FieldType.OBJECT_LIST;
        }
        else if ("string_list".equals(val))
        {
            this.value = FieldType.STRING_LIST;
        }
        else if ("boolean_list".equals(val))
        {
            this.value = FieldType.BOOLEAN_LIST;
        }
        else if ("datetime_list".equals(val))
        {
            this.value = FieldType.DATETIME_LIST;
        }
        else if ("date_list".equals(val))
        {
            this.value = FieldType.DATE_LIST;
        }
        else if ("decimal_list".equals(val))
        {
            this.value = FieldType.DECIMAL_LIST;
        }
        else if ("id_list".equals(val))
        {
            this.value = FieldType.ID_LIST;
        }
        else if ("integer_list".equals(val))
        {
            this.value = FieldType.INTEGER_LIST;
        }
        else if ("long_list".equals(val))
        {
            this.value = FieldType.LONG_LIST;
        }
        else
        {
            throw new IllegalArgumentException(val + " is not an accepted Service Cloud type");
        }
    }

    public FieldType getValue()
    {
        return value;
    }

    /**
     * Only the eight scalar types map to a name, for example DECIMAL gives "DecimalValue"; every
     * list type, including ID_LIST, falls to the default branch and throws
     * IllegalArgumentException.
     */
    public String getTypeNameForSOAP()
    {
        String soapTypeString = null;

        switch (value)
        {
            case STRING:
                soapTypeString = "StringValue";
                break;
            case DATETIME:
                soapTypeString = "DateTimeValue";
                break;
            case INTEGER:
                soapTypeString = "IntegerValue";
                break;
            case BOOLEAN:
                soapTypeString = "BooleanValue";
                break;
            case DATE:
                soapTypeString = "DateValue";
                break;
            case DECIMAL:
                soapTypeString = "DecimalValue";
                break;
            case FIXEDPOINT_DECIMAL:
                soapTypeString = "FixedPointDecimalValue";
                break;
            case LONG:
                soapTypeString = "LongValue";
                break;
            default:
                // The message names the enum constant, such as OBJECT_LIST.
                throw new IllegalArgumentException("Type " + value + " does not have a SOAP string representation");
        }

        return soapTypeString;
    }


    // Field types accepted from Service Cloud; only the scalar ones have a SOAP representation.
    public enum FieldType
    {
        /**
         * Nine list types follow the eight scalar ones; every constant has a matching string in
         * the constructor, but only the scalars appear in getTypeNameForSOAP's switch.
         */
        STRING, DATETIME, INTEGER, BOOLEAN, DATE, DECIMAL, FIXEDPOINT_DECIMAL, LONG, OBJECT_LIST, STRING_LIST, BOOLEAN_LIST,
        DATETIME_LIST, DATE_LIST, DECIMAL_LIST, ID_LIST, INTEGER_LIST, LONG_LIST
    }
}
