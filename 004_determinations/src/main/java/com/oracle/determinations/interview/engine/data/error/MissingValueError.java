package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;

/**
 * Error thrown when a certain attribute's value was found missing at validation.
 * This means the attribute is mandatory but its value was not provided.
 * 
 */
public class MissingValueError extends LocalAbstractAttributeError implements Serializable {

  private static final long serialVersionUID = 3626583068617664687L;

  /**
   * Creates a new missing value error for a specified attribute and entity instance.
   * 
   * @param attr The mandatory attribute that is missing.
   * @param inst The entity instance related to the attribute.
   */
  public MissingValueError(Attribute attr, EntityInstance inst) {
    // Wraps the engine instance as an identifier and delegates.
    this(attr, new InterviewInstanceIdentifier(inst));
  }

  /**
   * Creates a new missing value error for a specified attribute and entity instance.
   * 
   * @param attr The mandatory attribute that is missing.
   * @param ident The interview instance identifier of the related entity instance.
   */
  public MissingValueError(Attribute attr, InterviewInstanceIdentifier ident) {
    super("Missing mandatory value for attribute '" + attr.getName() + "' in entity '" + ident.toString() + "'",
          attr, ident);
  }
}
