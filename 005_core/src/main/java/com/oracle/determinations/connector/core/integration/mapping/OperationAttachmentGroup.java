package com.oracle.determinations.connector.core.integration.mapping;

/**
 * An attachment property of an entity. The flags mark the generated-forms and signatures groups;
 * both stay false for ordinary upload groups.
 */
public class OperationAttachmentGroup extends OperationProperty {
    
    boolean isGeneratedForms = false;
    boolean isSignatures = false; 
    
    public OperationAttachmentGroup(String name) {
        super(name);
    }

    public boolean isGeneratedForms() {
        return isGeneratedForms;
    }

    public void setGeneratedForms(boolean generatedForms) {
        isGeneratedForms = generatedForms;
    }

    public boolean isSignatures() {
        return isSignatures;
    }

    public void setSignatures(boolean signatures) {
        isSignatures = signatures;
    }
}
