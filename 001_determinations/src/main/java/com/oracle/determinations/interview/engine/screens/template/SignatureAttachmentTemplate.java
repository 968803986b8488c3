/*
 * Mutable holder filled through setters, with every field null until it is set; a null attribute
 * or file name leaves the attachment with no condition or no explicit name.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;

/**
 * Describes one signature attachment of a screen: the entity whose instances' signatures are
 * attached, the optional condition attribute that decides whether an instance's signature is
 * attached, and the optional file name (which may hold substitutions).
 */
public class SignatureAttachmentTemplate {
    private Entity entity;
    private Attribute attribute;
    /**
     * Stored as given; any substitutions in it are not expanded here.
     */
    private String filename;

    /**
     * Takes no arguments, so callers configure the template entirely through the setters.
     */
    public SignatureAttachmentTemplate() {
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

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
