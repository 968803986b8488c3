package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;

/**
 * Error thrown when a new relationship instance cannot be created for any reason, for example a parent
 * entity has been specified as the child of a relationship, etc. 
 *  
 */
public class InvalidRelationshipInstanceError extends LocalAbstractRelationshipError implements Serializable {
  private static final long serialVersionUID = 7345095349044633999L;

  /**
   * Constructor.
   * 
   * @param rel The relationship for which the instance couldn't be created.
   * @param src The instance of the source entity of this relationship.
   * @param target The instance of the target entity of this relationship.
   */
  public InvalidRelationshipInstanceError(Relationship rel, EntityInstance src, EntityInstance target) {
    // Wraps both engine instances as identifiers and delegates to the identifier form.
    this(rel, new InterviewInstanceIdentifier(src), new InterviewInstanceIdentifier(target));
  }

  /**
   * Constructor.
   * 
   * @param rel The relationship for which error occured.
   * @param src The instance of the source entity of this relationship.
   * @param target The instance of the target entity of this relationship.
   * @param msg An additional message that explains the cause of the error. May be null.
   */
  public InvalidRelationshipInstanceError(Relationship rel, EntityInstance src,
                                          EntityInstance target, String msg) {
    // Wraps both engine instances as identifiers and delegates to the identifier form, passing msg
    // on.
    this(rel, new InterviewInstanceIdentifier(src), new InterviewInstanceIdentifier(target), msg);
  }

  /**
   * Constructor.
   * 
   * @param rel The relationship for which the instance couldn't be created.
   * @param src The identifier of the instance of the source entity of this relationship.
   * @param target The identifier of the instance of the target entity of this relationship.
   */
  public InvalidRelationshipInstanceError(Relationship rel, InterviewInstanceIdentifier src,
                                          InterviewInstanceIdentifier target) {
    // The relationship name serves as the relationship id. For example, relationship "r" between A
    // and B gives "... 'r' between 'A' and 'B'".
    super("Could not create instance of relationship: '" + rel.getName() + "' between '" + src.toString() +
          "' and '" + target.toString() + "'", rel.getName(), src, target);
  }

  /**
   * @param rel The relationship for which error occured.
   * @param src The identifier of the instance of the source entity of this relationship.
   * @param target The identifier of the instance of the target entity of this relationship.
   * @param msg An additional message that explains the cause of the error. May be null.
   */
  public InvalidRelationshipInstanceError(Relationship rel, InterviewInstanceIdentifier src,
                                          InterviewInstanceIdentifier target, String msg) {
    // A null msg ends the text with the closing quote. Otherwise ": msg" is added after it, giving
    // "'B': msg".
    super("Could not create instance of relationship: '" + rel.getName() + "' between '" + src.toString() +
          "' and '" + target.toString() + (msg == null ? "'" : "': " + msg), rel.getName(), src, target);
  }

  /**
   * Constructor.
   * 
   * @param rel The relationship for which the instance couldn't be created.
   * @param src The identifier of the instance of the source entity of this relationship.
   */
  public InvalidRelationshipInstanceError(Relationship rel, InterviewInstanceIdentifier src) {
    // Source-only form: target is stored as null. The relationship name and source still drive
    // isRelated.
    super("Could not create an instance of a relationship '" + rel.getName() + "' from source '" + src.toString() +
          "'", rel.getName(), src, null);
  }


  /**
   * Constructor.
   * 
   * @param rel The relationship for which the instance couldn't be created.
   * @param src The identifier of the instance of the source entity of this relationship.
   * @param msg An additional message that explains the cause of the error. May be null.
   */
  public InvalidRelationshipInstanceError(Relationship rel, InterviewInstanceIdentifier src, String msg) {
    // Same rule for msg as the two-instance form: null closes the quote, anything else is added
    // after "': ".
    super("Could not create an instance of a relationship '" + rel.getName() + "' from source '" + src.toString() +
          (msg == null ? "'" : "': " + msg), rel.getName(), src, null);
  }  
}
