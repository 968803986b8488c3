/*
 * Mutable holder set through setters; unlike the signature template, it keeps no file name and
 * instead builds one from the policy model name when asked.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.FilenameSanitiser;

/**
 * Describes one interview transcript attachment of a screen: the entity whose instances each get
 * the transcript, and the optional condition attribute that decides whether an instance gets it.
 */
public class TranscriptAttachmentTemplate {
    /**
     * Null until set, as is the condition attribute.
     */
    private Entity entity;
    private Attribute attribute;

    public TranscriptAttachmentTemplate() {
    }

    public Entity getEntity() {
        return this.entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Attribute getAttribute() {
        return this.attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    /**
     * The transcript is named after the policy model, made safe for a file name. For example,
     * "Benefits: 2024" gives "Benefits_ 2024 transcript.json".
     */
    public String getFilename(String policyModelName) {
        // The suffix, including its leading space, is appended to whatever the shared sanitiser
        // returns, so the name always ends in " transcript.json".
        return FilenameSanitiser.getInstance().sanitise(policyModelName) + " transcript.json";
    }
}
