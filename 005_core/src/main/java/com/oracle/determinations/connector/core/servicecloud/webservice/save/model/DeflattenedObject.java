package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * Represents a flattened field value of a parent table, written as a named ID for the flattened
 * type followed by the flattened value field.
 *
 */
public class DeflattenedObject implements IServiceCloudObject
{
	private BatchMessageType saveType;
	private String value;
	private HubField deflattenedField;

    /**
     * Converts the mapped attribute value of the parent entity instance into the value of the
     * flattened field of the parent table.
     *
     * @param connectorContext the context in which to convert the data
     * @param parentTable the table containing the flattened field
     * @param parentEntity the entity containing the mapped attribute
     * @param parentInstance the entity instance holding the value
     * @param flattenedValueMapping the mapping of the flattened field to the entity attribute
     */
    public DeflattenedObject( ConnectorContext connectorContext, HubTable parentTable, Entity parentEntity, EntityInstance parentInstance, AttributeMapping flattenedValueMapping )
    {
        // The identity output mapping decides which connector flag chooses between create and
        // update. When that mapping is absent or does not contain this entity, the output flag
        // applies instead.
        AdapterMapping outputIdentityMapping = connectorContext.getConnectorMapping( ).getIdentityOutputMapping( );

        if( outputIdentityMapping != null && outputIdentityMapping.containsEntity( flattenedValueMapping.getContainingEntityMapping( ).getEntityId( ) ) )
        {
            saveType = connectorContext.isCreateForIdentity( ) ? BatchMessageType.CREATE : BatchMessageType.UPDATE;
        }
        else
        {
            saveType = connectorContext.isCreateForOutput( ) ? BatchMessageType.CREATE : BatchMessageType.UPDATE;
        }
        // write() and getDatabaseID() both read this field, so it has to be set here before either
        // can be called.
        deflattenedField = parentTable.getField( flattenedValueMapping.getFieldName( ) );

        // Get OPA attribute
        Attribute opaAttr = parentEntity.getAttribute( flattenedValueMapping.getAttributeId( ) );

      //if there is no value, an update becomes a removal of the flattened value
        if ( opaAttr.isUnknown( parentInstance )
        		|| opaAttr.isUncertain( parentInstance)
        		|| opaAttr.getValue( parentInstance).toString( ).equals( "" )
        )
        {
        	if ( this.saveType == BatchMessageType.CREATE )
        	{
        		value = null;
        	}
        	else if ( this.saveType == BatchMessageType.UPDATE )
        	{
        		// Once the save type is DESTROY, write() emits only the named ID block and skips
        		// the value field entirely.
        		this.saveType = BatchMessageType.DESTROY;
        	}
        }

        //convert the OPA value to its Service Cloud representation
        value = DataTypeConverter.opaToRN( opaAttr, opaAttr.getValue( parentInstance), deflattenedField, connectorContext.getSoapWriterConfig( ).getDataConstraints( ));
    }

    @Override
    public BatchMessageType getSaveType( )
    {
        return saveType;
    }

    public String getValue( )
    {
        return value;
    }

    @Override
    public void write( SoapWriterConfig soapConfig, XMLStringBufferWriter writer, SentMessages sentMessages )
    {
        // Open flattened type
        GenericField.openGenericFields( GenericField.NAMED_ID, deflattenedField.getFlattenedType( ), writer );
        // The named ID block always comes before the value field, and both are written as sibling
        // GenericFields elements.
        writer.openElement( GenericField.DATA_VALUE );

        // Write the ID
        GenericField.writeNamedID( soapConfig, this.getDatabaseID( ), writer );

        // Close flattened type
        writer.closeElement( GenericField.DATA_VALUE );
        writer.closeElement( GenericField.GENERIC_FIELDS );

        // Open custom value field
        if( getSaveType( ) != BatchMessageType.DESTROY )
        {
            GenericField.openGenericFields( "STRING", deflattenedField.getFlattenedValueField( ), writer );

            String stringValue = getValue( );
            // A null or empty value is written as xsi:nil="1". This clears the field instead of
            // setting it to empty text.
            if( stringValue == null || stringValue.length( ) == 0 )
            {
                String[] attrs = { "xsi:nil" };
                String[] vals = { "1" };
                writer.writeElement( GenericField.DATA_VALUE, attrs, vals, null );
            }
            else
            {
                // Write value
                writer.openElement( GenericField.DATA_VALUE );
                writer.writeElement( deflattenedField.getRnFieldType( ).getTypeNameForSOAP( ), stringValue );
                // Close writing element
                writer.closeElement( GenericField.DATA_VALUE );
            }

            writer.closeElement( GenericField.GENERIC_FIELDS );
        }
    }

    @Override
	public boolean hasFieldsToUpdate( )
	{
		// This always returns true, so ObjectList always writes the action element for an UPDATE
		// of this object.
		return true;
	}

	@Override
	public String getDatabaseID( )
	{
	    // The ID is the flattened value configured on the field, not the attribute value. write()
	    // emits it as the named ID.
	    return deflattenedField.getFlattenedValue( );
	}

	@Override
	public HubField getPrimaryKey( )
    {
        // With no primary key, ObjectList writes no ID field for this object. An UPDATE also
        // becomes upsert unless the connect version is v1_2.
        return null;
    }
}
