/*
 * Base template for a screen control, holding its type, caption, state template, container
 * back-reference and two property maps. Its index is taken from the screen's getCtrlIdx when it is
 * constructed, and SignatureInterviewControl.generateId puts that index into control ids. The
 * setters are package-private, for the template builders in this package.
 */
package com.oracle.determinations.interview.engine.screens.template;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ControlTemplate {

	public int getIndex() {
		return idx;
	}

	public ScreenTemplate getScreen() {
		return screen;
	}

	public ControlTemplateContainer getContainer() {
		return container;
	}

	private ControlTemplateContainer container;
	private ScreenTemplate screen;

	public ControlType getControlType() {
		return type;
	}

	public String getCaption() {
		return caption;
	}

	public ControlStateTemplate getControlState() {
		return controlState;
	}

	/**
	 * Each call wraps whichever map is current, so a later setControlProperties shows up in new
	 * calls but not through an older view.
	 */
	public Map<String, Object> getControlProperties() {
		return Collections.unmodifiableMap(controlProps);
	}

	public Map<String, String> getCustomProperties() {
		return Collections.unmodifiableMap(customProps);
	}

	private ControlType type;
	private String caption;
	private ControlStateTemplate controlState;
	private Map<String, Object> controlProps = new HashMap<>();
	private Map<String, String> customProps = new HashMap<>();
	private final int idx;

	ControlTemplate(ScreenTemplate screen, ControlType type) {

		this.type = type;
		this.screen = screen;
		// The index is read once here and kept as final, so it never changes after construction.
		this.idx = screen.getCtrlIdx();
	}

	/**
	 * An absent key and a key mapped to null both give defaultVal; for example, with no
	 * "multi-line-rows" entry, the default of 5 is returned.
	 */
	public Object getControlProperty(String key, Object defaultVal) {
		Object val = this.controlProps.get(key);
		return val != null ? val : defaultVal;
	}

	void setCaption(String caption) {
		this.caption = caption;
	}

	void setControlState(ControlStateTemplate controlState) {
		this.controlState = controlState;
	}

	void setControlProperties(Map<String, Object> controlProps) {
		this.controlProps = controlProps;
	}

	void setCustomProperties(Map<String, String> customProps) {
		this.customProps = customProps;
	}

	void setContainer(ControlTemplateContainer container) {

		this.container = container;
	}

  @Override
  public String toString() {
		final StringBuilder sb = new StringBuilder("ControlTemplate{");
		sb.append("type=").append(type);
		sb.append(", caption='").append(caption).append('\'');
		sb.append(", idx=").append(idx);
		sb.append('}');
		return sb.toString();
  }
}
