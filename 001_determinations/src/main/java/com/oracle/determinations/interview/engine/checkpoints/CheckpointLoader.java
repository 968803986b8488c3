/*
 * Static helpers that turn checkpoint files into plain data. Two map readers handle the JSON and
 * the older Java-serialised layouts of string maps. readUserData walks UserData.xml once from top
 * to bottom: it builds the instance tree recursively through readEntityInstData, then reads
 * reference relationships with readRefRels. It rejects any id the supplied CheckpointMetadata does
 * not list. Upload elements anywhere in the tree become UploadFile objects through readUpload,
 * with their content taken from the files container.
 */
package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads the parts of a checkpoint that do not need the policy model: the goal and application
 * data maps, uploaded files, and the user data checked against the checkpoint's own metadata.
 * The restore into a policy model (LoadedCheckpoint) reads maps and files through here as well.
 */
public final class CheckpointLoader
{
    /**
     * Only static methods; instances cannot be made.
     */
    private CheckpointLoader() {
    }

    /**
     * Reads a JSON object whose values are all strings, such as GoalInfo.json.
     */
    public static HashMap<String, String> readJsonStringMap(InputStream fileStream) {
        JSONObject obj = new JSONObject(fileStream);
        // The map is presized to the JSON object's key count; key order is not kept, since a
        // HashMap is returned.
        HashMap<String, String> map = new HashMap<String, String>(obj.length());

        for (String key : obj.keySet()) {
            map.put(key, obj.getString(key));
        }

        return map;
    }

    /**
     * Reads a Java-serialised map of strings, the layout of older checkpoints (GoalInfo, AppData).
     * The filter admits only HashMap and String and rejects every other class ("!*"); a rejected
     * stream makes readObject throw an IOException.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> readStringMap(InputStream fileStream) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(fileStream);
        // The filter has to be installed before readObject, because ObjectInputStream refuses a
        // filter change once reading has started.
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.HashMap;java.lang.String;!*"));
        return (HashMap<String, String>) ois.readObject();
    }

    /**
     * Reads an uploaded file: the element's file-name, and the content stored in the container at
     * its location.
     */
    public static UploadFile readUpload(XMLWalker xr, FilesContainer container) {
        String fileName = xr.getAttribute("file-name");
        String location = xr.getAttribute("location");

        // The name and the content come from different sources: the name from the element, the
        // content from the container entry at location.
        return new UploadFile(container.getFile(location, false), fileName);
    }

    /**
     * Reads UserData.xml. Every attribute, upload group and reference relationship the data uses
     * must be listed in the metadata; the first one that is not ends the read with a
     * SessionRestoreException.
     */
    public static InterviewUserData readUserData(InputStream xmlData, CheckpointMetadata metadata, FilesContainer container) {
        InterviewUserData data = new InterviewUserData();
        // try-with-resources closes the walker even when a SessionRestoreException stops the read
        // partway.
        try (XMLWalker xr = new XMLWalker(xmlData)) {
            xr.enterRequiredElement("user-data");
            xr.enterRequiredElement("global-inst");
            // The global instance already exists in the new data, so the tree is filled into it
            // rather than created.
            readEntityInstData(xr, data, data.getGlobalInstance(), metadata, container);
            xr.leaveElement();
            // Reference relationships are read only after the whole instance tree exists, because
            // each one looks up its source instance by name.
            readRefRels(xr, data, metadata);
            xr.leaveElement();
        }
        return data;
    }

    private static void readEntityInstData(XMLWalker xr, InterviewUserData data, InterviewEntityInstance inst, CheckpointMetadata metadata, FilesContainer container) {
        String el;
        // Loops over the instance's child elements until none remain. Each case reads its own
        // element, and the shared leaveElement at the bottom closes it.
        while ((el = xr.enterElement()) != null) {
            switch (el) {
            case "attr":
                String id = xr.getAttribute("id");
                if (metadata.getAttrById(id) == null) {
                    throw new SessionRestoreException("Attribute '" + id + "' of entity instance \"" + inst.getIdentifier() + "\" is not in the checkpoint metadata.");
                }
                // Values are stored in GMT, as the snapshot writes them.
                inst.setAttribute(id, AttributeValueXmlUtils.parseAttributeValue(xr, TimeZone.getTimeZone("GMT")));
                break;
            case "ent":
                // Every child entity is listed with its completeness, but only entities with saved
                // instances are in the metadata.
                String entId = xr.getAttribute("id");
                // Any value other than "true" counts as incomplete.
                boolean complete = xr.getAttribute("complete").equals("true");
                data.setContainmentComplete(inst.getIdentifier(), entId, complete);
                while (xr.enterElement("inst")) {
                    String instName = xr.getAttribute("name");
                    // The child is created under the current instance's identifier and filled by
                    // recursion, so nested entities of any depth are read in one pass.
                    InterviewEntityInstance childInst = data.createInstance(new InterviewInstanceIdentifier(entId, instName), inst.getIdentifier(), complete, (byte) 2);
                    readEntityInstData(xr, data, childInst, metadata, container);
                    xr.leaveElement();
                }
                break;
            case "upload":
                String name = xr.getAttribute("group-name");
                if (metadata.getUploadGroupById(name) == null) {
                    throw new SessionRestoreException("Upload group \"" + name + "\" is not in the checkpoint metadata.");
                }
                // Files keep their document order; an upload element with no file children sets an
                // empty list.
                List<UploadFile> files = new ArrayList<UploadFile>();
                while (xr.enterElement("file")) {
                    files.add(readUpload(xr, container));
                    xr.leaveElement();
                }
                inst.setUploads(name, files);
                break;
            case "signature":
                // A signature is not checked against the metadata.
                inst.setNewSignature(readUpload(xr, container));
                break;
            default:
                // An unknown element stops the whole restore rather than being skipped.
                throw new SessionRestoreException("Unexpected element: " + el);
            }
            xr.leaveElement();
        }
    }

    private static void readRefRels(XMLWalker xr, InterviewUserData data, CheckpointMetadata metadata) {
        xr.enterElement("ref-rels");
        while (xr.enterElement("rel")) {
            String id = xr.getAttribute("id");
            String srcInstName = xr.getAttribute("src-inst-name");
            List<String> targets = new ArrayList<String>();
            while (xr.enterElement("target")) {
                targets.add(xr.getAttribute("inst-name"));
                xr.leaveElement();
            }
            xr.leaveElement();

            // An unknown relationship id, a source entity missing from the metadata, or a source
            // instance name not found in the data all end in the same exception.
            RelationshipMetadata rel = metadata.getRelById(id);
            InterviewEntityInstance srcInst = rel != null && rel.getSourceEntity() != null
                    ? data.findInstance(rel.getSourceEntity().getName(), srcInstName) : null;
            if (srcInst == null) {
                throw new SessionRestoreException("Relationship '" + id + "' from '" + srcInstName + "' does not match the checkpoint metadata.");
            }
            // Targets are stored by instance name, in document order, and are not checked against
            // the metadata here.
            srcInst.setRelationship(id, targets);
        }
        xr.leaveElement();
    }
}
