/*
 * Error tied to a single attribute, named by its id, within one entity instance.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

public interface AttributeError extends Error
{
  InterviewInstanceIdentifier getEntityInstanceIdentifier();
  String getAttributeId();
}
