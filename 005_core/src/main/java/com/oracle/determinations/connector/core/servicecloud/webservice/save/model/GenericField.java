package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * Utility class for generating and inserting appropriate types to the input message.
 * Generic fields are the main part of the input message.
 *
 */
public class GenericField
{
    public static final String   DATA_VALUE  = "DataValue";
    public static final String   GENERIC_FIELDS     = "GenericFields";
    protected static final String   GENERIC_FIELD            = "GenericField";
    public static final String   NAMED_ID    = "NAMED_ID";
    public static final String   DATA_TYPE   = "dataType";
    public static final String   NAME        = "name";
    public static final String   NAMED_ID_VALUE    = "NamedIDValue";
    private static final String  NAMED_ID_HIERARCHY_VALUE    = "NamedIDHierarchyValue";
    private static final String  NAMED_ID_HIERARCHY    = "NAMED_ID_HIERARCHY";

    /**
     * Records which constructor built the field and selects the matching branch in write().
     */
    private enum OutputType
    {
        OPA_ATTR,
        FOREIGN_KEY,
        LIST_ID
    }

    private final OutputType type;
    private final HubField field;
    private final Attribute attribute;
    private final EntityInstance entityInstance;
    /**
     * Only the fixed-value constructor sets this. For every other type it stays null.
     */
    private String value;
    /**
     * Holds the foreign key for FOREIGN_KEY fields. For OPA_ATTR fields it holds the chain
     * identifier once setChainedValue is called.
     */
    private String chainedOrForeignKeyValue;
    private boolean chained;

    /**
     * Generic field constructor. Utilized when converting Entity data and converting it
     * to datatypes accepted by Service Cloud.
     *
     * @param attr The OPA attribute that is mapped to this field
     * @param inst The entity instance containing the value to write to a GenericField object
     * @param field The field to which the connector will write this instance's data
     */
    public GenericField( Attribute attr, EntityInstance inst, HubField field )
    {
        this.type = OutputType.OPA_ATTR;
        this.attribute = attr;
        this.entityInstance = inst;
        this.field = field;
    }

    /**
     * Writes a foreign key to a named Service Cloud object
     *
     * @param foreignKeyValue value of foreign key
     * @param chained true, if is chained
     * @param field The field to write to this instance's data
     */
    public GenericField( String foreignKeyValue, boolean chained, HubField field)
    {
        this.type = OutputType.FOREIGN_KEY;
        this.attribute = null;
        this.entityInstance = null;
        this.chainedOrForeignKeyValue = foreignKeyValue;
        this.chained = chained;
        this.field = field;
    }

    /**
     * Writes a fixed string value, such as a list ID or a primary key, to the given field.
     *
     * @param field the field to write to
     * @param value the value to write
     */
    public GenericField( HubField field, String value )
    {
        this.type = OutputType.LIST_ID;
        this.attribute = null;
        this.entityInstance = null;
        this.field = field;
        this.value = value;
    }

    /**
     * Writes the beginning of the GenericFields XML structure. This structure is used
     * to mark a connection between what will follow and a field that is mapped via the
     * name and dataType parameters
     *
     * @param subFieldTypeName the data type of the destination field
     * @param subFieldName the name of the destination field
     * @param writer the object to which the message is written
     */
    public static void openGenericFields( String subFieldTypeName, String subFieldName, XMLStringBufferWriter writer )
    {
        String[] attrs = { DATA_TYPE, NAME };
        String[] vals = { subFieldTypeName, subFieldName };
        writer.openElement( GENERIC_FIELDS, attrs, vals );
    }

    /**
     * Writes the <NamedIDValue> tag
     *
     * @param soapConfig soap config
     * @param idValue the string or numeric value which represents an RN Object
     * @param writer the object to which the message is written
     */
    public static void writeNamedID(SoapWriterConfig soapConfig, String idValue, XMLStringBufferWriter writer)
    {
        String[] attrs = { "id", "xmlns" };
        String[] vals = { idValue, soapConfig.xmlNsBase( ) };
        writeNamedID( attrs, vals, writer );
    }

