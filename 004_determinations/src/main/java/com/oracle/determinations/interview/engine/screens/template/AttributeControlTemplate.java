/*
 * Holds the parsed settings of a control bound to an attribute, such as defaults, option lists,
 * what-if modes and per-value visibility conditions. The setters are package-private, so only the
 * builders in this package fill it after construction, while the interview layer reads it through
 * public getters.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AttributeControlTemplate extends ControlTemplate {

	public Attribute getAttribute() {
		return attr;
	}



	private Attribute attr, defaultAttr;
	private Object staticDefaultVal;
	/**
	 * Stays "default" unless a builder calls setInputType.
	 */
	private String inputType = "default";
	private String autoComplete = null;
	private List<ListOptionTemplate> list;
	private String entityGroupCaption = null;
	private WhatIfType ctrlWhatIf = WhatIfType.NONE;
	private WhatIfType defaultWhatIfType = WhatIfType.NONE;
	/**
	 * Maps a list value to the condition template that goes with it; null until setEnumValVisExpr
	 * runs, and returned by the getter as the same map, not a copy.
	 */
	private Map<Object, ConditionalExpressionTemplate> enumValVisExpr;

	private WhatIfType readOnlyWhatIfUse = WhatIfType.NONE;

	/**
	 * The list and the visibility map start null, and the what-if fields start as NONE, until a
	 * builder sets them.
	 */
	AttributeControlTemplate(ScreenTemplate screen, ControlType type, Attribute attr) {
		super(screen, type);
		this.list = null;
		this.enumValVisExpr = null;
		this.attr = attr;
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

	public List<ListOptionTemplate> getList() {
		// Callers get a read-only view, or null when no list was set, so they must check for null.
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
		return this.defaultWhatIfType;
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
	 * Delegates to the state template, so setControlState must have run; it is true only for a
	 * READ_ONLY default with no read-only-if expression.
	 */
	public boolean isAlwaysReadOnly() {
		return this.getControlState().isAlwaysReadOnly();
	}

  public String getAutoComplete() {
    return autoComplete;
  }
  
  public void setAutoComplete(String autoComplete) {
    this.autoComplete = autoComplete;
  }
}
