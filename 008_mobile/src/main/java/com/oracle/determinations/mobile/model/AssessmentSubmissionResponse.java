/*
 * Marker interface with no methods, which lets submission failures and successes be handled as one
 * outcome type.
 */
package com.oracle.determinations.mobile.model;

public interface AssessmentSubmissionResponse
{
}
