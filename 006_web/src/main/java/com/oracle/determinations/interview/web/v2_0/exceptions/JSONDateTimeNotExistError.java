/*
 * Unchecked exception that ties a time zone conversion failure to one attribute of one entity
 * instance, taking its message and cause from the DateNotInTimeZoneException. As an AttributeError
 * it exposes the attribute id and the instance, and isRelated uses both of them to pick out the
 * control that the error belongs to.
 */
package com.oracle.determinations.interview.web.v2_0.exceptions;

import com.oracle.determinations.interview.engine.data.error.AttributeError;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.util.text.DateNotInTimeZoneException;

/**
 * A submitted date-time value names a local time that the policy model's time zone skips, such as
 * a time inside a daylight saving gap. It is thrown while the submitted data is read and then
 * reported against the attribute.
 */
public class JSONDateTimeNotExistError extends RuntimeException implements AttributeError {

	private static final long serialVersionUID = 6199483034742365580L;

	private final String attributeId;
	private final InterviewInstanceIdentifier instance;

	public JSONDateTimeNotExistError(String attributeId, InterviewInstanceIdentifier instance, DateNotInTimeZoneException cause) {
		super(cause.getMessage(), cause);
		this.attributeId = attributeId;
		this.instance = instance;
	}

	@Override
	public InterviewInstanceIdentifier getEntityInstanceIdentifier() {
		return instance;
	}

	@Override
	public String getAttributeId() {
		return attributeId;
	}

	@Override
	public boolean isRelated(InterviewControl ctrl) {
		// Only input controls can match: the attribute name must equal attributeId and the
		// control's context must equal the stored instance, so the same attribute shown for
		// another instance is not related.
		return ctrl instanceof InputInterviewControl
			&& ((InputInterviewControl) ctrl).getAttribute().getName().equals(attributeId)
			&& ctrl.getContext().equals(instance);
	}
}
