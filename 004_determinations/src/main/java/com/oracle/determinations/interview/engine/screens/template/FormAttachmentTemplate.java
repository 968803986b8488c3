/*
 * Mutable holder for one form document to attach on screen submit: the attribute, document id and
 * type, target entity and file name, filled in through setters after the no-argument constructor.
 * ScreenTemplate keeps a list of these.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;

public class FormAttachmentTemplate
{
    /**
     * Every field starts null until its setter runs, and nothing here checks that the fields are
     * set together.
     */
    private Attribute attribute;
    private String documentId;
    private String mDocumentType;
    private Entity mTargetEntity;
    private String mFilename;

    public FormAttachmentTemplate()
    {

    }


    public Attribute getAttribute()
    {
        return attribute;
    }

    public void setAttribute(Attribute attribute)
    {
        this.attribute = attribute;
    }

    public String getDocumentId()
    {
        return documentId;
    }

    public void setDocumentId(String documentId)
    {
        this.documentId = documentId;
    }


    public String getDocumentType()
    {
        return mDocumentType;
    }


    public void setDocumentType(String documentType)
    {
        mDocumentType = documentType;
    }


    public void setTargetEntity(Entity targetEntity)
    {
        mTargetEntity = targetEntity;
    }


    public Entity getTargetEntity()
    {
        return mTargetEntity;
    }


    public void setFilename(String filename)
    {
        mFilename = filename;
    }


    public String getFilename()
    {
        return mFilename;
    }


}
