/*
 * Turns one submit's data for an attachment control into changes. Upload lists keyed by control id
 * become new files, and a comma-separated form parameter becomes the ids of files to delete. The
 * class has only a static method and no instances.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An attachment control of the HTML screen. Its new files come with the submit's uploads under the
 * control's id; the files it already had and are to go are named, comma separated, by the form
 * parameter "&lt;control id&gt;_remove".
 */
public final class AttachmentControl
{
    private static final String REMOVE_SUFFIX = "_remove";

    private AttachmentControl()
    {
    }

    /**
     * Collects what a submit changes on the control: the uploads it adds into newFiles and the ids
     * of the files it removes into deleteIds.
     */
    public static void getAttachmentUpdates(AttachmentInterviewControl ctrl, Map params,
            Map<String, List<WebInterviewFileUpload>> uploads, List newFiles, Set deleteIds)
    {
        // Null uploads or params add nothing. newFiles and deleteIds belong to the caller and are
        // only appended to, so one pair can gather the changes of several controls.
        List<WebInterviewFileUpload> added = uploads != null ? uploads.get(ctrl.getId()) : null;
        if (added != null)
        {
            newFiles.addAll(added);
        }
        Object removed = params != null ? params.get(ctrl.getId() + REMOVE_SUFFIX) : null;
        if (removed != null)
        {
            // For example, "a, ,b," splits into "a", " " and "b"; the blank entry is dropped after
            // trimming, and "a" and "b" are added. The set keeps a repeated id once.
            for (String fileId : removed.toString().split(","))
            {
                if (fileId.trim().length() > 0)
                {
                    deleteIds.add(fileId.trim());
                }
            }
        }
    }
}
