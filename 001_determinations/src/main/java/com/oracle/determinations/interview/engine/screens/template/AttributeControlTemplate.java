/*
 * Holds the settings of one screen control bound to a rule attribute: the attribute itself, where
 * its default comes from (another attribute or a static value), the input type, option list,
 * autocomplete hint, entity group caption, what-if settings and per-enum-value visibility
 * expressions. Package-private setters let code in this package fill it in after construction, and
 * public getters expose the settings for reading; setAutoComplete is the one public setter.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AttributeControlTemplate extends ControlTemplate {
    private Attribute defaultAttr;
    /**
     * All three WhatIfType fields start at NONE, so a template whose what-if use is never
     * configured reports NONE rather than null.
     */
    private WhatIfType defaultWhatIfType = WhatIfType.NONE;
    private Object staticDefaultVal;
    private Attribute attr;
    private String inputType = "default";
    private String autoComplete = null;
    private String entityGroupCaption = null;
    private WhatIfType ctrlWhatIf = WhatIfType.NONE;
    private WhatIfType readOnlyWhatIfUse = WhatIfType.NONE;
    /**
     * Stays null when no options are set; getList passes that null through instead of an empty
     * list, so callers must check for it.
     */
    private List<ListOptionTemplate> list = null;
    /**
     * Keyed by enum value; the getter hands back this same map instance, so changes made through
     * it by a caller are seen here.
     */
    private Map<Object, ConditionalExpressionTemplate> enumValVisExpr = null;

    AttributeControlTemplate(ScreenTemplate screen, ControlType type, Attribute attr) {
        super(screen, type);
        this.attr = attr;
    }

    public Attribute getAttribute() {
        return attr;
    }

    public Attribute getDefaultAttr() {
        return defaultAttr;
    }

    public Object getStaticDefaultVal() {
        return staticDefaultVal;
    }

    public String getInputType() {
        return inputType;
    }

    /**
     * A new unmodifiable view is made on each call; because setList keeps the list it is given by
     * reference, later changes to that list still show through the view.
     */
    public List<ListOptionTemplate> getList() {
        return list != null ? Collections.unmodifiableList(list) : null;
    }

    public String getEntityGroupCaption() {
        return entityGroupCaption;
    }

    void setEntityGroupCaption(String entityGroupCaption) {
        this.entityGroupCaption = entityGroupCaption;
    }

    public WhatIfType getControlWhatIfUse() {
        return ctrlWhatIf;
    }

    public WhatIfType getDefaultWhatIfType() {
        return defaultWhatIfType;
    }

    public WhatIfType getReadOnlyWhatIfUse() {
        return readOnlyWhatIfUse;
    }

    void setReadOnlyWhatIfUse(WhatIfType readOnlyWhatIfUse) {
        this.readOnlyWhatIfUse = readOnlyWhatIfUse;
    }

    public Map<Object, ConditionalExpressionTemplate> getEnumValVisExpr() {
        return enumValVisExpr;
    }

    void setEnumValVisExpr(Map<Object, ConditionalExpressionTemplate> enumValVisExpr) {
        this.enumValVisExpr = enumValVisExpr;
    }

    void setDefaultWhatIfType(WhatIfType defaultWhatIfType) {
        this.defaultWhatIfType = defaultWhatIfType;
    }

    void setControlWhatIf(WhatIfType ctrlWhatIf) {
        this.ctrlWhatIf = ctrlWhatIf;
    }

    void setList(List<ListOptionTemplate> list) {
        this.list = list;
    }

    void setInputType(String inputType) {
        this.inputType = inputType;
    }

    void setDefaultAttr(Attribute defaultAttr) {
        this.defaultAttr = defaultAttr;
    }

    void setStaticDefaultVal(Object staticDefaultVal) {
        this.staticDefaultVal = staticDefaultVal;
    }

    /**
     * Delegates to the control state inherited from ControlTemplate instead of keeping a flag of
     * its own.
     */
    public boolean isAlwaysReadOnly() {
        return getControlState().isAlwaysReadOnly();
    }

    public String getAutoComplete() {
        return autoComplete;
    }

    public void setAutoComplete(String autoComplete) {
        this.autoComplete = autoComplete;
    }
}
