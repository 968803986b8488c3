/*
 * Brings an expanded rulebase up to release 12.2.9.0. It stamps the release version, then rewrites
 * three groups of files in a fixed order: the screens documents, rulebase-mapping.xml, and the
 * theme's message and stylesheet files. Each step reads a file from the ExpandedRulebase, edits it
 * in memory and stores it back with putFile. The screens step reads a row count from
 * appearance.json, and the mapping step reads rulebase.xml to resolve relationship targets. The
 * static newMessageProps map and compatiblityCss string hold the content that the messages step
 * adds.
 */
package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static upgrade steps; the private constructor below stops anyone from creating
 * instances.
 */
public final class UpgradeRulebase_12_2_9
{
    private UpgradeRulebase_12_2_9()
    {}
     
    /**
     * Sets the release version first and then runs the screens, mapping and messages steps in that
     * order. Any of them can throw an unchecked exception, and files already stored by earlier
     * putFile calls are not rolled back here.
     */
    public static void upgradeRulebase(ExpandedRulebase rulebase)
    {
        rulebase.setReleaseVersion("12.2.9.0");
        upgradeScreensFile(rulebase);
        upgradeRulebaseMapping(rulebase);
        upgradeMessages(rulebase);
    }
    
    /**
     * Maps a locale code to the message keys and texts to add. Only "en" has an entry, and
     * upgradeMessages falls back to it for any other locale, so every messages file gets the
     * English text.
     */
    private static final HashMap<String, HashMap<String, String>> newMessageProps = new HashMap<String, HashMap<String, String>> ();
    
    /**
     * Fills the map once, when the class loads, before upgradeRulebase can reach upgradeMessages.
     */
    static
    {
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("DynamicLoadDataError", "An error has occurred while attempting to dynamically load data into the session.<br/> For further assistance please contact support");
        newMessageProps.put("en", props);
    }
    
    /**
     * Stylesheet content that upgradeMessages writes as a new compatibility file; it sets the
     * vertical alignment and side padding of .opa-mandatory-icon.
     */
    private static final String compatiblityCss = 
        ".opa-mandatory-icon {\n" + 
        "    vertical-align: top;\n" + 
        "    padding-left: 0.2em;\n" + 
        "    padding-right: 0.2em;\n" + 
        "}";
    
