/*
 * Template for a document control, holding the document id, output type, file name, XML flag and
 * disposition that the builders in this package set.
 */
package com.oracle.determinations.interview.engine.screens.template;

public final class DocumentControlTemplate extends ControlTemplate {

	private String documentId;
	private String documentType;
	private String documentDisposition;
	private String documentFileName;
  private boolean generateXml;
  
	DocumentControlTemplate(ScreenTemplate screen) {
		super(screen, ControlType.DOCUMENT);
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getDocumentType() {
		return documentType;
	}

	/**
	 * An explicit non-empty disposition wins; otherwise an HTML type gives NewWindow and any other
	 * type, including null, gives Download. Example: type "PDF" with an empty disposition gives
	 * Download.
	 */
	public String getDocumentDisposition() {
		if (documentDisposition != null && documentDisposition.length() != 0) {
			return this.documentDisposition;
		}
		else if ("HTML".equals(this.documentType)) {
			return "NewWindow";
		}
		else {
			return "Download";
		}
	}

	public String getDocumentFileName() {
		return this.documentFileName;
	}

  public boolean getGenerateXml() {
    return this.generateXml;
  }
  
	void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	void setDocumentType(String outputType) {
		this.documentType = outputType;
	}

	void setDocumentDisposition(String disposition) {
		this.documentDisposition = disposition;
	}

	void setDocumentFileName(String fileName) {
		this.documentFileName = fileName;
	}

  void setGenerateXml(boolean generateXml) {
    this.generateXml = generateXml;
  }
  
}
