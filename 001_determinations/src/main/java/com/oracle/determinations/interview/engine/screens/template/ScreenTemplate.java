/*
 * Describes one interview screen: the entity it belongs to, its title, its ordered top-level
 * control templates, the condition for showing it, the action on submit and submit-time options
 * such as checkpointing, server-side validation, seed-data refresh, attachments and location
 * capture. Code in this package fills it in through package-private setters and addControl, which
 * also points each control back at this screen as its container; getCtrlIdx hands out increasing
 * indexes as controls are created. Readers get the direct controls as an unmodifiable list, or all
 * controls flattened through nested containers with getAllControls.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.screens.ScreenAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScreenTemplate implements ControlTemplateContainer {
    private String title = "";
    private String id;
    private boolean isAutomatic = false;
    /**
     * Both property maps are replaced wholesale by their setters and kept by reference, so later
     * changes to the map that was passed in are visible here.
     */
    private Map<String, String> customProperties = new HashMap<String, String>();
    private Entity context;
    private List<ControlTemplate> controls = new ArrayList<ControlTemplate>();
    private ConditionalExpressionTemplate showScrExpr = null;
    /**
     * Until configured, a screen is shown under the RELEVANT condition and submitting it takes the
     * NEXT action.
     */
    private ShowScreenCondition showScreenCondition = ShowScreenCondition.RELEVANT;
    private ScreenAction action = ScreenAction.NEXT;

    private boolean checkpointAfterSubmit = false;
    private boolean serverSideValidate = false;
    private boolean refreshSeedData = false;
    /**
     * Caption used for the submit action unless setSubmitCaption supplies another.
     */
    private String submitCaption = "Submit";
    private boolean hasBackButton = false;
    /**
     * Has no initialiser, so dynamic errors are off by Java's boolean default until
     * setDynamicErrors is called.
     */
    private boolean dynamicErrors;

    /**
     * The attachment lists start empty, and their getters return the live lists rather than
     * copies.
     */
    private List<FormAttachmentTemplate> formsToSubmitInfo = new ArrayList<FormAttachmentTemplate>();
    private List<SignatureAttachmentTemplate> signaturesToSubmitInfo = new ArrayList<SignatureAttachmentTemplate>();
    private List<TranscriptAttachmentTemplate> transcriptAttachmentTemplateInfo = new ArrayList<TranscriptAttachmentTemplate>();

    private Map<String, Object> screenProps = new HashMap<String, Object>();

    /**
     * Next control index to hand out; only getCtrlIdx reads or changes it.
     */
    private int ctrlIdx = 0;

    private Attribute latitudeAttribute, longitudeAttribute;

    ScreenTemplate(Entity entity, String id) {
        this.id = id;
        this.context = entity;
    }

    /**
     * Returns the current value and then increments it, so successive calls yield 0, 1, 2 and so
     * on; every call uses up an index, so calling it merely to peek would leave a gap.
     */
    int getCtrlIdx() {
        return ctrlIdx++;
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    void setAutomatic(boolean automatic) {
        isAutomatic = automatic;
    }

    public Map<String, String> getCustomProperties() {
        return customProperties;
    }

    void setCustomProperties(Map<String, String> customProperties) {
        this.customProperties = customProperties;
    }

    @Override
    public Entity getContext() {
        return context;
    }

    @Override
    public List<ControlTemplate> getControls() {
        // Holds only the direct children; nested controls are reached through getAllControls.
        return Collections.unmodifiableList(controls);
    }

    /**
     * Builds a fresh list on each call, so callers may change it without affecting the screen.
     */
    public List<ControlTemplate> getAllControls() {
        ArrayList<ControlTemplate> ctrls = new ArrayList<ControlTemplate>();
        gatherControls(this, ctrls);
        return ctrls;
    }

    /**
     * Depth-first, parent before children: if the screen holds A, a container of B and C, followed
     * by D, the result is A, B, C, D; recursion stops at controls that are not containers.
     */
    private static void gatherControls(ControlTemplateContainer container, List<ControlTemplate> collection) {
        for (ControlTemplate ctrl : container.getControls()) {
            collection.add(ctrl);
            if (ctrl instanceof ControlTemplateContainer)
                gatherControls((ControlTemplateContainer) ctrl, collection);
        }
    }

    public ConditionalExpressionTemplate getShowScreenExpression() {
        return showScrExpr;
    }

    void setShowScreenExpression(ConditionalExpressionTemplate showScrExpr) {
        this.showScrExpr = showScrExpr;
    }

    /**
     * A key that maps to null is treated as missing, so defaultVal is returned in both cases.
     */
    public Object getScreenProperty(String key, Object defaultVal) {
        Object val = screenProps.get(key);
        return val != null ? val: defaultVal;
    }

    public ShowScreenCondition getShowScreenCondition() {
        return showScreenCondition;
    }

    void setShowScreenCondition(ShowScreenCondition condition) {
        this.showScreenCondition = condition;
    }

    public ScreenAction getScreenAction() {
        return action;
    }

    void setScreenAction(ScreenAction action) {
        this.action = action;
    }

    public boolean getCheckpointAfterSubmit() {
        return checkpointAfterSubmit;
    }

    public boolean isRefreshSeedData() {
        return refreshSeedData;
    }

    void setCheckpointAfterSubmit(boolean checkpoint) {
        this.checkpointAfterSubmit = checkpoint;
    }

    public boolean isServerSideValidate() {
        return serverSideValidate;
    }

    void setServerSideValidate(boolean serverSideValidate) {
        this.serverSideValidate = serverSideValidate;
    }

    public String getSubmitCaption() {
        return submitCaption;
    }

    void setSubmitCaption(String caption) {
        this.submitCaption = caption;
    }

    public boolean hasBackButton() {
        return hasBackButton;
    }

    void setHasBackButton(boolean hasBackButton) {
        this.hasBackButton = hasBackButton;
    }

    /**
     * Sets the back-reference before appending; list order follows call order, independently of
     * the index from getCtrlIdx.
     */
    void addControl(ControlTemplate ctrl) {
        ctrl.setContainer(this);
        controls.add(ctrl);
    }

    void setScreenProps(Map<String, Object> props) {
        this.screenProps = props;
    }

    public List<FormAttachmentTemplate> getFormsToSubmitInfo() {
        return formsToSubmitInfo;
    }

    void setFormsToSubmitInfo(List<FormAttachmentTemplate> formsToSubmit) {
        this.formsToSubmitInfo = formsToSubmit;
    }

    public List<SignatureAttachmentTemplate> getSignaturesToSubmitInfo() {
        return signaturesToSubmitInfo;
    }

    void setSignaturesToSubmitInfo(List<SignatureAttachmentTemplate> signaturesToSubmit) {
        this.signaturesToSubmitInfo = signaturesToSubmit;
    }

	public List<TranscriptAttachmentTemplate> getTranscriptAttachmentTemplateInfo() {
		return transcriptAttachmentTemplateInfo;
	}

	void setTranscriptAttachmentTemplateInfo(List<TranscriptAttachmentTemplate> transcriptAttachmentTemplateInfo) {
		this.transcriptAttachmentTemplateInfo = transcriptAttachmentTemplateInfo;
	}

	public Attribute getLatitudeAttribute() {
        return latitudeAttribute;
    }

    void setLatitudeAttribute(Attribute attr) {
        this.latitudeAttribute = attr;
    }

    public Attribute getLongitudeAttribute() {
        return longitudeAttribute;
    }

    void setLongitudeAttribute(Attribute attr) {
        this.longitudeAttribute = attr;
    }

    /**
     * True when either attribute is set; both are not required.
     */
    public boolean collectLocation() {
        return latitudeAttribute != null || longitudeAttribute != null;
    }

    public boolean useDynamicErrors() {
        return dynamicErrors;
    }

    void setDynamicErrors(boolean dynamicErrors) {
        this.dynamicErrors = dynamicErrors;
    }

    /**
     * Read back through isRefreshSeedData, which starts false.
     */
    void setRefreshSeedData(boolean refreshSeedData) {
        this.refreshSeedData = refreshSeedData;
    }
}
