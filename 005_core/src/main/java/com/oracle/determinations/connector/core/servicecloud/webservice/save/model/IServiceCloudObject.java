/*
 * Contract for one item written inside an object list of a save message. Each item writes its own
 * XML fields and reports its batch save type, database ID and primary key field.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapWriterConfig;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SentMessages;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter.BatchMessageType;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public interface IServiceCloudObject
{
    void write( SoapWriterConfig soapConfig, XMLStringBufferWriter writer, SentMessages sentMessages );

    BatchMessageType getSaveType();

    /**
     * Only consulted for UPDATE items; false suppresses the action and ID that the list would
     * otherwise write.
     */
    boolean hasFieldsToUpdate();

    String getDatabaseID();

    HubField getPrimaryKey();
}
