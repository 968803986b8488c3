package com.oracle.determinations.connector.core.integration.mapping;

/**
 * An attachment property of an entity. The flags mark the generated-forms, signatures and
 * transcript groups; all stay false for ordinary upload groups.
 */
public class OperationAttachmentGroup extends OperationProperty {
    
    boolean isGeneratedForms = false;
    boolean isSignatures = false; 
    boolean isTranscript = false;
    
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

    public boolean isTranscript() {
        return isTranscript;
    }

    public void setTranscript(boolean transcript) {
        isTranscript = transcript;
    }
}
