package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.LinkedList;
import java.util.List;

/**
 * A nested OBJECT field, written as GenericFields, then DataValue, then ObjectValue, containing
 * its own generic fields.
 */
public class NestedObject
{
    protected static final String OBJECT_VALUE = "ObjectValue";
    protected static final String OBJECT = "OBJECT";

    private String objectName;
    private String objectTypeName;
    private boolean typed;
    private List<GenericField> fields;

    public NestedObject( String objName, String objTypeName, boolean typed )
    {
        objectName = objName;
        objectTypeName = objTypeName;
        this.typed = typed;
        fields = new LinkedList<GenericField>( );
    }

    /**
     * Untyped, so objectTypeName stays null. write() reads it only when typed is true.
     */
    public NestedObject( String objName )
    {
        objectName = objName;
        typed = false;
        fields = new LinkedList<GenericField>( );
    }

    /**
     * The object type is written as the first child of ObjectValue, before any fields.
     */
    protected static void openTypedObjectValue( String objName, String xmlns, String objTypeName, XMLStringBufferWriter writer )
    {
        NestedObject.openObjectValue( objName, writer );
        RNObject.writeObjectType( xmlns, objTypeName, writer );
    }

    protected static void openObjectValue( String objName, XMLStringBufferWriter writer )
    {
        GenericField.openGenericFields( OBJECT, objName, writer );
        writer.openElement( GenericField.DATA_VALUE );
        writer.openElement( OBJECT_VALUE );
    }

    /**
     * Closes in the reverse order of openObjectValue. Each open must be matched by exactly one
     * close, or the XML nesting breaks.
     */
    protected static void closeObjectValue( XMLStringBufferWriter writer )
    {
        writer.closeElement( OBJECT_VALUE );
        writer.closeElement( GenericField.DATA_VALUE );
        writer.closeElement( GenericField.GENERIC_FIELDS );
    }

    /**
     * Adds a generic field to this nested object's generic fields list
     * 
     * @param genericField the field to add
     */
    public void addField( GenericField genericField )
    {
        fields.add( genericField );
    }

    /**
     * Get a list of the generic fields that are part of this Nested Object
     * 
     * @return the generic fields
     */
    public List<GenericField> getFields( )
    {
        // Returns the live list, so changes made through it change what write() emits.
        return fields;
    }

    /**
     * Writes this nested object, and its contained generic fields, to writer
     * 
     * @param soapConfig the SOAP writer configuration under which the message is written
     * @param writer XMLStringBufferWriter to which the message is written
     * @param saveOperation the type of save operation that is being performed
     *        -- used to determine whether or not onCreateOnly fields are written.
     */
    public void write( SoapWriterConfig soapConfig, XMLStringBufferWriter writer, BatchMessageType saveOperation )
    {
        if( typed )
        {
            NestedObject.openTypedObjectValue( objectName, soapConfig.xmlNsObjects( ), objectTypeName, writer );
        }
        else
        {
            NestedObject.openObjectValue( objectName, writer );
        }

        // Write the Generic fields
        for( GenericField field : fields )
        {
            // Create-only fields are skipped only for UPDATE. CREATE, DESTROY and a null save
            // operation write every field.
            if( saveOperation == BatchMessageType.UPDATE && field.onCreateOnly( ) )
            {
                continue;
            }
            field.write( soapConfig, writer );
        }
        NestedObject.closeObjectValue( writer );
    }
}
