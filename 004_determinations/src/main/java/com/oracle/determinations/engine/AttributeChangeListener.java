package com.oracle.determinations.engine;

import java.util.EventListener;

/**
 * Receives attribute changes, with separate callbacks for user-made and engine-inferred changes.
 */
public interface AttributeChangeListener extends EventListener {
  /**
   * Invoked when the user changes an attribute value.
   * @param event The event that describes the parameters of the change.
   */
  public void userChangedAttribute(AttributeChangeEvent event);

  /**
   * Invoked when the inference engine changes an attribute value.
   * @param event The event that describes the parameters of the change.
   */
  public void inferredAttribute(AttributeChangeEvent event);
}