    /**
     * Writes the compatibility stylesheet, then adds the new message keys to every
     * messages.*.properties and messages.*.json file under interview-theme/configuration/. Checked
     * exceptions from encoding, loading or saving are wrapped in RuntimeException, and runtime
     * exceptions are rethrown unchanged.
     */
    private static void upgradeMessages(ExpandedRulebase rulebase)
    {
        try
        {
            // Finds the first unused index, so an existing stylesheet is never overwritten. For
            // example, with compatibility0.css and compatibility1.css already present, count ends
            // at 2 and compatibility2.css is written.
            int count = 0;
            while (rulebase.hasFile("interview-theme/resources/compatibility" + count + ".css"))
            {
                count++;
            }
            rulebase.putFile("interview-theme/resources/compatibility" + count + ".css", compatiblityCss.getBytes("utf-8"));
            
            for (String path : rulebase.getFiles())
            {
                // idx is the last slash. The test accepts any path under the configuration folder
                // that does not end in a slash, and the part after that slash is taken as the file
                // name.
                int idx = path.lastIndexOf('/');
                if (path.startsWith("interview-theme/configuration/") &&
                    idx + 1 < path.length() &&
                    path.indexOf('/', idx + 1) <= -1)
                {
                    String file = path.substring(idx + 1);
                    if (file.startsWith("messages.") && file.endsWith(".properties"))
                    {
                        // The locale is the text between the prefix and the suffix. For example,
                        // messages.de.properties gives "de"; that has no entry in newMessageProps,
                        // so the "en" texts are used.
                        String loc = file.substring("messages.".length(), file.length() - ".properties".length());
                        HashMap<String, String> newProps = newMessageProps.get(loc);
                        if (newProps == null)
                        {
                            newProps = newMessageProps.get("en");
                        }
                        // Loads the properties file, adds each new key and saves the result
                        // through an in-memory buffer, whose bytes replace the file at the same
                        // path.
                        OPAExtendedProperties propFile = OPAExtendedProperties.loadFrom(rulebase.getFileStream(path));
                        for (Map.Entry<String, String> entry : newProps.entrySet())
                        {
                            propFile.addProperty(entry.getKey(), entry.getValue());
                        }
                        try (ByteArrayOutputStream bos = new ByteArrayOutputStream())
                        {
                            propFile.saveTo(bos);
                            rulebase.putFile(path, bos.toByteArray());
                        }
                    }
                    else if (file.startsWith("messages.") && file.endsWith(".json"))
                    {
                        String loc = file.substring("messages.".length(), file.length() - ".json".length());
                        HashMap<String, String> newProps = newMessageProps.get(loc);
                        if (newProps == null)
                        {
                            newProps = newMessageProps.get("en");
                        }
                        // JSON message files instead have each key set with put, and the whole
                        // object is then stored back under the same path as UTF-8 bytes.
                        JSONObject json = new JSONObject(rulebase.getFileStream(path));
                        for (Map.Entry<String, String> entry : newProps.entrySet())
                        {
                            json.put(entry.getKey(), entry.getValue());
                        }
                        rulebase.putFile(path, json.toString().getBytes("utf-8"));
                    }
                }
            }
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Rewrites every screens document. It records each control's entity context as an attribute,
     * copies the theme's text-area row count into text-area inputs, gives image controls a
     * link-new-window flag and defaults document attachments to Form. Each edited document is then
     * stored back under its own key.
     */
    private static void upgradeScreensFile(ExpandedRulebase rulebase)
    {
        // Stays null when appearance.json is absent, and the text-area step below is then skipped
        // for every input.
        Integer textAreaRows = null;
        if (rulebase.hasFile("interview-theme/configuration/appearance.json"))
        {
            JSONObject appearanceJSON = new JSONObject(rulebase.getFileStream("interview-theme/configuration/appearance.json"));
            textAreaRows = appearanceJSON.getInt("multi-line-rows");
        }
        
        for (Map.Entry<String, XmlDocument> entry : rulebase.getAllScreensDocuments().entrySet())
        {
            XmlDocument xd = entry.getValue();
            
            // <input-control rbt="Screen.Input" rbid="0" />
            XmlElement[] inputEls = xd.selectElements("//input-control");
            for (XmlElement inputEl : inputEls)
            {
                // Any control with no ancestor that declares an entity makes getEntityContext
                // throw, which stops the whole upgrade.
                String entName = getEntityContext(inputEl); 
                
                // ^^^ Find attribute entity reference.
                // <input-control rbt="Screen.Input" rbid="0" entity="/" />
                
                inputEl.setAttribute("entity", entName);
                 
                // Appends a new property element to the input's existing internal-properties
                // child, holding the row count as text. For example, multi-line-rows 5 in
                // appearance.json becomes a property with the text 5.
                if (textAreaRows != null && inputEl.getAttribute("input-type").equals("text-area"))
                {
                    // <input-control rbt="Screen.Input" rbid="2" input-type="text-area"><internal-properties>
                    // <property name="multi-line-rows" type="integer">3</property><property name="include-quill-css" type="boolean">false</property></internal-properties></input-control>
                    XmlElement propsEl = inputEl.selectSingleElement("internal-properties");
                    XmlElement rowEl = propsEl.appendChildElement(propsEl.getOwnerDocument().createElement("property"));
                    rowEl.setAttribute("name", "multi-line-rows");
                    rowEl.setAttribute("type", "integer");
                    rowEl.setInnerText(textAreaRows.toString());
                }
            }
            
            // <container-control rbt="Screen.TopContainer" rbid="1" type="Entity" src-ent="/" src-list="false" src-attr="" name="top">
            XmlElement[] entEls = xd.selectElements("//container-control[@type=\"Entity\"]");
            // Entity containers get their src-ent from the nearest ancestor entity, in the same
            // way as inputs do.
            for (XmlElement entEl : entEls)
            {
                String entName = getEntityContext(entEl);
                
                entEl.setAttribute("src-ent", entName);
            }
            
            // <relationship-control rbt="Screen.Relationship" rbid="1633" />
            XmlElement[] relEls = xd.selectElements("//relationship-control");
            // Relationship controls get an entity attribute resolved the same way.
            for (XmlElement relEl : relEls)
            {
                String entName = getEntityContext(relEl);
                
                relEl.setAttribute("entity", entName);
            }
            
            // <control rbt="Screen.EntityControl" rbid="1720" implementation="Image" type="Image">
            // <internal-properties>
            // <property name="alt-text" type="string"></property>
            // <property name="url" type="string">media/Oracle_2.png</property>
            // </internal-properties>
            // </control>
            XmlElement[] imgPropEls = xd.selectElements("//control[@type=\"Image\"]/internal-properties");
            // Each image control's internal-properties element gains a link-new-window property
            // set to false.
            for (XmlElement imgPropEl : imgPropEls)
            {
                XmlElement linkNewWindowEl = imgPropEl.createChildElement("property");
                linkNewWindowEl.setAttribute("name", "link-new-window");
                linkNewWindowEl.setAttribute("type", "boolean");
                linkNewWindowEl.setInnerText("false");
            }
            
            // <document-attachment ... name="xx" typeName="xxType" purposeName="xxPurpose" publishedName="xx.pdf">
            XmlElement[] docAttachmentEls = xd.selectElements("//document-attachment");
            for (XmlElement docAttachment : docAttachmentEls)
            {
                // Only attachments that lack attachment-type get "Form", so a value that is
                // already set is kept.
                if (!docAttachment.hasAttribute("attachment-type"))
                {
                    docAttachment.setAttribute("attachment-type", "Form");
                }
            }
            
            // Stores the edited document back under the key it was read from.
            rulebase.putFile(entry.getKey(), xd);
        }
    }
    
    /**
     * Walks up from the control's parent, not from the control itself, and returns the first
     * entity attribute found. For example, an input inside an element with entity="/" gets "/". If
     * it reaches the top with none found, it throws IllegalArgumentException naming the control's
     * local name.
     */
    private static String getEntityContext(XmlElement ctrlEl)
    {
        for (XmlElement el = ctrlEl.getParentElement(); el != null; el = el.getParentElement())
        {
            if (el.hasAttribute("entity"))
            {
                return el.getAttribute("entity");
            }
        }
        throw new IllegalArgumentException("Can not determine entity context of control: " + ctrlEl.getLocalName());
    }
    
    /**
     * Converts rulebase-mapping.xml from a layout with one child element per value into a single
     * adapter-mappings element that carries those values as attributes. It does nothing when the
     * mapping file is absent. RightNow endpoints use list-prefixed element names, and their hub
     * tables and relationship targets get extra handling.
     */
    private static void upgradeRulebaseMapping(ExpandedRulebase rulebase)
    {
        XmlDocument mappingXml = rulebase.getFileAsDocument("rulebase-mapping.xml");
        XmlDocument rulebaseXml = rulebase.getFileAsDocument("rulebase.xml");
        if (mappingXml != null)
        {
            XmlElement root = mappingXml.getDocumentElement();
            // <rulebase-adapter xmlns="uri:oracle/determinations/backend/adapter/mapping" version="2" endpoint-type="HCM" hub-id="LocationsDemo" description="">
            String endpointType = root.getAttribute("endpoint-type");
            // Only RightNow mappings have their hub-table flags replaced and their api-version set
            // to v1_2.
            if (endpointType.equals("RightNow"))
            {
                // <hub-tables>
                //    <hub-table hub-id="incidents" is-virtual="true" can-be-input="true" can-be-output="true" is-multi-org="false">
                for (XmlElement tableEl : root.selectElements("opa-hub-data-model/hub-tables/hub-table"))
                {
                    // is-root-mappable should be inverse of is-virtual
                    String isMappable = tableEl.getAttribute("is-virtual").toLowerCase().equals("true") ? "false" : "true";
                    // The flags are removed only after is-virtual has been read. Because the read
                    // is lower-cased, is-virtual="TRUE" gives is-root-mappable="false", and any
                    // other value gives "true".
                    tableEl.removeAttribute("is-virtual");
                    tableEl.removeAttribute("can-be-input");
                    tableEl.removeAttribute("can-be-output");
                    tableEl.setAttribute("is-root-mappable", isMappable);
                }
                root.setAttribute("api-version", "v1_2");
            }
            
            // The old container and item names depend on the endpoint type: adapter-mappings and
            // adapter-mapping for RightNow, mappings and mapping otherwise. The new container is
            // always adapter-mappings, holding mapping children.
            String mappingsEl = endpointType.equals("RightNow") ? "adapter-mappings" : "mappings";
            String mappingEl = endpointType.equals("RightNow") ? "adapter-mapping" : "mapping";
            
            
            // The new container is built detached and swapped in only after every old mapping has
            // been converted.
            XmlElement oldMappingsEl = root.selectSingleElement(mappingsEl);
            XmlElement newMappingsEl = mappingXml.createElement("adapter-mappings");
            // <mappings>
            for (XmlElement oldMapEl : oldMappingsEl.selectElements(mappingEl))
            {
                //  <mapping optional="false">
                XmlElement newMapEl = newMappingsEl.createChildElement("mapping");
                // optional defaults to "false" when the old mapping lacks it. The type attribute
                // comes from the mapping-context child text, for example CASE.
                newMapEl.setAttribute("optional", oldMapEl.getAttributeWithDefault("optional", "false"));
                // <mapping-context>CASE</mapping-context>
                newMapEl.setAttribute("type", oldMapEl.selectSingleElement("mapping-context").getInnerText());
                // <context-table-target></context-table-target><relationship-to-identity></relationship-to-identity>
                XmlElement el = oldMapEl.selectSingleElement("context-table-target");
                // context-table-target and relationship-to-identity are copied only when the old
                // mapping has them.
                if (el != null)
                {
                    newMapEl.setAttribute("context-table-target", el.getInnerText());
                }
                el = oldMapEl.selectSingleElement("relationship-to-identity");
                if (el != null)
                {
                    newMapEl.setAttribute("relationship-to-identity", el.getInnerText());
                }
                
                // A mapping without an entity list becomes a mapping element with no
                // entity-mapping children.
                String entListName = endpointType.equals("RightNow") ? "list-entity-mappings" : "entity-mappings";
                // <entity-mappings> 
                XmlElement entitiesEl = oldMapEl.selectSingleElement(entListName);
                if (entitiesEl != null)
                {
                    for (XmlElement oldEntEl : entitiesEl.selectElements("entity-mapping"))
                    {
                        // <entity-mapping>
                        XmlElement newEntEl = newMapEl.createChildElement("entity-mapping");
                        //  <opm-id>/</opm-id><hub-id>locations</hub-id>
                        newEntEl.setAttribute("ent-id", oldEntEl.selectSingleElement("opm-id").getInnerText());
                        // opm-id becomes ent-id and hub-id becomes table-name; both child elements
                        // are read without a presence check.
                        newEntEl.setAttribute("table-name", oldEntEl.selectSingleElement("hub-id").getInnerText());
                        
                        String attrListName = endpointType.equals("RightNow") ? "list-attribute-mappings" : "attribute-mappings";
                        // <attribute-mappings>
                        //  <attribute-mapping>
                        // <opm-id>description</opm-id><hub-id>description</hub-id><populate-after-submit>false</populate-after-submit>
                        XmlElement oldAttrListEl = oldEntEl.selectSingleElement(attrListName);
                        // attribute-mappings is always created, even when empty, so every
                        // converted entity has this container.
                        XmlElement newAttrListEl = newEntEl.createChildElement("attribute-mappings");
                        if (oldAttrListEl != null)
                        {
                            for (XmlElement oldAttrEl : oldAttrListEl.selectElements("attribute-mapping"))
                            {
                                XmlElement newAttrEl = newAttrListEl.createChildElement("attribute-mapping");
                                newAttrEl.setAttribute("attr-id", oldAttrEl.selectSingleElement("opm-id").getInnerText());
                                newAttrEl.setAttribute("field-name", oldAttrEl.selectSingleElement("hub-id").getInnerText());
                                XmlElement afterSubmitEl = oldAttrEl.selectSingleElement("populate-after-submit");
                                // load-after-submit is written only for a flag that reads true in
                                // any letter case. A false or missing flag leaves the attribute
                                // off.
                                if (afterSubmitEl != null && afterSubmitEl.getInnerText().toLowerCase().equals("true"))
                                {
                                    newAttrEl.setAttribute("load-after-submit", "true");
                                } 
                            }
                        }
                        String relListName = endpointType.equals("RightNow") ? "list-relationship-mappings" : "relationship-mappings";
                        // <relationship-mappings>
                        //     <relationship-mapping>
                        // <opm-id>identity</opm-id><hub-id>Contact</hub-id><target-opm-id>/</target-opm-id><target-hub-id>contacts</target-hub-id>
                        
                        XmlElement oldRelListEl = oldEntEl.selectSingleElement(relListName);
                        // relationship-mappings is likewise always created on the new entity.
                        XmlElement newRelListEl = newEntEl.createChildElement("relationship-mappings");
                        if (oldRelListEl != null)
                        {
                            for (XmlElement oldRelEl : oldRelListEl.selectElements("relationship-mapping"))
                            {
                                XmlElement newRelEl = newRelListEl.createChildElement("relationship-mapping");
                                newRelEl.setAttribute("rel-id", oldRelEl.selectSingleElement("opm-id").getInnerText());
                                newRelEl.setAttribute("link-name", oldRelEl.selectSingleElement("hub-id").getInnerText());
                                // RightNow relationships take their target entity from the
                                // matching relationship in rulebase.xml, and their target table
                                // from the entity mapping whose opm-id equals that target. For
                                // example, a relationship with target "/" gets the hub-id of the
                                // entity mapped to "/". Other endpoints copy target-hub-id and
                                // target-opm-id directly.
                                if (endpointType.equals("RightNow"))
                                {
                                    String relId = newRelEl.getAttribute("rel-id");
                                    XmlElement rulebaseRelEl = rulebaseXml.selectSingleElement("/rulebase/relationship[@relationship-id=\"" + relId + "\"]");
                                    String targetEntId = rulebaseRelEl.getAttribute("target");
                                    String targetTableName = entitiesEl.selectSingleElement("//entity-mapping[opm-id=\"" + targetEntId + "\"]/hub-id").getInnerText(); 
                                    newRelEl.setAttribute("target-table-name", targetTableName);
                                    newRelEl.setAttribute("target-ent-id", targetEntId);
                                }
                                else
                                {
                                    newRelEl.setAttribute("target-table-name", oldRelEl.selectSingleElement("target-hub-id").getInnerText());
                                    newRelEl.setAttribute("target-ent-id", oldRelEl.selectSingleElement("target-opm-id").getInnerText());
                                }
                            }
                        }
                        
                        // <file-attachment name="Attachments" typeName="" />
                        XmlElement oldFileEl = oldEntEl.selectSingleElement("file-attachment");
                        // A file attachment is carried over only if present, with name renamed to
                        // field-name and typeName renamed to type-name.
                        if (oldFileEl != null)
                        {
                            XmlElement newFileEl = newEntEl.createChildElement("file-attachment");
                            newFileEl.setAttribute("field-name", oldFileEl.getAttribute("name"));
                            newFileEl.setAttribute("type-name", oldFileEl.getAttribute("typeName"));
                        }
                    }
                }
            }
            
            // Inserting before the old element keeps the converted mappings at the same position
            // among the root's children; the old element is removed only after that.
            root.insertBefore(newMappingsEl, oldMappingsEl);
            root.removeChild(oldMappingsEl);
            
            rulebase.putFile("rulebase-mapping.xml", mappingXml);
        }
    }

}
