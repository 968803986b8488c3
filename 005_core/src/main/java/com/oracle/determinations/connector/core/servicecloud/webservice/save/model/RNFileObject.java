/*
 * Writes a file attachment into a save message as three basic GenericFields: FileName, an optional
 * Description, and the Base64 encoded Data. It always reports CREATE with no primary key or
 * database ID, so a containing ObjectList writes an add action and no ID before these fields.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.nio.ByteBuffer;

public class RNFileObject implements IServiceCloudObject
{
    private final byte[] data;
    private final String fileName;
    private final String description;

    public RNFileObject( String fileName, byte[] data, String description )
    {
        this.data = data;
        this.fileName = fileName;
        this.description = description;
    }

    @Override
    public void write( SoapWriterConfig soapConfig, XMLStringBufferWriter writer, SentMessages sentMessages )
    {
        // The file name is written even when null or empty, unlike the description below.
        writeBasicFieldUpdateString( "STRING", "FileName", "StringValue", fileName, writer );
        if( description != null && !description.isEmpty( ) )
        {
            writeBasicFieldUpdateString( "STRING", "Description", "StringValue", description, writer );
        }
        // The whole byte array is wrapped and encoded into one Base64 string inside the message.
        writeBasicFieldUpdateString( "BASE64_BINARY", "Data", "Base64BinaryValue", Base64.encodeToString( ByteBuffer.wrap( data ) ), writer );
    }

    /**
     * Unlike GenericField, this writes no nil marker for empty values; the value is always placed
     * in the given element.
     */
    private void writeBasicFieldUpdateString( String typeName, String subFieldName, String RNDataTypeElement, String value, XMLStringBufferWriter writer )
    {
        GenericField.openGenericFields( typeName, subFieldName, writer );
        writer.openElement( GenericField.DATA_VALUE );
        writer.writeElement( RNDataTypeElement, value );
        writer.closeElement( GenericField.DATA_VALUE );
        writer.closeElement( GenericField.GENERIC_FIELDS );
    }

    public byte[] getData( )
    {
        return data;
    }

    public String getFileName( )
    {
        return fileName;
    }

    public String getDescription( )
    {
        return description;
    }

    @Override
    public BatchMessageType getSaveType( )
    {
        // Fixed as CREATE, so the object list always writes the add action for files.
        return BatchMessageType.CREATE;
    }

    @Override
    public boolean hasFieldsToUpdate( )
    {
        // Never consulted, because the list checks this only for UPDATE items.
        return false;
    }

    @Override
    public String getDatabaseID( )
    {
        return null;
    }

    @Override
    public HubField getPrimaryKey( )
    {
        return null;
    }
}