    /**
     * The writer's prefix is cleared so the ID element is written unprefixed, and the xmlns
     * attribute in attrs supplies its namespace. The previous prefix is then restored so later
     * elements keep it.
     */
    public static void writeNamedID(String[] attrs, String[] vals, XMLStringBufferWriter writer)
    {
        writer.openElement( NAMED_ID_VALUE );
        String nsPrefix = writer.getCurrentPrefix( );
        writer.setCurrentPrefix( null );
        writer.writeElement( "ID", attrs, vals, null );
        writer.setCurrentPrefix( nsPrefix );
        writer.closeElement( NAMED_ID_VALUE );
    }

    public static void writeNamedIDHierarchy(SoapWriterConfig soapConfig, String idValue, XMLStringBufferWriter writer)
    {
        String[] attrs = { "id", "xmlns" };
        String[] vals = { idValue, soapConfig.xmlNsBase( ) };
        writeNamedIDHierarchy( attrs, vals, writer );
    }

    /**
     * Same prefix handling as writeNamedID, but wrapped in NamedIDHierarchyValue instead of
     * NamedIDValue.
     */
    protected static void writeNamedIDHierarchy(String[] attrs, String[] vals, XMLStringBufferWriter writer)
    {
        writer.openElement( NAMED_ID_HIERARCHY_VALUE );
        String nsPrefix = writer.getCurrentPrefix( );
        writer.setCurrentPrefix( null );
        writer.writeElement( "ID", attrs, vals, null );
        writer.setCurrentPrefix( nsPrefix );
        writer.closeElement( NAMED_ID_HIERARCHY_VALUE );
    }

    /**
     * Sets the reference variable value of this field to be written. Only applies to fields
     * holding an OPA attribute value.
     *
     * @param chainIdentifier the unique identifier by which this reference object may be accessed for chaining
     */
    public void setChainedValue( String chainIdentifier )
    {
        // Foreign key and fixed-value fields ignore chaining. Only a field holding an OPA
        // attribute value can refer to a chained variable.
        if( type != OutputType.OPA_ATTR )
        {
            return;
        }
        this.chained = true;
        this.chainedOrForeignKeyValue = chainIdentifier;
    }

    /**
     * Gets the HubField mapped to this GenericField object
     *
     * @return HubField
     */
    public HubField getHubField( )
    {
        return field;
    }

    /**
     * Gets string representation of the value that is held in this field
     *
     * @return String representation
     */
    public String getValue( )
    {
        return value;
    }

    /**
     * Writes the value of this field to the given writer
     *
     * @param soapConfig soap config
     * @param writer the object to which the message is written
     */
    public void write( SoapWriterConfig soapConfig, XMLStringBufferWriter writer )
    {
        switch( type )
        {
            case OPA_ATTR:
                // The value is read by attribute name when write() runs, so it reflects the
                // instance as it is at write time, not at construction.
                Object attrVal = entityInstance.getAttributeValue( attribute.getName( ) );
                String convertedValue = DataTypeConverter.opaToRN( attribute, attrVal, field, soapConfig.getDataConstraints( ) );
                writeBasicFieldUpdateString( soapConfig, convertedValue, writer );
                break;
            case FOREIGN_KEY:
                // Custom and nested-object fields are addressed by their sub-field name inside the
                // parent. All other fields use their own name.
                String fieldName = field.isCustomField( ) || field.isNestedObjectField( ) ? field.getSubFieldName( ) : field.getName( );
                // The comparison ignores case. Any sub-field type other than NAMED_ID_HIERARCHY is
                // written as a plain NAMED_ID.
                boolean isHierarchy = field.getSubFieldTypeName( ).equalsIgnoreCase( NAMED_ID_HIERARCHY );
                openGenericFields( isHierarchy ? NAMED_ID_HIERARCHY : NAMED_ID, fieldName, writer );
                writer.openElement( DATA_VALUE );
                String [] attrs;
                String [] vals;
                // A chained key refers to a ChainDestinationID variable by name instead of giving
                // a literal id.
                if( this.chained )
                {
                    attrs = new String [] { "xmlns", "xsi:type", "variableName" };
                    vals = new String [] { soapConfig.xmlNsBase( ), "ChainDestinationID", this.chainedOrForeignKeyValue };
                }
                else
                {
                    attrs = new String [] { "id", "xmlns" };
                    vals = new String [] { this.chainedOrForeignKeyValue, soapConfig.xmlNsBase( ) };
                }
                if (isHierarchy)
                {
                    writeNamedIDHierarchy( attrs, vals, writer );
                }
                else
                {
                    writeNamedID( attrs, vals, writer );
                }
                writer.closeElement( DATA_VALUE );
                writer.closeElement( GENERIC_FIELDS );
                break;
            case LIST_ID:
                writeBasicFieldUpdateString( soapConfig, this.value, writer );
                break;
        }
    }

