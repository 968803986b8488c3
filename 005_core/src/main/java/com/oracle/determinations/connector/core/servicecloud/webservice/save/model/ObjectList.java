/*
 * Collects save items and writes them as one OBJECT_LIST GenericFields element. When a parent name
 * and type are both given, the list is wrapped in a typed parent ObjectValue. Each item gets its
 * own ObjectValueList holding, in order, the object type, an action, an optional primary key ID,
 * and then the item's own fields. openList and closeList must run as a pair around the items so
 * that every opened element is closed in reverse order.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ObjectList
{
    protected static final String OBJECT_VALUE_LIST = "ObjectValueList";
    protected static final String OBJECT_LIST = "OBJECT_LIST";
    private static final String ADD_ACTION = "add";
    private static final String UPDATE_ACTION = "update";
    private static final String UPSERT_ACTION = "upsert";
    private static final String REMOVE_ACTION = "remove";
    private static final String ACTION_ENUM = "ActionEnum";
    private static final String ACTION = "action";
    private static final String STRING = "STRING";
    private static final String STRING_VALUE = "StringValue";

    private final boolean isNestedObjectList;
    private final String parentObjectName;
    private final String parentObjectTypeName;
    private final String objectListName;
    private final String objectListTypeName;

    private List<IServiceCloudObject> objects = new LinkedList<IServiceCloudObject>( );

    public ObjectList( final String parentObjectName, final String parentObjectTypeName, final String objectListName, final String objectListTypeName )
    {
        // Both parent values must be non-null to nest; if either is missing, both are stored as
        // null so openList and closeList skip the parent wrapper consistently.
        isNestedObjectList = parentObjectName != null && parentObjectTypeName != null;
        this.parentObjectName = isNestedObjectList ? parentObjectName : null;
        this.parentObjectTypeName = isNestedObjectList ? parentObjectTypeName : null;
        this.objectListName = objectListName;
        this.objectListTypeName = objectListTypeName;
    }

    protected static void openObjectValueList( String xmlns, String objTypeName, XMLStringBufferWriter writer )
    {
        writer.openElement( OBJECT_VALUE_LIST );
        RNObject.writeObjectType( xmlns, objTypeName, writer );
    }

    public void addObject( IServiceCloudObject object )
    {
        objects.add( object );
    }

    /**
     * Get a list of objects currently represented by this object list
     * 
     * @return objects - unmodifiable list of objects
     */
    public List<IServiceCloudObject> getObjects( )
    {
        // Callers can read the list but can add items only through addObject.
        return Collections.unmodifiableList( objects );
    }

    /**
     * Get a list of Service Cloud objects currently represented by this object list
     * that are instances of RNObject
     * 
     * @return flattenedObjects - List of RN objects
     */
    public List<RNObject> getFlattenedObjects( )
    {
        // Builds a new list on each call, keeping insertion order and leaving out any item that is
        // not an RNObject.
        List<RNObject> flattenedObjects = new ArrayList<RNObject>( );
        for( IServiceCloudObject obj : objects )
        {
            if( obj instanceof RNObject )
            {
                flattenedObjects.add( (RNObject) obj );
            }
        }
        return flattenedObjects;
    }

    /**
     * Writes this list to writer
     * 
     * @param soapConfig the SOAP writer configuration under which the message is written
     * @param writer XMLStringBufferWriter to which the message is written
     * @param sentMessages messages already sent
     */
    public void write(final SoapWriterConfig soapConfig, final XMLStringBufferWriter writer, SentMessages sentMessages )
    {
        // An empty list writes nothing at all, not even an empty OBJECT_LIST wrapper.
        if( objects.size( ) > 0 )
        {
            openList( soapConfig, writer );
            for( IServiceCloudObject object : objects )
            {
                ObjectList.openObjectValueList( soapConfig.xmlNsObjects( ), objectListTypeName, writer );
                // only write the UPDATE action if the update object has fields to update
                if (object.getSaveType( ) != BatchMessageType.UPDATE || object.hasFieldsToUpdate( )) 
                {
                    // The action and ID are skipped only for an UPDATE item that reports no fields
                    // to update, but the item's own write still runs below.
                    ObjectList.writeAction( soapConfig, writer, object.getSaveType( ), object.getPrimaryKey( ) );
                    // The ID is written only when the item has both a primary key field and a
                    // database ID, as a fixed-value GenericField on the key's subfield; for
                    // example, RNFileObject returns null for both, so it gets no ID.
                    if( object.getPrimaryKey( ) != null && object.getDatabaseID( ) != null )
                    {
                        // writing id for upsert/update
                        GenericField pk = new GenericField( object.getPrimaryKey( ), object.getDatabaseID( ) );
                        pk.write( soapConfig, writer );
                    }
                }
                // The item's fields go inside the same ObjectValueList, after its action and ID.
                object.write( soapConfig, writer , sentMessages);
                // End the msg list
                writer.closeElement( ObjectList.OBJECT_VALUE_LIST );
            }
    
            closeList( writer );
        }
    }

    /**
     * For a nested list, the typed parent ObjectValue is opened first so the OBJECT_LIST element
     * sits inside it.
     */
    protected void openList( final SoapWriterConfig soapConfig, final XMLStringBufferWriter writer )
    {
        if( isNestedObjectList )
        {
            NestedObject.openTypedObjectValue( parentObjectName, soapConfig.xmlNsObjects( ), parentObjectTypeName, writer );
        }
        GenericField.openGenericFields( ObjectList.OBJECT_LIST, objectListName, writer );
        writer.openElement( GenericField.DATA_VALUE );
    }

    /**
     * Closes in reverse order of openList: the list's DataValue and GenericFields first, then the
     * parent ObjectValue if nested.
     */
    protected void closeList( final XMLStringBufferWriter writer )
    {
        writer.closeElement( GenericField.DATA_VALUE );
        writer.closeElement( GenericField.GENERIC_FIELDS );
        if( isNestedObjectList )
        {
            NestedObject.closeObjectValue( writer );
        }
    }

    /**
     * A null save type writes no action element at all.
     */
    protected static void writeAction(final SoapWriterConfig soapConfig, final XMLStringBufferWriter writer, final BatchMessageType saveType, final HubField primaryKeyField )
    {
        if( saveType == null )
        {
            return;
        }

        String action = null;
        switch( saveType )
        {
            case CREATE:
                action = ADD_ACTION;
                break;
            case UPDATE:
                // An UPDATE with no primary key field is sent as upsert, unless the connect
                // version is exactly "v1_2", where it stays update; an UPDATE with a key field is
                // always update.
                action = primaryKeyField == null && !soapConfig.getApiVersion().getConnectVersion().equals( "v1_2" ) ? UPSERT_ACTION : UPDATE_ACTION;
                break;
            case DESTROY:
                action = REMOVE_ACTION;
                break;
        }

        // The action is written as a nested typed object named "action" of type ActionEnum in the
        // base namespace, containing a STRING subfield ActionEnum whose StringValue is the action
        // word.
        NestedObject.openTypedObjectValue( ACTION, soapConfig.xmlNsBase( ), ACTION_ENUM, writer );
        GenericField.openGenericFields( STRING, ACTION_ENUM, writer );
        writer.openElement( GenericField.DATA_VALUE );
        writer.writeElement( STRING_VALUE, action );
        writer.closeElement( GenericField.DATA_VALUE );
        writer.closeElement( GenericField.GENERIC_FIELDS );
        NestedObject.closeObjectValue( writer );
    }

}
