/*
 * Upload control that tracks three collections against one upload group: files already stored on
 * the entity instance, files added since, and IDs of stored files marked for removal. initialise
 * resolves the group, the control's id and context, and loads the stored files. The add and remove
 * methods then change only the pending collections, which callers read back to apply the changes
 * and to count the resulting total.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AttachmentInterviewControl extends InterviewControl
{
    private String id;
    private UploadGroup group;
    private InterviewInstanceIdentifier context;

    private ArrayList<UploadFile> newAttachments = new ArrayList<UploadFile>();
    private HashSet<String> removedAttachments = new HashSet<String>();
    private List<UploadFile> existingAttachments = new ArrayList<UploadFile>();
    /**
     * IDs of the stored files, so removal requests for unknown IDs are ignored.
     */
    private HashSet<String> existingAttachId = new HashSet<String>();

    @Override
    void initialise()
    {
        super.initialise();
        // Built from the parent's context, e.g. entity "person", instance "p1" and template index
        // 2 give "person_p1_attachment_2".
        id = generateId(parent.getContext(), controlTemplate);
        InterviewSession session = super.getScreen().getInterviewSession();
        // The group named by the upload-id property is dereferenced on the next line, so that
        // property must resolve to a group.
        group = session.getRulebase().getRulebase().getUploadGroup((String) controlTemplate.getControlProperty("upload-id", null));
        context = InputInterviewControl.determineContext(group.getEntity(), this, session);
        EntityInstance baseInst = parent.getContext().findEntityInstance(session);
        // Stored files are loaded only when both the base instance and its evaluation context for
        // the group's entity exist and uploads are returned; otherwise the existing list stays
        // empty.
        EntityInstance inst = (baseInst != null) ? RuleSessionUtils.getEvaluationContext(baseInst, group.getEntity()) : null;
        if (inst != null)
        {
            List<UploadFile> files = inst.getUploads(group);
            if (files != null)
            {
                for (UploadFile f : files)
                {
                    existingAttachments.add(f);
                    existingAttachId.add(f.getId());
                }
            }
        }
    }

    public static String generateId(InterviewInstanceIdentifier instId, ControlTemplate controlTemplate)
    {
        return instId.getEntityId() + "_" + instId.getInstanceName() + "_attachment_" + controlTemplate.getIndex();
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public InterviewInstanceIdentifier getContext()
    {
        return context;
    }

    public void addAttachment(String name, byte[] content)
    {
        newAttachments.add(new UploadFile(content, name));
    }

    public List<UploadFile> getNewAttachments()
    {
        return newAttachments;
    }

    public HashSet<String> getRemovedAttachments()
    {
        return removedAttachments;
    }

    public List<UploadFile> getExistingAttachments()
    {
        return existingAttachments;
    }

    public void removeAttachment(String fileId)
    {
        if (existingAttachId.contains(fileId))
        {
            removedAttachments.add(fileId);
        }
    }

    public void removeAllAttachments()
    {
        // Replaces rather than clears the list, so a list obtained earlier from getNewAttachments
        // keeps its old entries.
        newAttachments = new ArrayList<UploadFile>();
        for (UploadFile f : existingAttachments)
        {
            removedAttachments.add(f.getId());
        }
    }

    public int totalAttachments()
    {
        // Removed IDs are a set drawn only from stored IDs, so each stored file is subtracted at
        // most once; e.g. 3 stored, 1 new and 2 removed give 1 + 3 - 2 = 2.
        return newAttachments.size() + existingAttachments.size() - removedAttachments.size();
    }

    public boolean isMandatory()
    {
        // True only when visible, not read-only and in the ENABLED state, so an OPTIONAL control
        // is not mandatory.
        return (isEditable() && getControlState() == ControlState.ENABLED);
    }

    public boolean isReadOnly()
    {
        return (getControlState() == ControlState.READ_ONLY);
    }

    public boolean isEditable()
    {
        return (isVisible() && !isReadOnly());
    }

    public UploadGroup getUploadGroup()
    {
        return group;
    }

    public String getUploadGroupName()
    {
        return group.getName();
    }

    public int getMaxFiles()
    {
        return group.getMaximumFiles();
    }

    public boolean getAllowDownload()
    {
        return (Boolean) controlTemplate.getControlProperty("allow-download", false);
    }

    public Set<String> getExtWhitelist()
    {
        return group.getExtWhiteList();
    }
}