    /**
     * Indicates whether or not the value represented by this object should be treated as
     * immutable. In the case that the value IS immutable, it will not be updated if the save
     * type is UPDATE.
     *
     * @return true if the field (and therefore value) is set to onCreateOnly. Otherwise, false.
     */
    public boolean onCreateOnly()
    {
        // A field with no HubField is never treated as create-only.
        return ((field != null) && field.onCreateOnly());
    }

    private void writeBasicFieldUpdateString(SoapWriterConfig soapConfig, String opaValueAsRNString, XMLStringBufferWriter writer)
    {
        openGenericFields( field.getSubFieldTypeName( ), field.getSubFieldName( ), writer );

        // A chain reference is used only if an identifier was set. If chained is true but the
        // identifier is null, the converted value is written instead.
        boolean chainValue = chained && chainedOrForeignKeyValue != null;

        // Without a chain reference, a null or empty value is written as xsi:nil="1" instead of an
        // empty element.
        if( !chainValue && (opaValueAsRNString == null || opaValueAsRNString.length( ) == 0) )
        {
            String[] attrs = { "xsi:nil" };
            String[] vals = { "1" };
            writer.writeElement( DATA_VALUE, attrs, vals, null );
        }
        else
        {
            writer.openElement( GenericField.DATA_VALUE );
            if( chainValue )
            {
                String[] attrs = { "xmlns", "xsi:type", "variableName" };
                String[] vals = { soapConfig.xmlNsBase( ), "ChainDestinationID", chainedOrForeignKeyValue };
                // The checks run in a fixed order: NAMED_ID sub-field type first, then
                // NAMED_ID_HIERARCHY, then a field type of "id", and finally the field's SOAP type
                // name. A field that matches an earlier check never reaches a later one.
                if( field.getSubFieldTypeName( ).equalsIgnoreCase( NAMED_ID ) )
                {
                    writeNamedID( attrs, vals, writer );
                }
                else if( field.getSubFieldTypeName( ).equalsIgnoreCase( NAMED_ID_HIERARCHY ) )
                {
                    writeNamedIDHierarchy( attrs, vals, writer );
                }
                else if( field.getTypeName( ).equalsIgnoreCase( "id" ) )
                {
                    writer.writeElement( "IDValue", attrs, vals, null );
                }
                else
                {
                    writer.writeElement( field.getRnFieldType( ).getTypeNameForSOAP( ), attrs, vals );
                }
            }
            else
            {
                if( field.getSubFieldTypeName( ).equalsIgnoreCase( NAMED_ID ) )
                {
                    writeNamedID( soapConfig, opaValueAsRNString, writer );
                }
                else if( field.getSubFieldTypeName( ).equalsIgnoreCase( GenericField.NAMED_ID_HIERARCHY ) )
                {
                    writeNamedIDHierarchy( soapConfig, opaValueAsRNString, writer );
                }
                else if( field.getTypeName( ).equalsIgnoreCase( "id" ) )
                {
                    // A plain id field carries its value in the id attribute of IDValue, not as
                    // element text.
                    writer.writeElement( "IDValue", new String[] { "id" }, new String[] { opaValueAsRNString }, null );
                }
                else
                {
                    writer.writeElement( field.getRnFieldType( ).getTypeNameForSOAP( ), opaValueAsRNString );
                }
            }
            writer.closeElement( GenericField.DATA_VALUE );
        }
        writer.closeElement( GenericField.GENERIC_FIELDS );
    }
}
